package com.brivenia.face.video;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import com.brivenia.face.video.helpers.FileUtils;
import com.brivenia.face.video.loadlady.JsonHttpFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the theme list JSON and collects themes whose d1.pn file is not yet on disk.
 * onPostExecute copies them into targetList.
 */
public class ThemeListTask extends AsyncTask<String, String, String> {

	// Create JSON Parser object
	JsonHttpFetcher jsonParser = new JsonHttpFetcher();
	// Array List to hold theme information
	public ArrayList<HashMap<String, String>> entries;
	// theme JSON url
	private static String baseUrl;
	JSONArray themes = null;
	Activity activity;
	GridView gridView;
	boolean loadIntoGrid;
	FrameLayout progressLayout;
	ArrayList<ThemeEntry> targetList;

	public ThemeListTask(Activity activity, ArrayList<ThemeEntry> targetList,
			GridView gridView, FrameLayout progressLayout, boolean loadIntoGrid) {
		super();
		this.activity = activity;
		this.gridView = gridView;
		this.progressLayout = progressLayout;
		this.loadIntoGrid = loadIntoGrid;
		this.targetList = targetList;
		// baseUrl is static, so each new task overwrites it for all instances.
		baseUrl = StoragePaths.getAllThemeCreativeAniVideoUrl();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * getting All themes from url
	 * */
	@Override
	protected String doInBackground(String... args) {
		// Building Parameters

		entries = new ArrayList<HashMap<String, String>>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// getting JSON string from URL
		JSONObject json = jsonParser.fetch(baseUrl, "GET", params);
		// With no response, entries stays empty, and onPostExecute shows "No New Item!".
		if (json == null) {
			return "";
		}

		// Check your log cat for JSON reponse
		Log.d("All Products: ", json.toString());

		try {
			// Checking for SUCCESS TAG
			int success = json.getInt("success");

			// Any success value other than 1 toasts "Load Error" on the UI thread. Since entries
			// stays empty, "No New Item!" follows as well.
			if (success == 1) {
				// themes found
				// Getting Array of themes
				themes = json.getJSONArray("table_theme_music_creative_ani");

				// looping through all themes
				for (int i = 0; i < themes.length(); i++) {
					JSONObject c = themes.getJSONObject(i);

					// Storing each json item in variable
					String id = c.getString("id");

					// icon
					String icon = c.getString("icon");

					// link theme
					String link = c.getString("link");

					StoragePaths.createAppDirectories(activity);
					String filePath = StoragePaths.getAniThemeFile(activity,
							link + "/" + "d1.pn");

					// Themes already on disk, with d1.pn under their link, are skipped.
					if (!FileUtils.fileExists(filePath)) {
						// add this theme into the list
						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						map.put("id", id);
						map.put("icon", icon);
						map.put("link", link);

						// adding HashList to ArrayList
						entries.add(map);
					}
				}
			} else {
				// theme not found
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Load Error", Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		} catch (JSONException e) {
			// A missing or malformed field ends the loop; entries added before it are kept.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * After completing background task hide the progress layout
	 * **/
	@Override
	protected void onPostExecute(String file_url) {
		// hide the progress layout after getting all themes
		try {

			// Any exception in this block is swallowed, so a failure here shows nothing.
			progressLayout.setVisibility(View.INVISIBLE);
			if (entries.size() == 0) {
				Toast.makeText(activity, "No New Item!", Toast.LENGTH_SHORT)
						.show();
			}

			if (loadIntoGrid && entries.size() != 0) {

				gridView.setVisibility(View.VISIBLE);

				for (int i = 0; i < entries.size(); i++) {
					String link = entries.get(i).get("link");
					String icon = entries.get(i).get("icon");
					// Only link and icon are used from the JSON. The id is dropped and the four
					// numeric fields are 0.
					ThemeEntry it = new ThemeEntry(link, icon, 0, 0, 0, 0);
					targetList.add(it);
				}
				// The refresh goes through the static ThemeAniActivity.adapter, not gridView's
				// adapter.
				ThemeAniActivity.adapter.notifyDataSetChanged();

			}
		} catch (Exception e) {

		}

	}
}
