/*
 * Shows the main menu: a full-screen background, a white top panel, three touch buttons and a
 * banner ad, and on first run copies bundled theme assets to storage. On API 23 and up the copy
 * waits for the storage permission: checkStoragePermission either posts message 1001 to
 * messageHandler or requests the permission with code 1000. The permission result, or a return
 * from the settings page, leads back to the same check. The handler starts ThemeInstallTask only
 * while the marker file theme1/d1.png is absent. The edit button chains three screens: image
 * chooser (code 4112), then a square cropper, then MainDesignActivity, which receives the cropped
 * file's path under "link".
 */
package com.brivenia.face.video;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.brivenia.face.video.helpers.FileUtils;
import com.brivenia.face.video.loadlady.AllBanerActivity;
import com.brivenia.face.video.loadlady.AllProductsActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

public class MenuActivity extends Activity {
	/**
	 * Display size in pixels, written in onCreate before any layout code runs and read by
	 * setupMenuButtons for all button sizes and offsets.
	 */
	public static int screenWidth, screenHeight;
	FrameLayout rootLayout;
	FrameLayout contentPanel;
	AdView bannerAd;

	ProgressDialog progressDialog;

	/**
	 * Request code for the image chooser; onActivityResult tells it apart from 1000 (settings
	 * page) and the cropper's own code.
	 */
	private int pickImageRequestCode = 4112;

	private final String[] storagePermissions = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * Created during construction on the main thread, so it is bound to the main looper and
	 * handleMessage runs there; 1001 is the only message it acts on.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				// Install the bundled themes if they are not on storage yet
				if (!FileUtils.fileExists(StoragePaths.getAniThemeFile(
						MenuActivity.this, "theme1/d1.png"))) {
					// This check only avoids showing the progress dialog for nothing; the task
					// repeats the same marker check off the main thread before copying.
					new ThemeInstallTask().execute();
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.menu_layout);

