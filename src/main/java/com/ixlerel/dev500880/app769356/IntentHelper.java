/*
 * Starts activities for links. Outside URLs go to whatever app views them, app links go by class
 * name to a screen of this app, and createIntent picks the action for a scheme. openAppLink checks
 * that the target screen resolves before starting it, so an unknown host gives false rather than
 * an exception.
 */
package com.ixlerel.dev500880.app769356;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentHelper {
	private IntentHelper() {
	}
	
	/**
	 * Opens the URL in whichever app views it; throws ActivityNotFoundException when none does.
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A context that is not an Activity has no task to start into, and Android requires
		// FLAG_ACTIVITY_NEW_TASK in that case.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	
	/**
	 * An app link names a screen of this app as its host and, as its path, the page that screen
	 * shows: andromo://Website_1591111058_37d20fec57/page.html. False when no such screen exists.
	 */
	public static boolean openAppLink(Activity activity, Uri uri) {
		if (uri.getHost() == null) {
			return false;
		}
		// The host is used as a class name inside the app's package, so the example link targets
		// the class <package>.Website_1591111058_37d20fec57.
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
		// A null or empty path adds no NAVIGATION_PAGE extra at all.
		if (uri.getPath() != null && !uri.getPath().equals("")) {
			intent.putExtra("com.ixlerel.dev500880.app769356.NAVIGATION_PAGE", uri.getPath());
		}
		// Without an activity that resolves, false is returned before any start is tried.
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			return false;
		}
		// The catch covers a start that still fails even though resolveActivity found the class.
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * sms: and smsto: links open a new message to their number; other schemes are viewed.
	 */
	public static Intent createIntent(Uri uri, String scheme) {
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			return new Intent(Intent.ACTION_SENDTO, uri);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}
}
