package com.brivenia.face.video.model;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.brivenia.face.video.StoragePaths;
import com.brivenia.face.video.ThemeDownloadActivity;
import com.brivenia.face.video.ThemeFactory;
import com.brivenia.face.video.helpers.FileUtils;
import com.brivenia.face.video.loadlady.JsonHttpFetcher;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the theme list off the UI thread, keeps only themes not already stored locally, and
 * appends them to themes in onPostExecute.
 */
public class ThemeListLoader extends AsyncTask {
	Activity activity;
	ArrayList<ThemeItem> themes;
	ListView listView;
	boolean showListView;
	// Creating JSON Parser instance
	JsonHttpFetcher jsonParser = new JsonHttpFetcher();
	public ArrayList<HashMap<String, String>> themeItems;
	JSONArray categoryArray = null;
	/**
	 * Static, so all loaders share the URL set by the most recent constructor.
	 */
	private static String serverUrl;
	@Override
	protected Object doInBackground(Object... objects) {
		return fetchThemes();
	}

	@Override
	protected void onPostExecute(Object obj) {
		String result = (String)obj;
		displayResults(result);
	}

	public ThemeListLoader(Activity activity, ArrayList<ThemeItem> themes, ListView listView, boolean showListView) {
		this.activity = activity;
		this.listView = listView;
		this.showListView = showListView;
		this.themes = themes;
		serverUrl = StoragePaths.getAllThemeCatVideoUrl();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * themeItems is reset on every call. The returned string is not read by displayResults.
	 */
	protected String fetchThemes(String... args) {
		themeItems = new ArrayList<HashMap<String, String>>();
		// Building Parameters
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// getting JSON from URL
		JSONObject json = jsonParser.fetch(serverUrl, "GET", params);
		// With no response, themeItems stays empty, so the user sees "No New Item!" rather than
		// "Load Error".
		if (json == null) {
			return "";
		}
		// Check your log cat for JSON reponse
		Log.d("All Products: ", json.toString());
		// A missing key aborts the rest of the loop and shows "Load Error", but items added
		// before it are kept.
		try {
			// Checking for SUCCESS TAG
			int success = json.getInt("success");
			// Any value other than 1 leaves themeItems empty and shows "Load Error".
			if (success == 1) {
				// Getting Array of themes
				categoryArray = json.getJSONArray("table_effect_cat_video");
				// looping through all themes
				for (int i = 0; i < categoryArray.length(); i++) {
					JSONObject c = categoryArray.getJSONObject(i);
					// Storing each json item in variable
					String id = c.getString("id");
					String name = c.getString("name");
					String link = c.getString("link");
					String fps = c.getString("fps");
					String timeAni = c.getString("time_ani");
					String numberFrame = c.getString("number_frame");
					String durationVideo = c.getString("duration_video");
					// A theme whose path already exists on the device is left out, so only new
					// themes are listed.
					if (FileUtils.fileExists(StoragePaths.getThemePath(activity, link))) {
						// already present locally, skip it
						continue;
					}
					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();
					// adding each child node to HashMap key => value
					map.put("id", id);
					map.put("name", name);
					map.put("link", link);
					map.put("fps", "" + fps);
					map.put("time_ani", "" + timeAni);
					map.put("number_frame", "" + numberFrame);
					map.put("duration_video", "" + durationVideo);

					// adding HashList to ArrayList
					themeItems.add(map);
				}
			} else {
				// no themes found
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Posted through runOnUiThread because fetchThemes runs on a background
						// thread.
						Toast.makeText(activity, "Load Error", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "Load Error", Toast.LENGTH_SHORT).show();
				}
			});
		}
		return null;
	}

	protected void displayResults(String result) {
		try {
			if (this.themeItems.size() == 0) {
				Toast.makeText(activity, "No New Item!", Toast.LENGTH_SHORT).show();
			}
			if (showListView) {
				if (this.themeItems.size() == 0) {
					return;
				}
				listView.setVisibility(View.VISIBLE);

				for (int i = 0; i < this.themeItems.size(); i++) {
					String link = this.themeItems.get(i).get("link");
					String name = this.themeItems.get(i).get("name");
					String fps = this.themeItems.get(i).get("fps");
					String time_ani = this.themeItems.get(i).get("time_ani");
					String number_frame = this.themeItems.get(i).get("number_frame");
					String duration_video = this.themeItems.get(i).get("duration_video");
					// A theme with a field that is not an integer is left out; the others are listed.
					ThemeItem item;
					try {
						item = ThemeFactory.createTheme(name, link, Integer.parseInt(fps), Integer.parseInt(time_ani), Integer.parseInt(number_frame), Integer.parseInt(duration_video));
					} catch (NumberFormatException e) {
						continue;
					}
					themes.add(item);
				}
				// The shared static adapter must be notified for the list to show the appended
				// themes.
				ThemeDownloadActivity.adapter.notifyDataSetChanged();
			}

		} catch (Exception e) {
			//do nothing
		}
	}
}
