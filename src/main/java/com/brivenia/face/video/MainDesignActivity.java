/*
 * Lets the user decorate one photo, whose path arrives in the "link" extra and is kept in
 * AppState.name, and save the result as a picture or a video. A square canvas stacks the photo, an
 * animated sticker overlay and an animated theme frame. A bottom panel of three scrolling rows
 * lets the user pick stickers, themes and music. Tapping a tile starts an AsyncTask that decodes
 * numbered frame images into a bitmap list, and a looping ValueAnimator then steps through that
 * list. Music is one looping MediaPlayer on AppState.path, rebuilt on each choice, and saving
 * either captures the canvas or runs a chain of ffmpeg commands.
 */
package com.brivenia.face.video;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.brivenia.face.video.helpers.FileUtils;
import com.brivenia.face.video.loadlady.ImageLoaderHolder;
import com.brivenia.face.video.loadlady.MusicLoadTask;
import com.brivenia.face.video.model.ThemeItem;
import com.brivenia.face.video.views.StickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Implements the ad listener so the interstitial's callbacks come back to this activity.
 */
public class MainDesignActivity extends Activity implements InterstitialAdListener {
	/**
	 * Children of canvasLayer, added in the order photo, sticker, theme, so the theme frame draws
	 * above the sticker and the sticker above the photo.
	 */
	FrameLayout photoLayer;
	FrameLayout stickerLayer;
	FrameLayout themeContainer;
	FrameLayout rootLayout;
	FrameLayout canvasLayer;
	ImageView soundToggle;
	LinearLayout musicRow;
	LinearLayout themeRow;
	LinearLayout stickerRow;
	/**
	 * The one audio player for the screen; every music change releases it and builds a new one,
	 * and null means nothing is playing.
	 */
	MediaPlayer player;
	StickerView overlaySecondary;
	/**
	 * overlayPrimary is the StickerView made when a sticker finishes loading; both overlays are
	 * toggled by the tabs and passed to the export overlay command.
	 */
	StickerView overlayPrimary;
	/**
	 * stickerAnimator steps overlayPrimary through stickerBitmaps and previewAnimator steps the
	 * theme preview through themeBitmaps; each is cancelled and nulled before a replacement
	 * starts.
	 */
	ValueAnimator loopAnimator;
	ValueAnimator previewAnimator;
	ValueAnimator stickerAnimator;
	/**
	 * Shared by the load and export tasks and the command chain: a task shows it when null, and
	 * dismissal sets it back to null so the next task makes a fresh one.
	 */
	ProgressDialog progressDialog;
	Bitmap previewBitmap;
	/**
	 * Decoded theme frames for the preview; each is recycled before the list is cleared, and the
	 * preview animator is stopped first.
	 */
	ArrayList<Bitmap> themeBitmaps = new ArrayList<Bitmap>();
	/**
	 * Tile frames of each row, kept so a selection can clear the other tiles' highlight;
	 * refreshPanels empties them together with the rows.
	 */
	ArrayList<FrameLayout> musicItemViews = new ArrayList<FrameLayout>();
	ArrayList<FrameLayout> themeItemViews = new ArrayList<FrameLayout>();
	ArrayList<FrameLayout> stickerItemViews = new ArrayList<FrameLayout>();
	/**
	 * Request code for ThemeAniActivity; onActivityResult acts only on the audio code, and onStart
	 * rebuilds the rows on return anyway.
	 */
	final int themeRequestCode = 5;
	ArrayList<String> stickerPaths = new ArrayList<String>();
	ArrayList<String> exportPaths = new ArrayList<String>();
	/**
	 * Per-visit choices; session.size holds the chosen theme folder and its entry count, and when
	 * it is non-null saveVideo takes the theme export path.
	 */
	public static ThemeRecord session;
	/**
	 * Set from the default display in onCreate; most layout code reads MenuActivity's sizes, while
	 * a few tiles and buildVideoCommand read these.
	 */
	public static int screenWidth;
	public static int screenHeight;
	private InterstitialAd interstitialAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fullscreen flag hides the status bar, and requestWindowFeature has to come before
		// setContentView, as the framework requires.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_record);
		// A fresh session for each activity instance, so a theme chosen on an earlier visit does
		// not reach this visit's export.
		session = new ThemeRecord();
		session.clear();
		
		// Get the device screen size and store here.
		Display display = getWindowManager().getDefaultDisplay();
		MainDesignActivity.screenWidth = display.getWidth();
		MainDesignActivity.screenHeight = display.getHeight();
		
		rootLayout = (FrameLayout) findViewById(R.id.layoutRoot);
		rootLayout.setBackgroundColor(Color.BLACK);
		
