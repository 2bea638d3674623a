/*
 * Builds its list at creation from the package's declared activities, leaving out its own class.
 * It keeps the class names and the labels in two lists filled in the same order, so a tapped
 * position indexes the class to start.
 */
package com.ixlerel.dev500880.app769356;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the app's screens by their manifest labels and opens the one tapped.
 */
public class StartActivity extends AppCompatActivity {
	/**
	 * Kept in step with the titles list in onCreate: index i of both lists describes the same
	 * activity.
	 */
	private final List<String> screenClasses = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		List<CharSequence> titles = new ArrayList<>();
		try {
			for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				// Skips itself, so the launcher never lists or reopens its own screen.
				if (!info.name.equals(getClass().getName())) {
					screenClasses.add(info.name);
					titles.add(info.loadLabel(getPackageManager()));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// setClassName with this context uses the app's own package, so only the listed
				// activities can be started.
				startActivity(new Intent().setClassName(StartActivity.this, screenClasses.get(position)));
			}
		});
		setContentView(listView);
	}
}
