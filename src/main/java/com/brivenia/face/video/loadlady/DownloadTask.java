/*
 * An AsyncTask a music tile of MainDesignActivity starts: onPreExecute shows the caller's
 * ProgressDialog, doInBackground streams url into the file StoragePaths.getMusicFile(link) names
 * and publishes a percentage, and onPostExecute, back on the main thread, dismisses the dialog and
 * either hides the tile's download icon or shows a toast and deletes what was written.
 */
package com.brivenia.face.video.loadlady;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivenia.face.video.MainDesignActivity;
import com.brivenia.face.video.StoragePaths;
import com.brivenia.face.video.helpers.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one music file into the music folder under its link, showing percent progress in the
 * dialog. When it is done the tile's download mark is hidden, so the next tap plays the file.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

	MainDesignActivity activity;
	ImageView downloadIcon;
	ProgressDialog progressDialog;
	String url;
	String link;

	public DownloadTask(MainDesignActivity activity, ImageView downloadIcon, ProgressDialog progressDialog, String url, String link) {
		this.activity = activity;
		this.downloadIcon = downloadIcon;
		this.progressDialog = progressDialog;
		this.url = url;
		this.link = link;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.connect();
			// The percentage rests on this length: for 500000 bytes, after 250000 are read it is
			// (250000 * 100) / 500000 = 50.
			int lengthOfFile = connection.getContentLength();
			InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
			// getMusicDir makes the music folder the file goes into
			StoragePaths.getMusicDir();
			OutputStream output = new FileOutputStream(StoragePaths.getMusicFile(link));
			byte data[] = new byte[1024];
			// total is a long so total * 100 can't overflow an int on large files before the
			// division.
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				publishProgress((int) ((total * 100) / lengthOfFile));
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();
			return true;
		} catch (Exception e) {
			// Any failure, including one part way through the copy, returns false so that
			// onPostExecute removes the partly written file.
			Log.e("Error: ", "" + e.getMessage());
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		progressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		try {
			// The dialog may already be closed, or its window gone if the activity has finished;
			// the check and the empty catch keep either case from crashing.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
		// Unboxes the Boolean from doInBackground, which only ever returns true or false.
		if (succeeded) {
			downloadIcon.setVisibility(View.GONE);
		} else {
			Toast.makeText(activity, "Can't download", Toast.LENGTH_SHORT).show();
			FileUtils.deleteFile(new File(StoragePaths.getMusicFile(link)));
		}
	}
}
