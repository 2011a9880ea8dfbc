/*
 * Runs a single-screen video recorder. onCreate builds the bars and buttons in code, then opens
 * the chosen camera on a background task and, back on the UI thread, wraps it in a CameraPreview
 * surface. Once that surface reports its size, a MediaRecorder is prepared against the same Camera
 * and the preview is configured and started. Until both are done, cameraReady and recorderReady
 * keep the capture, flash and camera-switch buttons from acting. One press on the capture button
 * unlocks the camera and starts the recorder; the next press stops it, resets it and prepares it
 * again, and switching cameras repeats the open-and-preview path with the other facing.
 */
package com.brivenia.face.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivenia.face.video.helpers.FileUtils;
import com.brivenia.face.video.util.CameraUtils;
import com.brivenia.face.video.util.RecordProgressView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class MainRecordActivity extends Activity {
	
	// CAMERA
	private Camera recordCamera;
	/**
	 * Once a CameraPreview has been built, recordCamera and previewCamera refer to the same
	 * Camera, because the CameraPreview constructor stores its argument in recordCamera.
	 */
	private Camera previewCamera;
	private CameraPreview cameraPreview;
	
	FrameLayout rootLayout;
	private RecordProgressView progressView;
	Button captureButton, cancelButton;
	private Handler messageHandler;
	private FrameLayout controlBar;
	private TextView timerText;
	FrameLayout controlsLayout;
	
	boolean recordingActive = false;
	boolean flashOn = false;
	Button flashButton = null;
	Button frontCameraButton = null;
	private MediaRecorder mediaRecorder;
	/**
	 * Shared by both stopPreview methods and startPreview, so the camera preview is started or
	 * stopped only when this flag shows a real change of state.
	 */
	private boolean previewing = false;
	private byte[] previewBuffer;
	/**
	 * Start at 640 by 480 and are overwritten by configurePreview; the recorder's video size and
	 * onMeasure's aspect ratio both read them.
	 */
	private int previewWidth = 640;
	private int screenWidth = 0;
	private int previewHeight = 480;
	private int screenHeight = 0;
	volatile boolean running = true;
	/**
	 * Read once per CameraPreview; setting a value here has no effect until the object is passed
	 * back through setParameters, as configurePreview and the flash button do.
	 */
	Camera.Parameters cameraParams = null;
	/**
	 * Stays -1 when no camera index has been found, in which case openCamera falls back to
	 * Camera.open() with no argument.
	 */
	int cameraId = -1;
	/**
	 * -1 lets configurePreview search for 640 by 480; any other value indexes the sorted size list
	 * and is clamped to its last entry.
	 */
	int sizeIndex = -1;
	int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	FrameLayout previewContainer = null;
	
	private long baseTime,  currentTime;
	long recordBeginTime = 0, frameDelta = 0, recordedTime = 0, elapsedTime=0;
	/**
	 * maxDuration is in milliseconds, the unit setMaxDuration expects, so 25000 matches the
	 * "Maximum 25s" label set in initViews.
	 */
	private int frameRate = 30, videoBitRate = 3000, maxDuration = 25000 ;
	private String outputPath;
	/**
	 * Nothing shown here sets this to true, so leaving the foreground always ends the activity
	 * through onPause.
	 */
	private boolean keepAliveOnPause = false;
	private boolean recording = false;
	int maxPreviewWidth, maxPreviewHeight;
	
	/**
	 * Both must be true before the capture, flash or camera-switch buttons act; the first is set
	 * in onCameraOpened and the second by a successful prepareRecorder.
	 */
	boolean cameraReady = false, recorderReady = false;
	
	int displayRotation = 0;
	
	/**
	 * Records the start time and zeroes frameDelta and recordedTime for the handler's timing math.
	 */
	private void startTimer() {
		recordBeginTime = System.currentTimeMillis();
		recording = true;
		frameDelta = 0;
		recordedTime = 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_record);
		
		// Get screen width, height
		DisplayMetrics displaymetrics = new DisplayMetrics();
        // Every layout size below is a fraction of these pixel dimensions, so they must be read
        // before initViews runs.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
		
		// The handler must exist before initViews, because RecordProgressView receives it in its
		// constructor.
		initHandler();
		initViews();
		startCameraPreview();
		
	}
	
	private void initViews() {
		rootLayout = (FrameLayout)findViewById(R.id.layoutRoot);
		rootLayout.setBackgroundColor(Color.parseColor("#171b1d"));
		
		// The top bar is 5% of the screen height, for example 96 px on a 1920 px screen; the
		// progress view and preview use the same value as their top margin so they sit just below
		// it.
		FrameLayout topBar = new FrameLayout(this);
		FrameLayout.LayoutParams topBarParams = 
			new FrameLayout.LayoutParams(
					screenWidth,(int)(screenHeight*0.05));
		topBarParams.gravity = Gravity.TOP;
		topBar.setBackgroundColor(Color.parseColor("#171b1d"));
		topBar.setLayoutParams(topBarParams);
		rootLayout.addView(topBar);
		
		// Progress
		progressView = new RecordProgressView(this, messageHandler);
		FrameLayout.LayoutParams progressViewParams = 
				new FrameLayout.LayoutParams(
						screenWidth, 20);
		progressViewParams.gravity = Gravity.TOP;
		progressViewParams.topMargin = (int)(screenHeight*0.05);
		progressView.setLayoutParams(progressViewParams);
		rootLayout.addView(progressView);
		
		timerText = new TextView(this);
		FrameLayout.LayoutParams timerParams = 
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,70);
		timerText.setTextColor(Color.parseColor("#ffffff"));
		timerText.setClickable(false);
		timerText.setFocusable(false);
		timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		timerParams.gravity = Gravity.CENTER;
		timerText.setLayoutParams(timerParams);
		timerText.setText("Maximum 25s");
		topBar.addView(timerText);
		
		// Bottom strip 15% of the screen height; the capture button inside it is a square of 12%
		// of the height, so it fits with room to spare.
		controlsLayout = new FrameLayout(this);
		FrameLayout.LayoutParams groupCam2Params = 
				new FrameLayout.LayoutParams(
						screenWidth,
						(int)(screenHeight*0.15));
		groupCam2Params.gravity = Gravity.BOTTOM;
		controlsLayout.setLayoutParams(groupCam2Params);
		rootLayout.addView(controlsLayout);
		
		captureButton = new Button(this);
		FrameLayout.LayoutParams captureButtonParams = 
				new FrameLayout.LayoutParams(
						(int)(screenHeight*0.12),
						(int)(screenHeight*0.12)
						);
		captureButtonParams.gravity = Gravity.CENTER;
		captureButton.setLayoutParams(captureButtonParams);
		captureButton.setBackgroundResource(R.drawable.icon_capture);
		controlsLayout.addView(captureButton);
		captureButton.setOnTouchListener(new View.OnTouchListener()
		{	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false while the camera or recorder is not ready leaves the touch
					// unconsumed, so presses made before setup finishes do nothing.
					boolean ret = true;
					
					if (recorderReady && cameraReady)
					switch (event.getAction()) {
					// Only ACTION_DOWN acts, so each press toggles recording once; ACTION_UP and
					// moves fall through to the default case.
					case MotionEvent.ACTION_DOWN:
					{
						if (!recording) {
							try {
								cancelButton.setVisibility(View.INVISIBLE);
								// surfaceChanged locked the camera again after prepareRecorder, so
								// it has to be unlocked for the recorder before start().
								recordCamera.unlock();
								mediaRecorder.start();
								captureButton.setBackgroundResource(R.drawable.icon_capture_press);
								// Message 3 is queued on the main looper, so the handler sees it
								// only after this listener returns, by which time recording has
								// already been set true.
								messageHandler.sendEmptyMessageDelayed(3, 0);
								recording = true;
							} catch (Exception e)
							{
								Log.d("xx", "ssss");
							}
						}
						else if (recording && mediaRecorder != null) 
						{
								try 
								{
									// stop() throws when too little has been recorded; swallowing
									// it lets the UI below still return to the idle state. The
									// reset recorder is prepared again for the next clip.
									mediaRecorder.stop();
									mediaRecorder.reset(); 
									prepareRecorder(null);
								} catch (Exception ex) {}

								recording = false;
								progressView.setCurrentState(RecordProgressView.RecordState.PAUSE);
								
								recordCamera.stopPreview();
								// The cancel button is hidden while recording and shown again only
								// once the clip has stopped.
								cancelButton.setVisibility(View.VISIBLE);
								captureButton.setBackgroundResource(R.drawable.icon_capture);
							}
						}
						break;
					default:
							break;
						}
					else 
						ret = false;
					return ret;
				}
			});
		
		// A square 4% of the screen width, such as 43 px at width 1080, placed at the left of the
		// top bar.
		cancelButton = new Button(this);
		FrameLayout.LayoutParams cancelButtonParams = 
				new FrameLayout.LayoutParams(
						(int)(screenWidth*0.04), 
						(int)(screenWidth*0.04));
		cancelButton.setBackgroundResource(R.drawable.icon_cancel);
		cancelButtonParams.leftMargin = (int)(screenWidth*0.05);
		cancelButtonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		cancelButton.setLayoutParams(cancelButtonParams);
		topBar.addView(cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCancel();
			}
		});
		
		flashButton = new Button(this);
		FrameLayout.LayoutParams flashButtonParams = 
				new FrameLayout.LayoutParams(
						screenWidth/18,
						screenWidth/18*31/19);
		flashButtonParams.gravity = Gravity.CENTER;
		// With CENTER gravity, FrameLayout adds leftMargin to the centered position, so a negative
		// third of the width puts the flash button left of the capture button; the front-camera
		// button uses the positive value.
		flashButtonParams.leftMargin = -(screenWidth/3);
		flashButton.setLayoutParams(flashButtonParams);
		controlsLayout.addView(flashButton);
		flashButton.setBackgroundResource(R.drawable.btn_recorder_flashlight);
		
		flashButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				// On devices without a flash the button does nothing.
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
					return;
				
				if (recorderReady && cameraReady) { 
					// Toggles TORCH rather than a one-shot flash, so the light stays on for the
					// whole video.
					if (flashOn) {
						flashOn = false;
						flashButton.setSelected(false);
						cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					}
					else {
						flashOn = true;
						flashButton.setSelected(true);
						cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					}

					// Only this call applies the new flash mode to the camera.
					recordCamera.setParameters(cameraParams);
				}
			}
		});
		
		
		
		frontCameraButton = new Button(this);
		frontCameraButton.setBackgroundResource(R.drawable.btn_recorder_frontcamera);
		FrameLayout.LayoutParams frontCameraButtonParams = 
				new FrameLayout.LayoutParams(
						screenWidth/10,
						screenWidth/10*33/46);
		frontCameraButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
			if (!recording && recorderReady && cameraReady) {
				// Switching is refused while recording, because the recorder is bound to the
				// current Camera.
				cameraFacing = (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) ? 
						Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
				
						// The old recorder is released and recorderReady cleared, so the new
						// surface's surfaceChanged builds and prepares a fresh recorder for the
						// new camera.
						mediaRecorder.release();
						mediaRecorder = null;
						recorderReady = false;
						
						startCameraPreview();
						
						if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							flashButton.setVisibility(View.GONE);
						}
						else 
						{
							flashButton.setVisibility(View.VISIBLE);
						}
			}
			}
		});
		frontCameraButtonParams.gravity = Gravity.CENTER;
		frontCameraButtonParams.leftMargin = screenWidth/3;
		frontCameraButton.setLayoutParams(frontCameraButtonParams);
		controlsLayout.addView(frontCameraButton);
		
		// Show the front camera button only when the device has a front camera.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
			frontCameraButton.setVisibility(View.VISIBLE);
		else
			frontCameraButton.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		// Show alert to confirm exit if recording has started
		if (recording) showExitDialog();
		else super.onBackPressed();
	}
	
	
	// CUSTOM DIALOG
	public void showExitDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_show_music);
		// The window is 90% of the screen width and a third of that tall; at width 1080 that is
		// 972 by 324.
		dialog.getWindow().setLayout((int)(0.9*screenWidth), (int)(0.9*screenWidth/3));
		final int dialogWidth = (int)(0.9*screenWidth);
		final int dialogHeight = (int)(0.9*screenWidth/3);
		FrameLayout layout = (FrameLayout)dialog.findViewById(R.id.layout_root_dialog);
		layout.setBackgroundColor(Color.parseColor("#ffffff"));
		
		FrameLayout topDialog = new FrameLayout(this);
		FrameLayout.LayoutParams topLayoutParams = 
				new FrameLayout.LayoutParams(dialogWidth, (int)(dialogHeight*0.2));
		topLayoutParams.gravity = Gravity.TOP;
		topDialog.setLayoutParams(topLayoutParams);
		topDialog.setBackgroundColor(Color.parseColor("#ece8ed"));
		layout.addView(topDialog);
		
		TextView content = new TextView(this);
		FrameLayout.LayoutParams contentParams = 
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		contentParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		contentParams.leftMargin = (int)(0.05*dialogWidth);
		content.setLayoutParams(contentParams);
		content.setText("Exit without save?");
		content.setTextColor(Color.parseColor("#484747"));
		content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		layout.addView(content);
		
		// Cancel button
		final FrameLayout cancelArea = new FrameLayout(this);
		FrameLayout.LayoutParams cancelParams = 
				new FrameLayout.LayoutParams(dialogWidth/2, (int)(dialogHeight*0.2));
		cancelParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		cancelArea.setLayoutParams(cancelParams);
		cancelArea.setBackgroundColor(Color.parseColor("#ece8ed"));
		layout.addView(cancelArea);
		ImageView cancelIcon = FileUtils.createIconView(this, 0, 0, 
				(int)(dialogHeight*0.18), (int)(dialogHeight*0.18));
		cancelIcon.setBackgroundResource(R.drawable.icon_cancel);
		cancelArea.addView(cancelIcon);
		// Returning true consumes ACTION_DOWN, which is what lets this view receive the matching
		// ACTION_UP that dismisses the dialog.
		cancelArea.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					cancelArea.setBackgroundColor(Color.parseColor("#faedfc"));
					break;
				case MotionEvent.ACTION_UP:
					cancelArea.setBackgroundColor(Color.parseColor("#ffffff"));
					dialog.dismiss();
					break;
				}
				return true;
			}
		});
		
		// OK button
		final FrameLayout okArea = new FrameLayout(this);
		final FrameLayout.LayoutParams okParams = 
				new FrameLayout.LayoutParams(dialogWidth/2, (int)(dialogHeight*0.2));
		okParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		okArea.setLayoutParams(okParams);
		layout.addView(okArea);
		ImageView okIcon = FileUtils.createIconView(this, 0, 0, 
				(int)(dialogHeight*0.18), (int)(dialogHeight*0.18));
		okIcon.setBackgroundResource(R.drawable.icon_ok);
		okArea.addView(okIcon);
		okArea.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					okArea.setBackgroundColor(Color.parseColor("#faedfc"));
					break;
				case MotionEvent.ACTION_UP:
					okArea.setBackgroundColor(Color.parseColor("#ffffff"));
					dialog.dismiss();
					// Exit program
					recordCamera.release();
					previewCamera.release();
					recordCamera = null;
					previewCamera = null;
					finish();
					break;
				}
				return true;
			}
		});
		
		dialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		if(!keepAliveOnPause){
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try
		{
			recordingActive = false;
			running = false;
			// Puts the progress view back into its paused state, since nothing drives it once the
			// activity is gone.
			setPausedState();

			if (cameraPreview != null) {
				// CameraPreview.stopPreview acts only if its previewing flag is set; the direct
				// calls below then stop and release previewCamera itself.
				cameraPreview.stopPreview();
				
				if (previewCamera != null) {	
				previewCamera.stopPreview();
				previewCamera.setPreviewCallback(null);
				previewCamera.release();
				}
				previewCamera = null;
			}
		}
		catch(Exception e)
		{
			previewCamera = null;
		}

		recordCamera = null;
		cameraPreview = null;
	}
	
	private void startCameraPreview() {
		// doInBackground runs on a worker thread and onPostExecute on the UI thread, so only
		// opening the camera happens off the main thread and every view change waits for
		// onCameraOpened.
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				return this.openCameraInBackground((String[])params);
			}

			@Override
			protected void onPostExecute(Object result) {
				this.onCameraOpened((Boolean)result);
			}
			
	        protected Boolean openCameraInBackground(String... params) {
	            boolean success = openCamera();
	            // cameraReady stays false until onCameraOpened has finished building the preview.
	            cameraReady = false;
	            return success;
	        }
	        
	        protected void onCameraOpened(Boolean success) {
	            // A failed open ends the activity instead of leaving a screen with no camera.
	            if (!success || previewCamera == null) {
					finish();
				}
				else {
					// On a camera switch the previous container and its preview are removed, so
					// only one CameraPreview is attached at a time.
					if (previewContainer != null && previewContainer.getChildCount() > 0) {
						previewContainer.removeAllViews();
						rootLayout.removeView(previewContainer);
					}
					
					previewContainer = new FrameLayout(MainRecordActivity.this);
					FrameLayout.LayoutParams previewContainerParams = 
							new FrameLayout.LayoutParams(screenWidth, screenWidth*4/3);
					previewContainerParams.gravity = Gravity.TOP;
					previewContainerParams.topMargin = (int)(screenHeight*0.05);
					previewContainer.setBackgroundColor(Color.WHITE);
					previewContainer.setLayoutParams(previewContainerParams);
					// Index 0 puts the preview beneath the bars and progress view added earlier,
					// because FrameLayout draws later children on top.
					rootLayout.addView(previewContainer, 0);
					previewContainer.setBackgroundColor(Color.BLUE);
					
					// The constructor sets recordCamera and cameraParams for the new camera, so it
					// has to run before the flash line below, which writes to that new
					// cameraParams.
					cameraPreview = new CameraPreview(MainRecordActivity.this, previewCamera);
					// The torch left on for the back camera comes back on the newly opened one.
					if (flashOn && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)
						cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					// Applies size, rotation, focus and any torch mode right away; surfaceChanged
					// runs configurePreview again once the surface has a size.
					configurePreview();
					
					FrameLayout.LayoutParams previewParams = 
							new FrameLayout.LayoutParams(
									screenWidth, screenWidth*4/3);
					previewContainer.addView(cameraPreview, previewParams);
					
					// Control Bar
					controlBar = 
							FileUtils.createFrameLayout(
									MainRecordActivity.this, 
									0, 
									0, 
									screenWidth, 
									screenWidth/3);
					controlBar.setBackgroundColor(Color.parseColor("#1c1c1c"));
					previewContainer.addView(controlBar);
					
					if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
						flashButton.setVisibility(View.GONE);
					else flashButton.setVisibility(View.VISIBLE);
					cameraReady = true;
				}
	        }
		}.execute(new String[]{"start"});
	}
	
	
