/*
 * Static helpers the screens and tasks call directly, with no state kept between calls: file and
 * folder work (create, delete recursively, unzip, copy assets and streams, read and write text),
 * media checks and metadata, bitmap decoding, scaling, saving and capture, and factories that
 * build ImageView, TextView and FrameLayout children with FrameLayout.LayoutParams set by the
 * private place helper. Stream copies go through copy, which closes its output but leaves the
 * input to the caller, so unzip can keep reading its zip stream and copyAssets closes its own
 * asset stream.
 */
package com.brivenia.face.video.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files, media, bitmaps and the view factories the screens are built from. Each factory gives a
 * view of w x h placed by a gravity, with x and y as margins from the sides that gravity names
 * (from the centre on a centred axis).
 */
public class FileUtils {

    // ---- files ----

    public static void createDirectory(String path) {
        // mkdirs also creates missing parents; its result is ignored, so a failure only shows when
        // a later write into the folder fails.
        new File(path).mkdirs();
    }

    public static boolean fileExists(String path) {
        // A null path counts as absent instead of throwing.
        return path != null && new File(path).exists();
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        // listFiles is null for a plain file or an unreadable folder, so only folders recurse and
        // a file goes straight to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // Children are removed first because File.delete only removes empty folders; its result is
        // ignored, so anything left behind goes unreported.
        file.delete();
    }

    /**
     * Extracts every entry of the zip at zipPath under destDir, keeping the entry paths.
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are joined to destDir as they stand, so an entry a/b.png lands in
                // destDir/a/b.png.
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // A zip may list files without their folder entries, so the parent folder is
                    // made before each file.
                    out.getParentFile().mkdirs();
                    // copy closes only the FileOutputStream, leaving the zip stream positioned for
                    // getNextEntry.
                    copy(zip, new FileOutputStream(out));
                }
            }
        } finally {
            // Closing in finally releases the zip file even when an entry fails part way; the
            // exception still reaches the caller.
            zip.close();
        }
    }

    public static String readText(Context context, String path) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // A newline goes only between lines, so there is none at the end: lines "a" and
                // "b" give "a\nb". The check is on the text built so far, so leading empty lines
                // vanish: "", "b" gives "b".
                text.append(text.length() == 0 ? "" : "\n").append(line);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    public static void writeFile(Context context, String path, String text) throws IOException {
        // FileOutputStream truncates an existing file, so the text replaces the old content rather
        // than adding to it.
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Copies the asset folder assetDir, with its sub-folders, into destDir.
     */
    public static void copyAssets(Context context, AssetManager assets, String assetDir, String destDir) throws IOException {
        // An asset with no listed children is taken to be a file and copied to destDir itself.
        String[] names = assets.list(assetDir);
        if (names == null || names.length == 0) {
            // In this branch destDir names the target file, so only its parent folder is created.
            new File(destDir).getParentFile().mkdirs();
            InputStream in = assets.open(assetDir);
            try {
                copy(in, new FileOutputStream(destDir));
            } finally {
                in.close();
            }
            return;
        }
        new File(destDir).mkdirs();
        for (String name : names) {
            // Each child recurses with both paths extended by its name, so the asset tree is
            // mirrored under destDir.
            copyAssets(context, assets, assetDir + "/" + name, destDir + "/" + name);
        }
    }

    /**
     * Copies in to out and closes the output; the input stays open (a zip stream for its next
     * entry).
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // The loop ends when read returns -1; each pass writes only the count read, so a short
            // last read is not padded.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    public static String getUniqueId() {
        // Milliseconds since the epoch as text; two calls in the same millisecond give the same
        // id.
        return String.valueOf(System.currentTimeMillis());
    }

    // ---- media ----

    /**
     * A media file is usable when it exists and is not empty.
     */
    public static boolean isValidMedia(String path) {
        // A folder fails isFile, and a zero-length file fails the length check.
        return path != null && new File(path).isFile() && new File(path).length() > 0;
    }

