/*
 * Checks the app's launch sequence under Robolectric: a splash view comes first with no dialog,
 * then a consent dialog whose Agree button opens the game page with the JavaScript bridge and
 * asset client attached. startAgreed and agree are shared with the other test classes, so they can
 * begin from a started game.
 */
package qyhx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.xmqycs.yf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The launched app, its splash over, consent agreed to. */
	static MainActivity startAgreed() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		agree();
		return activity;
	}

	static void agree() {
		// Running the main looper for 300 ms lets the splash end and the consent dialog appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the tasks the Agree click posted, so the game page is loaded before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void splashThenConsentOpensTheGamePage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The splash is the content's first child, with a plain color background.
		assertTrue(content.getChildAt(0).getBackground() instanceof ColorDrawable);
		assertNull(ShadowAlertDialog.getLatestDialog());

		agree();

		WebView webView = activity.findViewById(R.id.qyhxWebView);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals("https://cdn.game.example/game/index.html?showZhuXiaoBtn=true&channelId=1001",
				shadow.getLastLoadedUrl());
		assertTrue(shadow.getJavascriptInterface("qyhx") instanceof JSBridge);
		// The WebView client is a class nested in AssetsUtil.
		assertEquals(AssetsUtil.class, shadow.getWebViewClient().getClass().getEnclosingClass());
	}
}
