/*
 * Drives the theme download screens under Robolectric, where the sticker theme list and the frame
 * theme grid each load two entries, and tapping one unpacks it into the app's theme storage and
 * drops it from the list. openThemeDownload starts the menu with storage granted and returns only
 * once the sticker list has two rows. Other tests cancel a download that is held in progress, and
 * block a target folder so that the entry stays listed. The cancel test swaps the AsyncTask
 * executor, and runTasksAgain puts it back after each test so later tests run their background
 * work again.
 */
package com.brivenia.face.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.brivenia.face.video.helpers.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadScreensTest extends AppTestBase {

    @After
    public void runTasksAgain() {
        // Undoes the executor override made in cancelBeforeTheEndDeletesThePartialData; without
        // it, later tests would keep handing their tasks to that test's list.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Returns only once the list is visible with two rendered rows, because callers click
     * getChildAt(0) and getChildAt(1) directly.
     */
    static ThemeDownloadActivity openThemeDownload() throws Exception {
        MenuTest.startMenu(true);
        ThemeDownloadActivity screen = Robolectric.buildActivity(ThemeDownloadActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list_theme);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        return screen;
    }

    @Test
    public void stickerThemeDownloadUnzipsWritesInforAndRemovesTheRow() throws Exception {
        ThemeDownloadActivity screen = openThemeDownload();
        ListView list = (ListView) screen.findViewById(R.id.list_theme);
        // Row 0 is theme10, the theme whose files are checked below.
        list.getChildAt(0).findViewById(R.id.layout_item_root).performClick();
        String theme = StoragePaths.getThemePath(screen, "theme10");
        // The adapter dropping to one entry marks the end of the download, so the file checks
        // after this see the finished state.
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The written infor.ts holds the colon-separated numbers that ThemeFactory reads back at
        // the end, where its 200 becomes timeAni.
        assertEquals("Snow:10:200:2:7", FileUtils.readText(screen, theme + "/infor.ts"));
        assertTrue(new File(theme + "/d2.png").isFile());
        // The downloaded archive in the temporary folder is deleted after unpacking.
        assertFalse(new File(StoragePaths.getTempDataDir() + "/theme10.sr").exists());
        // The dialog's cancel label is reused to report that the download completed.
        assertEquals("OK Completed", DownloadDialog.cancelText.getText().toString());

        // the design screen's Fx1 row now offers it, with the numbers of its infor.ts
        assertEquals(200, ThemeFactory.createThemeFromPath(screen, theme).timeAni);
    }

    @Test
    public void cancelBeforeTheEndDeletesThePartialData() throws Exception {
        // Collects the runnables handed to the executor without running them, so the download
        // started below stays in progress while the cancel is tried.
        List<Runnable> held = new ArrayList<Runnable>();
        ThemeDownloadActivity screen = openThemeDownload();
        // The override comes only after the list has loaded, so the list fetch itself still ran on
        // the normal executor.
        ShadowPausedAsyncTask.overrideExecutor((Executor) held::add);
        ListView list = (ListView) screen.findViewById(R.id.list_theme);
        // Row 1 is theme11, and its temporary folder is created by hand so the cancel has partial
        // data to delete.
        list.getChildAt(1).findViewById(R.id.layout_item_root).performClick();
        File partial = new File(StoragePaths.getTempDataDir() + "/theme11");
        partial.mkdirs();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) DownloadDialog.cancelText.getParent()).performClick();
        // Idling the main looper runs the posted cancel handling, after which the dialog, the
        // toast and the folder reflect it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Download is canceled", ShadowToast.getTextOfLatestToast());
        assertFalse(partial.exists());
        // Both rows remain, because a cancelled theme is not removed from the list.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aThemeThatCannotUnpackStaysListed() throws Exception {
        ThemeDownloadActivity screen = openThemeDownload();
        ListView list = (ListView) screen.findViewById(R.id.list_theme);
        // a file stands where the theme's folder must go
        FileUtils.writeFile(screen, StoragePaths.getThemePath(screen, "theme10"), "in the way");
        // With a plain file at theme10's folder path, the unpack cannot create the folder, so the
        // download ends with a failure toast.
        list.getChildAt(0).findViewById(R.id.layout_item_root).performClick();
        waitFor(() -> "Can't download".equals(ShadowToast.getTextOfLatestToast()));
        // The failed theme keeps its row.
        assertEquals(2, list.getAdapter().getCount());

        // Clears the first toast so the wait below matches only the frame grid's failure.
        ShadowToast.reset();
        ThemeAniActivity frames = Robolectric.buildActivity(ThemeAniActivity.class).setup().get();
        GridView grid = (GridView) frames.findViewById(R.id.grid_theme);
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 2);
        // The same blocking file is used for the frame theme in cell 1, whose folder is theme21
        // under the animation theme folder.
        FileUtils.writeFile(frames, StoragePaths.getAniThemeDir() + "/theme21", "in the way");
        ((ViewGroup) grid.getChildAt(1).findViewById(R.id.layout_item)).getChildAt(1).performClick();
        waitFor(() -> "Can't download".equals(ShadowToast.getTextOfLatestToast()));
        // The grid keeps both cells after the failure.
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void frameThemeDownloadUnzipsIntoAniThemeAndRemovesTheCell() throws Exception {
        MenuTest.startMenu(true);
        ThemeAniActivity screen = Robolectric.buildActivity(ThemeAniActivity.class).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.grid_theme);
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 2);
        // The loading indicator is hidden once the grid has its two cells.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.layout_progress).getVisibility());

        // Child 1 of the cell's layout is the view that starts the download.
        ViewGroup cell = (ViewGroup) grid.getChildAt(1).findViewById(R.id.layout_item);
        cell.getChildAt(1).performClick();
        // The cell count dropping to one marks the finished download.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertTrue(new File(StoragePaths.getAniThemeDir() + "/theme21/d2.pn").isFile());
        // The downloaded archive beside the unpacked folder is removed.
        assertFalse(new File(StoragePaths.getAniThemeDir() + "/theme21.ip").exists());
    }
}