		{
			// Pixel size of the default display, e.g. 1080 x 1920; every size below is a fraction
			// of these two values.
			Display display = getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		rootLayout = (FrameLayout) findViewById(R.id.layoutRoot);
		ImageView imgBg = FileUtils
				.newImageView(this, 0, 0, screenWidth, screenHeight);

		{
			Glide.with(this)
					.load("file:///android_asset/background.jpg")
					.into(imgBg);

			rootLayout.addView(imgBg);
		}

		// The last two arguments are the full width and half the height, e.g. 1080 and 960 on a
		// 1080 x 1920 display, giving the white panel behind the top image.
		contentPanel = FileUtils
				.newFrameLayout(this, 0, (int) (screenWidth * 0.0), screenWidth * 1,
						(int) (screenHeight * 0.5));
		contentPanel.setAlpha(1f);
		contentPanel.setBackgroundColor(Color.parseColor("#ffffff"));
		rootLayout.addView(contentPanel);

		{
			// Square image 90% of the screen width, passed a negative offset of a quarter of the
			// screen height, e.g. 972 px square and -480 on 1080 x 1920.
			ImageView imgBgTop = FileUtils
					.newCenteredImageView(this, 0, -(int) (screenHeight * 0.25),
							(int) (screenWidth * 0.9), (int) (screenWidth * 0.9));

			Glide.with(this)
					.load("file:///android_asset/background_menu_top.jpg")
					.into(imgBgTop);
			rootLayout.addView(imgBgTop);
		}

		// Buttons are added after the background views so the FrameLayout draws them on top.
		setupMenuButtons();

		// Banner added last, with top gravity and wrap-content size, so it sits above every other
		// child; onDestroy releases it.
		bannerAd = new AdView(this, AdConfig.BANNER_ID,
				AdSize.BANNER_HEIGHT_50);

		FrameLayout.LayoutParams adparams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		adparams.gravity = Gravity.TOP;
		bannerAd.setLayoutParams(adparams);
		rootLayout.addView(bannerAd);
		AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
		bannerAd.loadAd();

		// Runtime permission requests exist from API 23; on older versions the manifest grant
		// already applies, so the install check runs directly.
		if (Build.VERSION.SDK_INT >= 23) {
			checkStoragePermission();

		} else {
			if (!FileUtils.fileExists(StoragePaths
					.getAniThemeFile(MenuActivity.this, "theme1/d1.png"))) {
				new ThemeInstallTask().execute();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// First of two steps: the picked image goes to the cropper, whose result returns with
		// the cropper's request code.
		if (requestCode == pickImageRequestCode) {
			// A cancelled pick or a null result intent leaves the menu unchanged.
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// Open the cropper for the picked image
					CropImage.activity(data.getData())
							.setGuidelines(CropImageView.Guidelines.ON)
							.setAspectRatio(1, 1)
							.start(this);
				}
			}
		}

		// Back from the app's settings page, where the storage permission may now be granted
		if (requestCode == 1000) {
			checkStoragePermission();
		}

		// Second step: the cropper's result carries the cropped file's Uri, and only its path
		// string is handed to the design screen.
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				CropImage.ActivityResult result = CropImage.getActivityResult(data);
				if (resultCode == RESULT_OK) {
					Uri resultUri = result.getUri();
					Intent intent = new Intent(MenuActivity.this,
							MainDesignActivity.class);
					intent.putExtra("link", resultUri.getPath());
					startActivity(intent);

				} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
					result.getError();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Destroy the ad before super.onDestroy so its resources go away with the activity.
		if (bannerAd != null) {
			bannerAd.destroy();
		}

		super.onDestroy();
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	/**
	 * Entry point of the permission loop: granted posts the install message, otherwise the request
	 * with code 1000 is answered in onRequestPermissionsResult.
	 */
	protected void checkStoragePermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

			postInstallMessage();

		} else {
			// Storage permission has not been granted yet, request it
			ActivityCompat.requestPermissions(this, storagePermissions, 1000);
		}
	}

	/**
	 * Posting defers the install check until the main looper runs the handler, after the current
	 * lifecycle or result callback has returned.
	 */
	protected void postInstallMessage() {
		Message msg = messageHandler.obtainMessage();
		msg.what = 1001;
		msg.sendToTarget();
	}

	/**
	 * Runs only after a denial; a true rationale flag means the system dialog can still be shown
	 * again, false means the user chose not to be asked again.
	 */
	private void checkPermissionAndPrompt(View v) {
		if (ActivityCompat
				.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

			// Explain why the permission is needed and offer to request it again
			showPermissionRationale(v);

		} else {
			// The permission can only be granted from the app settings now
			showPermissionSettingsPrompt(v);
		}
	}

	/**
	 * The indefinite snackbar stays until its action is tapped, which requests again with code
	 * 1000 and so loops back through onRequestPermissionsResult.
	 */
	private void showPermissionRationale(View v) {
		Snackbar.make(v, getString(R.string.permission_info), Snackbar.LENGTH_INDEFINITE)
				.setAction(getString(R.string.permission_ok), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ActivityCompat.requestPermissions(MenuActivity.this,
								storagePermissions,
								1000);
					}
				})
				.show();
	}

	private void showPermissionSettingsPrompt(View v) {
		Snackbar.make(v, getString(R.string.permission_force), Snackbar.LENGTH_INDEFINITE)
				.setAction(getString(R.string.permission_settings), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Package Uri built from this app's package name, with its scheme taken
						// from a string resource, so the settings page opens on this app.
						Uri packageUri = Uri.fromParts(getString(R.string.permission_package), getPackageName(), null);

						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						// NO_HISTORY keeps the settings page out of the back stack; its result
						// with code 1000 makes onActivityResult recheck the permission.
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.setData(packageUri);
						startActivityForResult(intent, 1000);
					}
				})
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Any other request code, an empty result (interrupted request) or a denial of the single
		// requested permission shows a prompt; only a grant posts the install message.
		if (requestCode != 1000 ||
				grantResults.length == 0 ||
				grantResults[0] == PackageManager.PERMISSION_DENIED) {

			requestPermissionPrompt();

		} else {
			// Permission has been granted
			postInstallMessage();
		}
	}

	private void requestPermissionPrompt() {
		// rootLayout is the anchor view the snackbar needs.
		checkPermissionAndPrompt(rootLayout);
	}

	@Override
	public void onBackPressed() {

		// Back opens AllProductsActivity instead of finishing; super is not called, so the menu
		// stays in the back stack.
		Intent intent = new Intent(this, AllProductsActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds three touch buttons, each a quarter of the screen width square, e.g. 270 px on a
	 * 1080-wide display; the edit button is centered with an offset of a tenth of the height, the
	 * other two are offset by a fifth of the width (216 px) to either side. Each swaps to its
	 * pressed drawable on ACTION_DOWN, then restores it and acts on ACTION_UP.
	 */
	public void setupMenuButtons() {
		rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
		ImageView imgButton = FileUtils
				.newCenteredImageView(this, 0, screenHeight / 10, screenWidth / 4, screenWidth / 4);
		imgButton.setBackgroundResource(R.drawable.icon_video_edit);
		rootLayout.addView(imgButton);
		imgButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					imgButton.setBackgroundResource(R.drawable.icon_video_edit_press);
					break;

				case MotionEvent.ACTION_UP:
					imgButton.setBackgroundResource(R.drawable.icon_video_edit);
					openImagePicker();
					break;
				}
				// Returning true consumes ACTION_DOWN, which is what makes the view receive the
				// later ACTION_UP.
				return true;
			}
		});

		
		ImageView videosButton = FileUtils
				.newImageView(MenuActivity.this, -(screenWidth / 5),
						screenHeight / 15, screenWidth / 4, screenWidth / 4);
		videosButton.setBackgroundResource(R.drawable.icon_my_video);
		rootLayout.addView(videosButton);
		videosButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					videosButton.setBackgroundResource(R.drawable.icon_my_video_press);
					break;
				case MotionEvent.ACTION_UP:
					videosButton.setBackgroundResource(R.drawable.icon_my_video);
					
					Intent intent = new Intent(MenuActivity.this,
							MyVideoActivity.class);
					startActivity(intent);
					
					break;
				}
				return true;

			}
		});
		
		ImageView photoButton = FileUtils
				.newImageView(MenuActivity.this, (screenWidth / 5),
						screenHeight / 15, screenWidth / 4, screenWidth / 4);
		photoButton.setBackgroundResource(R.drawable.icon_photo_app);
		rootLayout.addView(photoButton);
		photoButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					photoButton.setBackgroundResource(R.drawable.icon_photo_app_press);
					break;
				case MotionEvent.ACTION_UP:
					photoButton.setBackgroundResource(R.drawable.icon_photo_app);
					Intent intent = new Intent(MenuActivity.this,
							AllBanerActivity.class);
					startActivity(intent);
					break;
				}
				return true;

			}
		});

	}

	/**
	 * Shows an indeterminate dialog on the main thread, creates the app directories and copies the
	 * two asset folders in the background, then dismisses the dialog.
	 */
	public class ThemeInstallTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Directories are created before the copy so the asset targets exist.
			StoragePaths.createAppDirectories(MenuActivity.this);
			try {

				// Copy the theme assets to storage on first run
				if (!FileUtils.fileExists(StoragePaths
						.getAniThemeFile(MenuActivity.this, "theme1/d1.png"))) {

					FileUtils.copyAssets(MenuActivity.this, getAssets(),
							"ani_theme",
							StoragePaths.getAniThemeRoot(MenuActivity.this));
					FileUtils.copyAssets(MenuActivity.this, getAssets(),
							"theme_sticker",
							StoragePaths.getStickerThemeDir(MenuActivity.this));
				}
			} catch (Exception e) {
				// Without its marker the install runs again next time
				FileUtils.deleteFile(new File(StoragePaths.getAniThemeFile(MenuActivity.this, "theme1/d1.png")));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissProgress(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// ProgressDialog.show already displays the dialog; the title set after it replaces the
			// one passed here.
			progressDialog = ProgressDialog.show(MenuActivity.this, "Sta",
					"", true);
			progressDialog.show();
			progressDialog.setTitle("Installing...");
		}

		/**
		 * Dismissing can fail if the activity's window is already gone, e.g. with
		 * IllegalArgumentException, so every exception is swallowed; the field is always cleared
		 * in finally so a later task starts with a fresh dialog.
		 */
		protected void dismissProgress(Void result) {
			super.onPostExecute(result);

			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (final IllegalArgumentException e) {
				// ignore
			} catch (final Exception e) {
				// ignore
			} finally {
				progressDialog = null;
			}
		}
	}

	

	public void openImagePicker() {
		// ACTION_GET_CONTENT for any image type; the result arrives in onActivityResult with
		// pickImageRequestCode.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		// Always show the chooser (if there are multiple options available)
		startActivityForResult(
				Intent.createChooser(intent, "Select Picture"),
				pickImageRequestCode);

	}

}
