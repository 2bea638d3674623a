/*
 * Base class for the app's screens, with a fixed order of steps. onCreate calls the
 * setContentView() hook first, then either hides the support action bar or shows Up when
 * isParentReachable() allows it. onPostCreate reads the toolbar's background and text colours from
 * the themes and passes them to onToolbarSwatchReady for subclasses to use. onOptionsItemSelected
 * handles Up by starting the first parent class and finishing this screen. ActivityChecker offers
 * the usual test a subclass can use to answer isParentReachable().
 */
package com.ixlerel.dev500880.app769356;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the screen's layout through the setContentView() hook, so a
 * subclass can look up its views right after super.onCreate. Up in the action bar goes to the
 * first class that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	
	/**
	 * Tells whether a screen's parent can be reached through Up: the first parent class must be
	 * another activity of this app.
	 */
	public static class ActivityChecker {
		/**
		 * Takes the screen only to read its parent list, its own class name and its package
		 * manager.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			String[] parents = activity.getParentClassNamesArray();
			// No parents, or a first parent that is this screen itself, means there is nowhere for
			// Up to go.
			if (parents == null || parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
				return false;
			}
			// resolveActivity gives null when the package manager knows no activity of that class
			// name in this app.
			return new Intent().setClassName(activity, parents[0]).resolveActivity(activity.getPackageManager()) != null;
		}
	}
	
	protected abstract String getActivityTitleForAnalytics();
	
	protected abstract String getActivityTypeForAnalytics();
	
	protected abstract boolean getHandleCustomWindowColor();
	
	public abstract String[] getParentClassNamesArray();
	
	protected abstract boolean isDetailActivity();
	
	protected abstract boolean isParentReachable();
	
	protected abstract boolean isToolbarEnabled();
	
	protected abstract void setContentView();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The Up arrow shows only when isParentReachable() is true, which matches the
				// check in onOptionsItemSelected.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}
	
	/**
	 * Runs after the subclass's onCreate, so the views it inflated there exist when the toolbar's
	 * colours are handed to onToolbarSwatchReady.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isToolbarEnabled()) {
			TypedArray background = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
			// The text colour is read from the action bar's themed context, because the toolbar
			// can use a different theme from the window.
			TypedArray foreground = actionBar.getThemedContext().obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
			// getColor returns the default -1 when the attribute holds no colour, and opaque white
			// also reads as -1.
			onToolbarSwatchReady(background.getColor(0, -1), foreground.getColor(0, -1));
			// Both arrays are recycled once their colours are read, and neither is used after this
			// point.
			background.recycle();
			foreground.recycle();
		}
	}
	
	/**
	 * Receives the toolbar's background and foreground colours; -1 means the theme has none.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}
	
	/**
	 * Ads are a stand-in that shows none, so nothing arrives late here.
	 */
	public void onDelayedAdLoad() {
	}
	
	/**
	 * The inflater and flag are ignored, and the call goes to the framework's one-argument
	 * version.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When Up cannot reach a parent, the item goes to the framework's handling.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// With CLEAR_TOP and SINGLE_TOP, a parent already in the task gets the intent instead
			// of a new copy, and the screens above it are closed.
			startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}
}
