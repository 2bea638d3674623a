/*
 * Tests the website screen through Robolectric's shadow WebView. They check the start URL taken
 * from the NAVIGATION_PAGE extra, up navigation, refresh and back, loss of the renderer, external
 * schemes turned into intents or toasts, app links to a page of this screen, retry after a failed
 * load, and downloads. start() builds a fresh visible activity on every call and stores it in the
 * activity field. A test that calls it twice therefore works on the second one.
 */
package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
	private static final String ASSETS = "file:///android_asset/Website_1591111058_37d20fec57";
	
	private Website_1591111058_37d20fec57 activity;
	
	private ShadowWebView start(String page) {
		Intent intent = new Intent();
		// The extra is added only when a page is given, so null tests the default page.
		if (page != null) {
			intent.putExtra("com.ixlerel.dev500880.app769356.NAVIGATION_PAGE", page);
		}
		activity = Robolectric.buildActivity(Website_1591111058_37d20fec57.class, intent).setup().visible().get();
		return Shadows.shadowOf((WebView) activity.findViewById(R.id.webView1));
	}
	
	@Test
	public void loadsTheShippedPage() throws Exception {
		ShadowWebView webView = start(null);
		String url = webView.getLastLoadedUrl();
		assertEquals(ASSETS + "/index.html", url);
		// Stripping the asset prefix gives the asset path, and open throws if no such asset ships.
		assertNotNull(activity.getAssets().open(url.substring("file:///android_asset/".length())));
	}
	
	@Test
	public void navigationPageLoadsThatAssetPageAndRefusesDotDot() {
		assertEquals(ASSETS + "/page2.html", start("/page2.html").getLastLoadedUrl());
		// A page that climbs out with .. falls back to the index page instead of loading from
		// outside the folder.
		assertEquals(ASSETS + "/index.html", start("/../secret.html").getLastLoadedUrl());
	}
	
	@Test
	public void upReturnsToTheLauncher() {
		start(null);
		Shadows.shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent up = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void refreshReloadsTheCurrentUrlAndBackStepsThroughHistory() {
		ShadowWebView webView = start(null);
		// onPageStarted records page2 as the current URL. Loading about:blank afterwards shows
		// that refresh reloads the recorded URL, not the last one loaded.
		webView.getWebViewClient().onPageStarted(activity.webView, ASSETS + "/page2.html", null);
		activity.webView.loadUrl("about:blank");
		Shadows.shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(ASSETS + "/page2.html", webView.getLastLoadedUrl());
		
		// Two history entries make going back possible, so the back key steps back in the WebView
		// instead of finishing the screen.
		webView.pushEntryToHistory(ASSETS + "/index.html");
		webView.pushEntryToHistory(ASSETS + "/page2.html");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, webView.getGoBackInvocations());
		assertTrue(!activity.isFinishing());
	}
	
	@Test
	public void backAfterTheRendererIsGoneLeavesTheScreen() {
		ShadowWebView webView = start(null);
		// The client reports the renderer loss as handled. After that, a back press finishes the
		// screen.
		assertTrue(webView.getWebViewClient().onRenderProcessGone(activity.webView, null));
		// Both the down and the up event are sent, as a real back press does.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void externalLinksStartTheirIntentsOrToastTheMessage() {
		ShadowWebView webView = start(null);
		WebViewClient client = webView.getWebViewClient();
		String[] urls = { "tel:+1 555 0100", "mailto:a@example.com", "geo:1,2", "market://details?id=x", "sms:5550100", "vnd.youtube:abc" };
		String[] actions = { Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_SENDTO, Intent.ACTION_VIEW };
		int[] messages = { R.string.dialer_not_available, R.string.no_email_clients_configured, R.string.no_app_found_to_open_map_location,
				R.string.no_app_found_to_open_market_link, R.string.no_app_found_to_open_url, R.string.no_app_found_to_open_url };
		for (int i = 0; i < urls.length; i++) {
			assertTrue(client.shouldOverrideUrlLoading(activity.webView, urls[i]));
			Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
			assertEquals(actions[i], started.getAction());
			// For tel, the spaces are dropped, so "+1 555 0100" becomes "+15550100". Every other
			// scheme keeps its scheme-specific part unchanged.
			assertEquals(i == 0 ? "+15550100" : Uri.parse(urls[i]).getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
		}
		
		// With activity checking on, startActivity throws when nothing can handle the intent, so
		// each link falls back to its toast message.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (int i = 0; i < urls.length; i++) {
			assertTrue(client.shouldOverrideUrlLoading(activity.webView, urls[i]));
			assertEquals(activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
		}
	}
	
	@Test
	public void appLinkOpensTheNamedScreenOnItsPage() {
		ShadowWebView webView = start(null);
		// The host names this screen and the path names the page. The link is turned into an
		// intent for the screen.
		assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "andromo://Website_1591111058_37d20fec57/page2.html"));
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		// Building a new screen from that intent checks that it carries the page through.
		WebView opened = Robolectric.buildActivity(Website_1591111058_37d20fec57.class, started).setup().get().webView;
		assertEquals(ASSETS + "/page2.html", Shadows.shadowOf(opened).getLastLoadedUrl());
	}
	
	@Test
	public void failedMainLoadOffersRetry() {
		ShadowWebView webView = start(null);
		String url = webView.getLastLoadedUrl();
		// The load must be marked as started for the error below to count as a failure of the main
		// page.
		webView.getWebViewClient().onPageStarted(activity.webView, url, null);
		webView.getWebViewClient().onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
		// The failed page is replaced by about:blank, and a dialog offers a retry.
		assertEquals("about:blank", webView.getLastLoadedUrl());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets any work the retry button posted run before the check.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(url, webView.getLastLoadedUrl());
	}
	
	@Test
	public void downloadIsHandedToAViewer() {
		ShadowWebView webView = start(null);
		// The download's url and mime type are expected back as the data and type of a VIEW
		// intent.
		webView.getDownloadListener().onDownloadStart("http://127.0.0.1/file.pdf", "agent", "attachment", "application/pdf", 10);
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("application/pdf", started.getType());
		assertEquals(Uri.parse("http://127.0.0.1/file.pdf"), started.getData());
	}
}
