/*
 * Fetches the music catalogue as JSON in the background and, on the UI thread, adds one tappable
 * tile per new track to a container. loadMusic keeps only entries whose link resolves inside the
 * music directory and whose file is not yet on disk. It stores them in the static musicList and
 * records the outcome in errorCode. showMusicList reads both to pick a toast and then calls
 * addMusicItem for each entry. Tapping a tile's icon starts a DownloadTask when the file is
 * absent, or hands the file to the activity when it exists.
 */
package com.brivenia.face.video.loadlady;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brivenia.face.video.AdConfig;
import com.brivenia.face.video.MainDesignActivity;
import com.brivenia.face.video.MenuActivity;
import com.brivenia.face.video.R;
import com.brivenia.face.video.StoragePaths;
import com.brivenia.face.video.helpers.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicLoadTask extends AsyncTask<String, String, String>{
	MainDesignActivity activity;
	LinearLayout container;
	boolean showMusic;
	JsonHttpFetcher jsonFetcher = new JsonHttpFetcher();
    public static ArrayList<HashMap<String, String>> musicList;
    private static String musicUrl;
    JSONArray musics = null;
    /**
     * 0 means the server reported no failure, 1 means success was not 1, and 2 means there was no
     * response or the JSON was malformed. showMusicList picks its toast from this value.
     */
    int errorCode = 0;
	
	public MusicLoadTask(MainDesignActivity a, LinearLayout l, boolean f) {
		activity = a;
		musicUrl = StoragePaths.getAllMusicUrl();
		container = l;
		showMusic = f;
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
	
	protected String loadMusic(String... params){
		// Reset before the request, so an error leaves an empty list and showMusicList reports it.
		musicList = new ArrayList<HashMap<String, String>>();

		List<NameValuePair> p = new ArrayList<NameValuePair>();		

		JSONObject json = jsonFetcher.fetch(musicUrl, "GET", p);
		// No response, or a body that is not JSON, counts as malformed.
		if(json==null) { errorCode = 2; return ""; }
        // Check your log cat for JSON response
        Log.d("All Products: ", json.toString());
 
            try {
                // A missing success key throws, and errorCode is set to 2 below.
                int success = json.getInt("success");
                if (success == 1) {
                    // Getting Array of music items
                	musics = json.getJSONArray("table_music");
                    
                    // looping through all music items, skipping already downloaded ones
                    for (int i = 0; i < musics.length(); i++) {
                        JSONObject c = musics.getJSONObject(i);
                        // Storing each json item in variable
                        String id = c.getString("id");
                        String link = c.getString("link");
                        
                        // Called for each item before the music directory is resolved and probed
                        // below.
                        StoragePaths.createAppDirectories(activity);
                        // Links that would resolve outside the music directory, such as "../x",
                        // are left out.
                        if(!isInMusicDir(link)){
                        	continue;
                        }
                        // Tracks already present on disk are left out, so only new items are
                        // listed.
                        if(FileUtils.fileExists(StoragePaths.getMusicDir() + "/" + link)){
                        	continue;
                        }
                        
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
     
                        // adding each child node to HashMap key => value
                        map.put("id", id);
                        map.put("link", link);
     
                        // adding HashList to ArrayList
                        musicList.add(map);
                    }
                } else {
                	errorCode = 1;
                }
            } catch (JSONException e) {
            	// Items added before the bad entry stay; if any were added, showMusicList shows
            	// them with no toast.
            	errorCode = 2;
                e.printStackTrace();
            }
		
		return null;
	}
	
	private static boolean isInMusicDir(String link) {
		try {
			File base = new File(StoragePaths.getMusicDir()).getCanonicalFile();
			File target = new File(base, link).getCanonicalFile();
			// Canonical paths resolve ".." and symlinks before the prefix test, and the added
			// separator rejects siblings such as music2 and the base itself. With base /x/music,
			// "a.mp3" gives /x/music/a.mp3 and passes, while "../a.mp3" gives /x/a.mp3 and fails.
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			// A path that cannot be canonicalized is treated as outside.
			return false;
		}
	}
	
	protected void showMusicList(String file_url){
    	
		// This toast runs even when showMusic is false.
		if(musicList.size() == 0){
			// Code 0 with an empty list is a successful response whose items were all filtered
			// out.
			if(errorCode==0) Toast.makeText(activity, "No New Item!", Toast.LENGTH_SHORT).show();
			else Toast.makeText(activity, "Can't Connect Internet!", Toast.LENGTH_SHORT).show();
		}
		
    	if(!showMusic) return;
    	if(musicList.size() == 0) return;
    	try{
    		for(int i=0; i<musicList.size(); i++){
        		String url = AdConfig.baseUrl+"/music/"+musicList.get(i).get("link");
        		addMusicItem(activity, container, url, musicList.get(i).get("link"));
        	}
    	}catch (Exception e) {
		}
    	
	}
	
	public void addMusicItem(final MainDesignActivity activity, LinearLayout container, String url, final String link){
		// Tile size follows the screen height at 15% wide and 19% high, so a height of 2000 pixels
		// gives 300 by 380.
		final FrameLayout frame = FileUtils.createFrameLayout(activity, 0, 0, (int)(MenuActivity.screenHeight*0.15), (int)(MenuActivity.screenHeight * 0.19));
		final ImageView playIcon = FileUtils.createImageView(activity, 0, 0, (int)(MenuActivity.screenHeight*0.13), (int)(MenuActivity.screenHeight * 0.13));
		TextView tv = FileUtils.createTextView(activity, 0, (int)(MenuActivity.screenHeight*0.14), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tv.setTextAppearance(activity, android.R.style.TextAppearance_Small);
		tv.setTextColor(Color.WHITE);
		// Labels longer than eight characters are cut to their first eight; a nine-character link
		// shows eight.
		if(link.length()<9){
			tv.setText(link);
		}else{
			tv.setText(link.substring(0, 8));
		}
		frame.addView(tv);
		
		Glide.with(activity.getApplicationContext()).load(Uri.parse("file:///android_asset/icon_music_theme.png")).into(playIcon);
		frame.addView(playIcon);
		final ImageView downloadIcon = FileUtils.createImageView(activity, 0, 0, (int)(MenuActivity.screenHeight*0.13), (int)(MenuActivity.screenHeight * 0.13));
		
		Glide.with(activity).load("").placeholder(R.drawable.icon_mark_download).into(downloadIcon);
		// Added after the play icon, so the download mark is drawn above it in the frame.
		frame.addView(downloadIcon);
		
		activity.registerMusicItem(frame);
		playIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String fileName = StoragePaths.getMusicFile(link);
				// The file is checked at tap time, so a track downloaded after the list was built
				// is applied directly.
				if(!FileUtils.fileExists(fileName)){
					final ProgressDialog mProgressDialog;
					mProgressDialog = new ProgressDialog(activity);
					mProgressDialog.setMessage("Downloading file. Please wait...");
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setMax(100);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setCancelable(true);
					// Spaces are escaped as %20 before the link is handed to the download.
					String mLink = StoragePaths.getSoundPath(link).replace(" ", "%20");
					final DownloadTask downloadTask = new DownloadTask(activity, downloadIcon,  mProgressDialog, mLink, link);
					downloadTask.execute();
				}else{
					activity.applyMusic(frame, fileName);
				}
			}
		});
		
		// Tiles are appended in musicList order.
		container.addView(frame);
	}

    @Override
    protected String doInBackground(String... args) {
        return loadMusic(args);
    }
    
    @Override
    protected void onPostExecute(String file_url) {
    	showMusicList(file_url);
    }

}
