/*
 * Static checks and rewrites of URIs: which links belong to the app, which load in a WebView, and
 * how to show or dial them.
 */
package com.ixlerel.dev500880.app769356;

import android.net.Uri;

public final class UriUtils {
	/** Scheme of links that open a screen of this app, e.g. andromo://Website_1591111058_37d20fec57/page.html */
	static final String APP_LINK_SCHEME = "andromo";
	
	private UriUtils() {
	}
	
	public static boolean isAppLink(Uri uri) {
		// A uri without a scheme gives a null scheme here, so it is never an app link.
		return APP_LINK_SCHEME.equalsIgnoreCase(uri.getScheme());
	}
	
	public static String getDisplayUrl(Uri uri) {
		// Decodes percent escapes for display only; the result may not parse back to the same uri.
		return Uri.decode(uri.toString());
	}
	
	/**
	 * Drops the http(s) scheme and a trailing slash, e.g. "https://example.com/" gives "example.com".
	 */
	public static String formatDisplayUrl(String url) {
		String display = url.replaceFirst("^(?i)https?://", "");
		return display.endsWith("/") ? display.substring(0, display.length() - 1) : display;
	}
	
	/**
	 * Keeps only the characters a dialer takes from a tel: URI, e.g. "tel:+1 (555) 010-99" gives "tel:+155501099".
	 */
	public static Uri toPhoneUri(Uri uri) {
		// fromParts re-encodes the kept characters, so # and ; survive as part of the number.
		return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", ""), null);
	}
	
	public static boolean loadsInWebView(Uri uri) {
		// Relative uris have no scheme and are never loaded in the WebView.
		String scheme = uri.getScheme();
		return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("file")
				|| scheme.equalsIgnoreCase("about") || scheme.equalsIgnoreCase("data") || scheme.equalsIgnoreCase("javascript"));
	}
}