		// Path of the photo being edited; buildTopBar loads it into the canvas and both export
		// paths decode the file from disk again.
		AppState.name = getIntent().getStringExtra("link");
		// buildBottomPanel creates the three rows that refreshPanels fills in onStart, which the
		// lifecycle runs after onCreate returns, so this order must hold.
		resetState();
		buildTopBar();
		loadAd();
		buildBottomPanel();
	}

	@Override
	public void onAdLoaded(Ad ad) {
		// The interstitial is shown as soon as it finishes loading, over the editor.
		interstitialAd.show();
	}

	/**
	 * Other ad callbacks do nothing; a failed load simply leaves the screen without an ad.
	 */
	@Override
	public void onError(Ad ad, AdError adError) {

	}

	@Override
	public void onAdClicked(Ad ad) {

	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {

	}

	@Override
	public void onInterstitialDismissed(Ad ad) {

	}

	private void loadAd(){
		// The activity is its own ad listener, so onAdLoaded decides when the ad appears.
		interstitialAd = new InterstitialAd(this, AdConfig.interstitialPlacementId);
		interstitialAd.setAdListener(this);
		interstitialAd.loadAd();
	}

	/**
	 * Empties the path lists and tile registries and forgets the chosen music; runs on create and
	 * again when leaving through the exit dialog.
	 */
	public void resetState() {
		if (stickerPaths != null)
			stickerPaths.clear();
		if (exportPaths != null)
			exportPaths.clear();
		if (musicItemViews != null)
			musicItemViews.clear();
		if (themeItemViews != null)
			themeItemViews.clear();
		if (stickerItemViews != null)
			stickerItemViews.clear();
		AppState.path = null;
	}
	
	/**
	 * Builds the top bar, 7% of the screen height, with back, sound and save buttons, then the
	 * square canvas under it, as wide and tall as the screen width.
	 */
	public void buildTopBar() {


		FrameLayout topBar = FileUtils.createOverlayLayout(
				getApplicationContext(), 0, 0, MenuActivity.screenWidth,
				(int) (MenuActivity.screenHeight * 0.07));
		topBar.setBackgroundColor(Color.parseColor("#cf365d"));
		rootLayout.addView(topBar);

		// Back icon opens the same confirmation as the back key.
		ImageView backIcon = FileUtils.createIconButton(
				getApplicationContext(), (int) (MenuActivity.screenWidth * 0.01), 0,
				(int) (MenuActivity.screenHeight * 0.045), (int) (MenuActivity.screenHeight * 0.045));

		backIcon.setBackgroundResource(R.drawable.icon_back_white);
		topBar.addView(backIcon);
		backIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showExitDialog();
			}
		});

		

		// Icon shows AppState.enabled as it is at build time; the click handler swaps it each time
		// the flag flips.
		soundToggle = FileUtils.createSoundButton(
				getApplicationContext(), MenuActivity.screenWidth * 0, 0,
				(int) (MenuActivity.screenHeight * 0.04), (int) (MenuActivity.screenHeight * 0.04));

		if (AppState.enabled)
			soundToggle.setBackgroundResource(R.drawable.icon_sound);
		else
			soundToggle.setBackgroundResource(R.drawable.icon_mute);
		topBar.addView(soundToggle);


		soundToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Muting releases the player outright rather than pausing it, so unmuting has to
				// build a new one.
				if (AppState.enabled) {
					try {
						soundToggle.setBackgroundResource(R.drawable.icon_mute);
						{
							if (player != null) {
								player.release();
							}
							player = null;
						}

					} catch (Exception e) {
					}
				}
				else {
					soundToggle.setBackgroundResource(R.drawable.icon_sound);

					// Unmuting plays the selected sticker's own sound, not AppState.path; with no
					// sticker selected the icon changes but nothing plays.
					if (AppState.selected != null) {
						String soundPath = AppState.selected.findSoundPath();

						try {
							if (player != null) {
								player.release();
							}
							player = null;
							player = new MediaPlayer();

							player.setDataSource(soundPath);
							player.setLooping(true);
							player.prepare();
							player.start();
							
						} 
						catch (Exception e) {
						}
					}
				}

				// The flag flips only after the branch, so the branch reads the old state: enabled
				// true at the tap means the user is muting.
				AppState.enabled = (AppState.enabled) ? false : true;
			}
		});

		ImageView saveIcon = FileUtils.createSaveButton(
				getApplicationContext(), (int) (MenuActivity.screenWidth * 0.01), 0,
				(int) (MenuActivity.screenHeight * 0.12), (int) (MenuActivity.screenHeight * 0.06));
		saveIcon.setBackgroundResource(R.drawable.icon_save);

		topBar.addView(saveIcon);

		// The canvas starts right under the bar and is screenWidth square; on a 1080x1920 screen
		// it begins at y 134 (1920 × 0.07 = 134.4) and ends at 1214.
		canvasLayer = FileUtils.createOverlayLayout(getApplicationContext(),
				0, (int) (MenuActivity.screenHeight * 0.07), MenuActivity.screenWidth,
				MenuActivity.screenWidth);
		rootLayout.addView(canvasLayer);

		// Three full-canvas layers stacked in add order; captureView on canvasLayer later flattens
		// all three for the photo export.
		photoLayer = FileUtils.createOverlayLayout(getApplicationContext(), 0,
				MenuActivity.screenHeight * 0, MenuActivity.screenWidth,
				MenuActivity.screenWidth);
		canvasLayer.addView(photoLayer);

		stickerLayer = FileUtils.createOverlayLayout(getApplicationContext(),
				0, MenuActivity.screenHeight * 0, MenuActivity.screenWidth,
				MenuActivity.screenWidth);
		canvasLayer.addView(stickerLayer);

		themeContainer = FileUtils.createOverlayLayout(getApplicationContext(),
				0, MenuActivity.screenHeight * 0, MenuActivity.screenWidth,
				MenuActivity.screenWidth);
		canvasLayer.addView(themeContainer);

		ImageView photoView = FileUtils.createImageFill(this, 0, 0,
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		photoLayer.addView(photoView);
		// Glide loads the photo asynchronously for display only; the exports decode AppState.name
		// themselves.
		Glide.with(this).load(AppState.name).into(photoView);

		// Save opens the dialog that offers photo or video export.
		saveIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showSaveDialog();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Releases the ad, the player and the held bitmaps; AppState.reset clears the shared
		// selection so a later visit starts empty.
		if (interstitialAd != null) {
			interstitialAd.destroy();
		}
		if (player != null) {
			player.release();
			player = null;
		}

		AppState.reset();
		FileUtils.recycleBitmap(previewBitmap);
		FileUtils.recycleBitmap(bitmap);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the player from AppState.path on every resume, so music restarts from the
		// beginning instead of continuing from where onPause paused it; when muted nothing is
		// rebuilt.
		if (AppState.enabled) {
			try {

				if (player != null) {
					player.release();
				}

				String musicPath = AppState.path;

				if (FileUtils.isValidMedia(musicPath)) {

					player = new MediaPlayer();
					player.setDataSource(musicPath);
					player.setLooping(true);
					player.prepare();
					player.start();

				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Only pauses; the player is kept and onResume replaces it.
			if (player != null && player.isPlaying())
				player.pause();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The rows are rebuilt on every start, so items added by the download, theme or picker
		// screens show up on return.
		refreshPanels();
	}

	/**
	 * Clears and refills the three rows in a fixed order: a none tile first, then items read from
	 * storage, then a shortcut or an online loader last.
	 */
	public void refreshPanels() {
		themeRow.removeAllViews();
		musicRow.removeAllViews();
		stickerRow.removeAllViews();

		// The registries are cleared with the rows, so no removed tile stays registered and any
		// earlier highlight is gone after a refresh.
		musicItemViews.clear();
		themeItemViews.clear();
		stickerItemViews.clear();

		// themeRow gets the sticker themes, shown under the Fx1 tab.
		addNoneThemeButton(themeRow);
		addLocalThemes(themeRow);
		addDownloadShortcut(themeRow);

		// musicRow is filled from asset themes and the music folder synchronously, then the row is
		// handed to MusicLoadTask.
		addNoMusicButton(musicRow);
		addSdcardButton(musicRow);
		addAssetMusic(musicRow);
		addMusicFiles(musicRow);
		loadOnlineStickers(musicRow);

		// stickerRow holds the animated theme frames shown under the Theme tab; its none tile
		// clears the theme preview.
		addNoneButton(stickerRow, R.drawable.icon_none, 0);
		addCustomStickers(stickerRow);
		addThemeShortcut(stickerRow);

	}

	public void addDownloadShortcut(LinearLayout row) {
		// Tiles are 15% by 19% of the screen height with a 13% square icon 2% from the top, the
		// same box used by most tiles here.
		FrameLayout itemFrame = FileUtils.createItemFrame(this, 0, 0,
				(int) (MenuActivity.screenHeight * 0.15), (int) (MenuActivity.screenHeight * 0.19));
		ImageView dlThumb = FileUtils
				.createImageView(this, 0, (int) (MenuActivity.screenHeight * 0.02), (int) (MenuActivity.screenHeight * 0.13),
						(int) (MenuActivity.screenHeight * 0.13));

		Glide.with(getApplicationContext())
				.load(Uri.parse("file:///android_asset/icon_download.png"))
				.into(dlThumb);
		itemFrame.addView(dlThumb);
		row.addView(itemFrame);

		// Opens ThemeDownloadActivity without waiting for a result; onStart refreshes the rows
		// when it returns.
		dlThumb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainDesignActivity.this,
						ThemeDownloadActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * None tile for the theme frame; a tap stops the preview, frees its frames and forgets the
	 * chosen theme.
	 */
	public void addNoneButton(LinearLayout row, int iconId, int type) {

		FrameLayout itemFrame = FileUtils.createItemFrame(this, 0, 0,
				(int) (screenHeight * 0.15), (int) (screenHeight * 0.19));

		ImageView noneIcon = FileUtils
				.createImageView(this, 0, (int) (MenuActivity.screenHeight * 0.02), (int) (MenuActivity.screenHeight * 0.13),
						(int) (MenuActivity.screenHeight * 0.13));

		Glide.with(getApplicationContext())
				.load(Uri.parse("file:///android_asset/icon_none.png"))
				.into(noneIcon);

		itemFrame.addView(noneIcon);
		row.addView(itemFrame);

		noneIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// The animator is cancelled before the bitmaps are recycled, so no late update can
				// hand a recycled bitmap to the preview view.
				if (previewAnimator != null) {
					previewAnimator.cancel();
					previewAnimator = null;
				}

				if (themeBitmaps != null && themeBitmaps.size() > 0) {

					for (Bitmap b : themeBitmaps) {
						FileUtils.recycleBitmap(b);
					}

					themeBitmaps.clear();
				}

				themeContainer.removeAllViews();
				// Clearing session.size makes saveVideo skip the theme export path.
				session.size = null;

			}
		});
	}

	/**
	 * Adds one addThemeItem tile per folder in the animated theme directory; mkdir creates only
	 * the last folder level and does nothing when it already exists.
	 */
	public void addCustomStickers(LinearLayout row) {
		String dir = StoragePaths.getAniThemeDir();
		File tDir = new File(dir);
		tDir.mkdir();
		File baseCustomDir = new File(dir);
		File[] themes = baseCustomDir.listFiles();

		if (screenWidth > 1080) {

		}

		if (themes != null && themes.length > 0) {
			for (int i = 0; i < themes.length; i++) {
				String fileName = themes[i].getName();
				// Entries whose names contain "_MA" or "nomedia" are deleted instead of shown, so
				// every refresh also clears them from storage; listFiles gives no set order, so
				// tile order follows the file system.
				if (fileName.contains("_MA") || fileName.contains("nomedia")) {
					FileUtils.deleteFile(themes[i]);
				} else {
					String themePath = themes[i].getPath();
					addThemeItem(row, themePath);
				}
			}
		}
	}

	/**
	 * Tile for one theme folder; a tap starts the animated preview in themeContainer and records
	 * the folder for the theme export.
	 */
	public void addThemeItem(LinearLayout row, final String path) {

		FrameLayout itemFrame = FileUtils.createItemFrame(this, 0, 0,
				(int) (screenHeight * 0.15), (int) (screenHeight * 0.19));

		ImageView itemIcon = FileUtils
				.createImageView(this, 0, (int) (MenuActivity.screenHeight * 0.02), (int) (MenuActivity.screenHeight * 0.13),
						(int) (MenuActivity.screenHeight * 0.13));

		FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
				(int) (screenHeight * 0.1), (int) (screenHeight * 0.1));
		iconParams.gravity = Gravity.CENTER;

		// The thumbnail is the folder's first frame, d1.pn, the same name pattern the loaders
		// read.
		ImageLoaderHolder.getImageLoader(this).displayImage(path + "/d1.pn",
				itemIcon, (int) (screenWidth * 0.1));

		itemFrame.addView(itemIcon);

		row.addView(itemFrame);

		itemIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// A new full-canvas ImageView replaces the previous preview, so only one theme
				// frame is on the canvas at a time.
				themeContainer.removeAllViews();
				ImageView previewFrame = FileUtils.createImageFill(
						MainDesignActivity.this, 0, 0, screenWidth, screenWidth);
				themeContainer.addView(previewFrame);
				previewFrame.clearAnimation();

				File f = new File(path);
				// The folder name must be "theme" followed by an integer. Otherwise the tap ends
				// here, with the preview container already emptied.
				try {
					Integer.parseInt(new File(path).getName().replace("theme", ""));
				} catch (NumberFormatException e) {
					return;
				}
				// An empty or unreadable folder also ends the tap here, again after the container
				// was emptied.
				File[] themes = f.listFiles();

				if (themes == null || themes.length == 0)
					return;

				// The old animator is stopped and nulled before the task starts, so the task
				// receives null and stores its own animator in previewAnimator once frames are
				// ready.
				if (previewAnimator != null) {
					previewAnimator.setRepeatCount(1);
					previewAnimator.cancel();
					previewAnimator = null;
				}

				new ThemeLoadTask(path, previewFrame, previewAnimator)
						.execute();
				session.source = null;
				// The count is every listed entry, not only frames; a folder holding d1.pn to
				// d8.pn records 8.
				session.size = new LabeledValue(path, themes.length);
			}
		});
	}

	/**
	 * None tile of themeRow: clears the sticker overlay and the tiles' highlight, and does nothing
	 * unless AppState.index is 1.
	 */
	public void addNoneThemeButton(LinearLayout row) {
		FrameLayout itemFrame = FileUtils.createItemFrame(this, 0, 0,
				(int) (MenuActivity.screenHeight * 0.15), (int) (MenuActivity.screenHeight * 0.19));
		
		ImageView restoreButton = FileUtils.createImageView(this, 0, (int) (MenuActivity.screenHeight * 0.02),
				(int) (MenuActivity.screenHeight * 0.13), (int) (MenuActivity.screenHeight * 0.13));

		Glide.with(getApplicationContext())
				.load(Uri.parse("file:///android_asset/icon_none.png"))
				.into(restoreButton);

		itemFrame.addView(restoreButton);
		row.addView(itemFrame);

		restoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both the Fx1 and Theme tabs set index to 1, so after either is tapped this check
				// passes.
				if (AppState.index == 1) {
					resetSticker();

					for (int i = 0; i < themeItemViews.size(); i++)
						themeItemViews.get(i).setBackgroundColor(
								Color.TRANSPARENT);
				}
			}
		});
	}

	/**
	 * Builds a ThemeItem for each folder in the sticker theme directory and adds a tile for it to
	 * themeRow; a folder ThemeFactory returns null for gets no tile.
	 */
	public void addLocalThemes(LinearLayout row) {
		String dir = StoragePaths.getStickerThemeDir(this);
		File tDir = new File(dir);
		tDir.mkdir();
		File baseCustomDir = new File(dir);
		File[] themes = baseCustomDir.listFiles();

		if (themes != null && themes.length > 0) {
			for (int i = 0; i < themes.length; i++) {
				String fileName = themes[i].getName();
				// Entries containing "_MA" or ".no" are deleted from storage rather than shown, so
				// a ".nomedia" file here is removed on every refresh.
				if (fileName.contains("_MA") || fileName.contains(".no")) {
					FileUtils.deleteFile(themes[i]);
				} else {
					String themePath = themes[i].getPath();
					ThemeItem theme = ThemeFactory.createThemeFromPath(this,
							themePath);
					if (theme != null) {
						addStickerEntry(row, theme);
					}
				}
			}
		}
	}

	/**
	 * Tile that opens the system audio picker; the picked file is played in onActivityResult.
	 */
	public void addSdcardButton(LinearLayout row) {
		FrameLayout itemFrame = FileUtils.createItemFrame(this, 0, 0,
				(int) (MenuActivity.screenHeight * 0.15), (int) (MenuActivity.screenHeight * 0.19));
		ImageView sdcardButton = FileUtils.createImageView(this, 0, 0,
				(int) (MenuActivity.screenHeight * 0.13), (int) (MenuActivity.screenHeight * 0.13));

		Glide.with(getApplicationContext())
				.load(Uri.parse("file:///android_asset/icon_music_sdcard.png"))
				.into(sdcardButton);

		itemFrame.addView(sdcardButton);
		row.addView(itemFrame);

		// The label sits at 14% of screen height, just under the 13% icon that starts at the top
		// of the tile.
		TextView label = FileUtils.createSmallText(this, 0, (int) (MenuActivity.screenHeight * 0.14),
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		label.setTextAppearance(this, android.R.style.TextAppearance_Small);
		label.setTextColor(Color.WHITE);
		label.setText("Sdcard");
		itemFrame.addView(label);

		sdcardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// Highlights are cleared before picking, since a picked file has no tile of its
				// own to highlight.
				for (int i = 0; i < musicItemViews.size(); i++)
					musicItemViews.get(i).setBackgroundColor(Color.TRANSPARENT);

				openAudioPicker();
			}
		});
	}

	/**
	 * Silences music: releases the player and clears AppState.path, so neither onResume nor the
	 * exports add music.
	 */
	public void addNoMusicButton(LinearLayout row) {
		FrameLayout itemFrame = FileUtils.createItemFrame(this, 0, 0,
				(int) (MenuActivity.screenHeight * 0.15), (int) (MenuActivity.screenHeight * 0.19));
		ImageView noMusicButton = FileUtils.createImageView(this, 0, 0,
				(int) (MenuActivity.screenHeight * 0.13), (int) (MenuActivity.screenHeight * 0.13));

		Glide.with(getApplicationContext())
				.load(Uri.parse("file:///android_asset/icon_none.png"))
				.into(noMusicButton);

		itemFrame.addView(noMusicButton);
		row.addView(itemFrame);

		noMusicButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				for (int i = 0; i < musicItemViews.size(); i++)
					musicItemViews.get(i).setBackgroundColor(Color.TRANSPARENT);

				if (player != null) {
					player.release();
				}

				player = null;

				AppState.path = null;
			}
		});
	}

	/**
	 * Adds a tile for each playable audio file in the music directory, labeled with its shortened
	 * file name.
	 */
	public void addMusicFiles(LinearLayout row) {
		String musicDir = StoragePaths.getMusicDir();
		File dir = new File(musicDir);
		dir.mkdir();
		File mp3dir = new File(musicDir);
		File[] mp3files = mp3dir.listFiles();
		if (mp3files != null && mp3files.length > 0) {

			for (int i = 0; i < mp3files.length; i++) {
				String fileName = mp3files[i].getName();
				// A substring match on the extension, so a name like "a.mp3.bak" passes; the file
				// must then also pass isValidMedia.
				if (fileName.contains(".mp3") || fileName.contains(".aac")
						|| fileName.contains(".mid")
						|| fileName.contains(".ogg")
						|| fileName.contains(".wav")) {

					if (FileUtils.isValidMedia(mp3files[i].getPath())) {

						String label = fileName;

						// Names of 9 or more characters keep their first 8 for the label, so
						// "summer_song.mp3" shows "summer_s"; a name of 8 or fewer is kept whole.
						if (label.length() >= 9) {
							label = label.substring(0, 8);
						}

						addMusicTrack(row, mp3files[i].getPath(), label);
					}
				}
			}
		}
	}

	public void loadOnlineStickers(LinearLayout row) {
		// execute returns at once, so the rest of the refresh does not wait for this task.
		MusicLoadTask task = new MusicLoadTask(this, row, true);
		task.execute();
	}

	/**
	 * Adds a music tile for each animated theme folder whose ThemeItem has a sound file.
	 */
	public void addAssetMusic(LinearLayout row) {
		String musicDir = StoragePaths.getAniThemeRoot(this);
		File dir = new File(musicDir);
		dir.mkdir();
		File themeDir = new File(musicDir);
		File[] themes = themeDir.listFiles();

		if (MenuActivity.screenWidth > 1080) {

		}

		if (themes != null && themes.length > 0) {

			for (int i = 0; i < themes.length; i++) {
				String fileName = themes[i].getName();
				// Entries containing "_MA" or ".no" are deleted here too, the same rule
				// addLocalThemes applies.
				if (fileName.contains("_MA") || fileName.contains(".no")) {
					FileUtils.deleteFile(themes[i]);
				} else {
					ThemeItem theme = ThemeFactory.createThemeFromPath(this,
							themes[i].getPath());
					if (theme != null) {
						String musicPath = theme.findSoundPath();
						if (musicPath != null) {
							// i is the position in the directory listing, so deleted or soundless
							// entries leave gaps: if entry 0 is deleted, labels begin at "Music
							// 1".
							addMusicTrack(row, musicPath, "Music " + i);
						}
					}
				}
			}
		}
	}

	/**
	 * Asks the system for any audio file through a chooser; the result comes back in
	 * onActivityResult under audioRequestCode.
	 */
	public void openAudioPicker() {
		Intent intent = new Intent();
		intent.setType("audio/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(
				Intent.createChooser(intent, "Open Audio (mp3) file"),
				audioRequestCode);
	}

	/**
	 * An instance field like the others, so it is set before any method runs even though it is
	 * declared here.
	 */
	int audioRequestCode = 3;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful audio pick is handled; a cancelled pick or another request code goes
		// straight to super.
		if (requestCode == audioRequestCode && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			try {
				// The Uri is turned into a file path because MediaPlayer, onResume and the exports
				// all work from AppState.path.
				String path = FileUtils.getPathFromUri(this, uri);

				// The old player is released whether or not the new path proves valid.
				if (player != null) {
					player.release();
				}

				if (FileUtils.isValidMedia(path)) {
					// The path is stored only when valid, so an invalid pick leaves the earlier
					// choice in place for onResume and export.
					AppState.path = path;
					player = new MediaPlayer();
					player.setDataSource(path);
					player.setLooping(true);
					player.prepare();
					player.start();

				}
			} catch (Exception e) {

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adds a labeled music tile and registers it for highlighting; tapping it plays path through
	 * applyMusic.
	 */
	public void addMusicTrack(LinearLayout container, final String path,
			String name) {

		FrameLayout musicItem = FileUtils.createItemFrame(this, 0, 0,
				(int) (MenuActivity.screenHeight * 0.15), (int) (MenuActivity.screenHeight * 0.19));
		ImageView musicIcon = FileUtils.createImageView(this, 0, 0,
				(int) (MenuActivity.screenHeight * 0.13), (int) (MenuActivity.screenHeight * 0.13));
		TextView label = FileUtils.createSmallText(this, 0, (int) (MenuActivity.screenHeight * 0.14),
				android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
				android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
		label.setTextAppearance(this, android.R.style.TextAppearance_Small);
		label.setTextColor(Color.WHITE);
		label.setText(name);
		musicItem.addView(label);
		Glide.with(getApplicationContext())
				.load(Uri.parse(
						"file:///android_asset/icon_music_theme.png"))
				.into(musicIcon);

		musicItem.addView(musicIcon);
		container.addView(musicItem);
		musicItemViews.add(musicItem);

		musicIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tile itself is passed so applyMusic can highlight it.
				applyMusic(musicItem, path);
			}
		});
	}

	/**
	 * Lets tiles built outside this class join musicItemViews, so applyMusic and the none and
	 * sdcard tiles clear their highlight too.
	 */
	public void registerMusicItem(FrameLayout container) {
		musicItemViews.add(container);
	}
	/**
	 * Highlights selectedView alone, then replaces the player with a looping one on path; if path
	 * is invalid the old player is released, nothing plays and AppState.path keeps its previous
	 * value.
	 */
	public void applyMusic(FrameLayout selectedView, String path) {

		for (int i = 0; i < musicItemViews.size(); i++)
			musicItemViews.get(i).setBackgroundColor(Color.TRANSPARENT);

		selectedView.setBackgroundColor(Color.parseColor("#be194f"));

		try {

			if (player != null) {
				player.release();
			}

			if (FileUtils.isValidMedia(path)) {
				AppState.path = path;
				player = new MediaPlayer();
				player.setDataSource(path);
				player.setLooping(true);
				player.prepare();
				player.start();
			}
		} catch (Exception e) {
		}
	}

	public void buildBottomPanel() {

		// Height is what remains below the bar and the canvas: on 1080x1920, 1920 − 1080 − 134.4 =
		// 705.6, cast to 705.
		FrameLayout controlBackground = FileUtils.createFrameLayout(
				getApplicationContext(), 0, 0, MenuActivity.screenWidth,
				(int) (MenuActivity.screenHeight - MenuActivity.screenWidth - MenuActivity.screenHeight * 0.07));
		controlBackground.setBackgroundColor(Color.parseColor("#3c3c3b"));
		rootLayout.addView(controlBackground);

		FrameLayout selectionView = FileUtils.createFrameLayout(
				getApplicationContext(), 0, (int) (MenuActivity.screenHeight * 0.00),
				MenuActivity.screenWidth, (int) (MenuActivity.screenHeight * 0.23));
		controlBackground.addView(selectionView);

		final HorizontalScrollView fxScroll = new HorizontalScrollView(this);
		fxScroll.setHorizontalScrollBarEnabled(false);
		final HorizontalScrollView themeScroll = new HorizontalScrollView(this);
		themeScroll.setHorizontalScrollBarEnabled(false);
		final HorizontalScrollView musicScroll = new HorizontalScrollView(this);
		musicScroll.setHorizontalScrollBarEnabled(false);
		// All three rows share these params: width wraps the tiles so the row can scroll, height
		// is 23% of the screen.
		FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				(int) (MenuActivity.screenHeight * 0.23));
		scrollParams.gravity = Gravity.LEFT;
		themeRow = new LinearLayout(this);
		stickerRow = new LinearLayout(this);
		musicRow = new LinearLayout(this);

		musicRow.setLayoutParams(scrollParams);
		themeRow.setLayoutParams(scrollParams);
		stickerRow.setLayoutParams(scrollParams);

		// The pairing is fxScroll with themeRow, musicScroll with musicRow and themeScroll with
		// stickerRow, so sticker themes show under Fx1 and animated theme frames under Theme.
		fxScroll.addView(themeRow);
		musicScroll.addView(musicRow);
		themeScroll.addView(stickerRow);

		selectionView.addView(fxScroll);
		selectionView.addView(musicScroll);
		selectionView.addView(themeScroll);

		// Only fxScroll starts visible.
		musicScroll.setVisibility(ScrollView.GONE);
		themeScroll.setVisibility(ScrollView.GONE);

		// Each tab is a third of the screen width and 10% of its height.
		final FrameLayout fxTab = FileUtils.createFxTab(this, 0, 0, MenuActivity.screenWidth/3,
				(int) (MenuActivity.screenHeight * 0.1));
		fxTab.setBackgroundColor(Color.parseColor("#282828"));
		controlBackground.addView(fxTab);

		final FrameLayout themeTab = FileUtils.createThemeTab(this, 0, 0, MenuActivity.screenWidth/3,
				(int) (MenuActivity.screenHeight * 0.1));
		themeTab.setBackgroundColor(Color.parseColor("#282828"));
		controlBackground.addView(themeTab);

		final FrameLayout musicTab = FileUtils.createMusicTab(this, 0, 0, MenuActivity.screenWidth/3,
				(int) (MenuActivity.screenHeight * 0.1));
		musicTab.setBackgroundColor(Color.parseColor("#282828"));
		controlBackground.addView(musicTab);

		TextView fxLabel = FileUtils.createTextView(this, 0, 0,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		fxLabel.setText("Fx1");
		fxLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		fxLabel.setTextColor(Color.WHITE);
		fxTab.addView(fxLabel);

		fxLabel.setEnabled(false);

		// Add Theme Label on TabButton

		TextView themeLabel = FileUtils.createTextView(this, 0, 0,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		themeLabel.setText("Theme");
		themeLabel
				.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		themeLabel.setTextColor(Color.WHITE);
		themeTab.addView(themeLabel);
		
		TextView musicLabel = FileUtils.createTextView(this, 0, 0,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		musicLabel.setText("Music");
		musicLabel
				.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		musicLabel.setTextColor(Color.WHITE);
		musicTab.addView(musicLabel);

		// The starting highlight follows AppState.index: 1 highlights Fx1, any other value
		// highlights Theme.
		if (AppState.index == 1) {
			fxTab.setBackgroundColor(Color.parseColor("#cf365d"));
			themeTab.setBackgroundColor(Color.parseColor("#282828"));
		} else {
			themeTab.setBackgroundColor(Color.parseColor("#cf365d"));
			fxTab.setBackgroundColor(Color.parseColor("#282828"));
		}

		// Fx1 shows themeRow, sets index to 1 and makes overlayPrimary take touches while
		// overlaySecondary ignores them.
		fxTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				fxTab.setBackgroundColor(Color.parseColor("#cf365d"));
				themeTab.setBackgroundColor(Color.parseColor("#282828"));
				musicTab.setBackgroundColor(Color.parseColor("#282828"));

				AppState.index = 1;
				musicScroll.setVisibility(ScrollView.GONE);
				themeScroll.setVisibility(ScrollView.GONE);
				fxScroll.setVisibility(ScrollView.VISIBLE);

				if (overlayPrimary != null) {
					overlayPrimary.setClickable(true);
					overlayPrimary.setEnabled(true);
				}

				if (overlaySecondary != null) {
					overlaySecondary.setClickable(false);
					overlaySecondary.setEnabled(false);
				}

			}
		});

		// Theme shows stickerRow and applies the same index and overlay settings as Fx1.
		themeTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				fxTab.setBackgroundColor(Color.parseColor("#282828"));
				themeTab.setBackgroundColor(Color.parseColor("#cf365d"));
				musicTab.setBackgroundColor(Color.parseColor("#282828"));

				AppState.index = 1;
				musicScroll.setVisibility(ScrollView.GONE);
				themeScroll.setVisibility(ScrollView.VISIBLE);
				fxScroll.setVisibility(ScrollView.GONE);

				if (overlayPrimary != null) {
					overlayPrimary.setClickable(true);
					overlayPrimary.setEnabled(true);
				}

				if (overlaySecondary != null) {
					overlaySecondary.setClickable(false);
					overlaySecondary.setEnabled(false);
				}

			}
		});

		// Music toggles: a second tap hides musicRow, leaving no row visible and no tab
		// highlighted until another tab is tapped.
		musicTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (musicScroll.getVisibility() == ScrollView.GONE) {
					musicScroll.setVisibility(ScrollView.VISIBLE);
					fxScroll.setVisibility(ScrollView.GONE);
					themeScroll.setVisibility(ScrollView.GONE);

					musicTab.setBackgroundColor(Color.parseColor("#cf365d"));
					fxTab.setBackgroundColor(Color.parseColor("#282828"));
					themeTab.setBackgroundColor(Color.parseColor("#282828"));
				} else {
					musicScroll.setVisibility(ScrollView.GONE);
					musicTab.setBackgroundColor(Color.parseColor("#282828"));
					fxTab.setBackgroundColor(Color.parseColor("#282828"));
					themeTab.setBackgroundColor(Color.parseColor("#282828"));
				}
			}
			
		});
	}

	/**
	 * Tile at the end of stickerRow that opens ThemeAniActivity; onStart rebuilds the row on
	 * return so new folders appear.
	 */
	public void addThemeShortcut(LinearLayout row) {
		FrameLayout itemFrame = FileUtils.createItemFrame(this, 0, 0,
				(int) (MenuActivity.screenHeight * 0.15), (int) (MenuActivity.screenHeight * 0.19));

		ImageView shortcutButton = FileUtils.createImageView(this, 0, (int) (MenuActivity.screenHeight * 0.02),
				(int) (MenuActivity.screenHeight * 0.13), (int) (MenuActivity.screenHeight * 0.13));
		Glide.with(getApplicationContext())
				.load(Uri.parse("file:///android_asset/icon_download.png"))
				.into(shortcutButton);

		itemFrame.addView(shortcutButton);
		row.addView(itemFrame);

		shortcutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainDesignActivity.this,
						ThemeAniActivity.class);
				startActivityForResult(intent, themeRequestCode);
			}
		});
	}

	/**
	 * Adds a tile for one sticker theme; tapping it loads the theme's frames with StickerLoadTask
	 * unless it is already the current or pending sticker.
	 */
	public void addStickerEntry(LinearLayout container,
			final ThemeItem compactTheme) {

		final FrameLayout stickerItem = FileUtils.createItemFrame(this, 0, 0,
				(int) (MenuActivity.screenHeight * 0.15), (int) (MenuActivity.screenHeight * 0.19));

		ImageView previewIcon = FileUtils.createImageView(this, 0, (int) (MenuActivity.screenHeight * 0.02),
				(int) (MenuActivity.screenHeight * 0.13), (int) (MenuActivity.screenHeight * 0.13));

		TextView label = FileUtils.createSmallText(this, 0, (int) (MenuActivity.screenHeight * 0.15),
				android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
				android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
		label.setTextAppearance(this, android.R.style.TextAppearance_Small);
		label.setTextColor(Color.WHITE);
		label.setText(compactTheme.name);

		stickerItem.addView(label);

		Glide.with(this).load(compactTheme.findIconPath()).into(previewIcon);

		stickerItem.addView(previewIcon);
		container.addView(stickerItem);

		// Only tiles placed in themeRow are registered, which is where addLocalThemes puts them.
		if (container == themeRow)
			themeItemViews.add(stickerItem);
		previewIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				userSelected = true;

				// Themes are compared by link, their frame folder; tapping the selected or pending
				// theme, or tapping while index is not 1, changes nothing.
				if ((AppState.selected == null || !AppState.selected.link
						.equals(compactTheme.link))
						&& (AppState.pending == null || !AppState.pending.link
								.equals(compactTheme.link)) && AppState.index == 1) {
					// The task's constructor runs here on the UI thread and clears the current
					// sticker before loading starts.
					StickerLoadTask loadTask = new StickerLoadTask(
							compactTheme);
					loadTask.execute();

					for (int i = 0; i < themeItemViews.size(); i++)
						themeItemViews.get(i).setBackgroundColor(
								Color.TRANSPARENT);

					stickerItem.setBackgroundColor(Color.parseColor("#be194f"));
				}
			}
		});
	}

	/**
	 * Set when a sticker tile is tapped and cleared once that sticker's animation starts.
	 */
	boolean userSelected = false;

	/**
	 * Removes the sticker overlay and forgets the selection; the music stops only when
	 * AppState.path is the sticker's own sound, so a track chosen separately keeps playing.
	 */
	public void resetSticker() {

		if (stickerPaths == null)
			stickerPaths = new ArrayList<String>();

		if (stickerPaths != null && stickerPaths.size() > 0) {
			stickerPaths.clear();
		}

		// Removing the views detaches overlayPrimary before it is reset and dropped.
		stickerLayer.removeAllViews();

		if (overlayPrimary != null) {
			overlayPrimary.reset();
			overlayPrimary.clearAnimation();
		}

		overlayPrimary = null;
		FileUtils.recycleBitmap(previewBitmap);

		if (AppState.selected != null) {
			String soundPath = AppState.selected.findSoundPath();
			if (AppState.path != null && soundPath != null) {

				if (soundPath != null && AppState.path != null
						&& soundPath.equals(AppState.path)) {

					if (player != null) {
						player.release();
					}

					player = null;
					AppState.path = null;
				}
			}
		}
		// selected is cleared only after the sound comparison, which needs it.
		AppState.selected = null;
		// Stopping the animator ends any updates into the overlay that was just removed.
		if (stickerAnimator != null) {
			stickerAnimator.cancel();
			stickerAnimator = null;
		}
	}

	/**
	 * Decoded sticker frames in the order d1, d2 and so on; filled on the background thread and
	 * read by stickerAnimator on the UI thread.
	 */
	ArrayList<Bitmap> stickerBitmaps = new ArrayList<Bitmap>();

	/**
	 * Loads a sticker theme's frames off the UI thread, then builds the overlay view and starts a
	 * looping frame animation.
	 */
	public class StickerLoadTask extends AsyncTask<Void, Integer, Void> {
		int totalFiles = 1;

		ThemeItem sticker;

		/**
		 * Runs on the UI thread before execute: old frames are recycled, resetSticker clears the
		 * overlay and AppState.selected, and a progress dialog is shown or reused.
		 */
		public StickerLoadTask(ThemeItem sticker) {
			this.sticker = sticker;
			if (stickerBitmaps != null && stickerBitmaps.size() > 0) {

				for (Bitmap b : stickerBitmaps) {
					FileUtils.recycleBitmap(b);
				}

				stickerBitmaps.clear();
			}

			resetSticker();
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(MainDesignActivity.this,
						"Load Sticker.", "", true);
			}

			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (final IllegalArgumentException e) {
			} catch (final Exception e) {
			} finally {
				progressDialog = null;
			}

			// No frames means the folder listed nothing or no frame decoded; the dialog is gone
			// and no overlay is made.
			if (stickerBitmaps.size() == 0) {
				return;
			}

			// Frames exist only if doInBackground set AppState.selected to this sticker, which the
			// sound and duration code below rely on.
			overlayPrimary = new StickerView(MainDesignActivity.this, null);

			// The overlay covers the whole square canvas.
			FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
					MenuActivity.screenWidth, MenuActivity.screenWidth);

			overlayPrimary.setLayoutParams(overlayParams);
			stickerLayer.addView(overlayPrimary);
			overlayPrimary.clearAnimation();

			if (stickerBitmaps.size() == 0) {
				return;
			}

			// With sound on, the sticker's sound replaces any music and becomes AppState.path, so
			// onResume and export use it too.
			if (AppState.enabled) {

				try {
					String soundPath = AppState.selected.findSoundPath();
					if (soundPath != null) {
						if (player != null) {
							player.release();
						}

						player = null;
						AppState.path = AppState.selected.findSoundPath();
						player = new MediaPlayer();

						player.setDataSource(soundPath);
						player.setLooping(true);
						player.prepare();
						player.start();
					}
				} catch (Exception e) {
				}
			}

			// Values run from 0 to size over size × timeAni ms, so each frame shows for timeAni
			// ms; 12 frames at 100 ms loop every 1200 ms, and the end value, size, is dropped by
			// the bounds check.
			stickerAnimator = ValueAnimator.ofInt(0, stickerBitmaps.size());
			stickerAnimator.setInterpolator(new LinearInterpolator());
			stickerAnimator
					.setDuration(stickerBitmaps.size() * AppState.selected.timeAni);
			stickerAnimator.setRepeatCount(ValueAnimator.INFINITE);

			stickerAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							int frame = (Integer) animation.getAnimatedValue();
							
							// Frames are drawn only once the view reports ready, and a hidden
							// overlay cancels the loop.
							if (frame < stickerBitmaps.size()
									&& overlayPrimary != null
									&& overlayPrimary.ready) {
								overlayPrimary.setFrame(stickerBitmaps
										.get(frame));
								if (overlayPrimary.getVisibility() != View.VISIBLE)
									animation.cancel();
							}
						}
					});
			stickerAnimator.start();
			userSelected = false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values == null || totalFiles == 0)
				return;
			int p = values[0] * 100 / totalFiles;
			progressDialog.setMessage("Load " + p + "%");
		}

		/**
		 * Reads d1.png, d2.png and so on from the sticker folder, for i from 1 to the entry count;
		 * each frame is decoded sampled to 480 and scaled to 480x480.
		 */
		protected Void doInBackground(Void... params) {

			File stickerDir = new File(sticker.link);
			stickerPaths.clear();
			if (stickerDir != null) {
				File[] framePaths = stickerDir.listFiles();
				if (framePaths != null && framePaths.length != 0) {
					// Set only when the folder lists entries, so the frame paths below are built
					// from the sticker just tapped.
					AppState.selected = sticker;
				}

				for (int i = 1; i <= framePaths.length; i++) {
					if (FileUtils.isValidMedia(AppState.selected.link + "/d"
							+ i + ".png")) {

						Bitmap bitmapFrame = FileUtils.decodeSampledFile(
								new File(AppState.selected.link + "/d" + i
										+ ".png"), 480);
						Bitmap scaledFrame = FileUtils.scaleBitmap(bitmapFrame,
								480, 480);
						stickerBitmaps.add(scaledFrame);
					}
				}
			}
			return null;
		}
	}

	/**
	 * Stops animations and music, then exports a video: a chosen theme goes through
	 * ThemeExportTask, otherwise a selected or pending sticker builds the chain here, and with
	 * neither only a toast appears.
	 */
	public void saveVideo() {

		if (overlayPrimary != null) {
			overlayPrimary.clearAnimation();
		}

		if (overlaySecondary != null) {
			overlaySecondary.clearAnimation();
		}

		if (stickerAnimator != null) {
			stickerAnimator.cancel();
		}

		if (loopAnimator != null) {
			loopAnimator.cancel();
		}

		stickerAnimator = null;
		loopAnimator = null;

		stickerPaths.clear();
		exportPaths.clear();

		// The player is released so no audio plays during the export.
		if (player != null) {
			player.release();
		}

		if (session.size != null) {
			// The dialog exists before ThemeExportTask is built, so its constructor reuses it
			// instead of making the "Copying.." one.
			progressDialog = ProgressDialog.show(MainDesignActivity.this,
					"Saving Video...", "", true);
			progressDialog.show();
			ThemeExportTask exportTask = new ThemeExportTask(session.size.text);
			exportTask.execute();

		} else if (AppState.selected != null || AppState.pending != null) {
			progressDialog = ProgressDialog.show(MainDesignActivity.this,
					"Saving Video...", "", true);
			progressDialog.show();
			// Temp output and input image folders are wiped and recreated so no files from an
			// earlier export are picked up.
			FileUtils.deleteFile(new File(StoragePaths.getOutputTempDir()));
			FileUtils
					.deleteFile(new File(StoragePaths.getInputImageDirPath()));
			StoragePaths.createAppDirectories(this);
			String mp4Path = StoragePaths.getOutputFile("outfinal.mp4");
			String video = StoragePaths
					.getOutputTempFile("outfinal.mp4");
			String grayVideo = StoragePaths.getOutputTempFile("outfinal2.mp4");
			ArrayList<String[]> commands = new ArrayList<String[]>();
			// The photo is scaled to 640x640 and written as 0.jpg and 1.jpg, the input images the
			// image sequence command reads.
			Bitmap sampled = BitmapFactory.decodeFile(AppState.name);
			Bitmap resized = FileUtils.scaleBitmap(sampled, 640, 640);
			FileUtils.writeBitmapToDir(resized,
					StoragePaths.getInputImageDirPath(), "1.jpg");
			FileUtils.writeBitmapToDir(resized,
					StoragePaths.getInputImageDirPath(), "0.jpg");
			ArrayList<String> frameCommands = FfmpegCommands
					.buildImageSequenceCommand(7,
							StoragePaths.getInputImagePattern(), video);
			String musicPath = AppState.path;

			// With music the chain is three steps: frames to video, sticker overlay to grayVideo,
			// then grayVideo muxed with the music into mp4Path.
			if (musicPath != null && FileUtils.isValidMedia(musicPath)) {
				long musicDuration = FileUtils.getDurationMs(musicPath);
				ArrayList<String> overlayCommands = FfmpegCommands
						.buildOverlayCommand(video, overlayPrimary,
								overlaySecondary, grayVideo);
				if (overlayCommands == null) {
					Toast.makeText(this, "Can't export video",
							Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
				} else {
					String[] muxCommands = FfmpegCommands.buildMuxCommand(
							grayVideo, musicPath, mp4Path, 7000, musicDuration);

					// Each command string is split on single spaces into arguments, so paths
					// inside it must hold no spaces.
					commands.add(frameCommands.get(0).split(" "));
					commands.add(overlayCommands.get(0).split(" "));
					commands.add(muxCommands);

					runCommandChain(0, commands, mp4Path);
				}

			} else {
				// Without music the overlay step writes straight to mp4Path, making a two-step
				// chain.
				ArrayList<String> overlayCommands = FfmpegCommands
						.buildOverlayCommand(video, overlayPrimary,
								overlaySecondary, mp4Path);
				if (overlayCommands == null) {
					Toast.makeText(this, "Can't export video",
							Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
				} else {
					commands.add(frameCommands.get(0).split(" "));
					commands.add(overlayCommands.get(0).split(" "));
					runCommandChain(0, commands, mp4Path);
				}
			}
		} else {
			// No theme and no sticker means nothing to export.
			Toast.makeText(this, "No Effect ", Toast.LENGTH_SHORT).show();
		}
	}

	Bitmap bitmap;

	/**
	 * Copies a theme's frames into the temp data folder in the background, then builds and starts
	 * the ffmpeg chain that draws them over the video.
	 */
	public class ThemeExportTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Number of listed entries, the divisor for the copy percentage.
		 */
		int progress = 0;

		String themeDir;

		/**
		 * Runs on the UI thread; folders are created before the background copy writes into them.
		 */
		public ThemeExportTask(String themeDir) {
			this.themeDir = themeDir;
			StoragePaths.createAppDirectories(MainDesignActivity.this);

			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(MainDesignActivity.this,
						"Copying..", "", true);
			}

			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// A zero count would divide by zero, so the message is left unchanged.
			if (progress == 0)
				return;
			// With 10 entries, frame 5 written gives 5 × 100 / 10 = 50%.
			int p = values[0] * 100 / progress;

			progressDialog.setMessage("Copying " + p + "%");
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (final IllegalArgumentException e) {
			} catch (final Exception e) {
			} finally {
				progressDialog = null;
			}

			// A fresh dialog replaces the copy dialog for the ffmpeg stage; runCommandChain
			// updates and dismisses it.
			progressDialog = ProgressDialog.show(MainDesignActivity.this,
					"Saving Video...", "", true);
			progressDialog.show();
			// Only the output temp and input image folders are wiped; the temp data folder with
			// the copied frames must survive until the theme step reads it.
			FileUtils.deleteFile(new File(StoragePaths.getOutputTempDir()));
			FileUtils
					.deleteFile(new File(StoragePaths.getInputImageDirPath()));
			StoragePaths.createAppDirectories(MainDesignActivity.this);
			String mp4Path = StoragePaths.getOutputFile("outfinal.mp4");
			String video = StoragePaths
					.getOutputTempFile("outfinal.mp4");
			String grayVideo = StoragePaths.getOutputTempFile("outfinal2.mp4");
			String cropVideo = StoragePaths.getOutputTempFile("outfinal3.mp4");
			ArrayList<String[]> commands = new ArrayList<String[]>();
			Bitmap sampled = BitmapFactory.decodeFile(AppState.name);
			Bitmap resized = FileUtils.scaleBitmap(sampled, 640, 640);
			FileUtils.writeBitmapToDir(resized,
					StoragePaths.getInputImageDirPath(), "1.jpg");
			FileUtils.writeBitmapToDir(resized,
					StoragePaths.getInputImageDirPath(), "0.jpg");
			ArrayList<String> frameCommands = FfmpegCommands
					.buildImageSequenceCommand(7,
							StoragePaths.getInputImagePattern(), video);

			String musicPath = AppState.path;

			// Four chains follow, each ending with buildVideoCommand drawing the theme into
			// mp4Path: music and sticker run frames, overlay, mux, theme; music alone frames, mux,
			// theme; sticker alone frames, overlay, theme; neither frames, theme.
			if (musicPath != null && FileUtils.isValidMedia(musicPath)) {

				long musicDuration = FileUtils.getDurationMs(musicPath);

				// Here only AppState.selected adds the sticker overlay, while saveVideo also
				// accepts a pending sticker.
				if (AppState.selected != null) {
					ArrayList<String> overlayCommands = FfmpegCommands
							.buildOverlayCommand(video, overlayPrimary,
									overlaySecondary, grayVideo);

					if (overlayCommands == null) {
						Toast.makeText(MainDesignActivity.this,
								"Can't export video", Toast.LENGTH_SHORT)
								.show();
						progressDialog.dismiss();
					} else {

						// The mux writes cropVideo, so the theme step reads a video that already
						// carries the music, and buildVideoCommand copies that audio.
						String[] muxCommands = FfmpegCommands.buildMuxCommand(
								grayVideo, musicPath, cropVideo, 7000,
								musicDuration);

						ArrayList<String> themeCommands = buildVideoCommand(
								cropVideo, mp4Path);

						if (overlayCommands == null) {
							Toast.makeText(MainDesignActivity.this,
									"Can't export video", Toast.LENGTH_SHORT)
									.show();
						} else {

							commands.add(frameCommands.get(0).split(" "));
							commands.add(overlayCommands.get(0).split(" "));
							commands.add(muxCommands);
							commands.add(themeCommands.get(0).split(" "));
							runCommandChain(0, commands, mp4Path);
						}
					}
				} else {

					// Without a sticker the mux reads the plain frame video directly.
					String[] muxCommands = FfmpegCommands.buildMuxCommand(video,
							musicPath, grayVideo, 7000, musicDuration);

					ArrayList<String> themeCommands = buildVideoCommand(
							grayVideo, mp4Path);
					
					commands.add(frameCommands.get(0).split(" "));
					commands.add(muxCommands);
					commands.add(themeCommands.get(0).split(" "));

					runCommandChain(0, commands, mp4Path);
				}

			} else {
				if (AppState.selected != null) {
					ArrayList<String> overlayCommands = FfmpegCommands
							.buildOverlayCommand(video, overlayPrimary,
									overlaySecondary, grayVideo);
					ArrayList<String> themeCommands = buildVideoCommand(
							grayVideo, mp4Path);

					if (overlayCommands == null) {
						Toast.makeText(MainDesignActivity.this,
								"Can't export video", Toast.LENGTH_SHORT)
								.show();
						progressDialog.dismiss();
					} else {
						commands.add(frameCommands.get(0).split(" "));
						commands.add(overlayCommands.get(0).split(" "));
						commands.add(themeCommands.get(0).split(" "));
						runCommandChain(0, commands, mp4Path);
					}

				} else {
					ArrayList<String> grayscaleCommands = buildVideoCommand(
							video, mp4Path);

					commands.add(frameCommands.get(0).split(" "));
					commands.add(grayscaleCommands.get(0).split(" "));

					runCommandChain(0, commands, mp4Path);
				}
			}
		}

		/**
		 * Frame i is read as d<i>.pn from the theme directory and saved as d<i>.png in the temp
		 * data directory, the name pattern buildVideoCommand reads. i runs from 1 to the number of
		 * listed entries, so a directory holding d1 to d5 and one other file tries d1 to d6; a
		 * frame that is missing or empty is skipped.
		 */
		protected Void doInBackground(Void... params) {

			File themeFile = new File(themeDir);
			File[] themeFrames = themeFile.listFiles();

			if (themeFrames != null) {
				progress = themeFrames.length;

				for (int i = 1; i <= themeFrames.length; i++) {

					if (FileUtils.isValidMedia(themeDir + "/d" + i + ".pn")) {

						Bitmap themeFrameBitmap = FileUtils
								.decodeBitmapFile(themeDir + "/d" + i + ".pn");

						FileUtils
								.writeBitmapToDir(themeFrameBitmap,
										StoragePaths.getTempDataDir(), "/d"
												+ i + ".png");

						// Progress is the frame number just written, so the percentage can skip
						// values when frames are missing.
						publishProgress(i);

					}

				}

			}
			return null;
		}
	}

	/**
	 * Builds one ffmpeg command, as a single string in a one-element list, that draws the copied
	 * theme frames over input and writes output.
	 */
	public ArrayList<String> buildVideoCommand(String input, String output) {
		ArrayList<String> commands = new ArrayList<String>();

		StringBuilder params = new StringBuilder();

		// 640x640 matches the size the export scales the photo to.
		String dimensions = "640x640";

		if (screenWidth > 1080) {

		}

		// Frames come from the temp data folder, where ThemeExportTask wrote d1.png, d2.png and so
		// on.
		String themeFilePath = StoragePaths.getTempDataDir();

		String themeFile = themeFilePath + "/d%d.png";
		// The input is written by the earlier steps of the chain, after this command is built, so
		// its length can't be read here. The frames, read at 5 frames per second, loop without end
		// and both overlays use shortest=1, so the output ends with the input video and takes its
		// real length.
		// The filter graph starts with a blank 640x640 base. The video is scaled to width 640 with
		// an even height (-2) and placed at the top left. The theme frames, scaled to 640x640, are
		// drawn over both. Audio is copied unchanged.
		params.append("-i " + input + " -loop 1 -r 5 -i "
				+ themeFile + " -filter_complex nullsrc=size=" + dimensions
				+ "[base];[0:v]setpts=PTS-STARTPTS,scale=640:-2[upperleft];"
				+ "[1:v]setpts=PTS-STARTPTS,scale=640:640[upperright];"
				+ "[base][upperleft]overlay=shortest=1:x=0:y=0[tmp1];"
				+ "[tmp1][upperright]overlay=shortest=1:x=0:y=0"
				+ " -vcodec mpeg4 -q:v 3 -acodec copy " + output);

		commands.add(params.toString());


		return commands;
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation instead of finishing at once.
		showExitDialog();
	}

	
	/**
	 * Shows a dialog with Cancel, Ex Photo and Ex Video buttons, each a third of the dialog width
	 * along its bottom edge.
	 */
	public void showSaveDialog() {

		final Dialog dialog = new Dialog(MainDesignActivity.this);

		/** Turn off Dialog title and menu */
		dialog.requestWindowFeature(1);
		dialog.setContentView(R.layout.custom_show_music);
		// The dialog is 95% of the screen width and half as tall; a 1080 wide screen gives 1026 by
		// 513.
		dialog.getWindow().setLayout((int) (MenuActivity.screenWidth * 0.95),
				(int) ((MenuActivity.screenWidth * 0.95) / 2));

		int width = (int) (MenuActivity.screenWidth * 0.95);
		int height = (int) ((MenuActivity.screenWidth * 0.95) / 2);

		final FrameLayout layoutRoot_Dialog = (FrameLayout) dialog
				.findViewById(R.id.layout_root_dialog);
		FrameLayout.LayoutParams paramsRoot_Dialog = new FrameLayout.LayoutParams(
				width, height);
		layoutRoot_Dialog.setBackgroundColor(Color.parseColor("#ffffff"));

		FrameLayout frameLayout = new FrameLayout(this);

		FrameLayout.LayoutParams paramsframeLayout = new FrameLayout.LayoutParams(
				width, (int) (height * 0.2));
		paramsframeLayout.gravity = Gravity.TOP;
		frameLayout.setLayoutParams(paramsframeLayout);
		frameLayout.setBackgroundColor(Color.parseColor("#ece8ed"));
		layoutRoot_Dialog.addView(frameLayout);

		TextView p1_dialog = new TextView(this);

		FrameLayout.LayoutParams paramsP1Dialog = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		paramsP1Dialog.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		paramsP1Dialog.leftMargin = (int) (width * 0.05);
		p1_dialog.setLayoutParams(paramsP1Dialog);
		p1_dialog.setText("Save your desgin?");

		p1_dialog.setTextColor(Color.parseColor("#484747"));
		p1_dialog.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		layoutRoot_Dialog.addView(p1_dialog);

		final FrameLayout cancelLayout = new FrameLayout(this);

		LayoutParams paramsCancelLayout = new FrameLayout.LayoutParams(
				width / 3, (int) (height * 0.2));

		paramsCancelLayout.gravity = Gravity.BOTTOM | Gravity.LEFT;
		cancelLayout.setLayoutParams(paramsCancelLayout);
		cancelLayout.setBackgroundColor(Color.parseColor("#379ed3"));
		layoutRoot_Dialog.addView(cancelLayout);

		TextView cancelSave = FileUtils
				.createTextView(this, 0, 0,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
		cancelSave.setText("Cancel");
		cancelSave.setTextColor(Color.WHITE);

		cancelLayout.addView(cancelSave);

		// The touch listeners act on ACTION_UP and return true, consuming the gesture: the press
		// color shows on down and the action runs on release wherever the finger lifts.
		cancelLayout.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					cancelLayout
							.setBackgroundColor(Color.parseColor("#faedfc"));
					break;

				case MotionEvent.ACTION_UP:

					cancelLayout.setBackgroundColor(Color
							.parseColor("#ffffff"));
					dialog.dismiss();
					break;
				}
				return true;
			}

		});

		final FrameLayout expPhoto = new FrameLayout(this);

		LayoutParams paramsexpPhoto = new FrameLayout.LayoutParams(width / 3,
				(int) (height * 0.2));
		paramsexpPhoto.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		expPhoto.setLayoutParams(paramsexpPhoto);
		expPhoto.setBackgroundColor(Color.parseColor("#40b2a6"));
		layoutRoot_Dialog.addView(expPhoto);

		TextView phoTo = FileUtils
				.createTextView(this, 0, 0,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
		phoTo.setText("Ex Photo");
		phoTo.setTextColor(Color.WHITE);
		expPhoto.addView(phoTo);

		final FrameLayout expVideo = new FrameLayout(this);
		LayoutParams paramsexpVideo = new FrameLayout.LayoutParams(width / 3,
				(int) (height * 0.2));
		paramsexpVideo.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		expVideo.setLayoutParams(paramsexpVideo);
		expVideo.setBackgroundColor(Color.parseColor("#c1527a"));
		layoutRoot_Dialog.addView(expVideo);

		TextView textEx_Video = FileUtils.createTextView(this, 0, 0,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		textEx_Video.setText("Ex Video");
		textEx_Video.setTextColor(Color.WHITE);
		expVideo.addView(textEx_Video);

		expPhoto.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					expPhoto.setBackgroundColor(Color.parseColor("#faedfc"));
					break;

				case MotionEvent.ACTION_UP:
					expPhoto.setBackgroundColor(Color.parseColor("#ffffff"));
					dialog.dismiss();
					
						// captureView flattens canvasLayer, so the photo, sticker frame and theme
						// frame shown at that moment are saved together.
						Bitmap exportBitmap = FileUtils
								.captureView(canvasLayer);
						BitmapSaveTask saveTask = new BitmapSaveTask(
								exportBitmap, false);
						saveTask.execute();

					

					break;
				}
				return true;
			}

		});
	

		expVideo.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					expVideo.setBackgroundColor(Color.parseColor("#faedfc"));
					break;

				case MotionEvent.ACTION_UP:
					expVideo.setBackgroundColor(Color.parseColor("#ffffff"));
					dialog.dismiss();
					// The dialog is dismissed before saveVideo so its own progress dialog is the
					// one on screen.
					saveVideo();
					break;
				}
				return true;
			}

		});
		dialog.show();
	}

	/**
	 * Writes a bitmap to storage in the background, then opens SaveActivityPicture on the written
	 * file.
	 */
	public class BitmapSaveTask extends AsyncTask<Void, Void, Void> {
		private String savedPath = "";

		private boolean saveRequested;

		/**
		 * This task's own dialog, separate from the activity's progressDialog, so it does not
		 * disturb other tasks' dialogs.
		 */
		public ProgressDialog progressDialog;

		Bitmap bitmap;

		public BitmapSaveTask(Bitmap bitmap, boolean saveRequested) {
			this.bitmap = bitmap;
			this.saveRequested = saveRequested;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// saveBitmap returns null on failure, which keeps onPostExecute from opening the
			// result screen.
			savedPath = saveBitmap(bitmap);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (final IllegalArgumentException e) {
			} catch (final Exception e) {
			} finally {
				progressDialog = null;
			}

			if (savedPath != null) {
				Intent intent = new Intent(MainDesignActivity.this,
						SaveActivityPicture.class);
				intent.putExtra("linksave", savedPath);
				startActivity(intent);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		public void showProgress() {
			// Not cancelable, so the user cannot dismiss it while the file is written.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(MainDesignActivity.this);
				progressDialog.setCancelable(false);
			}

			progressDialog.show();
		}

	}

	/**
	 * Writes bitmap as a full-quality JPEG with a generated name into the photocollage directory.
	 * It returns that path, or null when writing fails. The bitmap is recycled after a successful
	 * write, so the caller must not draw it again.
	 */
	public String saveBitmap(Bitmap bitmap) {

		StoragePaths.createAppDirectories(this);

		File imageFile = new File(
				new File(StoragePaths.getPhotocollageDir()),
				FileUtils.getUniqueId() + ".jpg");
		String abPath = imageFile.toString();
		try {
			FileOutputStream out = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			// The scan needs only the path, so the bitmap can be recycled right after.
			scanMediaFile(imageFile.toString());
			
			FileUtils.recycleBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			abPath = null;
		}
		return abPath;

	}

	/**
	 * Asks the media scanner to index the saved file so galleries list it; before KitKat it
	 * broadcasts a mount of the whole external storage instead.
	 */
	public void scanMediaFile(String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(new File(path));
			mediaScanIntent.setData(contentUri);
			sendBroadcast(mediaScanIntent);
		} else {
			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://"
							+ Environment.getExternalStorageDirectory())));
		}
	}

	/**
	 * Decodes a theme folder's frames in the background, then loops them in the target ImageView.
	 */
	public class ThemeLoadTask extends AsyncTask<Void, Integer, Void> {
		int totalFrames = 1;

		String framesDir;

		ImageView target;

		ValueAnimator animator;

		/**
		 * Runs on the UI thread: old theme frames are recycled before new ones load, and a
		 * progress dialog is shown or reused.
		 */
		public ThemeLoadTask(String framesDir, ImageView target,
				ValueAnimator animator) {
			this.framesDir = framesDir;
			this.target = target;
			this.animator = animator;
			if (themeBitmaps != null && themeBitmaps.size() > 0) {

				for (Bitmap b : themeBitmaps) {
					FileUtils.recycleBitmap(b);
				}

				themeBitmaps.clear();
			}

			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(MainDesignActivity.this,
						"Load Theme..", "", true);
			}

			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (final IllegalArgumentException e) {
			} catch (final Exception e) {
			} finally {
				progressDialog = null;
			}

			// No frames leaves the new preview view blank.
			if (themeBitmaps.size() == 0)
				return;

			// The whole cycle takes 200 ms per frame, so 10 frames loop every 2000 ms. The last
			// value, size, lasts no time and the listener drops it. The animator is kept as
			// previewAnimator, which the next tile or the none tile cancels.
			animator = previewAnimator = ValueAnimator.ofInt(0,
					themeBitmaps.size());
			animator.setInterpolator(new LinearInterpolator());

			animator.setDuration(themeBitmaps.size() * 200);

			animator.setRepeatMode(ValueAnimator.RESTART);

			animator.setRepeatCount(ValueAnimator.INFINITE);

			animator.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int frame = (Integer) animation.getAnimatedValue();
					// The end value equals size and falls outside the list, so it is skipped.
					if (frame >= 0 && frame < themeBitmaps.size())
						target.setImageBitmap(themeBitmaps.get(frame));
				}
			});

			animator.start();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values == null || totalFrames == 0)
				return;
			// With 8 entries, frame 2 gives 2 × 100 / 8 = 25%.
			int p = values[0] * 100 / totalFrames;
			progressDialog.setMessage("Load " + p + "%");
		}

		/**
		 * totalFrames is the entry count, so the loop tries d1.pn up to d<count>.pn; progress is
		 * published before each frame is decoded and scaled to 480x480.
		 */
		protected Void doInBackground(Void... params) {

			File themeFile = new File(this.framesDir);
			File[] themeFrames = themeFile.listFiles();
			totalFrames = themeFrames.length;
			for (int i = 1; i <= themeFrames.length; i++) {
				if (FileUtils.isValidMedia(this.framesDir + "/d" + i + ".pn")) {

					this.publishProgress(i);

					Bitmap themeFrameBitmap = FileUtils.decodeBitmapFile(this.framesDir
							+ "/d" + i + ".pn");

					Bitmap resizedBitmap = FileUtils
							.scaleBitmap(themeFrameBitmap, 480, 480);
					themeBitmaps.add(resizedBitmap);
				}
			}
			return null;
		}
	}

	/**
	 * Confirms leaving: OK clears the shared state and the temp image folders and finishes the
	 * activity, while Cancel only closes the dialog.
	 */
	public void showExitDialog() {

		final Dialog dialog = new Dialog(MainDesignActivity.this);

		/** Turn off Dialog title and menu */
		dialog.requestWindowFeature(1);
		dialog.setContentView(R.layout.custom_show_music);
		// The dialog is 90% of the screen width and a third as tall; a 1080 wide screen gives 972
		// by 324.
		dialog.getWindow().setLayout((int) (MenuActivity.screenWidth * 0.9),
				(int) ((MenuActivity.screenWidth * 0.9) / 3));

		int width = (int) (MenuActivity.screenWidth * 0.9);
		int height = (int) ((MenuActivity.screenWidth * 0.9) / 3);

		final FrameLayout layoutRoot_Dialog = (FrameLayout) dialog
				.findViewById(R.id.layout_root_dialog);
		FrameLayout.LayoutParams paramsRoot_Dialog = new FrameLayout.LayoutParams(
				width, height);
		layoutRoot_Dialog.setBackgroundColor(Color.parseColor("#ffffff"));

		FrameLayout frameLayout = new FrameLayout(this);

		FrameLayout.LayoutParams paramsframeLayout = new FrameLayout.LayoutParams(
				width, (int) (height * 0.2));
		paramsframeLayout.gravity = Gravity.TOP;
		frameLayout.setLayoutParams(paramsframeLayout);
		frameLayout.setBackgroundColor(Color.parseColor("#ece8ed"));
		layoutRoot_Dialog.addView(frameLayout);

		TextView p1_dialog = new TextView(this);

		FrameLayout.LayoutParams paramsP1Dialog = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		paramsP1Dialog.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		paramsP1Dialog.leftMargin = (int) (width * 0.05);
		p1_dialog.setLayoutParams(paramsP1Dialog);
		p1_dialog.setText("Exit without save?");

		p1_dialog.setTextColor(Color.parseColor("#484747"));
		p1_dialog.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		layoutRoot_Dialog.addView(p1_dialog);

		final FrameLayout cancelLayout = new FrameLayout(this);
		LayoutParams paramscancelLayout = new FrameLayout.LayoutParams(
				width / 2, (int) (height * 0.2));
		paramscancelLayout.gravity = Gravity.BOTTOM | Gravity.LEFT;
		cancelLayout.setLayoutParams(paramscancelLayout);
		layoutRoot_Dialog.addView(cancelLayout);

		ImageView img_cancel = FileUtils.createImageFill(this, 0, 0,
				(int) (height * 0.18), (int) (height * 0.18));
		img_cancel.setBackgroundResource(R.drawable.icon_cancel);
		cancelLayout.addView(img_cancel);

		cancelLayout.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					cancelLayout
							.setBackgroundColor(Color.parseColor("#faedfc"));
					break;

				case MotionEvent.ACTION_UP:

					cancelLayout.setBackgroundColor(Color
							.parseColor("#ffffff"));
					dialog.dismiss();
					break;
				}
				return true;
			}

		});

		final FrameLayout okLayout = new FrameLayout(this);

		LayoutParams paramsokLayout = new FrameLayout.LayoutParams(width / 2,
				(int) (height * 0.2));
		paramsokLayout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		okLayout.setLayoutParams(paramsokLayout);
		layoutRoot_Dialog.addView(okLayout);

		ImageView img_Ok = FileUtils.createImageFill(this, 0, 0,
				(int) (height * 0.18), (int) (height * 0.18));
		img_Ok.setBackgroundResource(R.drawable.icon_ok);
		okLayout.addView(img_Ok);

		okLayout.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					okLayout.setBackgroundColor(Color.parseColor("#faedfc"));
					break;

				case MotionEvent.ACTION_UP:
					okLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					dialog.dismiss();
					// Shared state and registries are cleared before finish, and the input and
					// temp output folders are deleted so the next visit's export starts empty.
					AppState.reset();
					resetState();
					FileUtils.deleteFile(new File(StoragePaths.getInputImageDir()));
					FileUtils.deleteFile(new File(StoragePaths.getOutputTempDir()));
					MainDesignActivity.this.finish();
					break;
				}
				return true;
			}

		});
		dialog.show();
	}

	// Runs the ffmpeg commands one after another; after the last one the result is opened.
	public void runCommandChain(final int step,
			final ArrayList<String[]> commands, final String path) {
		// For three commands, step 0 runs, then 1, then 2; after step 2 finishes nextStep is 3,
		// equal to the size, and the result screen opens.
		final int nextStep = step + 1;

		try {
			// Called for its effect before the static FfmpegLoader.ffmpeg is used; if a command is
			// already running, execute throws, and this step and the later ones do not run.
			FfmpegLoader.getInstance(MainDesignActivity.this);
			FfmpegLoader.ffmpeg.execute(commands.get(step), new FFmpegExecuteResponseHandler() {
				@Override
				public void onSuccess(String s) {

				}

				@Override
				public void onProgress(String s) {
					Log.d("TAG", "Processs command : ffmpeg " + s);
					// Each caller shows progressDialog before starting the chain, and it stays
					// until the last step finishes.
					progressDialog.setMessage("Processing\n" + s);
				}

				@Override
				public void onFailure(String s) {
					Log.d("TAG", "Fail with output " + s);
				}

				@Override
				public void onStart() {

				}

				@Override
				public void onFinish() {

					// The chain moves on from onFinish rather than onSuccess, so the next step is
					// started without checking how the step before it ended.
					if (nextStep == commands.size()) {
						try {
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (final IllegalArgumentException e) {
						} catch (final Exception e) {
						} finally {
							progressDialog = null;
						}

						// The intermediate videos and copied theme frames are deleted once the
						// last step has finished.
						FileUtils.deleteFile(new File(StoragePaths
								.getOutputTempDir()));
						FileUtils.deleteFile(new File(StoragePaths
								.getTempDataDir()));
						
						Intent intent = new Intent(
								MainDesignActivity.this,
								SaveActivity.class);
						intent.putExtra("KEY_LINK_VIDEO", path);

						// KEY_TYPE is 1 when the path contains ".gif" and 0 otherwise; the paths
						// built in this class end in .mp4, giving 0.
						if (path.contains(".gif")) {
							intent.putExtra("KEY_TYPE", 1);
						} else {
							intent.putExtra("KEY_TYPE", 0);
						}
						// NEW_TASK with CLEAR_TASK replaces the whole task, so back from the
						// result screen does not return to this editor.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);

					} else {
						// Recursion happens from the callback, so each step starts only after the
						// previous one has finished.
						runCommandChain(nextStep, commands, path);
					}
				}

			});
		} catch (FFmpegCommandAlreadyRunningException e) {

		}
	}
}
