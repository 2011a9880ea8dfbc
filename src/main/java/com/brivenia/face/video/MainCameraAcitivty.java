/*
 * Shows a live camera preview with a top bar (grid, lens switch, torch) and a bottom bar (capture,
 * gallery, video), then hands a chosen image to MainDesignActivity as a file path in the "link"
 * extra. onResume calls startCamera to build a new preview and open the lens for cameraId. onPause
 * releases the camera, and switchCamera tears it down and restarts it on the other lens. A capture
 * tap autofocuses, then takes a picture, and pictureCallback rotates, scales and saves it. A
 * gallery pick goes through a 1:1 crop first. The fields camera, preview, surfaceView, cameraId
 * and focusing are shared by all of these paths.
 */
package com.brivenia.face.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivenia.face.video.helpers.FileUtils;
import com.brivenia.face.video.util.CameraUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

public class MainCameraAcitivty extends Activity {

    /**
     * Set only by setPreviewSize. While it is null, pictureCallback skips the preview-based math
     * and saves the picture at scale 1.0.
     */
    Camera.Size previewSize;
    FrameLayout previewContainer;
    ImageView flashButton;
    FrameLayout topBar, bottomBar;
    FrameLayout rootLayout;

    /**
     * Read from this activity's display in onCreate and used by setPreviewSize and the picture
     * scale. The bar and grid layout read MenuActivity's static sizes instead.
     */
    int screenWidth;
    int screenHeight;

    SurfaceView surfaceView;
    CameraPreview preview;
    Camera camera;

    /**
     * Records whether the torch was last turned on, so each flash tap flips between torch and off
     * and swaps the icon to match.
     */
    boolean flashOn = false;
    /**
     * onActivityResult compares against this to tell a gallery pick from a crop result.
     */
    private int pickRequestCode = 4112;

    /**
     * Starts on the back lens (0) and is toggled by switchCamera. Code below also compares it with
     * raw 0 and 1, which equal the back and front facing constants.
     */
    int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * Holds this activity and is passed to setCameraOrientation to work out the preview rotation.
     */
    Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both window settings come before setContentView, because requestWindowFeature throws
        // once content has been set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_record);
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        activity = this;

