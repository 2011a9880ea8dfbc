package com.brivenia.face.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * A grid of the server's frame themes that are not on the device yet; a tap downloads one.
 */
public class ThemeAniActivity extends Activity {
	/**
	 * Static, so the list and download tasks can refresh the grid.
	 */
	public static ThumbnailAdapter adapter;
	ArrayList<ThemeEntry> themes = new ArrayList<ThemeEntry>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_theme_ani);
		GridView gridView = (GridView) findViewById(R.id.grid_theme);
		FrameLayout progressLayout = (FrameLayout) findViewById(R.id.layout_progress);
		// Three cells a row, each a third of the screen width.
		int itemSize = MenuActivity.screenWidth / 3;
		adapter = new ThumbnailAdapter(this, themes, itemSize, itemSize);
		gridView.setAdapter(adapter);
		new ThemeListTask(this, themes, gridView, progressLayout, true).execute();
	}
}
