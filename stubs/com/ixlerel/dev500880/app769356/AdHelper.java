// Stand-in for the ad service: it shows no ad. The screens' ad layouts are hidden instead.
package com.ixlerel.dev500880.app769356;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
	private AdHelper() {
	}
	
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}
	
	public static void resume() {
	}
}
