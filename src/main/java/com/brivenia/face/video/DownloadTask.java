/*
 * Downloads a theme archive from a URL into the temp data dir as fileName.sr, publishing percent
 * progress to a DownloadProgressView. On success, the UI-thread step unzips the archive into the
 * sticker theme dir and deletes the archive. It then writes an infor.ts file of colon-joined theme
 * fields and removes the item from the shared list before refreshing
 * ThemeDownloadActivity.adapter. Three flags coordinate the outcome: cancelled is set by
 * cancelDownload and read by the copy loop, completed marks a finished attempt that was not
 * cancelled, and succeeded is cleared by any exception. Failure shows a toast and deletes the
 * partial archive.
 */
package com.brivenia.face.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.brivenia.face.video.progress.DownloadProgressView;
import com.brivenia.face.video.helpers.FileUtils;
import com.brivenia.face.video.model.ThemeItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadTask extends AsyncTask<Void, String, Void> {

	Context context;
	DownloadProgressView progressBar;
	String url;
	Dialog dialog;
	boolean succeeded = false;
	String fileName;
	private ArrayList<ThemeItem> items;
	boolean cancelled;
	boolean completed;

	public boolean isCompleted() {
		return completed;
	}

	int position;

	public DownloadTask(Context context, ArrayList<com.brivenia.face.video.model.ThemeItem> items, int position, Dialog dialog,
						DownloadProgressView progress, String url, String filename) {
		// succeeded starts out true and is only cleared by a caught exception.
		this.succeeded = true;
		this.dialog = dialog;
		this.progressBar = progress;
		this.url = url;
		this.context = context;
		this.fileName = filename;
		StoragePaths.createAppDirectories(context);
		cancelled = false;
		completed = false;
		this.position = position;
		this.items = items;
	}


	public void cancelDownload(){
		this.cancelled = true;
		// Besides setting the flag the loop checks, cancel(true) makes AsyncTask call onCancelled
		// instead of onPostExecute, so a cancelled task skips unzipping and list removal.
		cancel(true);
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog.show();
		succeeded = true;
	}


	@Override
	protected Void doInBackground(Void... arg0) {
		InputStream input = null;
		OutputStream output = null;
		try {

			// Only spaces are percent-encoded; other characters are passed through unchanged.
			url = url.replace(" ", "%20");

			URL downloadUrl = new URL(url);
			URLConnection connection = downloadUrl.openConnection();
			connection.connect();
			int lengthOfFile = connection.getContentLength();
			input = new BufferedInputStream(downloadUrl.openStream(), 8192);
			StoragePaths.createAppDirectories(context);
			String path = StoragePaths.getTempDataDir() + "/" + fileName + ".sr";
			// Canonical paths resolve segments such as "..", so a fileName that would place the
			// archive outside the temp dir ends the download with an IOException.
			if (!isWithin(new File(StoragePaths.getTempDataDir()), new File(path))) {
				input.close();
				throw new IOException("Invalid file name: " + fileName);
			}

			output = new FileOutputStream(path);

			byte data[] = new byte[1024];

			long totalSize = 0;
			int count;

			// The cancelled flag is checked after each read, so at most one extra buffer is read
			// after cancellation, and it is not written.
			while (((count = input.read(data)) != -1) && !cancelled) {
				totalSize += count;
				// Progress is bytes read times 100 over the content length; for example, 512 of
				// 2048 bytes publishes "25".
				publishProgress("" + (int) ((totalSize * 100) / lengthOfFile));

				output.write(data, 0, count);
			}
			if(!cancelled)
				completed = true;
			output.flush();

			output.close();
			input.close();
			// A cancelled download leaves a partial file, which is removed here.
			if(cancelled){
				FileUtils.deleteFile(new File(path));
			}
		} catch (Exception e) {
			Log.e("Error: ", e.getMessage());
			succeeded = false;
			// completed is set on failure as well, so onPostExecute sees a finished but
			// unsuccessful attempt and takes the failure branch.
			if(!cancelled)
				completed = true;
			try {
				if (input != null) input.close();
				if (output != null) output.close();
			} catch (IOException closeError) {
			}

		}

		return null;
	}

	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Adding the separator stops sibling names from matching: with a base of /x/tmp, the path
		// /x/tmp2/a does not start with /x/tmp/ and is rejected.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	protected void onProgressUpdate(String... progress) {
		// The progress string carries the integer percent published by doInBackground.
		progressBar.setProgress(Integer.parseInt(progress[0]));

	}

	protected void onPostExecute(Void result) {
		try {

			if (succeeded && completed) {
				String inputPath = StoragePaths.getTempDataDir() + "/"
						+ fileName + ".sr";

				// unzip file
				FileUtils.unzip(inputPath, StoragePaths.getStickerThemeDir(context));


				// delete the original file
				File file = new File(inputPath);
				FileUtils.deleteFile(file);

				// get Infor
				ThemeItem item = items.get(position);
				// The stored line has the form name:fps:timeAni:numberFrame:durationVideo, for
				// example "Sun:24:100:30:10".
				String value = item.name + ":" + item.fps + ":"
						+ item.timeAni + ":" + item.numberFrame + ":"
						+ item.durationVideo;

				String link = items.get(position).link;

				String filePath = StoragePaths.getStickerThemeDir(context)
						+ "/" + link + "/" + "infor.ts";
				File file1 = new File(filePath);
				if (!isWithin(new File(StoragePaths.getStickerThemeDir(context)), file1)) {
					throw new IOException("Invalid theme link: " + link);
				}
				// Any existing infor.ts is deleted before the new one is written.
				FileUtils.deleteFile(file1);

				FileUtils.writeFile(context, filePath, value);

			}
		} catch (Exception e) {
			Log.e("xx", e.getMessage());
			// A theme that did not unzip or get its infor.ts is not installed: it stays listed.
			succeeded = false;
		}

		if (succeeded && completed) {

			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					// The bounds check prevents an IndexOutOfBoundsException if the list shrank
					// while the download ran; otherwise the item at the original position is
					// removed.
					if (position < items.size())
						items.remove(position);
					ThemeDownloadActivity.adapter.notifyDataSetChanged();
				}
			});

			if (DownloadDialog.cancelText != null) {
				DownloadDialog.cancelText.setText("OK Completed");
			}

		}

		if (succeeded == false) {
			Toast.makeText(context, "Can't download", Toast.LENGTH_SHORT)
					.show();

			// delete the partial archive, where its name keeps it inside the temp dir
			String inputPath = StoragePaths.getTempDataDir() + "/" + fileName + ".sr";
			File file = new File(inputPath);
			try {
				// The same containment check used when writing is applied here, so the delete
				// stays inside the temp dir.
				if (isWithin(new File(StoragePaths.getTempDataDir()), file))
					FileUtils.deleteFile(file);
			} catch (IOException e) {
				Log.e("xx", e.getMessage());
			}
		}
	}
}
