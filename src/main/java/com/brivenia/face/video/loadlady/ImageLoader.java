package com.brivenia.face.video.loadlady;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.brivenia.face.video.helpers.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows pictures from local paths or http URLs in ImageViews. A URL is downloaded once into the
 * app's cache folder; decoded pictures are sampled to the requested size and kept in a
 * BitmapLruCache.
 */
public class ImageLoader {

    private final BitmapLruCache memoryCache = new BitmapLruCache();
    private final File cacheDir;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    /**
     * Loads off the main thread and sets the picture there, unless the view has since been handed
     * another picture.
     */
    public void displayImage(final String url, final ImageView imageView, final int size) {
        imageView.setTag(url);
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url, size);
                if (bitmap == null) {
                    return;
                }
                memoryCache.put(url, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url, int size) {
        try {
            File file = new File(url);
            if (url.startsWith("http")) {
                file = new File(cacheDir, String.valueOf(url.hashCode()));
                if (!file.exists()) {
                    // Into a file of this request's own, renamed once whole, so that a cache
                    // file is never read while it is written nor left cut short.
                    InputStream in = new URL(url.replace(" ", "%20")).openStream();
                    File part = File.createTempFile(file.getName() + ".part", null, cacheDir);
                    try {
                        FileUtils.copy(in, new FileOutputStream(part));
                        part.renameTo(file);
                    } finally {
                        in.close();
                        part.delete();
                    }
                }
            }
            return FileUtils.decodeSampledFile(file, size);
        } catch (Exception e) {
            return null;
        }
    }
}