        setupViews();
    }

    @Override
    protected void onResume() {
        // Every resume builds a fresh preview and reopens the camera, pairing with onPause, which
        // releases it.
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {

        // The camera is stopped, unbound from the preview and released before the field is nulled.
        // The next startCamera then sees null and opens it again.
        if (camera != null) {
            camera.stopPreview();
            preview.setCamera(null);
            camera.release();
            camera = null;
        }
        // onResume's startCamera builds a new preview, so this one goes.
        previewContainer.removeView(preview);
        previewContainer.removeView(surfaceView);

        super.onPause();
    }

    /**
     * Makes a new SurfaceView and CameraPreview on each call, opens the lens only when no camera
     * is held, and adds both views to previewContainer. Callers must first release and null the
     * old camera and remove the old views, as onPause and switchCamera do, or the old views would
     * stay in the container.
     */
    public void startCamera() {
        surfaceView = new SurfaceView(getApplicationContext());

        preview = new CameraPreview(this, surfaceView);
        preview.setKeepScreenOn(true);

        if (camera == null) {
            camera = Camera.open(cameraId);
            camera.startPreview();
            // On a camera error the dead instance is released, the same cameraId is reopened and
            // the new camera is handed to the current preview.
            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int i, Camera camera) {
                    MainCameraAcitivty.this.camera.release();
                    MainCameraAcitivty.this.camera = Camera.open(cameraId);
                    preview.setCamera(MainCameraAcitivty.this.camera);
                    Log.d("Camera died", "error camera");
                }
            });
        }

        if (camera != null) {
            // Rotates the preview by the value from CameraUtils.getDisplayRotation so it shows
            // upright; this runs only on API 14 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                setCameraOrientation(activity, cameraId, camera);
            }

            preview.setCamera(camera);
        }

        // The SurfaceView is added first, so the preview is drawn above it in the FrameLayout.
        previewContainer.addView(surfaceView);
        previewContainer.addView(preview);
    }

    /**
     * Releases the lens through preview.camera, calls surfaceDestroyed by hand and unregisters the
     * preview from its holder so the old preview gets no more surface callbacks. Nulling camera
     * matters because startCamera opens a lens only when it is null. Example: cameraId 0 becomes
     * 1, the front lens opens and the flash button is hidden.
     */
    public void switchCamera() {
        if (preview.camera != null) {
            preview.camera.stopPreview();
            preview.camera.release();
            preview.camera = null;
        }
        preview.surfaceDestroyed(preview.getHolder());
        preview.getHolder().removeCallback(preview);

        preview.destroyDrawingCache();
        previewContainer.removeView(preview);
        previewContainer.removeView(surfaceView);
        camera = null;
        preview = null;
        surfaceView = null;
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;

        startCamera();

        // Lens 1 is the front one and gets no torch button. setupViews makes the same check for
        // the initial state.
        if (cameraId == 1) {
            flashButton.setVisibility(View.INVISIBLE);
        } else {
            flashButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the whole screen in code on top of layoutRoot, sized from MenuActivity's screen size,
     * and wires the buttons. Views added later are drawn above earlier ones, so the bars and grid
     * sit over previewContainer.
     */
    public void setupViews() {
        rootLayout = (FrameLayout) this.findViewById(R.id.layoutRoot);

        // A 3:4 portrait area at the top-left, for example 1080 by 1440 for a 1080 width, until
        // setPreviewSize replaces its layout params.
        previewContainer = FileUtils.createFrameLayout(MainCameraAcitivty.this, 0, 0,
                MenuActivity.screenWidth, MenuActivity.screenWidth * 4 / 3);
        previewContainer.setBackgroundColor(Color.YELLOW);
        rootLayout.addView(previewContainer);

        // The top bar takes 8% of the screen height. On a 1920 screen that is 153.6, which the int
        // cast makes 153.
        topBar = FileUtils.newFrameLayout(MainCameraAcitivty.this, 0, 0,
                MenuActivity.screenWidth, (int) (MenuActivity.screenHeight * 0.08));

        topBar.setBackgroundColor(Color.parseColor("#312f32"));
        rootLayout.addView(topBar);

        final ImageView gridButton = FileUtils.createIconButton(MainCameraAcitivty.this, (int) (MenuActivity.screenWidth * 0.10), 0, (int) (MenuActivity.screenWidth * 0.08), (int) (MenuActivity.screenWidth * 0.08));
        gridButton.setBackgroundResource(R.drawable.icon_grid);
        topBar.addView(gridButton);

        ImageView changeCamButton = FileUtils.createSaveButton(MainCameraAcitivty.this, (int) (MenuActivity.screenWidth * 0.10), 0, (int) (MenuActivity.screenWidth * 0.10), (int) (MenuActivity.screenWidth * 0.10));
        changeCamButton.setBackgroundResource(R.drawable.icon_change_cam);
        topBar.addView(changeCamButton);

        flashButton = FileUtils.newImageView(MainCameraAcitivty.this, (int) (MenuActivity.screenWidth * 0.0), 0, (int) (MenuActivity.screenWidth * 0.10), (int) (MenuActivity.screenWidth * 0.10));
        flashButton.setBackgroundResource(R.drawable.icon_flag);
        topBar.addView(flashButton);

        if (cameraId == 1) {
            flashButton.setVisibility(View.INVISIBLE);
        } else {
            flashButton.setVisibility(View.VISIBLE);
        }

        // Torch toggle, only for the back camera
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only camera 0, the back lens, gets torch changes. Any exception from the camera
                // parameters is swallowed before flashOn and the icon change, so a failed tap
                // changes nothing visible.
                int ci = cameraId;
                try {
                    if (ci == 0) {
                        if (!flashOn) {
                            Camera.Parameters params = camera.getParameters();
                            if (params != null) {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                preview.camera.setParameters(params);
                            }
                            flashOn = true;
                            flashButton.setBackgroundResource(R.drawable.icon_flag_no);
                        } else {
                            Camera.Parameters params = camera.getParameters();
                            if (params != null) {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                preview.camera.setParameters(params);
                            }
                            flashOn = false;
                            flashButton.setBackgroundResource(R.drawable.icon_flag);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        // The height is what is left after the top bar and a square of screen width. For 1080 by
        // 1920 that is 1920 - 153.6 - 1080 = 686.4, cast to 686.
        bottomBar = FileUtils.createFrameLayout(MainCameraAcitivty.this, 0, (int) (MenuActivity.screenHeight * 0.0)
                , MenuActivity.screenWidth, (int) (MenuActivity.screenHeight - MenuActivity.screenHeight * 0.08 - MenuActivity.screenWidth));

        bottomBar.setBackgroundColor(Color.parseColor("#312f32"));
        rootLayout.addView(bottomBar);

        final ImageView captureButton = FileUtils.newImageView(getApplicationContext(), 0, 0, (int) (MenuActivity.screenHeight * 0.12), (int) (MenuActivity.screenHeight * 0.12));
        captureButton.setBackgroundResource(R.drawable.icon_camera_capture);
        bottomBar.addView(captureButton);

        final ImageView galleryButton = FileUtils.newImageView(getApplicationContext(), -(int) (MenuActivity.screenWidth * 0.33), 0, (int) (MenuActivity.screenHeight * 0.09), (int) (MenuActivity.screenHeight * 0.09));
        galleryButton.setBackgroundResource(R.drawable.icon_gallery_picture);
        bottomBar.addView(galleryButton);

        final ImageView videoButton = FileUtils.newImageView(getApplicationContext(), (int) (MenuActivity.screenWidth * 0.33), 0, (int) (MenuActivity.screenHeight * 0.09), (int) (MenuActivity.screenHeight * 0.09));
        videoButton.setBackgroundResource(R.drawable.icon_capture_video);
        bottomBar.addView(videoButton);

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MainCameraAcitivty.this, "Coming soon", Toast.LENGTH_SHORT).show();
            }
        });


        // Returning true consumes ACTION_DOWN so the ACTION_UP arrives. The button shrinks to 80%
        // while held and takes the photo on release.
        captureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    captureButton.setScaleX((float) 0.8);
                    captureButton.setScaleY((float) 0.8);
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    captureButton.setScaleX((float) 1);
                    captureButton.setScaleY((float) 1);

                    capturePhoto();
                }
                return true;
            }
        });

        changeCamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCamera();
            }
        });

        // Rule-of-thirds grid overlay
        final FrameLayout gridLayout = FileUtils.newFrameLayout(getApplicationContext(), 0, (int) (MenuActivity.screenHeight * 0.08), MenuActivity.screenWidth, MenuActivity.screenWidth);
        rootLayout.addView(gridLayout);

        // The lines sit at one and two thirds of a screen-width square, each screenWidth / 200
        // thick. For 1080 they fall at 360 and 720 and are 5 pixels thick.
        FrameLayout gridRow1 = FileUtils.newFrameLayout(getApplicationContext(), 0, MenuActivity.screenWidth / 3, MenuActivity.screenWidth, MenuActivity.screenWidth / 200);
        gridRow1.setBackgroundColor(Color.WHITE);
        gridLayout.addView(gridRow1);

        FrameLayout gridRow2 = FileUtils.newFrameLayout(getApplicationContext(), 0, MenuActivity.screenWidth * 2 / 3, MenuActivity.screenWidth, MenuActivity.screenWidth / 200);
        gridRow2.setBackgroundColor(Color.WHITE);
        gridLayout.addView(gridRow2);

        FrameLayout gridVer1 = FileUtils.newFrameLayout(getApplicationContext(), MenuActivity.screenWidth / 3, 0, MenuActivity.screenWidth / 200, MenuActivity.screenWidth);
        gridVer1.setBackgroundColor(Color.WHITE);
        gridLayout.addView(gridVer1);

        FrameLayout gridVer2 = FileUtils.newFrameLayout(getApplicationContext(), MenuActivity.screenWidth * 2 / 3, 0, MenuActivity.screenWidth / 200, MenuActivity.screenWidth);
        gridVer2.setBackgroundColor(Color.WHITE);
        gridLayout.addView(gridVer2);

        // Same press-and-release pattern as the capture button, but it opens the image picker on
        // release.
        galleryButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    galleryButton.setScaleX((float) 0.8);
                    galleryButton.setScaleY((float) 0.8);
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    galleryButton.setScaleX((float) 1);
                    galleryButton.setScaleY((float) 1);

                    openGallery();
                }
                return true;
            }
        });

        // Hiding the grid dims its button to half alpha, and showing the grid restores full alpha,
        // so the icon tells the grid state.
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gridLayout.getVisibility() == View.VISIBLE) {
                    gridLayout.setVisibility(View.INVISIBLE);
                    gridButton.setAlpha((float) 0.5);
                } else {
                    gridLayout.setVisibility(View.VISIBLE);
                    gridButton.setAlpha((float) 1);
                }
            }
        });

    }

    /**
     * Offers a chooser of apps that return image content. The pick comes back to onActivityResult
     * under pickRequestCode.
     */
    public void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickRequestCode);
    }

    /**
     * Runs in two passes. A gallery pick starts the cropper with guidelines on and a fixed 1:1
     * aspect. The cropper's own result code then sends the cropped file's path to
     * MainDesignActivity under "link", the same extra the camera path uses.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == pickRequestCode) {
            if (resultCode == RESULT_OK) {
                if (data != null) {

                    Uri selectedImage = data.getData();
                    // start(this) routes the crop result back into this onActivityResult.
                    CropImage.activity(selectedImage).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1).start(this);
                }
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                Intent i = new Intent(this, MainDesignActivity.class);
                // getPath passes the file-system path part of the URI, not the full URI string.
                i.putExtra("link", resultUri.getPath());
                this.startActivity(i);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }

    boolean focusing = false;

    /**
     * The focusing flag allows one autofocus-and-shoot at a time, so taps are ignored until
     * pictureCallback or a failed takePicture clears it. With no open camera a tap does nothing.
     */
    public void capturePhoto() {

        if (!focusing && camera != null) {
            focusing = true;
            camera.autoFocus(autoFocusCallback);
        }
    }

    /**
     * The focus result flag is not checked, so the picture is taken whether or not focus
     * succeeded.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean b, Camera camera) {
            try {
                camera.takePicture(shutterCallback, null, pictureCallback);
            } catch (Exception e) {
                // No picture is coming, so the next tap may try again.
                focusing = false;
            }
        }
    };

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    /**
     * Decodes the JPEG bytes and turns the image for the current lens. It then scales the image,
     * writes it under a unique name in the temp data dir, stops the preview, clears focusing and
     * opens MainDesignActivity with the saved path.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            if (bmp != null) {

                // The back lens (0) gets a 90 degree turn, so a 4000 by 3000 image becomes 3000 by
                // 4000. This check and the front one below can't both match, because the front
                // lens is 1.
                if (cameraId == 0) {
                    bmp = rotateBitmap(bmp, 90.0f);
                }

                // Front camera: rotate and mirror
                if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    bmp = rotateBitmap(bmp, 270.0f);
                    bmp = CameraUtils.mirrorBitmap(bmp);
                }

                // Integer math with the multiply first. A screenWidth of 1080 and a 1920 by 1080
                // preview size give 1080 * 1920 / 1080 = 1920.
                int newHeight = (previewSize != null) ? MainCameraAcitivty.this.screenWidth * MainCameraAcitivty.this.previewSize.width / MainCameraAcitivty.this.previewSize.height : 0;

                // With those numbers and a screen height of 1920, scale is 153.6 / 1920 = 0.08.
                float scale = (previewSize != null) ? (float) (MenuActivity.screenHeight * 0.08) / newHeight : 1.0f;

                // The temp folder is passed to deleteFile, and the app directories are recreated
                // before the new file is written.
                File folder = new File(StoragePaths.getTempDataDir());
                FileUtils.deleteFile(folder);

                StoragePaths.createAppDirectories(MainCameraAcitivty.this);

                bmp = CameraUtils.scaleBitmap(bmp, scale);

                String fileName = "picture" + FileUtils.getUniqueId() + ".jpg";

                FileUtils.writeBitmapToDir(bmp, StoragePaths.getTempDataDir(), fileName);

                // The preview stays stopped. onPause then releases the camera, and the next
                // onResume reopens it with a new preview.
                camera.stopPreview();

                // Recycled only after the write, which still needs its pixels.
                FileUtils.recycleBitmap(bmp);

                // Cleared only here on the success path, after the file is saved, so a later tap
                // can capture again.
                focusing = false;

                Intent intent = new Intent(MainCameraAcitivty.this, MainDesignActivity.class);
                // Joins the temp dir and file name with "/", the same place writeBitmapToDir was
                // given.
                intent.putExtra("link", StoragePaths.getTempDataDir() + "/" + fileName);
                MainCameraAcitivty.this.startActivity(intent);
            }
        }
    };

    /**
     * Returns a new bitmap of the whole source turned by angle degrees. createBitmap moves the
     * result back to 0,0, so a 90 or 270 turn swaps width and height. Filtering is off.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
    }

    private void setCameraOrientation(Activity activity, int cameraId, Camera camera) {
        camera.setDisplayOrientation(CameraUtils.getDisplayRotation(activity, cameraId));
    }

    /**
     * Stores s, then sizes previewContainer, surfaceView and preview to screenWidth wide and
     * screenWidth * width / height tall, centered at the top. Example: 1080 with a 1280 by 720
     * preview gives 1920. The height comes from preview.camera's current parameters rather than s,
     * so preview.camera must be open when this runs.
     */
    public void setPreviewSize(Camera.Size s) {

        this.previewSize = s;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(MainCameraAcitivty.this.screenWidth,
                MainCameraAcitivty.this.screenWidth * preview.camera.getParameters().getPreviewSize().width
                        / preview.camera.getParameters().getPreviewSize().height);

        // One LayoutParams object is shared by all three views, so they get the same size and
        // placement.
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        previewContainer.setLayoutParams(layoutParams);
        surfaceView.setLayoutParams(layoutParams);
        preview.setLayoutParams(layoutParams);
    }
}
