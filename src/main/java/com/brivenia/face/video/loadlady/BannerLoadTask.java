/*
 * Loads the banner list as JSON in the background and shows it in the static bannerView of
 * AllBanerActivity when done. loadBanners fills the static bannerList with each entry's pid, name,
 * image, description and link, skipping entries linked to this app's own package. showBanners then
 * builds full image URLs and installs a BannerAdapter. The URL is fixed once from AdConfig.baseUrl
 * when the class is loaded, and bannerList is replaced on each run.
 */
package com.brivenia.face.video.loadlady;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brivenia.face.video.AdConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerLoadTask extends AsyncTask<String, String, String>{
	Activity activity;
	FrameLayout container;
	boolean showBanners;
	BannerAdapter adapter;
	JsonHttpFetcher jsonFetcher = new JsonHttpFetcher();
    public static ArrayList<HashMap<String, String>> bannerList;
    /**
     * Evaluated once at class initialization, so a later change to AdConfig.baseUrl does not reach
     * it.
     */
    private static String bannerUrl = AdConfig.baseUrl+"/get_all_baner.html";
    JSONArray banners = null;
	
	public BannerLoadTask(Activity a, FrameLayout l, boolean f, BannerAdapter adapter){
		activity = a;
		container = l;
		showBanners = f;
		this.adapter = adapter;
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
	
	protected String loadBanners(String... params){
		try{
			// A fresh list is made before the request, so a failed request leaves it empty and
			// showBanners returns early.
			bannerList = new ArrayList<HashMap<String, String>>();

			List<NameValuePair> p = new ArrayList<NameValuePair>();		
	
			JSONObject json = jsonFetcher.fetch(bannerUrl, "GET", p);
			// Null from the fetcher means no response or an unparsable body.
			if(json==null) return "";
	        // Check your log cat for JSON response
	        Log.d("All Products: ", json.toString());
	 
	            try {
	                int success = json.getInt("success");
	                if (success == 1) {
	                    // Getting Array of banners
	                	banners = json.getJSONArray("table_baner");
	                	String packName = activity.getPackageName();
	                    // looping through all banners, skipping this app itself
	                    for (int i = 0; i < banners.length(); i++) {
	                        // Each of the five keys must exist; a missing one throws
	                        // JSONException, which ends the loop and keeps earlier entries.
	                        JSONObject c = banners.getJSONObject(i);
	                        // Storing each json item in variable
	                        String pid = c.getString("pid");
	                        String name = c.getString("name");
	                        String baner = c.getString("baner");
	                        String description = c.getString("description");
	                        String link = c.getString("link");
	                        if(link.equals(packName)) continue;
	                        // creating new HashMap
	                        HashMap<String, String> map = new HashMap<String, String>();
	     
	                        // adding each child node to HashMap key => value
	                        map.put("pid", pid);
	                        map.put("name", name);
	                        map.put("baner", baner);
	                        map.put("description", description);
	                        map.put("link", link);
	     
	                        // adding HashList to ArrayList
	                        bannerList.add(map);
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
	
	protected void showBanners(String file_url){
		try{
	    	if(!showBanners) return;
	    	// An empty list leaves the banner view and the container as they were.
	    	if(bannerList.size() == 0) return;
	    	// The banner view is shown and the container hidden; INVISIBLE keeps the container's
	    	// space in the layout.
	    	AllBanerActivity.bannerView.setVisibility(View.VISIBLE);
	    	container.setVisibility(View.INVISIBLE);
	    	
	    	final String[] urls = new String[bannerList.size()];
			final String[] names = new String[bannerList.size()];
			
	    	for(int i=0; i<bannerList.size(); i++){
	    		urls[i] = AdConfig.baseUrl+"/image/baner/"+bannerList.get(i).get("baner");
	    		names[i] = bannerList.get(i).get("name");
	    	}		
			// Banners fill the screen width, with a height of width / 1.226; a 1080-pixel width
			// gives (int)880.9, that is 880.
			adapter = new BannerAdapter(activity, urls, names, AllBanerActivity.screenWidth, (int)(AllBanerActivity.screenWidth/1.226));
			AllBanerActivity.bannerView.setAdapter(adapter);
	    	AllBanerActivity.bannerView.setVisibility(View.VISIBLE);
    	}catch (Exception e) {
		}	
	}

    @Override
    protected String doInBackground(String... args) {
        return loadBanners(args);
    }
    
    @Override
    protected void onPostExecute(String file_url) {
    	// Called on the UI thread once loadBanners has finished.
    	showBanners(file_url);
    }
}
