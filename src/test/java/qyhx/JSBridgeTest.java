/*
 * Tests the JavaScript interface that the app registers on the game WebView as "qyhx" by calling
 * its methods directly. Results are read in two places: the last URL loaded into the WebView,
 * where answers to the page appear as javascript: URLs, and the last log line under the YmgameSDK
 * tag, which the SDK writes once for each call. Each test starts the app past splash and consent.
 */
package qyhx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.xmqycs.yf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest {
	/**
	 * Captures the user id from the page callback, whose token is always empty here, e.g. userId
	 * "abc" gives group 1 "abc".
	 */
	private static final Pattern LOGIN_BACK =
			Pattern.compile("javascript:platformSdk\\.loginBack\\(\\{\"userId\":\"([^\"]+)\",\"userToken\":\"\"\\}\\)");

	private MainActivity activity;
	private WebView webView;
	private JSBridge qyhx;

	@Before
	public void startApp() {
		activity = MainActivityTest.startAgreed();
		webView = activity.findViewById(R.id.qyhxWebView);
		qyhx = (JSBridge) shadowOf(webView).getJavascriptInterface("qyhx");
	}

	private String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	private String lastSdkLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("YmgameSDK");
		// Throws if nothing has been logged under the tag yet.
		return logs.get(logs.size() - 1).msg;
	}

	private String login() {
		qyhx.login();
		Matcher m = LOGIN_BACK.matcher(lastUrl());
		// On a mismatch the failure message shows the URL that was actually loaded.
		assertTrue(lastUrl(), m.matches());
		return m.group(1);
	}

	@Test
	public void loginAnswersThePageWithTheSignedInId() {
		String id = login();
		// The same id comes back while signed in, so a second login makes no new guest.
		assertEquals(id, login());
	}

	@Test
	public void logoutMakesTheNextLoginAnotherGuest() {
		String id = login();
		qyhx.logout();
		assertNotEquals(id, login());
	}

	@Test
	public void payHandsTheOrderToTheSdkAndUnreadableJsonIsCaught() {
		qyhx.pay("{\"Serverid\":\"s1\",\"RoleId\":\"r1\",\"coOrderId\":\"o1\",\"googlesku\":\"sku1\",\"Ctext\":\"c1\"}");
		assertEquals("pay serverId=s1 roleId=r1 orderId=o1 sku=sku1 ctext=c1", lastSdkLog());

		qyhx.pay("not json");
		// Unreadable JSON leaves the last log unchanged: nothing reached the SDK and no exception
		// escaped.
		assertEquals("pay serverId=s1 roleId=r1 orderId=o1 sku=sku1 ctext=c1", lastSdkLog());
	}

	@Test
	public void cusEventEnterGameChecksFailedBills() {
		qyhx.cusEvent("{\"eventName\":\"enterGame\",\"serverId\":\"s1\",\"roleId\":\"r1\",\"uid\":\"u1\"}");
		assertEquals("checkFailBill serverId=s1 roleId=r1 uid=u1", lastSdkLog());
	}

	@Test
	public void cusEventUpgradeUpdatesTheRoleLevel() {
		qyhx.cusEvent("{\"eventName\":\"upgrade\",\"serverId\":\"s1\",\"roleId\":\"r1\",\"uid\":\"u1\",\"roleLevel\":\"12\"}");
		assertEquals("updateRole serverId=s1 roleId=r1 uid=u1 level=12", lastSdkLog());
	}

	@Test
	public void cusEventDeleteSignsOutAndReloadsThePage() {
		String id = login();
		qyhx.cusEvent("{\"eventName\":\"delete\"}");
		// The page is told to reload through a javascript: URL, and the next login gets a new id.
		assertEquals("javascript:platformSdk.reload()", lastUrl());
		assertNotEquals(id, login());
	}

	@Test
	public void openWebViewsTheUrlOutsideTheGame() {
		qyhx.openWeb("https://example.com/news", "News");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/news", intent.getDataString());
	}

	@Test
	public void backKeyLeavesTheApp() {
		// The back key is consumed and the activity finishes, not the WebView going back.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
	}
}
