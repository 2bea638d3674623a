/*
 * Static helpers that bring incoming URIs into the form the app's link handling works with: one
 * lower-cases the scheme, the other unwraps an intent: URI to the data URI it carries.
 */
package com.ixlerel.dev500880.app769356;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

public final class IntentFactory {
	private IntentFactory() {
	}
	
	/**
	 * The URI with its scheme in lower case, as intent filters match it. The code names the caller's
	 * link kind and changes nothing else.
	 */
	public static Uri prepareUri(Uri uri, int code) {
		return uri.normalizeScheme();
	}
	
	/**
	 * An intent: URI gives the data URI of the intent it describes; any other URI stays as it is.
	 */
	public static Uri toDeepLinkUri(Uri uri) throws URISyntaxException {
		if ("intent".equalsIgnoreCase(uri.getScheme())) {
			// With URI_INTENT_SCHEME, parseUri reads the whole intent: form; a malformed string
			// throws URISyntaxException straight to the caller.
			Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
			if (data == null) {
				// An intent without data is reported with the same exception as an unparseable
				// one, so callers handle a single failure type.
				throw new URISyntaxException(uri.toString(), "no data URI");
			}
			return data;
		}
		return uri;
	}
}
