/*
 * Tests, under Robolectric, how the game WebView's client answers requests for asset files, using
 * a local HTTP server in place of the game's CDN. startApp starts that server on a free loopback
 * port, then launches the app past splash and consent and takes the WebView's client. request
 * passes a bare GET request straight to shouldInterceptRequest. A null answer leaves the load to
 * the WebView itself; the tests expect that for a file that is not packaged at the asked version,
 * while a background download fills the cache. cachedFileOf polls the cache's fileVersion.json
 * until that download is recorded, so later requests can be checked against the cached copy.
 */
package qyhx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.xmqycs.yf.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AssetsUtilTest {
	private MainActivity activity;
	private WebView webView;
	private WebViewClient client;
	private HttpServer cdn;
	private String assets;
	/**
	 * Opened by the server once it has written the first half of a slow/ response and begins to
	 * hold the rest.
	 */
	private final CountDownLatch halfSent = new CountDownLatch(1);
	/**
	 * Releases every held slow response; stopCdn also opens it, so no server thread is left
	 * waiting.
	 */
	private final CountDownLatch sendRest = new CountDownLatch(1);
	/**
	 * Set to two because the test expects both requests for the same slow URL to reach the server
	 * and finish.
	 */
	private final CountDownLatch slowServed = new CountDownLatch(2);

	@Before
	public void startApp() throws Exception {
		// the game's CDN: answers every file with its own path and query; under slow/, half of it waits for sendRest
		cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cdn.createContext("/", exchange -> {
			// The body is the request's path and query, so each cached file shows which URL
			// fetched it, e.g. "/game/assets/ui/new.txt?v=1".
			byte[] body = exchange.getRequestURI().toString().getBytes(StandardCharsets.UTF_8);
			// Only paths under slow/ are split; a 27-byte body sends 13 bytes first and the other
			// 14 after sendRest.
			int half = exchange.getRequestURI().getPath().contains("/slow/") ? body.length / 2 : body.length;
			// The full length is announced up front, so the client sees the response as unfinished
			// while only half has arrived.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, 0, half);
				out.flush();
				if (half < body.length) {
					halfSent.countDown();
					try {
						// The wait is capped at five seconds, so a test that never releases the
						// rest cannot hang the server thread; an interrupt is ignored.
						sendRest.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
					out.write(body, half, body.length - half);
					slowServed.countDown();
				}
			}
		});
		cdn.start();
		// Port 0 lets the system pick a free port, which is read back from the bound address.
		assets = "http://127.0.0.1:" + cdn.getAddress().getPort() + "/game/assets/";
		// The WebView and its client exist only after consent is agreed, which startAgreed does.
		activity = MainActivityTest.startAgreed();
		webView = activity.findViewById(R.id.qyhxWebView);
		client = shadowOf(webView).getWebViewClient();
	}

	@After
	public void stopCdn() {
		// Held slow responses are released first, so their handler threads can end before the
		// server stops.
		sendRest.countDown();
		cdn.stop(0);
	}

	/**
	 * Not for the main frame, with no headers and no redirect; the URL is the only thing that
	 * changes between calls.
	 */
	private WebResourceResponse request(final String url) {
		return client.shouldInterceptRequest(webView, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
		});
	}

	private static String body(WebResourceResponse response) throws Exception {
		return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Waits for the background download to record path in the cache's fileVersion.json. */
	private String cachedFileOf(String path, String butNot) throws Exception {
		File record = new File(activity.getCacheDir(), "assets/fileVersion.json");
		// 200 polls 50 ms apart give the download about ten seconds before the test fails.
		for (int i = 0; i < 200; i++) {
			if (record.exists()) {
				// optString gives "" for a path not yet recorded, which the empty check below
				// treats as not yet downloaded.
				String file = new JSONObject(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8)).optString(path);
				// butNot lets a caller wait for a replacement: passing the previous file waits
				// until the record names another; null excludes nothing.
				if (!file.isEmpty() && !file.equals(butNot)) {
					return file;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no download of " + path + " was recorded");
	}

	@Test
	public void packagedFileIsServedOnlyWhenItsListedVersionMatches() throws Exception {
		// v=3 matches the packaged copy, so it is served from the app with a text/plain type.
		WebResourceResponse response = request(assets + "ui/a.txt?v=3");
		assertEquals("text/plain", response.getMimeType());
		assertEquals("packaged a\n", body(response));

		// Another version of a packaged file, or an unpackaged file, returns null.
		assertNull(request(assets + "ui/a.txt?v=4"));
		assertNull(request(assets + "ui/b.txt?v=0"));
	}

	@Test
	public void mapPictureGoesByItsFoldersVersion() throws Exception {
		// The version checked for a map picture is its folder m1's, so v=7 serves and v=8 does
		// not.
		assertEquals("packaged map\n", body(request(assets + "maps/picture/m1/p.txt?v=7")));
		assertNull(request(assets + "maps/picture/m1/p.txt?v=8"));
	}

	@Test
	public void downloadIsCachedServedAndReplacedByANewerVersion() throws Exception {
		// The first request falls through and starts the download; the record's key is the path
		// without the query.
		assertNull(request(assets + "ui/new.txt?v=1"));
		File first = new File(cachedFileOf("assets/ui/new.txt", null));
		assertTrue(first.exists());
		assertEquals("/game/assets/ui/new.txt?v=1", body(request(assets + "ui/new.txt?v=1")));

		assertNull(request(assets + "ui/new.txt?v=2"));
		// A newer version is downloaded into a different file, and the old file is deleted.
		File second = new File(cachedFileOf("assets/ui/new.txt", first.getPath()));
		assertNotEquals(first, second);
		assertFalse(first.exists());
		assertEquals("/game/assets/ui/new.txt?v=2", body(request(assets + "ui/new.txt?v=2")));
	}

	@Test
	public void unfinishedDownloadIsNotServedAndARepeatedOneKeepsItsFile() throws Exception {
		String url = assets + "slow/c.txt?v=1";
		assertNull(request(url));
		assertTrue(halfSent.await(5, TimeUnit.SECONDS));
		// The pause gives the half-finished download time to settle before the repeat request.
		Thread.sleep(300);
		// A file still being written is not served, so the repeat request also falls through.
		assertNull(request(url));
		sendRest.countDown();
		assertTrue(slowServed.await(5, TimeUnit.SECONDS));
		// The pause lets the finished download be recorded before it is asked for.
		Thread.sleep(300);
		assertEquals("/game/assets/slow/c.txt?v=1", body(request(url)));
	}

	@Test
	public void urlThatIsNotAGameFilePassesToTheNetwork() {
		// An mp3, a name with no extension and a URL outside the asset folder all return null.
		assertNull(request(assets + "music/theme.mp3?v=1"));
		assertNull(request(assets + "ui/noext?v=1"));
		assertNull(request("https://cdn.game.example/game/index.html"));
	}
}
