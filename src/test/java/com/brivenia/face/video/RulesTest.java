/*
 * Checks the rules below the screens one at a time, using a local HTTP server whose reply body
 * each test chooses where a list fetch is involved. serverAnswers starts that server on a free
 * port and points both AdConfig URLs at it. restoreServer stops the server and resets the URLs
 * after every test, so the next test starts against the usual address. Tests that swap replies
 * stop the old server before starting a new one, because the field holds only the latest server.
 */
package com.brivenia.face.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.brivenia.face.video.helpers.FileUtils;
import com.brivenia.face.video.loadlady.AllProductsActivity;
import com.brivenia.face.video.loadlady.BitmapLruCache;
import com.brivenia.face.video.loadlady.JsonHttpFetcher;
import com.brivenia.face.video.loadlady.MusicLoadTask;
import com.brivenia.face.video.model.ThemeItem;
import com.brivenia.face.video.progress.DownloadProgressView;
import com.brivenia.face.video.views.StickerView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the screens rest on: failed list responses, theme numbers, path checks, the ffmpeg
 * routes, the camera's size choice and the picture cache.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {

    /**
     * Set only by serverAnswers; tests that need no server leave it null, which restoreServer
     * checks.
     */
    private HttpServer failingServer;

    @After
    public void restoreServer() {
        // Resets both URLs to localhost:8093 whether or not a server was started.
        AdConfig.serverUrl = AdConfig.baseUrl = "http://localhost:8093";
        if (failingServer != null) {
            failingServer.stop(0);
        }
    }

    /** Points the app at a server that answers every request with body. */
    private void serverAnswers(String body) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below for the URL.
        failingServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failingServer.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Every path under / gets the same body with status 200, so the failure cases differ
            // only in the body's content.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        failingServer.start();
        AdConfig.serverUrl = AdConfig.baseUrl = "http://localhost:" + failingServer.getAddress().getPort();
    }

    @Test
    public void listsThatFailShowLoadErrorAndNoNewItem() throws Exception {
        MenuTest.startMenu(true);
        serverAnswers("{\"success\":0}");
        // a body that does not parse gives nothing, not the list of the call before
        JsonHttpFetcher fetcher = new JsonHttpFetcher();
        // A well-formed JSON body yields a non-null result even when it reports no success.
        assertNotNull(fetcher.fetch(AdConfig.serverUrl, "GET", new ArrayList<>()));
        failingServer.stop(0);
        serverAnswers("Service Unavailable");
        assertNull(fetcher.fetch(AdConfig.serverUrl, "GET", new ArrayList<>()));
        failingServer.stop(0);
        serverAnswers("{\"success\":0}");
        // With a success flag of 0, the frame screen shows Load Error and later No New Item!, so
        // waiting on the latest toast and then checking showedToast covers both messages.
        Robolectric.buildActivity(ThemeAniActivity.class).setup();
        waitFor(() -> "No New Item!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("Load Error"));

        ShadowToast.reset();
        Robolectric.buildActivity(ThemeDownloadActivity.class).setup();
        waitFor(() -> "No New Item!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("Load Error"));

        ShadowToast.reset();
        AllProductsActivity products = Robolectric.buildActivity(AllProductsActivity.class).setup().get();
        waitFor(() -> ShadowToast.showedToast("Load Error"));
        // The product screen keeps its loading layout visible after the failure.
        assertEquals(View.VISIBLE, products.findViewById(R.id.layout_loading).getVisibility());
    }

    @Test
    public void musicListSkipsLinksOutsideTheMusicFolderAndReportsFailures() throws Exception {
        MainDesignActivity design = DesignTest.openDesign();
        // Waits until the design screen's music row has its five children before another load is
        // started.
        waitFor(() -> design.musicRow.getChildCount() == 5);
        // One link climbs out with ../ and one is plain, and only the plain one reaches musicList.
        serverAnswers("{\"success\":1,\"table_music\":[{\"id\":\"1\",\"link\":\"../escape.wav\"},{\"id\":\"2\",\"link\":\"new.wav\"}]}");
        new MusicLoadTask(design, new LinearLayout(design), false).execute();
        waitFor(() -> MusicLoadTask.musicList != null && MusicLoadTask.musicList.size() == 1);
        assertEquals("new.wav", MusicLoadTask.musicList.get(0).get("link"));

        // nothing new, a server failure, a malformed list, no JSON at all
        String[][] answers = {
                {"{\"success\":1,\"table_music\":[{\"id\":\"1\",\"link\":\"../escape.wav\"}]}", "No New Item!"},
                {"{\"success\":0}", "Can't Connect Internet!"},
                {"{\"success\":1,\"table_music\":[{\"id\":\"1\"}]}", "Can't Connect Internet!"},
                {"Service Unavailable", "Can't Connect Internet!"}};
        // Each reply replaces the server, and the toast is reset so that the wait matches only
        // this reply's message; each of the four cases leaves musicList empty.
        for (String[] answer : answers) {
            failingServer.stop(0);
            serverAnswers(answer[0]);
            ShadowToast.reset();
            new MusicLoadTask(design, new LinearLayout(design), false).execute();
            waitFor(() -> ShadowToast.showedToast(answer[1]));
            assertTrue(MusicLoadTask.musicList.isEmpty());
        }
    }

    @Test
    public void themeNumbersComeFromTheNameOrItsInforFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A path with no infor.ts still gives a theme for theme4 and theme9, with values set by
        // the number, such as fps 4 and the name Effect 9.
        ThemeItem fixed = ThemeFactory.createThemeFromPath(activity, "/any/theme4");
        assertEquals(4, fixed.fps);
        assertEquals(200, fixed.timeAni);
        assertEquals("Effect 9", ThemeFactory.createThemeFromPath(activity, "/any/theme9").name);

        String dir = StoragePaths.getStickerThemeDir(activity);
        new File(dir + "/theme5").mkdirs();
        new File(dir + "/theme12").mkdirs();
        // Five colon-separated fields give a theme whose first field is the name and whose fifth
        // is durationVideo, here Rain and 6.
        FileUtils.writeFile(activity, dir + "/theme5/infor.ts", "Rain:12:80:30:6");
        // Three fields are too few, so theme12 gives null.
        FileUtils.writeFile(activity, dir + "/theme12/infor.ts", "Short:12:80");
        ThemeItem read = ThemeFactory.createThemeFromPath(activity, dir + "/theme5");
        assertEquals("Rain", read.name);
        assertEquals(6, read.durationVideo);
        assertNull(ThemeFactory.createThemeFromPath(activity, dir + "/theme12"));
        // A non-numeric name gives null, and theme13, which has no folder here, also gives null,
        // unlike theme4 and theme9 above.
        assertNull(ThemeFactory.createThemeFromPath(activity, dir + "/themeX"));
        assertNull(ThemeFactory.createThemeFromPath(activity, dir + "/theme13"));
    }

    @Test
    public void themeDownloadRefusesNamesOutsideItsFolders() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ThemeItem> items = new ArrayList<ThemeItem>();
        // The theme's name climbs out with ../, and the checks below look for escape files
        // directly under storageRoot.
        items.add(new ThemeItem("Evil", "../escape", 1, 1, 1, 1));
        File outside = new File(StoragePaths.storageRoot + "/escape");
        StoragePaths.createAppDirectories(activity);
        // A file already at that outside path must survive the refused download.
        FileUtils.writeFile(activity, outside.getPath(), "kept");
        new DownloadTask(activity, items, 0, new Dialog(activity), new DownloadProgressView(activity),
                StoragePaths.getCatVideoPath("theme10"), "../escape").execute();
        waitFor(() -> "Can't download".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(StoragePaths.storageRoot + "/escape.sr").exists());
        assertTrue(outside.exists());
        // The refused theme stays in the item list.
        assertEquals(1, items.size());
    }

    @Test
    public void overlayCommandFollowsTheStickers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MenuActivity.screenWidth = 640;
        // Null is returned with no stickers, and also with a fresh left sticker before any theme
        // is set in AppState below.
        assertNull(FfmpegCommands.buildOverlayCommand("in.mp4", null, null, "out.mp4"));
        StickerView left = new StickerView(activity, null);
        assertNull(FfmpegCommands.buildOverlayCommand("in.mp4", left, null, "out.mp4"));

        // The ThemeItem arguments appear in the command: 10 as the -r rate, 7 as the -t length and
        // /s/a as the frame path pattern.
        AppState.selected = new ThemeItem("A", "/s/a", 10, 5, 3, 7);
        // A 320-pixel sticker moved by (100, 50) yields scale=-2:320 and an overlay at x=100.0,
        // y=50.0.
        left.layout(0, 0, 320, 320);
        left.setTranslationX(100);
        left.setTranslationY(50);
        String command = FfmpegCommands.buildOverlayCommand("in.mp4", left, null, "out.mp4").get(0);
        assertTrue(command.startsWith("-i in.mp4 -loop 1 -t 7 -r 10 -i /s/a/d%d.png"));
        assertTrue(command.contains("scale=-2:320,setsar=1"));
        assertTrue(command.contains("[tmp1][upperright]overlay=shortest=0:x=100.0:y=50.0 "));
        assertTrue(command.endsWith("out.mp4"));

        // with the right sticker alone it becomes input 1
        AppState.selected = null;
        // With only the right sticker, the command takes its theme from AppState.pending, with
        // rate 5 and length 6, and reads its frames as input 1.
        AppState.pending = new ThemeItem("B", "/s/b", 5, 5, 3, 6);
        String right = FfmpegCommands.buildOverlayCommand("in.mp4", null, left, "out.mp4").get(0);
        assertTrue(right.contains("-t 6 -r 5 -i /s/b/d%d.png"));
        assertTrue(right.contains("[1:v]setpts=PTS-STARTPTS,scale=-2:320"));

        // halved and turned a quarter clockwise by two fingers, then moved: the command lays it
        // over the box the screen shows and turns it clockwise (ffmpeg's positive angle)
        AppState.selected = AppState.pending;
        StickerView twoFingers = new StickerView(activity, null);
        twoFingers.layout(0, 0, 320, 320);
        DesignTest.StickerTouch.turn(twoFingers, 0, 50);
        twoFingers.setTranslationX(240);
        twoFingers.setTranslationY(32);
        RectF box = new RectF(0, 0, 320, 320);
        // Mapping the laid-out bounds through the view's matrix gives the box the screen shows,
        // with the scale, rotation and translation all applied.
        twoFingers.getMatrix().mapRect(box);
        Rect shown = new Rect();
        box.round(shown);
        assertEquals(new Rect(80, 32, 240, 192), shown);
        String turnedCommand = FfmpegCommands.buildOverlayCommand("in.mp4", twoFingers, null, "out.mp4").get(0);
        // After halving, the scaled height is 160, and a rotate filter follows the scaling in the
        // command.
        assertTrue(turnedCommand.contains("scale=-2:160,setsar=1,rotate=--90.0*PI/180"));
        assertTrue(turnedCommand.contains("[tmp1][upperright]overlay=shortest=0:x=80.0:y=32.0 "));

        PointF turned = FfmpegCommands.rotatePoint(new PointF(1, 0), new PointF(0, 0), 90);
        assertEquals(0, turned.x, 0.001);
        assertEquals(-1, turned.y, 0.001);

        // When the last number is the larger one, the command adds -shortest, which ends the
        // output with the shorter stream.
        List<String> longer = Arrays.asList(FfmpegCommands.buildMuxCommand("v", "a", "o", 7000, 9000));
        assertTrue(longer.contains("-shortest"));
        // When the last number is the smaller one, -stream_loop -1 precedes the second input, a,
        // repeating it without end, and -shortest still ends the output.
        List<String> shorter = Arrays.asList(FfmpegCommands.buildMuxCommand("v", "a", "o", 7000, 3000));
        assertEquals(Arrays.asList("-stream_loop", "-1", "-i", "a"), shorter.subList(2, 6));
        assertTrue(shorter.contains("-shortest"));
    }

    @Test
    public void previewTakesTheLargestFourToThreeSizeThatFits() {
        MenuTest.startMenu(true);
        // Registers camera 0 so the camera screen can open a camera.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainCameraAcitivty activity = Robolectric.buildActivity(MainCameraAcitivty.class).setup().get();
        // Of the 4:3 entries 800x600, 2048x1536, 1440x1080 and 640x480, 1440x1080 is chosen, so
        // 2048x1536 is passed over; 640x480 is the only 4:3 picture size offered.
        CameraPreview preview = measuredPreview(activity, "1920x1080,800x600,2048x1536,1440x1080,640x480", "1280x720,640x480");
        assertEquals(1440, preview.previewSize.width);
        assertEquals(640, preview.pictureSize.width);

        // with no 4:3 size at all the camera keeps the sizes it has
        CameraPreview wide = measuredPreview(activity, "1920x1080", "1280x720");
        // Without a 4:3 preview size, previewSize stays null, and surfaceChanged still starts the
        // preview.
        assertNull(wide.previewSize);
        wide.surfaceChanged(wide.getHolder(), 0, 320, 426);
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }

    /** A preview of the screen's camera, offering these sizes, measured 320x426. */
    private static CameraPreview measuredPreview(MainCameraAcitivty activity, String previewSizes, String pictureSizes) {
        // The sizes are set as the comma-separated parameter strings a camera reports, then
        // written back before the preview is given the camera.
        Camera.Parameters parameters = activity.camera.getParameters();
        parameters.set("preview-size-values", previewSizes);
        parameters.set("picture-size-values", pictureSizes);
        activity.camera.setParameters(parameters);
        CameraPreview preview = new CameraPreview(activity, new SurfaceView(activity));
        preview.setCamera(activity.camera);
        preview.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(426, View.MeasureSpec.EXACTLY));
        return preview;
    }

    @Test
    public void savedGifShowsInThePictureNotThePlayer() {
        // KEY_TYPE 1 with a .gif link shows the image view and hides the video view.
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, new android.content.Intent()
                .putExtra("KEY_LINK_VIDEO", "/out/anim.gif").putExtra("KEY_TYPE", 1)).setup().get();
        assertEquals(View.GONE, save.findViewById(R.id.video_view).getVisibility());
        assertEquals(View.VISIBLE, save.findViewById(R.id.image_view).getVisibility());
    }

    @Test
    public void pictureCacheEvictsTheLeastRecentlyUsed() {
        BitmapLruCache cache = new BitmapLruCache();
        Bitmap a = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap c = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // A limit of 800 holds exactly two of the 10x10 bitmaps, as the eviction of b below shows.
        cache.setMaxSize(800);
        cache.put("a", a);
        cache.put("b", b);
        // Putting a again makes it the most recent entry, so adding c pushes out b, the least
        // recently used one.
        cache.put("a", a);
        cache.put("c", c);
        assertNull(cache.get("b"));
        assertSame(a, cache.get("a"));
        assertSame(c, cache.get("c"));
        // A 20x20 bitmap counts four times a 10x10 one and is over the limit on its own, so the
        // cache ends without a and without big itself.
        cache.put("big", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("a"));
        assertNull(cache.get("big"));
    }
}
