package jp.alrelio.decopri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UrlSchemeAndWebViewTest {
	Activity unity;

	@Before
	public void setUp() {
		unity = Unity.start();
	}

	@Test
	public void urlOfTheSchemeReachesUnityAndTheGameComesBack() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("decopri://event?id=7")).addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolution goes through the manifest, so this fails if the intent filter no longer
		// matches the scheme, VIEW and BROWSABLE together.
		assertEquals(IntentReceiveActivity.class.getName(), unity.getPackageManager().resolveActivity(view, 0).activityInfo.name);

		Activity receiver = Robolectric.buildActivity(IntentReceiveActivity.class, view).setup().get();
		// Advances the main looper 10 ms so delayed work in the receiver has run before the
		// message is checked.
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);

		assertEquals("[UrlSchemeReceiver.OnOpenURL(decopri://event?id=7)]", Unity.received().toString());
		Intent back = shadowOf(receiver).getNextStartedActivity();
		assertEquals(UnityPlayerNativeActivity.class.getName(), back.getComponent().getClassName());
		// The game's activity is reused, not stacked: CLEAR_TOP drops the activities above it, and
		// SINGLE_TOP keeps the existing instance instead of recreating it.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
		assertTrue(receiver.isFinishing());
		// The URL can be read only once. The first read returns it and the second returns the
		// empty string.
		assertEquals("decopri://event?id=7", DecopriUrlSchemeData.getInstance().getUrlScemeData());
		assertEquals("", DecopriUrlSchemeData.getInstance().getUrlScemeData());
	}

	@Test
	public void webViewOverUnityIsShownLoadedMovedAndRemovedAndReportsPageEvents() {
		WebViewPlugin plugin = new WebViewPlugin();
		plugin.Init(unity, "WebView");
		ShadowLooper.idleMainLooper();
		WebView web = unity.findViewById(WebViewPlugin._idWebView);
		// The WebView starts hidden and stays so until SetVisibility(true).
		assertEquals(View.GONE, web.getVisibility());

		plugin.LoadURL("https://example.org/news");
		plugin.SetVisibility(true);
		// The second argument becomes topMargin, as the check below shows.
		plugin.SetMargins(10, 20, 30, 40);
		ShadowLooper.idleMainLooper();
		assertEquals("https://example.org/news", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(20, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).topMargin);
		plugin.SetVisibility(false);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, web.getVisibility());

		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, "u1", null);
		client.onPageFinished(web, "u1");
		client.onReceivedError(web, -2, "lost", "u2");
		// Returning true means the WebView does not load u3 itself; the URL reaches the game only
		// as a message.
		assertTrue(client.shouldOverrideUrlLoading(web, "u3"));
		// Each callback sends one message to the "WebView" object given to Init, in call order.
		// onReceivedError passes only the failing URL, not the error code or description.
		assertEquals("[WebView.onPageStarted(u1), WebView.onPageFinished(u1), WebView.onReceivedError(u2), WebView.shouldOverrideUrlLoading(u3)]",
			Unity.received().toString());

		plugin.Destroy();
		ShadowLooper.idleMainLooper();
		// Destroy removes the view from the hierarchy, not just hides it.
		assertNull(unity.findViewById(WebViewPlugin._idWebView));
	}
}
