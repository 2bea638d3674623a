/*
 * Starts the app the way a launcher does: it resolves the MAIN/LAUNCHER activity through the
 * package manager instead of naming it, then builds it visible. It clicks each of the five list
 * rows and checks that the activity started carries the row's text as its label. Last, it draws
 * the decor view into a bitmap. NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app from its MAIN/LAUNCHER activity, prints the listed screens and saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void startListsAndOpensTheFiveScreens() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo.name;
		// asSubclass fails at once if the launcher activity is not a StartActivity.
		StartActivity activity = (StartActivity) Robolectric.buildActivity(Class.forName(launcher).asSubclass(StartActivity.class), main).setup().visible().get();
		// The list is the first child of the content view.
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowActivity shadow = Shadows.shadowOf(activity);
		assertEquals(5, list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("Screen " + (i + 1) + ": " + list.getAdapter().getItem(i));
			Shadows.shadowOf(list).performItemClick(i);
			// Each click's intent is taken off the queue, so the next iteration sees only its own.
			Intent started = shadow.getNextStartedActivity();
			assertEquals(activity.getPackageManager().getActivityInfo(started.getComponent(), 0).loadLabel(activity.getPackageManager()), list.getAdapter().getItem(i));
		}
		View root = activity.getWindow().getDecorView();
		// visible() gave the decor view a size. Without it the width and height would be 0 and
		// createBitmap would throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory the tests run in.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
