/*
 * Lists the .mp4 and .gif files in the output directory and opens a tapped one in an external
 * player. A title bar, a back icon plus the directory path, closes the screen. setupVideoList
 * binds VideoAdapter to the shared videoFiles list and starts VideoScanTask. That task walks the
 * directory on a background thread and hands each match to the main thread, which inserts it at
 * the top and notifies the adapter. reloadVideos empties the list and rescans, and onDestroy
 * strips the grid container's view tree.
 */
package com.brivenia.face.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenia.face.video.adapter.VideoAdapter;
import com.brivenia.face.video.helpers.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class MyVideoActivity extends Activity {
	public static int screenWidth, screenHeight;
	FrameLayout gridContainer;
	FrameLayout titleContainer;
	public VideoAdapter videoAdapter;
	/**
	 * Backing list of the adapter; written only on the main thread (onCreate, reloadVideos,
	 * onProgressUpdate), and each change is followed by notifyDataSetChanged.
	 */
	public ArrayList<File> videoFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myvideo_layout);

		{
			Display display = getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		videoFiles.clear();
		gridContainer = (FrameLayout) this.findViewById(R.id.layout_grid);
		titleContainer = (FrameLayout) findViewById(R.id.layoutTitle);

		setupTitleBar();
		setupVideoList();
	}

	public void setupTitleBar() {
		// Back icon square, 4% of the screen height, e.g. 76 px on a 1920-pixel-high display.
		ImageView imgButton = FileUtils
				.newCornerImageView(this, (int) (screenWidth * 0.03),
						(int) (screenHeight * 0.015),
						(int) (screenHeight * 0.04),
						(int) (screenHeight * 0.04));

		{
			imgButton.setBackgroundResource(R.drawable.icon_back);
			titleContainer.addView(imgButton);

			TextView textTitle = FileUtils
					.newTextView(this,
							(int) (screenWidth * 0.09),
							(int) (screenHeight * 0.018),
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			textTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			textTitle.setTextColor(Color.WHITE);
			// Shows the directory that is scanned, so the user knows where the files live.
			textTitle.setText(" Video at:" + StoragePaths.getOutputDir());
			titleContainer.addView(textTitle);
			// Both the icon and the title act as back buttons: highlight on ACTION_DOWN, then
			// restore and finish on ACTION_UP; returning true keeps the ACTION_UP coming.
			imgButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						imgButton.setBackgroundColor(Color.parseColor("#e6f131")); 
						break;

					case MotionEvent.ACTION_UP:
						imgButton.setBackgroundColor(Color.parseColor("#ffffff"));
						finish();
						break;
					}
					return true;
				}
			});
			textTitle.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						textTitle.setTextColor(Color.parseColor("#e6f131"));
						break;

					case MotionEvent.ACTION_UP:
						textTitle.setTextColor(Color.parseColor("#ffffff"));
						finish();
						break;
					}
					return true;
				}
			});
		}
	}

	/**
	 * The list is emptied and the adapter notified before rescanning; without the clear, every
	 * file would be added a second time.
	 */
	public void reloadVideos() {
		videoFiles.clear();
		videoAdapter.notifyDataSetChanged();
		File outputDir = new File(StoragePaths
				.getOutputDir());
		new VideoScanTask(outputDir).execute();
	}

	public void onCloseClick(View v) {
		switch (v.getId()) {
		default:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, once the activity no longer draws its views.
		recycleViewTree(gridContainer);
	}

	// Detaches drawables and child views so the view tree can be collected
	protected void recycleViewTree(View v) {
		if (v != null) {
			if (v.getBackground() != null) {
				v.getBackground().setCallback(null);
			}

			if (v instanceof ImageView) {
				((ImageView) v).setImageDrawable(null);
			}
			// AdapterView children belong to its adapter, and removeAllViews is unsupported on
			// AdapterView, so its subtree is skipped.
			if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
				// Depth-first: each child is stripped before its parent's children are removed.
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {

					recycleViewTree(((ViewGroup) v).getChildAt(i));
				}

				if ((!(v instanceof AbsSpinner))
						&& (!(v instanceof AbsListView))) {
					((ViewGroup) v).removeAllViews();
				}

			}

		}
	}

	public void setupVideoList() {
		{
			ListView listGallery = new ListView(this);
			// List height is the screen height minus a 18th and a 15th, e.g. 1920 - 106 - 128 =
			// 1686 px with integer division; the top margin is 1%, i.e. 19 px.
			listGallery.setLayoutParams(new FrameLayout.LayoutParams(
					screenWidth * 1, screenHeight - screenHeight/18-screenHeight/15,
					Gravity.CENTER));
			((FrameLayout.LayoutParams) listGallery.getLayoutParams()).gravity = Gravity.CENTER;
			((FrameLayout.LayoutParams) listGallery.getLayoutParams()).topMargin = (int) (screenHeight * 0.01);
			gridContainer.addView(listGallery);

			// video list
			File outputDir = new File(StoragePaths
					.getOutputDir());
			videoAdapter = new VideoAdapter(this, videoFiles, true);
			listGallery.setAdapter(videoAdapter);
			listGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(videoFiles.get(
								position)), "video/*");
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(MyVideoActivity.this,
								"Find Video In " + StoragePaths
										.getOutputDir(),
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			// The scan starts after the adapter is attached, so each published file has a list to
			// appear in.
			new VideoScanTask(outputDir).execute();
		}
	}

	public class VideoScanTask extends AsyncTask<File, File, Void> {
		File directory;

		public VideoScanTask(File file) {
			directory = file;
		}

		@Override
		protected Void doInBackground(File... params) {
			File listFiles[];
			{

				// listFiles returns null for a missing or unreadable directory; then nothing is
				// published and the list stays empty.
				listFiles = directory.listFiles();
				if ((listFiles != null) && (listFiles.length > 0)) {

					for (int i = 0; i < listFiles.length; i++) {
						// Matches the extension anywhere in the name, not only at its end, e.g.
						// "a.mp4.tmp" is listed too.
						if (listFiles[i].getName().contains(".mp4")
								|| listFiles[i].getName().contains(".gif")) {
							// publishProgress hands each match to onProgressUpdate on the main
							// thread, so the list is never touched from this thread.
							publishProgress(listFiles[i]);
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(File... values) {
			onVideoFound(values);
		};

		protected void onVideoFound(File... params) {
			super.onProgressUpdate(params);

			// Inserting at index 0 reverses the scan order, e.g. files published as a, b, c are
			// listed c, b, a.
			videoFiles.add(0, params[0]);
			videoAdapter.notifyDataSetChanged();
		}
	}
}
