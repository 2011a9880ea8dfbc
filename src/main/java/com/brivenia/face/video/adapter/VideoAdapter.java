/*
 * Lists video files as rows in a ListView of MyVideoActivity, each with a thumbnail, the file
 * name, a share icon and a delete icon. Each getView inflates a fresh row, sizes its parts from
 * MyVideoActivity.screenWidth and attaches two touch listeners that all rows share. The listeners
 * work out the touched row's position through the view hierarchy. Share sends the file through a
 * system chooser. Delete opens a confirmation dialog built in code, whose OK button deletes the
 * file and calls the activity's reloadVideos.
 */
package com.brivenia.face.video.adapter;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivenia.face.video.MyVideoActivity;
import com.brivenia.face.video.R;
import com.brivenia.face.video.helpers.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class VideoAdapter extends BaseAdapter {

    /**
     * Files backing the rows; this adapter reads entries but never removes them, even after a
     * delete.
     */
    private final ArrayList<File> videoFiles;
    AssetManager assets;
    private MyVideoActivity activity;
    boolean showActions;
    private LayoutInflater inflater;
    /**
     * A shared field that every getView overwrites; each row keeps its own holder as its tag.
     */
    VideoViewHolder holder = null;

    protected class VideoViewHolder {
        public ImageView gridImage;
        public ImageView shareIcon;
        public TextView title;
        public ImageView deleteIcon;
    }

    public VideoAdapter(MyVideoActivity activity, ArrayList<File> videoFiles, boolean showActions) {
        super();
        this.activity = activity;
        this.showActions = showActions;
        this.videoFiles = videoFiles;
        assets = this.activity.getAssets();
        inflater = LayoutInflater.from(this.activity);
    }

    @Override
    public int getCount() {
        return videoFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return videoFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView;

        // A new row is inflated on every call and convertView is never reused, so sizes and
        // listeners are always applied to a fresh view.
        holder = null;
        rowView = new View(activity);
        rowView = LayoutInflater.from(activity).inflate(R.layout.my_item_list, parent, false);
        holder = new VideoViewHolder();
        holder.gridImage = (ImageView) rowView.findViewById(R.id.grid_image);
        holder.title = (TextView) rowView.findViewById(R.id.grid_text);
        holder.deleteIcon = (ImageView) rowView.findViewById(R.id.icon_delete);
        holder.shareIcon = (ImageView) rowView.findViewById(R.id.icon_share);
        // Sizes are fractions of MyVideoActivity.screenWidth: with a width of 1080 the title is
        // 442 pixels wide, the thumbnail 162 square and the delete icon 54 square.
        holder.title.getLayoutParams().width = (int) (MyVideoActivity.screenWidth * 0.41);
        holder.gridImage.getLayoutParams().width = (int) (MyVideoActivity.screenWidth * 0.15);
        holder.gridImage.getLayoutParams().height = (int) (MyVideoActivity.screenWidth * 0.15);
        holder.deleteIcon.getLayoutParams().width = (int) (MyVideoActivity.screenWidth * 0.05);
        holder.deleteIcon.getLayoutParams().height = (int) (MyVideoActivity.screenWidth * 0.05);
        holder.deleteIcon.getLayoutParams().width = (int) (MyVideoActivity.screenWidth * 0.05);
        holder.deleteIcon.getLayoutParams().height = (int) (MyVideoActivity.screenWidth * 0.05);
        holder.title.setText(videoFiles.get(position).getName());


        // A fixed 15 dp text size, independent of the screen-width scaling used above.
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        rowView.setTag(holder);

        // Glide is given a file Uri for the video to fill the thumbnail.
        Glide.with(activity).load(Uri.fromFile(new File((videoFiles.get(position)).getPath())))
                .into( holder.gridImage );

        // Both listeners are single instances shared by all rows, so they cannot capture a
        // position; they derive it from the touched view when the touch is released.
        holder.shareIcon.setOnTouchListener(shareListener);
        holder.deleteIcon.setOnTouchListener(deleteListener);

        return rowView;
    }

    /**
     * Highlights the delete icon on press, and on release restores its icon and asks for
     * confirmation for that row's file. Returning true consumes every event, including moves, so
     * no click listener on the icon would fire.
     */
    private View.OnTouchListener deleteListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(Color.parseColor("#e6f131"));
                    break;
                case MotionEvent.ACTION_UP: {
                    v.setBackgroundColor(Color.TRANSPARENT);
                    v.setBackgroundResource(R.drawable.icon_delete);
                    // This relies on the icon being a direct child of the row and the row a direct
                    // child of the ListView; getPositionForView then maps the row back to its
                    // adapter position.
                    View grid = (View) v.getParent();
                    ListView gridView = (ListView) grid.getParent();
                    final int position = gridView.getPositionForView(grid);
                    showDeleteDialog(position);
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    break;
            }
            return true;
        }
    };

    /**
     * Shows a pressed drawable on touch, and on release shares the row's video file through the
     * system chooser.
     */
    private View.OnTouchListener shareListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundResource(R.drawable.icon_share_cirle_press);
                    break;
                case MotionEvent.ACTION_UP: {
                    v.setBackgroundResource(R.drawable.icon_share_cirle);
                    View grid = (View) v.getParent();
                    ListView gridView = (ListView) grid.getParent();
                    final int position = gridView.getPositionForView(grid);


                    Intent intent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    intent.setType("video/*");
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            "Subject Here");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT,
                            "Here is the share content body");
                    Uri uri = Uri.fromFile(new File( (videoFiles.get(position)).getPath()));
                    intent.putExtra(android.content.Intent.EXTRA_STREAM,
                            uri);
                    activity.startActivity(Intent.createChooser(intent,
                            "Share via"));

                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    break;
            }
            return true;
        }
    };

    /**
     * Builds a confirmation dialog with no title on the custom_show_music layout and deletes the
     * file at position only when OK is released. The position is fixed when the dialog opens.
     */
    public void showDeleteDialog(final int position) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_show_music);
        // The window is 90% of screen width and one third of that high. With a width of 1080 the
        // dialog is 972 by 324, the header band and buttons are 64 pixels high (20%), each button
        // is 486 wide (half), and the button icons are 58 pixels square (18%).
        dialog.getWindow()
                .setLayout((int) (MyVideoActivity.screenWidth * 0.9),
                        (int) ((MyVideoActivity.screenWidth * 0.9) / 3));
        int dialogWidth = (int) (MyVideoActivity.screenWidth * 0.9);
        int dialogHeight = (int) ((MyVideoActivity.screenWidth * 0.9) / 3);
        FrameLayout layout = (FrameLayout) dialog.findViewById(R.id.layout_root_dialog);
        layout.setBackgroundColor(Color.parseColor("#ffffff"));
        FrameLayout header = new FrameLayout(activity);
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(dialogWidth, (int) (dialogHeight * 0.2));
        headerParams.gravity = Gravity.TOP;
        header.setLayoutParams(headerParams);
        header.setBackgroundColor(Color.parseColor("#ece8ed"));
        layout.addView(header);

        // The prompt sits left-aligned and vertically centered, indented by 5% of the dialog width
        // (48 pixels at 972).
        TextView t = new TextView(activity);
        FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        tParams.leftMargin = (int) (dialogWidth * 0.05);
        t.setLayoutParams(tParams);
        t.setText("Delete selected video?");
        t.setTextColor(Color.parseColor("#484747"));
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        layout.addView(t);

        final FrameLayout cancelButton = new FrameLayout(activity);
        FrameLayout.LayoutParams cancelButtonParams = new FrameLayout.LayoutParams(dialogWidth / 2, (int) (dialogHeight * 0.2));
        cancelButtonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        cancelButton.setLayoutParams(cancelButtonParams);
        layout.addView(cancelButton);
        ImageView cancelButtonIcon = FileUtils.createIconView(activity, 0, 0, (int) (dialogHeight * 0.18), (int) (dialogHeight * 0.18));
        cancelButtonIcon.setBackgroundResource(R.drawable.icon_cancel);
        cancelButton.addView(cancelButtonIcon);
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        cancelButton.setBackgroundColor(Color.parseColor("#e6f131"));
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        break;
                    }
                    // Only ACTION_UP restores the white background and dismisses the dialog;
                    // ACTION_DOWN only highlights the button.
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        cancelButton.setBackgroundColor(Color.parseColor("#ffffff"));
                        dialog.dismiss();
                        break;
                    }
                }
                return true;
            }
        });
        final FrameLayout okButton = new FrameLayout(activity);
        FrameLayout.LayoutParams okButtonParams = new FrameLayout.LayoutParams(dialogWidth / 2, (int) (dialogHeight * 0.2));
        okButtonParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        okButton.setLayoutParams(okButtonParams);
        layout.addView(okButton);
        ImageView okButtonIcon = FileUtils.createIconView(activity, 0, 0, (int) (dialogHeight * 0.18), (int) (dialogHeight * 0.18));
        okButtonIcon.setBackgroundResource(R.drawable.icon_ok);
        okButton.addView(okButtonIcon);
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        okButton.setBackgroundColor(Color.parseColor("#e6f131"));
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // The dialog is dismissed first, then the file at the captured position is
                        // deleted and the activity's reloadVideos is called; videoFiles itself is
                        // not edited here.
                        okButton.setBackgroundColor(Color.parseColor("#ffffff"));
                        dialog.dismiss();
                        FileUtils.deleteFile(new File(videoFiles.get(position).getPath()));
                        activity.reloadVideos();
                        break;
                    }
                }
                return true;
            }
        });

        dialog.show();
    }
}
