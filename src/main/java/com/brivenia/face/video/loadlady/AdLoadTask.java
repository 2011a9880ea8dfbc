/*
 * Downloads the ad catalogue as JSON on a background thread and shows it as an icon grid once
 * loading ends. loadAds fills the static adList and skips any entry whose link equals this app's
 * package name. onPostExecute then calls showAds, which turns each entry into an icon URL and a
 * name and installs a new BannerGridAdapter on gridView. adList is shared through a static field
 * and replaced on every run, and adUrl is rebuilt by every constructor call.
 */
package com.brivenia.face.video.loadlady;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import com.brivenia.face.video.AdConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLoadTask extends AsyncTask<String, String, String>{
	Activity activity;
	FrameLayout container;
	boolean showAds;
	BannerGridAdapter adapter;
	JsonHttpFetcher jsonFetcher = new JsonHttpFetcher();
    /**
     * Replaced with a fresh list at the start of each load, so it holds only the latest run's
     * entries.
     */
    public static ArrayList<HashMap<String, String>> adList;
    private static String adUrl;
    JSONArray ads = null;
    GridView gridView;
	
	public AdLoadTask(Activity a, GridView gridView, FrameLayout l, boolean f, BannerGridAdapter adapter){
		activity = a;
		this.gridView = gridView;
		container = l;
		showAds = f;
		this.adapter = adapter;
		adUrl = AdConfig.baseUrl+"/get_all_ads.html";
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
	
	protected String loadAds(String... params){
		try{
			// Created before the request so that a failed load leaves an empty list, which makes
			// showAds return at its size check.
			adList = new ArrayList<HashMap<String, String>>();

			List<NameValuePair> p = new ArrayList<NameValuePair>();		
	
			JSONObject json = jsonFetcher.fetch(adUrl, "GET", p);
			// A null here covers both no response and a body that is not JSON.
			if(json==null) return "";
	        // Check your log cat for JSON response
	        Log.d("All Products: ", json.toString());
	 
	            try {
	                int success = json.getInt("success");
	                if (success == 1) {
	                    // Getting Array of ads
	                	ads = json.getJSONArray("table_ads");
	                	String packName = activity.getPackageName();
	                    
	                    // looping through all ads, skipping this app itself
	                    for (int i = 0; i < ads.length(); i++) {
	                        // A missing key throws JSONException, which is caught below; entries
	                        // added before that point stay in adList.
	                        JSONObject c = ads.getJSONObject(i);
	                        // Storing each json item in variable
	                        String pid = c.getString("pid");
	                        String name = c.getString("name");
	                        String baner = c.getString("image");
	                        String link = c.getString("link");
	                        // An entry whose link equals this app's package name is dropped, so
	                        // the app is never listed in its own grid.
	                        if(link.equals(packName)) continue;
	                        // creating new HashMap
	                        HashMap<String, String> map = new HashMap<String, String>();
	     
	                        // adding each child node to HashMap key => value
	                        map.put("pid", pid);
	                        map.put("name", name);
	                        map.put("image", baner);
	                        map.put("link", link);
	     
	                        // adding HashList to ArrayList
	                        adList.add(map);
	                    }
	                } else {
	                	// runs on a background thread, so the toast is posted to the UI thread
	                	activity.runOnUiThread(new Runnable() {
	                		@Override
	                		public void run() {
	                			Toast.makeText(activity, "Load Error", Toast.LENGTH_SHORT).show();
	                		}
	                	});
	                }
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }			
		}catch (Exception e) {
		}
		return null;
	}
	
	protected void showAds(String file_url){
		try{
	    	if(!showAds) return;
	    	// An empty list, whether from an error or because every entry was skipped, leaves both
	    	// views unchanged.
	    	if(adList.size() == 0) return;
	    	gridView.setVisibility(View.VISIBLE);
	    	// INVISIBLE hides the container but keeps its space in the layout.
	    	container.setVisibility(View.INVISIBLE);

	    	final String[] urls = new String[adList.size()];
			final String[] names = new String[adList.size()];
			
	    	for(int i=0; i<adList.size(); i++){
	    		urls[i] = AdConfig.baseUrl+"/image/icon/"+adList.get(i).get("image");
	    		names[i] = adList.get(i).get("name");
	    	}		
			// Cells are 32% of the screen width wide and 1.31 times that high; a 1000-pixel width
			// gives 320 by 419, since 1000 × 0.32 × 1.31 is 419.2.
			adapter = new BannerGridAdapter(activity, urls, names, 
					(int)(AllProductsActivity.screenWidth * 0.32), (int)(AllProductsActivity.screenWidth * 0.32 * 1.31));
			gridView.setAdapter(adapter);
    	}catch (Exception e) {
		}	
	}

    @Override
    protected String doInBackground(String... args) {
        return loadAds(args);
    }
    
    @Override
    protected void onPostExecute(String file_url) {
    	// Runs on the UI thread after doInBackground returns, which is why the view changes happen
    	// here.
    	showAds(file_url);
    }
}