private boolean openCamera() {
	boolean success = false;
		try {
			// Camera.getNumberOfCameras and getCameraInfo only exist from API level 9, hence the
			// version check.
			if (Build.VERSION.SDK_INT > 8) 
			{
				int numberOfCameras = Camera.getNumberOfCameras();
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

				// The loop keeps the last index whose facing matches; if none match, cameraId
				// keeps whatever value it had before.
				for (int i = 0; i < numberOfCameras; i++) 
				{
					Camera.getCameraInfo(i, cameraInfo);
					if (cameraInfo.facing == cameraFacing)
						cameraId = i;
				}
			}

			// On a camera switch recordCamera still holds the old device, so its preview is
			// stopped and the device released before another is opened.
			stopPreview();

			// Destroy camera before opening
			if (recordCamera != null) recordCamera.release();

			// Open camera with provided ID, if valid
			if (cameraId >= 0)
				previewCamera = Camera.open(cameraId);
			else 
				previewCamera = Camera.open();
			// Reached only when the open did not throw; any exception returns false, and
			// onCameraOpened then finishes the activity.
			success = true;
		}
		catch (Exception ex) {}
		return success;
	}

	private void prepareRecorder(Surface surface) throws IOException {
		// Empty temp directory
		FileUtils.deleteFile(new File(StoragePaths.getOutputTempDir()));

		// (Re)Create app's directories
		StoragePaths.createAppDirectories(MainRecordActivity.this);

		// Each call clears the temp directory first and then reuses the same file name, so only
		// one clip file exists there at a time.
		outputPath = StoragePaths.getOutputTempFile("basicvideo.mp4");
		try {// Prepare a new MediaRecorder()
			// A camera is opened here only if none is held yet; in normal flow the CameraPreview
			// camera is reused.
			if (recordCamera == null) recordCamera = Camera.open();
			// The camera must be unlocked before it is handed to MediaRecorder.setCamera.
			recordCamera.unlock();
			if (mediaRecorder == null) mediaRecorder = new MediaRecorder();

			// MediaRecorder needs this order: camera and sources, then output format, then
			// encoders and their settings, then output file and size, and prepare last.
			mediaRecorder.setCamera(recordCamera);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

			// videoBitRate is in kbps: 3000 * 1000 = 3,000,000 bits per second.
			mediaRecorder.setVideoEncodingBitRate(videoBitRate * 1000);
			mediaRecorder.setMaxDuration(maxDuration);
			// Front-camera output gets three times the display rotation, within 0..359: 90
			// becomes 270 and 270 becomes 90.
			if(cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT)
				mediaRecorder.setOrientationHint(displayRotation);
			else
				mediaRecorder.setOrientationHint(displayRotation * 3 % 360);

			mediaRecorder.setOutputFile(outputPath);
			// The video size is the preview size chosen by the last configurePreview call.
			mediaRecorder.setVideoSize(previewWidth, previewHeight);
			mediaRecorder.prepare();
			recorderReady = true;
		} catch (Exception ex) {
			Log.d("DD", ex.getMessage());
			// On failure recorderReady stays false, which keeps the capture button inactive until
			// the next surfaceChanged tries again.
			recorderReady = false;
		}
	}
	private void onCancel() {
		finish();
	}
	public void stopPreview() {
		if (previewing && recordCamera != null) {
			previewing = false;
			recordCamera.stopPreview();
		}
	}
	
	
