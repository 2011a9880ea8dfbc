/*
 * Exercises the my-video screen reached from the menu, which lists the output folder's video and
 * GIF files, opens one in a viewer, shares another, deletes it after a confirmation, and then
 * closes. The files are written before the screen opens, and every later step addresses rows and
 * files by their list index.
 */
package com.brivenia.face.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brivenia.face.video.helpers.FileUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyVideoTest extends AppTestBase {

    @Test
    public void listsVideosOpensSharesAndDeletes() throws Exception {
        MenuActivity menu = MenuTest.startMenu(true);
        // Creates the app folders first so the output files below can be written.
        StoragePaths.createAppDirectories(menu);
        // Only the mp4 and the gif are expected in the list; the count of two below shows that the
        // txt is left out.
        for (String name : new String[]{"1outfinal.mp4", "2anim.gif", "notes.txt"}) {
            FileUtils.writeFile(menu, StoragePaths.getOutputDir() + "/" + name, "data");
        }
        tap(withBackground(menu.rootLayout, R.drawable.icon_my_video).get(0));
        MyVideoActivity videos = follow(menu, MyVideoActivity.class);
        // The list is the first child of the screen's grid container.
        ListView list = (ListView) videos.gridContainer.getChildAt(0);
        // Waits for two adapter entries and two rendered rows, because rows are clicked by child
        // index.
        waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent view = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a file URI that points at the first listed file.
        assertEquals("file", view.getScheme());
        assertEquals(videos.videoFiles.get(0).getPath(), view.getData().getPath());

        View row = list.getChildAt(1);
        tap(row.findViewById(R.id.icon_share));
        Intent chooser = shadowOf(videos).getNextStartedActivity();
        // Sharing starts a chooser that wraps an ACTION_SEND intent whose stream is row 1's file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File shared = new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(videos.videoFiles.get(1), shared);

        tap(row.findViewById(R.id.icon_delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        ViewGroup buttons = (ViewGroup) confirm.findViewById(R.id.layout_root_dialog);
        // Child 3 of the dialog layout is the button that confirms.
        tap(buttons.getChildAt(3));
        assertFalse(confirm.isShowing());
        // Confirming deletes row 1's file from disk, the list then shrinks to one, and row 0's
        // file is left in place.
        assertFalse(shared.exists());
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(videos.videoFiles.get(0).exists());

        // The first child of the title bar closes the screen.
        tap(videos.titleContainer.getChildAt(0));
        assertTrue(videos.isFinishing());
    }
}
