/*
 * Drives the design screen from a 300x300 photo, opened the way the menu opens it once the bundled
 * themes are unpacked. Tests pick effects from themeRow, stickerRow and musicRow by clicking the
 * last child of a tile, move and pinch the sticker with built MotionEvents, and export through the
 * save dialog, whose Ex Video runs the real ffmpeg and is checked with ffprobe. waitFor bridges
 * the background loading and export work, and the content server started by AppTestBase serves the
 * music tiles.
 */
package com.brivenia.face.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivenia.face.video.helpers.FileUtils;
import com.brivenia.face.video.views.StickerView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DesignTest extends AppTestBase {

    /** The design screen as the menu opens it after a crop, with the bundled themes installed. */
    static MainDesignActivity openDesign() throws Exception {
        MenuActivity menu = MenuTest.startMenu(true);
        // The theme's first frame on disk and the menu's progress dialog gone mark the unpacking
        // as done.
        waitFor(() -> FileUtils.fileExists(StoragePaths.getAniThemeDir() + "/theme1/d1.png") && menu.progressDialog == null);
        File photo = MenuTest.photo(300, 300);
        // The photo's path travels in the link extra, as the camera screen sends it.
        Intent intent = new Intent(menu, MainDesignActivity.class).putExtra("link", photo.getPath());
        return Robolectric.buildActivity(MainDesignActivity.class, intent).setup().get();
    }

    /** Lets a sound file play, as a device would. */
    static void playable(String path) {
        // Registers the file with ShadowMediaPlayer as 1000 ms long with no preparation delay, so
        // the app's player can load and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static View tileIcon(ViewGroup row, int tile) {
        ViewGroup frame = (ViewGroup) row.getChildAt(tile);
        // Each tile is a frame whose last child is the icon that takes the click.
        return frame.getChildAt(frame.getChildCount() - 1);
    }

    /**
     * Clicks the second tile of themeRow, then waits for the overlay view and its frame animator.
     */
    static void pickSticker(MainDesignActivity design) throws Exception {
        tileIcon(design.themeRow, 1).performClick();
        waitFor(() -> design.overlayPrimary != null && design.stickerAnimator != null);
    }

    /**
     * Clicks the second tile of stickerRow, then waits for three frames and for the progress
     * dialog to close.
     */
    static void pickTheme(MainDesignActivity design) throws Exception {
        tileIcon(design.stickerRow, 1).performClick();
        waitFor(() -> design.themeBitmaps.size() == 3 && design.progressDialog == null);
    }

    /**
     * Builds one pointer per array, with an id equal to its index, at the given view coordinates;
     * x and y precision are 1, and meta state, buttons, device, edge flags, source and flags are
     * all 0.
     */
    static MotionEvent touch(int action, float[]... fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0];
            coords[i].y = fingers[i][1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, fingers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void fxRowPlacesAnAnimatedStickerThatMovesScalesRotatesAndSounds() throws Exception {
        MainDesignActivity design = openDesign();
        String sound = StoragePaths.getStickerThemeDir(design) + "/theme1/sound.wav";
        // Registered before the pick, because the test expects the pick itself to start the sound
        // playing.
        playable(sound);
        assertEquals("Effect 1", ((TextView) ((ViewGroup) design.themeRow.getChildAt(1)).getChildAt(0)).getText().toString());
        pickSticker(design);

        // The picked sticker brings three frames, and its overlay view is the sticker layer's
        // first child.
        assertEquals(3, design.stickerBitmaps.size());
        assertEquals(design.overlayPrimary, design.stickerLayer.getChildAt(0));
        // Robolectric plays an endless animation only twice, possibly before the first layout:
        // once the sticker is laid out, its loop shows the frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        design.stickerAnimator.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertNotNull(design.overlayPrimary.getDrawable());
        // The sticker's sound becomes the current AppState path and plays at once.
        assertEquals(sound, AppState.path);
        assertTrue(design.player.isPlaying());

        View soundToggle = withBackground(design.rootLayout.getChildAt(0), R.drawable.icon_sound).get(0);
        soundToggle.performClick();
        // Turning the sound off drops the player entirely; turning it on again makes one that
        // plays.
        assertFalse(AppState.enabled);
        assertNull(design.player);
        soundToggle.performClick();
        assertTrue(AppState.enabled && design.player.isPlaying());

        StickerTouch.move(design.overlayPrimary);
        StickerTouch.pinch(design.overlayPrimary);
        // The last tile of the row opens the theme download screen.
        View download = tileIcon(design.themeRow, design.themeRow.getChildCount() - 1);
        download.performClick();
        assertEquals(ThemeDownloadActivity.class.getName(),
                shadowOf(design).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void themeRowLoopsTheFramesOverTheCanvas() throws Exception {
        MainDesignActivity design = openDesign();
        pickTheme(design);
        ImageView preview = (ImageView) design.themeContainer.getChildAt(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNotNull(preview.getDrawable());
        // The session size text holds the theme folder's path.
        assertEquals(StoragePaths.getAniThemeDir() + "/theme1", design.session.size.text);
        // the none tile stops the loop (which Robolectric plays only twice: it runs again first)
        ValueAnimator loop = design.previewAnimator;
        loop.start();

        tileIcon(design.stickerRow, 0).performClick();
        assertFalse(loop.isStarted());
        assertEquals(0, design.themeContainer.getChildCount());
        assertNull(design.session.size);
        // The row's last tile asks for ThemeAniActivity with a result.
        tileIcon(design.stickerRow, design.stickerRow.getChildCount() - 1).performClick();
        assertEquals(ThemeAniActivity.class.getName(),
                shadowOf(design).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aThemeFolderOfAnotherNameDoesNothingWhenTapped() throws Exception {
        new File(StoragePaths.getAniThemeDir() + "/winter").mkdirs();
        MainDesignActivity design = openDesign();
        // The tile index is one past the folder's place in File.list(), the first tile being none;
        // with the winter folder empty, the tap leaves no theme selected.
        int tile = 1 + Arrays.asList(new File(StoragePaths.getAniThemeDir()).list()).indexOf("winter");
        tileIcon(design.stickerRow, tile).performClick();
        assertNull(design.session.size);
    }

    @Test
    public void themeExportCopiesEveryFrame() throws Exception {
        MainDesignActivity design = openDesign();
        String theme = StoragePaths.getAniThemeDir() + "/theme1";
        // A .nomedia entry sits among the frames. The export runs on the test thread by calling
        // doInBackground directly, and d1 to d3 must land in the temp folder.
        new File(theme + "/.nomedia").createNewFile();
        design.new ThemeExportTask(theme).doInBackground();
        for (int i = 1; i <= 3; i++) {
            assertTrue(new File(StoragePaths.getTempDataDir() + "/d" + i + ".png").isFile());
        }
    }

    @Test
    public void musicRowPlaysThemeSoundsPicksFilesAndDownloadsServerMusic() throws Exception {
        MainDesignActivity design = openDesign();
        // none, Sdcard, the bundled theme's sound, then the server's two tracks
        waitFor(() -> design.musicRow.getChildCount() == 5);
        String themeSound = StoragePaths.getAniThemeDir() + "/theme1/sound.wav";
        playable(themeSound);
        // Tile 2 plays the bundled theme's sound and makes it the current path.
        tileIcon(design.musicRow, 2).performClick();
        assertEquals(themeSound, AppState.path);
        assertTrue(design.player.isPlaying());

        tileIcon(design.musicRow, 0).performClick();
        assertNull(AppState.path);

        ((ViewGroup) design.musicRow.getChildAt(1)).getChildAt(0).performClick();
        Intent chooser = shadowOf(design).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File picked = new File(StoragePaths.getAniThemeDir() + "/theme1/sound.wav");
        shadowOf(design).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(picked.getPath(), AppState.path);

        // Tile 3 is the first server track, with child 1 as its play button and child 2 as its
        // mark. The first click downloads beat1.wav from the content server, and the mark goes
        // once the download is done; the second click plays the file.
        ViewGroup serverTile = (ViewGroup) design.musicRow.getChildAt(3);
        View play = serverTile.getChildAt(1), mark = serverTile.getChildAt(2);
        play.performClick();
        String downloaded = StoragePaths.getMusicFile("beat1.wav");
        waitFor(() -> mark.getVisibility() == View.GONE);
        assertTrue(new File(downloaded).length() > 1000);
        playable(downloaded);
        play.performClick();
        assertEquals(downloaded, AppState.path);
        assertTrue(design.player.isPlaying());
    }

    @Test
    public void exPhotoSavesTheCanvasAndShowsIt() throws Exception {
        MainDesignActivity design = openDesign();
        pickSticker(design);
        ViewGroup dialog = saveDialog(design);
        // Child 3 of the save dialog is Ex Photo.
        tap(dialog.getChildAt(3));
        Intent shown = waitForNext(design, SaveActivityPicture.class);
        String saved = shown.getStringExtra("linksave");
        assertTrue(saved.startsWith(StoragePaths.getPhotocollageDir()) && saved.endsWith(".jpg"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved, size);
        // The saved JPEG is as wide as MenuActivity.screenWidth.
        assertEquals(MenuActivity.screenWidth, size.outWidth);

        SaveActivityPicture picture = Robolectric.buildActivity(SaveActivityPicture.class, shown).setup().get();
        ImageView image = (ImageView) picture.findViewById(R.id.image_view);
        // The picture screen loads the image later, so the test waits for its drawable.
        waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void exVideoStickerWithoutMusicWritesTheVideoAndShowsIt() throws Exception {
        MainDesignActivity design = openDesign();
        pickSticker(design);
        AppState.path = null;
        Intent shown = exportVideo(design);
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, shown).setup().get();
        // For a video, the save screen shows the video view and hides the image view.
        assertEquals(View.VISIBLE, save.findViewById(R.id.video_view).getVisibility());
        assertEquals(View.GONE, save.findViewById(R.id.image_view).getVisibility());
    }

    @Test
    public void exVideoStickerWithMusicMuxesTheSound() throws Exception {
        MainDesignActivity design = openDesign();
        pickSticker(design);
        AppState.path = StoragePaths.getAniThemeDir() + "/theme1/sound.wav";
        // the 1 s sound repeats until the video ends
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=duration",
                "-of", "csv=p=0", exportVideo(design).getStringExtra("KEY_LINK_VIDEO")).start();
        String[] lengths = new String(probe.getInputStream().readAllBytes()).trim().split("\\s+");
        assertEquals(Double.parseDouble(lengths[0]), Double.parseDouble(lengths[1]), 0.5);
    }

    @Test
    public void exVideoWithAStickerWithoutFramesSaysItCannot() throws Exception {
        MainDesignActivity design = openDesign();
        for (int i = 1; i <= 3; i++) {
            // Deleting d1 to d3 leaves the sticker with no frames to show.
            new File(StoragePaths.getStickerThemeDir(design) + "/theme1/d" + i + ".png").delete();
        }
        tileIcon(design.themeRow, 1).performClick();
        // Without frames, the test waits for AppState.selected and the progress dialog rather than
        // for the overlay.
        waitFor(() -> AppState.selected != null && design.progressDialog == null);
        AppState.path = null;
        tap(saveDialog(design).getChildAt(4));
        assertEquals("Can't export video", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the same sticker under a theme
        ShadowToast.reset();
        pickTheme(design);
        tap(saveDialog(design).getChildAt(4));
        // Under a theme, the toast only comes after the export's background work, so the test
        // polls for it instead of reading it at once.
        waitFor(() -> ShadowToast.showedToast("Can't export video"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exVideoThemeWithoutMusicLaysTheFramesOverThePhoto() throws Exception {
        MainDesignActivity design = openDesign();
        pickTheme(design);
        exportVideo(design);
    }

    @Test
    public void exVideoThemeStickerAndMusicRunsTheWholeChain() throws Exception {
        MainDesignActivity design = openDesign();
        pickSticker(design);
        pickTheme(design);
        AppState.path = StoragePaths.getAniThemeDir() + "/theme1/sound.wav";
        exportVideo(design);
    }

    @Test
    public void exVideoWithoutAnEffectOnlyToasts() throws Exception {
        MainDesignActivity design = openDesign();
        tap(saveDialog(design).getChildAt(4));
        // The toast text is asserted with its trailing space.
        assertEquals("No Effect ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(design).getNextStartedActivity());
    }

    @Test
    public void backKeyOrIconAsksThenResetsAndFinishes() throws Exception {
        MainDesignActivity design = openDesign();
        pickSticker(design);
        design.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        withBackground(design.rootLayout.getChildAt(0), R.drawable.icon_back_white).get(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ViewGroup dialog = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_root_dialog);
        // Child 3 of the back dialog confirms; the app then finishes, clears AppState.selected and
        // deletes the input image folder.
        tap(dialog.getChildAt(3));
        assertTrue(design.isFinishing());
        assertNull(AppState.selected);
        assertFalse(new File(StoragePaths.getInputImageDirPath()).exists());
    }

    static ViewGroup saveDialog(MainDesignActivity design) {
        ViewGroup topBar = (ViewGroup) design.rootLayout.getChildAt(0);
        // Opens the save dialog from the top bar's save icon and returns its root layout, whose
        // children 3 and 4 serve as Ex Photo and Ex Video in these tests.
        withBackground(topBar, R.drawable.icon_save).get(0).performClick();
        return (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_root_dialog);
    }

    /** Ex Video through the real ffmpeg: the video lands in the output folder and SaveActivity opens. */
    static Intent exportVideo(MainDesignActivity design) throws Exception {
        // Child 4 is Ex Video; waitForNext gives the export up to the 30 s that waitFor allows.
        tap(saveDialog(design).getChildAt(4));
        Intent shown = waitForNext(design, SaveActivity.class);
        String video = shown.getStringExtra("KEY_LINK_VIDEO");
        // The file must sit under the output folder, end in outfinal.mp4 and hold more than 1000
        // bytes.
        assertTrue(video.startsWith(StoragePaths.getOutputDir()) && video.endsWith("outfinal.mp4"));
        assertTrue(new File(video).length() > 1000);
        assertEquals(0, shown.getIntExtra("KEY_TYPE", -1));
        return shown;
    }

    static Intent waitForNext(Activity activity, Class<?> expected) throws Exception {
        // getNextStartedActivity takes the Intent off the queue, so the lambda stores it in a
        // one-element array to keep it after the wait.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Finger gestures on a sticker. */
    static class StickerTouch {
        static void move(View sticker) {
            // A down at (10, 10) and a move to (60, 40) must shift the sticker by exactly (50,
            // 30). StickerView maps both points into its parent's coordinates with the same
            // matrix, so the shift follows the finger.
            sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[]{10, 10}));
            sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[]{60, 40}));
            sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new float[]{60, 40}));
            assertEquals(50, sticker.getTranslationX(), 0.01);
            assertEquals(30, sticker.getTranslationY(), 0.01);
        }

        /** Two fingers 100 px apart on a line to the right, the second one moved to (x, y). */
        static void turn(View sticker, float x, float y) {
            // POINTER_DOWN carries pointer index 1 in its index bits, for the second finger
            // landing at (100, 0).
            int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[]{0, 0}));
            sticker.dispatchTouchEvent(touch(secondDown, new float[]{0, 0}, new float[]{100, 0}));
            sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[]{0, 0}, new float[]{x, y}));
        }

        static void pinch(StickerView sticker) {
            // The second finger goes from (100, 0) to (0, 200). The distance doubles from 100 to
            // 200, so the scale doubles to 2 from a start of 1, and the angle goes from 0 to 90
            // degrees, which StickerView sets as rotation 0 - 90. The translation from the earlier
            // move shifts both mapped points alike, leaving distance and angle unchanged.
            turn(sticker, 0, 200);
            assertEquals(2, sticker.getScale(), 0.01);
            // a quarter turn clockwise on screen, which FfmpegCommands reads as -90
            assertEquals(-90, sticker.getRotation(), 0.01);
            float[] matrix = new float[9];
            sticker.getMatrix().getValues(matrix);
            // The pivot is the top-left corner, so the matrix's x translation equals translationX;
            // a 90 degree clockwise turn at scale 2 puts sin 90 × 2 = 2 in MSKEW_Y.
            assertEquals(sticker.getTranslationX(), matrix[2], 0.01);
            assertEquals(2, matrix[android.graphics.Matrix.MSKEW_Y], 0.01);
        }
    }
}
