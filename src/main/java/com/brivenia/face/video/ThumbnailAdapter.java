/*
 * Adapts a list of ThemeEntry items to a grid of equal cells. Each cell shows a Glide-loaded
 * thumbnail under a full-cell overlay that handles taps. A tap opens a download dialog with a
 * progress view and starts a ThemeDownloadTask for that entry. Closing the dialog either cancels
 * the task and deletes its files, or refreshes the grid once the task reports the download done.
 * getItem returns the position itself rather than the entry.
 */
package com.brivenia.face.video;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brivenia.face.video.progress.DownloadProgressView;
import com.brivenia.face.video.helpers.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class ThumbnailAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ThemeEntry> items;
    /**
     * The inflater is static, so each new adapter replaces it for all instances.
     */
    private static LayoutInflater inflater = null;

    int itemSize, itemHeight;

    public ThumbnailAdapter(Context context,
                            ArrayList<ThemeEntry> items, int itemSize,
                            int itemHeight) {
        this.context = context;
        this.items = items;
        this.itemSize = itemSize;
        this.itemHeight = itemHeight;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // convertView is not reused, so every call inflates a fresh cell and adds two new image
        // views to it.
        View vi = inflater.inflate(R.layout.item_frame1, null);

        FrameLayout layoutChild = (FrameLayout) vi
                .findViewById(R.id.layout_item);
        layoutChild.setBackgroundColor(Color.WHITE);
        layoutChild.getLayoutParams().width = itemSize;
        layoutChild.getLayoutParams().height = itemHeight;

        ImageView image = new ImageView(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (itemSize * 0.85), (int) (itemSize * 0.85));
        params.leftMargin = -(int) (itemSize * 0.05);
        params.topMargin = -(int) (itemSize * 0.1);
        params.gravity = Gravity.CENTER;
        image.setLayoutParams(params);
        layoutChild.addView(image);
        image.setBackgroundColor(Color.RED);

        ImageView overlay = new ImageView(context);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                itemSize, itemHeight);
        overlay.setLayoutParams(overlayParams);
        overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
        
        overlay.setBackgroundResource(R.drawable.item_background1);
        layoutChild.addView(overlay);
        String imagePath = StoragePaths.getCreativeMusicAniFilePath(
                items.get(position).link, items.get(position).icon);

        Glide.with(context).load(imagePath).centerCrop().placeholder(R.drawable.image_placeholder2)
                .crossFade().into(image);

        overlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final DownloadProgressView progress = new DownloadProgressView(context);

                Dialog dialog = (DownloadDialog.showDownloadDialog(context,
                        progress, (int) (MenuActivity.screenWidth * 0.9),
                        (int) (MenuActivity.screenWidth * 0.9 * 3.0 / 4.5)));
                dialog.show();

                progress.setProgress(0f);

                // position is the index captured when the cell was bound, so the task and the
                // later cleanup refer to the entry at that index.
                final String path = StoragePaths
                        .getCreativeMusicAniIpPath(items.get(position).link);


                final ThemeDownloadTask download = new ThemeDownloadTask(context, items, position, overlay, dialog,
                        progress, path, items.get(position).link);

                download.execute();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // If the task does not report itself downloaded when the dialog closes, it
                        // is cancelled and both the file at path and the theme file named by the
                        // entry's icon are deleted.
                        if (!download.isDownloaded()) {
                            download.cancelDownload();
                            Toast.makeText(context, "Download is canceled",
                                    Toast.LENGTH_SHORT).show();
                            File file = new File(
                                    path);

                            // delete the original file
                            FileUtils.deleteFile(file);
                            File file1 = new File(
                                    StoragePaths.getAniThemeFile(context,
                                            items.get(position).icon));
                            FileUtils.deleteFile(file1);
                        } else {
                            // After a finished download the grid is refreshed so the list's
                            // current contents are shown.
                            notifyDataSetChanged();
                        }
                    }
                });


            }
        });

        return vi;
    }

}