private void configurePreview() {
	if (recordCamera == null) {
		finish();
	}
	else {
		// The list is sorted with CameraUtils.SizeComparator, and its last entry after sorting is
		// stored as the maximum preview size.
		List<Camera.Size> sizes = CameraUtils.getPreviewSizes(recordCamera);
		Camera.Size selectedSize = null;

		if (sizes != null && sizes.size() > 0) {
			Collections.sort(sizes, new CameraUtils.SizeComparator());
			
			if (sizeIndex == -1) {
				boolean found = false;
				for (int i = 0; i < sizes.size(); i++) {
					selectedSize = sizes.get(i);
					// 640 by 480 is preferred when the camera offers it.
					if (selectedSize != null && selectedSize.width == 640 && selectedSize.height == 480) {
						found = true;
						break;
					}
				}
				maxPreviewWidth = sizes.get(sizes.size() - 1).width;
				maxPreviewHeight = sizes.get(sizes.size() - 1).height;
				// Without 640 by 480 the middle entry is used; for a non-empty list size/2 is
				// always a valid index, so 7 sizes give index 3 and 1 size gives index 0.
				if (!found) {
					selectedSize = sizes.get((sizes.size() / 2) >= sizes.size() ?
						sizes.size() - 1 : (sizes.size() / 2));
				}
			}
			else {
				// An out-of-range choice is clamped, so sizeIndex 9 with 6 sizes becomes 5.
				if (sizeIndex >= sizes.size()) sizeIndex = sizes.size() - 1;
				selectedSize = sizes.get(sizeIndex);
			}
			
			if (selectedSize != null) {
				previewWidth  = selectedSize.width;
				previewHeight = selectedSize.height;

				cameraParams.setPreviewSize(previewWidth, previewHeight);
			}
		}

		// The default NV21 preview format uses 12 bits per pixel, so 640 by 480 needs 640*480*3/2
		// = 460800 bytes.
		previewBuffer = new byte[previewWidth * previewHeight * 3 / 2];
		recordCamera.addCallbackBuffer(previewBuffer);
		cameraParams.setPreviewFrameRate(frameRate);

		if (Build.VERSION.SDK_INT > 8) {
			// The same rotation is stored in displayRotation for prepareRecorder's orientation
			// hint, so the saved video matches what the preview shows.
			displayRotation = CameraUtils.getDisplayRotation(this, cameraId);
			recordCamera.setDisplayOrientation(displayRotation);

			List<String> focusModes = cameraParams.getSupportedFocusModes();
			if (focusModes != null) {
				// The focus mode is chosen only from modes the camera reports as supported, except
				// for the final FIXED fallback.
				Log.i("video", Build.MODEL);

				// Continuous picture focus only on these models, otherwise continuous video or fixed
				if(	(Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959") || Build.MODEL.endsWith("MEIZU MX3")) && 
						focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
					cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
					cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				else
					cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
			}
		}else {
			// Before API level 9 the rotation cannot be computed per camera, so a fixed portrait
			// rotation of 90 is used.
			recordCamera.setDisplayOrientation(90);
			displayRotation = 90;
		}

		// A single setParameters call applies the preview size, frame rate, focus mode and any
		// flash mode set earlier.
		recordCamera.setParameters(cameraParams);
	}
}

	private void setPausedState() {
		progressView.setCurrentState(RecordProgressView.RecordState.PAUSE);
	}

	
	private void initHandler() {
		// 2 updates the timer text, 3 starts recording, 4 stops recording
		messageHandler = new Handler() {

            @Override
            public void dispatchMessage(Message message) {
            	switch (message.what) {
                case 2:
                    // RecordProgressView sends the recorded milliseconds in arg1. The text stops
                    // changing once elapsedTime passes maxDuration; 12345 ms shows as "12.3"
                    // followed by a line break.
                    elapsedTime = message.arg1;
                    if (elapsedTime <= maxDuration) {
                        timerText.setText( String.format("%.1f%n", (elapsedTime/1000f) ));
                    }
                    break;
                case 3:
            		if (!recording) {
						startTimer();
					}
					else 
					{
						currentTime = System.currentTimeMillis();
						long cutFrameTime = currentTime - baseTime;
						frameDelta = cutFrameTime - (long) (1.0/frameRate) * 1000L;
						recordedTime += frameDelta;
					}
            		// Whichever branch runs, the state then becomes recording, the progress view
            		// is set to START, and the limit text is cleared.
            		recordingActive = true;
            	
            	recording = true;
            	progressView.setCurrentState(RecordProgressView.RecordState.START);
            	timerText.setText("");
                    break;
                case 4:
                	// The same stop steps as a second press on the capture button: stop, reset,
                	// prepare again, and return the controls to idle.
                	try 
					{
						mediaRecorder.stop();
						mediaRecorder.reset(); 
						prepareRecorder(null);
					} catch (Exception ex) {}

					recording = false;
					
					progressView.setCurrentState(RecordProgressView.RecordState.PAUSE);
					
					recordCamera.stopPreview();
					cancelButton.setVisibility(View.VISIBLE);
					captureButton.setBackgroundResource(R.drawable.icon_capture);
                	break;
                default:
                	break;
        }
            }
        };
	}

	/**
	 * A SurfaceView for the camera preview whose callbacks drive setup: surfaceCreated binds the
	 * display, surfaceChanged prepares the recorder and starts the preview, and surfaceDestroyed
	 * releases the recorder and the camera.
	 */
	class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
		private SurfaceHolder surfaceHolder;
 
		public CameraPreview(Context context, Camera camera) {
			super(context);
			
			// The camera is stored in the activity's recordCamera, and its parameters are read
			// once here for later changes.
			recordCamera = camera;
			cameraParams = recordCamera.getParameters();
			
			// Install a SurfaceHolder.Callback
			surfaceHolder = getHolder();
			surfaceHolder.addCallback(this);
			// Needed for camera previews on old platforms; newer ones ignore this type and set it
			// themselves.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				stopPreview();
				// Only binds the display here; the preview starts in surfaceChanged once the
				// surface has a size.
				recordCamera.setPreviewDisplay(holder);
			} catch (IOException exception) {
				// If binding fails the camera is released and set to null, and the steps in
				// surfaceChanged then fail inside its try block.
				recordCamera.release();
				recordCamera = null;
			}
		}
 
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			try {
				stopPreview();

				// Configure the recorder
				if (!recorderReady) prepareRecorder(holder.getSurface());
				recordCamera.lock();

				// Configure and start the preview
				configurePreview();
				startPreview();
				recordCamera.autoFocus(null);
				recordCamera.reconnect();
			}
			catch (Exception e) { e.getMessage(); }
		}
 
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Runtime exceptions from a recorder or camera that is already gone are swallowed, so
			// teardown does not crash.
			try { releaseCamera(); } catch (RuntimeException e) {

			}
		}
		
		 private void releaseCamera() {
	            // The recorder is reset and released before the camera it uses, and both fields
	            // are set to null so later code sees them as gone.
	            mediaRecorder.reset();
	            mediaRecorder.release();

	            surfaceHolder.addCallback(null);

	            recordCamera.setPreviewCallback(null);
	            recordCamera.release();

	            mediaRecorder = null;
	            recordCamera = null;
	        }
		 public void startPreview() {
				if (!previewing && recordCamera != null) {
					previewing = true;
					recordCamera.startPreview();
				}
			}
		public void stopPreview() {
			if (previewing && recordCamera != null) {
				previewing = false;
				recordCamera.stopPreview();
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			// The height follows the preview's aspect ratio; a 640 by 480 preview at width 1080
			// gives 640/480*1080 = 1440 px.
			setMeasuredDimension(width, (int) (((float) previewWidth / (float) previewHeight) * width));
		}
	}
}
