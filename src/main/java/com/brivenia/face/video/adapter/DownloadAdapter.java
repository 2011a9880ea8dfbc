/*
 * Builds one row per ThemeItem for a download list and starts a download when a row is tapped.
 * Each getView builds its row in code inside an inflated frame, sized from MenuActivity's screen
 * dimensions, and shows the item's name, its icon and a fixed status text. A tap opens a progress
 * dialog and runs a DownloadTask for the item's link. Dismissing the dialog either cancels the
 * task and cleans up, or refreshes ThemeDownloadActivity's adapter.
 */
package com.brivenia.face.video.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brivenia.face.video.DownloadDialog;
import com.brivenia.face.video.DownloadTask;
import com.brivenia.face.video.MenuActivity;
import com.brivenia.face.video.R;
import com.brivenia.face.video.StoragePaths;
import com.brivenia.face.video.ThemeDownloadActivity;
import com.brivenia.face.video.helpers.FileUtils;
import com.brivenia.face.video.loadlady.ImageLoader;
import com.brivenia.face.video.model.ThemeItem;
import com.brivenia.face.video.progress.DownloadProgressView;

import java.io.File;
import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter {
	ArrayList<ThemeItem> items;
	/**
	 * Static, so it is shared by all instances and replaced each time the constructor runs.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
    private Context context;

	public DownloadAdapter(Context context, ArrayList<ThemeItem> items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(this.context.getApplicationContext());
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself (boxed), not the ThemeItem at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored: every call inflates and fills a fresh row, so the child views
		// added below are never stacked onto a reused view.
		View vi = inflater.inflate(R.layout.item_list_frame, null);
		FrameLayout layout = (FrameLayout) vi.findViewById(R.id.layout_item_root);
		layout.getLayoutParams().width = MenuActivity.screenWidth;
		// Row height is 10% of screen height; with a 1920-pixel screen height the row is 192
		// pixels high and the thumbnail frame below is 192 by 192.
		layout.getLayoutParams().height = (int) (MenuActivity.screenHeight * 0.1);
		FrameLayout thumbnailFrame = FileUtils.createFrameLayout(context, 0, 0, (int) (MenuActivity.screenHeight * 0.1), (int) (MenuActivity.screenHeight * 0.1));
		thumbnailFrame.setBackgroundColor(Color.BLACK);
		layout.addView(thumbnailFrame);
		ImageView thumbnail = FileUtils.createThumbnailView(context, 0, 0, (int) (MenuActivity.screenHeight * 0.1), (int) (MenuActivity.screenHeight * 0.1));
		thumbnailFrame.addView(thumbnail);
		// The title and status views receive 0.12 and 0.03 screen heights as their first position
		// argument, and both wrap their content.
		TextView title = FileUtils.createTitleView(context, (int) (MenuActivity.screenHeight * 0.12), 0, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		title.setTextColor(Color.BLACK);
		layout.addView(title);
		final TextView status = FileUtils.createStatusView(context, (int) (MenuActivity.screenHeight * 0.03), 0, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		status.setTextAppearance(context, android.R.style.TextAppearance_Small);
		status.setTextColor(Color.parseColor("#1fb5ac"));
		layout.addView(status);
		title.setText(items.get(position).name);
		Glide.with(context).
				load(items.get(position).getIconUrl())
				.into(thumbnail);
		status.setText("Download");

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DownloadProgressView progressBar = new DownloadProgressView(context);
				// The dialog is 90% of screen width, and its height is that width times 3/4.5: for
				// a 1080-pixel width it is 972 by 648.
				final Dialog progressBarDialog = com.brivenia.face.video.DownloadDialog.showDownloadDialog(context, progressBar, (int) (MenuActivity.screenWidth * 0.9), (int) ((MenuActivity.screenWidth * 0.9) * 3 / 4.5));

				progressBarDialog.show();
				progressBar.setProgress(0f);

				final String outPath = StoragePaths.getCatVideoPath(items.get(position).link);
				// Besides the output path and link, the task receives the whole item list, the
				// position, the dialog and the progress view.
				final DownloadTask downloadTask = new DownloadTask(context, items , position, progressBarDialog, progressBar, outPath, items.get(position).link);
				downloadTask.execute();

				progressBarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface counterDialog) {
						// Dismissal before completion is treated as a cancel: the task is stopped,
						// a toast is shown, and the item's file under the temporary data
						// directory, named by its link, is deleted. A completed download instead
						// refreshes the adapter that ThemeDownloadActivity holds statically.
						if (!downloadTask.isCompleted()) {
							downloadTask.cancelDownload();
							Toast.makeText(context,
									"Download is canceled",
									Toast.LENGTH_SHORT).show();
							// Remove the partially downloaded data
							FileUtils.deleteFile(new File(StoragePaths.getTempDataDir() + "/" + items.get(position).link));
						} else {
							ThemeDownloadActivity.adapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
		return vi;
	}
}
