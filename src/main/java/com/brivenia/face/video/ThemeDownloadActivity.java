package com.brivenia.face.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.brivenia.face.video.adapter.DownloadAdapter;
import com.brivenia.face.video.model.ThemeItem;
import com.brivenia.face.video.model.ThemeListLoader;

import java.util.ArrayList;

/**
 * Lists the server's sticker themes that are not on the device yet; a tap downloads one.
 */
public class ThemeDownloadActivity extends Activity {
	/**
	 * Static, so the loader and the download tasks can refresh the list.
	 */
	public static DownloadAdapter adapter;
	ArrayList<ThemeItem> themes = new ArrayList<ThemeItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_theme_download);
		ListView listView = (ListView) findViewById(R.id.list_theme);
		adapter = new DownloadAdapter(this, themes);
		listView.setAdapter(adapter);
		new ThemeListLoader(this, themes, listView, true).execute();
	}
}
