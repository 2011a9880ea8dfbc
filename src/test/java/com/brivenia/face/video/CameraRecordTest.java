/*
 * Drives the camera screen and the record screen on Robolectric's shadow camera, surface holder
 * and media recorder. Each test starts with two registered lenses. The helpers find controls by
 * their background drawable, feed surface changes by hand, and read private fields such as
 * recordCamera and mediaRecorder through reflection. The camera test follows a capture and a
 * gallery pick into the design screen, while the record tests run the clock through a whole clip
 * and switch lenses to see the torch come back.
 */
package com.brivenia.face.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraRecordTest extends AppTestBase {

    /** The device's two lenses: the back one and the front one. */
    @org.junit.Before
    public void addCameras() {
        // Lens 0 faces back and lens 1 front, because facing takes the CameraInfo constants 0 and
        // 1; their sensors sit at 90 and 270 degrees.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(id, info);
        }
    }

    /**
     * Returns the first view under root with that background; a missing icon fails the test with
     * an index error.
     */
    static View only(View root, int drawableId) {
        return withBackground(root, drawableId).get(0);
    }

    @Test
    public void cameraTogglesGridTorchAndLensAndCapturesASquarePhotoForDesign() throws Exception {
        MenuTest.startMenu(true);
        ActivityController<MainCameraAcitivty> screen = Robolectric.buildActivity(MainCameraAcitivty.class).setup();
        MainCameraAcitivty camera = screen.get();
        // leaving and coming back builds the preview anew, in place of the old one
        int previewViews = camera.previewContainer.getChildCount();
        screen.pause().resume();
        assertEquals(previewViews, camera.previewContainer.getChildCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Format 0 at 320x426; after this the screen is expected to have picked a preview size 640
        // wide.
        shadowOf(camera.surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 426);
        assertEquals(640, camera.previewSize.width);

        View grid = only(camera.topBar, R.drawable.icon_grid);
        grid.performClick();
        assertEquals(0.5f, grid.getAlpha(), 0.01);
        grid.performClick();
        assertEquals(1f, grid.getAlpha(), 0.01);

        camera.flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.camera.getParameters().getFlashMode());
        // The flash button's own background must now be the no-flag drawable.
        assertTrue(withBackground(camera.topBar, R.drawable.icon_flag_no).contains(camera.flashButton));

        tap(only(camera.bottomBar, R.drawable.icon_camera_capture));
        assertTrue(shadowOf(camera.camera).hasRequestedAutoFocus());
        // the device's picture: 640x480 as the lens gives it
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The JPEG is handed to the activity's picture callback directly, as the camera would
        // after the autofocus that the tap requested.
        camera.pictureCallback.onPictureTaken(jpeg.toByteArray(), camera.camera);
        Intent design = shadowOf(camera).getNextStartedActivity();
        assertEquals(MainDesignActivity.class.getName(), design.getComponent().getClassName());
        String link = design.getStringExtra("link");
        assertTrue(link.startsWith(StoragePaths.getTempDataDir() + "/picture"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(link, size);
        // The 640x480 picture is saved in the temp folder as 480x480, square at its shorter side.
        assertEquals(480, size.outWidth);
        assertEquals(480, size.outHeight);

        tap(only(camera.bottomBar, R.drawable.icon_gallery_picture));
        ShadowActivity.IntentForResult chooser = shadowOf(camera).getNextStartedActivityForResult();
        // The chooser returns a 200x260 photo, which leads to a crop request; the real
        // CropImageActivity runs on that request, and its result code and Intent go back to the
        // camera screen.
        shadowOf(camera).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(MenuTest.photo(200, 260))));
        ShadowActivity.IntentForResult crop = shadowOf(camera).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(camera).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals(MainDesignActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());

        only(camera.bottomBar, R.drawable.icon_capture_video).performClick();
        // The video icon only shows a toast.
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());

        only(camera.topBar, R.drawable.icon_change_cam).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, camera.cameraId);
        assertEquals(View.INVISIBLE, camera.flashButton.getVisibility());
    }

    /** The record screen on a device with a torch, its preview surface laid out. */
    static MainRecordActivity openRecord() throws Exception {
        // The device reports a camera flash, which the torch steps of the record tests rely on.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        MainRecordActivity record = Robolectric.buildActivity(MainRecordActivity.class).setup().get();
        // cameraReady turns true only some time after setup, so waitFor runs the looper until it
        // does; only then is the container's first child the SurfaceView that surfaceChanged
        // reaches.
        waitFor(() -> record.cameraReady);
        surfaceChanged(record);
        return record;
    }

    static void surfaceChanged(MainRecordActivity record) {
        shadowOf((SurfaceView) record.previewContainer.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 426);
    }

    @Test
    public void recordRunsTheTimerAndStopsAtTwentyFiveSeconds() throws Exception {
        MainRecordActivity record = openRecord();
        assertTrue(record.recorderReady);
        // a second change of the surface leaves the preview running
        surfaceChanged(record);
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(record, "recordCamera")).isPreviewing());

        record.flashButton.performClick();
        assertTrue(record.flashButton.isSelected());

        long now = android.os.SystemClock.uptimeMillis();
        record.captureButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Only a down event is sent. 5050 ms of looper time later the timer must read 5.0; the
        // extra 50 ms lets a tick due at 5 s run inside the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5050));
        // The timer text is the first child of rootLayout's second child.
        TextView timer = (TextView) ((android.view.ViewGroup) record.rootLayout.getChildAt(1)).getChildAt(0);
        assertEquals("5.0", timer.getText().toString().trim());
        assertEquals(View.INVISIBLE, record.cancelButton.getVisibility());

        // Back during a clip asks first, and dismissing the dialog lets the clip go on.
        record.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // 5050 + 21000 = 26050 ms in all, past 25 s; the timer still reading 25.0 shows that the
        // clip stopped at the same limit RecordProgressView keeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(21000));
        assertEquals("25.0", timer.getText().toString().trim());
        assertEquals(View.VISIBLE, record.cancelButton.getVisibility());
        // After the stop, the cancel button is back and the capture button shows the idle capture
        // drawable again.
        assertTrue(withBackground(record.controlsLayout, R.drawable.icon_capture).contains(record.captureButton));
        // ready for the next clip
        assertEquals(ShadowMediaRecorder.STATE_PREPARED,
                shadowOf((MediaRecorder) ReflectionHelpers.getField(record, "mediaRecorder")).getState());

        record.cancelButton.performClick();
        assertTrue(record.isFinishing());
    }

    @Test
    public void torchComesBackWithTheBackLensAndBackLeavesWhenNotRecording() throws Exception {
        MainRecordActivity record = openRecord();
        record.flashButton.performClick();
        // Two clicks of the lens button: first to lens 1, then back to lens 0.
        for (int lens = 1; lens >= 0; lens--) {
            FrameLayout before = record.previewContainer;
            record.frontCameraButton.performClick();
            // A switch replaces previewContainer with a new layout, so the wait compares against
            // the one held before the click.
            waitFor(() -> record.previewContainer != before && record.cameraReady);
            surfaceChanged(record);
            if (lens == 1) {
                // a device turns the torch off with the back lens it lets go
                Camera back = Camera.open(0);
                Camera.Parameters off = back.getParameters();
                off.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                back.setParameters(off);
                back.release();
            }
        }
        Camera back = ReflectionHelpers.getField(record, "recordCamera");
        // Back on lens 0 the torch must be on again, even though the device had turned it off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());

        // With no clip running, back finishes the screen without a dialog.
        record.onBackPressed();
        assertTrue(record.isFinishing());
    }
}
