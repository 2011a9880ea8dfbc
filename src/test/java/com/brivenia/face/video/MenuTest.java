/*
 * Tests the main menu and the screens it opens: the first-run copy of bundled themes, the settings
 * prompt when storage is refused, the photo pick and square crop that lead to the design screen,
 * and the banner and product lists that link to store pages. Each flow taps a menu button, follows
 * the started activity and waits for its adapter to be filled asynchronously. startMenu is also
 * used by the other test classes here to reach a menu in a known permission state.
 */
package com.brivenia.face.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivenia.face.video.helpers.FileUtils;
import com.brivenia.face.video.loadlady.AllBanerActivity;
import com.brivenia.face.video.loadlady.AllProductsActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestBase {

    /**
     * Permission is granted before the activity is built, so the menu already has it when setup
     * runs onCreate through onResume; with false, nothing is granted.
     */
    static MenuActivity startMenu(boolean storageGranted) {
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /** A photo of the given size written as a JPEG, as a gallery holds one. */
    static File photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery");
        // The file is named by width inside a gallery folder under the app's files dir, so two
        // calls with the same width overwrite each other.
        FileUtils.writeBitmapToDir(bitmap, dir.getPath(), "photo" + width + ".jpg");
        return new File(dir, "photo" + width + ".jpg");
    }

    @Test
    public void firstRunCopiesBundledThemesOnceStorageIsGranted() throws Exception {
        MenuActivity menu = startMenu(true);
        // Waits for both the first copied frame and the cleared progress dialog, so the copy has
        // finished before the other files are checked.
        waitFor(() -> FileUtils.fileExists(StoragePaths.getAniThemeDir() + "/theme1/d1.png")
                && menu.progressDialog == null);
        assertTrue(new File(StoragePaths.getAniThemeDir() + "/theme1/d3.pn").isFile());
        assertTrue(new File(StoragePaths.getAniThemeDir() + "/theme1/sound.wav").isFile());
        assertTrue(new File(StoragePaths.getStickerThemeDir(menu) + "/theme1/icon_theme.png").isFile());
    }

    @Test
    public void deniedStorageShowsTheSettingsPrompt() throws Exception {
        MenuActivity menu = startMenu(false);
        // Hands the refusal straight to the callback with request code 1000 instead of going
        // through a permission dialog.
        menu.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // findText searches the whole decor view, so the prompt is found wherever in the window it
        // is added.
        waitFor(() -> findText(menu.getWindow().getDecorView(), menu.getString(R.string.permission_force)) != null);
        // No themes are copied without permission.
        assertTrue(!FileUtils.fileExists(StoragePaths.getAniThemeDir() + "/theme1/d1.png"));
    }

    @Test
    public void videoEditPicksCropsSquareAndOpensDesign() throws Exception {
        MenuActivity menu = startMenu(true);
        // The button is the first view whose background is the video-edit icon.
        tap(withBackground(menu.rootLayout, R.drawable.icon_video_edit).get(0));
        ShadowActivity.IntentForResult chooser = shadowOf(menu).getNextStartedActivityForResult();
        // The started intent is a chooser, and the actual picking intent sits in its EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", pick.getType());

        // Answering the chooser with a 400x300 photo leads the menu to start the cropper.
        shadowOf(menu).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo(400, 300))));
        ShadowActivity.IntentForResult crop = shadowOf(menu).getNextStartedActivityForResult();
        // The crop activity runs with the menu's intent, and its result code and intent are fed
        // back to the menu as the crop's reply.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(menu).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        Intent design = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainDesignActivity.class.getName(), design.getComponent().getClassName());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Decodes only the bounds of the file named by the link extra, which checks its size
        // without loading pixels.
        BitmapFactory.decodeFile(design.getStringExtra("link"), size);
        // A 400x300 photo ends as 300x300, a square on its shorter side.
        assertEquals(300, size.outWidth);
        assertEquals(300, size.outHeight);
    }

    @Test
    public void photoAppButtonShowsTheServersBanners() throws Exception {
        MenuActivity menu = startMenu(true);
        tap(withBackground(menu.rootLayout, R.drawable.icon_photo_app).get(0));
        AllBanerActivity banners = follow(menu, AllBanerActivity.class);
        // The banner list is filled asynchronously, and a set adapter means the list has arrived.
        waitFor(() -> AllBanerActivity.bannerView.getAdapter() != null);
        assertEquals(View.VISIBLE, AllBanerActivity.bannerView.getVisibility());
        assertEquals(2, AllBanerActivity.bannerView.getAdapter().getCount());
        View row = AllBanerActivity.bannerView.getAdapter().getView(1, null, AllBanerActivity.bannerView);
        TextView name = (TextView) row.findViewById(R.id.text_name);
        assertEquals("Collage Maker", name.getText().toString());
        // banner-shaped, with its picture and name inside it
        row.measure(View.MeasureSpec.makeMeasureSpec(AllBanerActivity.screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        // The height follows the width at a ratio of 1.226, truncated to int; for a width of 480
        // that gives 391.
        assertEquals((int) (AllBanerActivity.screenWidth / 1.226), row.getHeight());
        // The icon must end above the name's top, and the name must end inside the row.
        assertTrue(row.findViewById(R.id.icon).getBottom() <= name.getTop() && name.getBottom() <= row.getHeight());

        // Clicking banner 1 opens the store page for that app's package.
        AllBanerActivity.bannerView.performItemClick(row, 1, 1);
        assertStorePage(banners, "com.example.collage");
    }

    /**
     * Takes the next started intent off the activity's queue, so each call checks one new launch;
     * link is the package id placed in a market details URI.
     */
    static void assertStorePage(Activity from, String link) {
        Intent store = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + link), store.getData());
    }

    @Test
    public void backShowsTheServersAdGridWithIcons() throws Exception {
        MenuActivity menu = startMenu(true);
        // Pressing back on the menu starts the product grid screen.
        menu.onBackPressed();
        AllProductsActivity products = follow(menu, AllProductsActivity.class);
        android.widget.GridView grid = (android.widget.GridView) products.findViewById(R.id.grid_products);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        android.widget.ImageView icon = (android.widget.ImageView) cell.findViewById(R.id.icon);
        // Icons load after the adapter is set, so this waits for the drawable separately.
        waitFor(() -> icon.getDrawable() != null);
        assertEquals("Photo Frames", ((TextView) cell.findViewById(R.id.text_name)).getText().toString());
        // The loading layout is hidden once the list has loaded.
        assertEquals(View.INVISIBLE, products.findViewById(R.id.layout_loading).getVisibility());

        grid.performItemClick(cell, 0, 0);
        assertStorePage(products, "com.example.frames");
        // Pressing back on the product screen finishes it.
        products.onBackPressed();
        assertTrue(products.isFinishing());
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text,
     * checking each view before its children, and null when none matches.
     */
    static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