    /**
     * The media's length in milliseconds, or 0 when it can't be read.
     */
    public static long getDurationMs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // extractMetadata can return null, and Long.parseLong(null) throws, so that case ends
            // in the catch and gives 0 like an unreadable file.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // release is wrapped so that an exception from it can't replace the value already
                // being returned.
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A file Uri gives its path; a content Uri the file path the media store holds for it.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // Calling equals on the constant means a Uri with no scheme gives false instead of
        // throwing.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Only the DATA column is requested, so getString(0) reads it; a null cursor gives a null
        // path.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty cursor yields null; finally closes the cursor on both paths.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    // ---- bitmaps ----

    public static Bitmap decodeBitmapFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes with the largest power-of-two sample that keeps both sides at least size.
     */
    public static Bitmap decodeSampledFile(File file, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the first decode only fills outWidth and outHeight, without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // Doubling stops when the next step would take either side below size. A 3000 x 2000 photo
        // with size 400: 1500 x 1000 passes (2), 750 x 500 passes (4), 375 fails, so it decodes at
        // sample 4, about 750 x 500.
        while (options.outWidth / (options.inSampleSize * 2) >= size
                && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        // Cleared so the second decode returns pixels, each side divided by inSampleSize.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // filter true smooths the scaled result; a null source gives null instead of throwing.
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // The isRecycled check makes a second call on the same bitmap do nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Writes dir/name as PNG when the name ends in .png, else as JPEG; false when nothing was
     * written. A null bitmap (a frame that doesn't exist) writes no file, so that a numbered
     * sequence ends where the frames end.
     */
    public static boolean writeBitmapToDir(Bitmap bitmap, String dir, String name) {
        if (bitmap == null) {
            return false;
        }
        try {
            new File(dir).mkdirs();
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            try {
                // Quality 100 only matters for JPEG; compress returns false when encoding fails,
                // and that is the result.
                return bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                        : Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                // Closed in finally so the file handle is released even if compress throws; an
                // exception from close lands in the catch and turns the result into false.
                out.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The view as drawn on screen, in a new bitmap of its size.
     */
    public static Bitmap captureView(View view) {
        // The view must already be laid out: before layout its width and height are 0 and
        // createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // draw renders the view and its children in their current state into the bitmap through a
        // Canvas that wraps it.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // ---- view factories ----

    private static <T extends View> T place(T view, int x, int y, int width, int height, int gravity) {
        // The gravity goes into FrameLayout params, so these placements only take effect when the
        // view is added to a FrameLayout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
        // Masking keeps only the horizontal part: RIGHT puts x in rightMargin; LEFT,
        // CENTER_HORIZONTAL or no horizontal gravity put it in leftMargin, which on a centred view
        // shifts it right of centre.
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            params.rightMargin = x;
        } else {
            params.leftMargin = x;
        }
        // The same on the vertical axis: only BOTTOM uses bottomMargin, so createFrameLayout with
        // y 20 sits 20 px above the parent's foot, while top and centred gravities take y as
        // topMargin.
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            params.bottomMargin = y;
        } else {
            params.topMargin = y;
        }
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Gravity.CENTER: x and y move the view right and down from centred. A 100 px wide view with x
     * 10 in a 300 px parent starts at (300 - 100) / 2 + 10 = 110.
     */
    public static ImageView newImageView(Context c, int x, int y, int w, int h) { return place(new ImageView(c), x, y, w, h, Gravity.CENTER); }
    public static ImageView newCenteredImageView(Context c, int x, int y, int w, int h) { return place(new ImageView(c), x, y, w, h, Gravity.CENTER); }
    public static ImageView createImageFill(Context c, int x, int y, int w, int h) { return place(new ImageView(c), x, y, w, h, Gravity.CENTER); }
    public static ImageView createIconView(Context c, int x, int y, int w, int h) { return place(new ImageView(c), x, y, w, h, Gravity.CENTER); }
    public static ImageView createThumbnailView(Context c, int x, int y, int w, int h) { return place(new ImageView(c), x, y, w, h, Gravity.CENTER); }
    public static ImageView createSoundButton(Context c, int x, int y, int w, int h) { return place(new ImageView(c), x, y, w, h, Gravity.CENTER); }
    /**
     * TOP | LEFT: x and y are plain offsets from the parent's top-left corner.
     */
    public static FrameLayout createOverlayLayout(Context c, int x, int y, int w, int h) { return place(new FrameLayout(c), x, y, w, h, Gravity.TOP | Gravity.LEFT); }
    public static FrameLayout newFrameLayout(Context c, int x, int y, int w, int h) { return place(new FrameLayout(c), x, y, w, h, Gravity.TOP | Gravity.LEFT); }
    public static ImageView newCornerImageView(Context c, int x, int y, int w, int h) { return place(new ImageView(c), x, y, w, h, Gravity.TOP | Gravity.LEFT); }
    public static TextView newTextView(Context c, int x, int y, int w, int h) { return place(new TextView(c), x, y, w, h, Gravity.TOP | Gravity.LEFT); }
    public static FrameLayout createFxTab(Context c, int x, int y, int w, int h) { return place(new FrameLayout(c), x, y, w, h, Gravity.TOP | Gravity.LEFT); }
    /**
     * Centred across and pinned to the top: x shifts from the horizontal centre, y is the gap
     * below the top.
     */
    public static ImageView createImageView(Context c, int x, int y, int w, int h) { return place(new ImageView(c), x, y, w, h, Gravity.TOP | Gravity.CENTER_HORIZONTAL); }
    public static TextView createTextView(Context c, int x, int y, int w, int h) { return place(new TextView(c), x, y, w, h, Gravity.TOP | Gravity.CENTER_HORIZONTAL); }
    public static TextView createSmallText(Context c, int x, int y, int w, int h) { return place(new TextView(c), x, y, w, h, Gravity.TOP | Gravity.CENTER_HORIZONTAL); }
    public static FrameLayout createThemeTab(Context c, int x, int y, int w, int h) { return place(new FrameLayout(c), x, y, w, h, Gravity.TOP | Gravity.CENTER_HORIZONTAL); }
    /**
     * TOP | RIGHT: x is the gap to the parent's right edge, y the gap below the top.
     */
    public static FrameLayout createMusicTab(Context c, int x, int y, int w, int h) { return place(new FrameLayout(c), x, y, w, h, Gravity.TOP | Gravity.RIGHT); }
    /**
     * Gravity.BOTTOM alone leaves the horizontal part unset, which FrameLayout places at the left,
     * so x is a left margin.
     */
    public static FrameLayout createFrameLayout(Context c, int x, int y, int w, int h) { return place(new FrameLayout(c), x, y, w, h, Gravity.BOTTOM); }
    /**
     * Centred down the height: y shifts from the vertical centre, x is a left margin here and a
     * right margin for the RIGHT pair below.
     */
    public static ImageView createIconButton(Context c, int x, int y, int w, int h) { return place(new ImageView(c), x, y, w, h, Gravity.LEFT | Gravity.CENTER_VERTICAL); }
    public static TextView createTitleView(Context c, int x, int y, int w, int h) { return place(new TextView(c), x, y, w, h, Gravity.LEFT | Gravity.CENTER_VERTICAL); }
    public static ImageView createSaveButton(Context c, int x, int y, int w, int h) { return place(new ImageView(c), x, y, w, h, Gravity.RIGHT | Gravity.CENTER_VERTICAL); }
    public static TextView createStatusView(Context c, int x, int y, int w, int h) { return place(new TextView(c), x, y, w, h, Gravity.RIGHT | Gravity.CENTER_VERTICAL); }

    /**
     * A tile of a LinearLayout row.
     */
    public static FrameLayout createItemFrame(Context c, int x, int y, int w, int h) {
        FrameLayout frame = new FrameLayout(c);
        // LinearLayout.LayoutParams carry no gravity, so x and y are only left and top margins,
        // added to where the row puts the tile.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
        params.leftMargin = x;
        params.topMargin = y;
        frame.setLayoutParams(params);
        return frame;
    }
}
