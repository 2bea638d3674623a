/*
 * Finds the theme an activity actually runs with, looking first at the manifest entry for the
 * activity, then at the application.
 */
package com.ixlerel.dev500880.app769356;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ThemeHelper {
	private ThemeHelper() {
	}
	
	/**
	 * The theme declared for the activity in the manifest, else the application's theme.
	 */
	public static int getThemeResId(Context context) {
		if (context instanceof Activity) {
			try {
				int themeResId = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
				// 0 means the activity declares no theme of its own, so the lookup falls back to
				// the application theme.
				if (themeResId != 0) {
					return themeResId;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		// Contexts that are not activities, and failed lookups, always end here.
		return context.getApplicationInfo().theme;
	}
}
