/*
 * Downloads a theme archive in the background, shows its progress in a dialog, and installs it by
 * unzipping into the ani_theme folder. onPreExecute shows the dialog. doInBackground streams the
 * URL to ani_theme/<fileName>.ip while publishing percentages to the progress view. onPostExecute
 * unzips and deletes the archive, dismisses the dialog, then removes the entry at position from
 * the theme list and refreshes ThemeAniActivity.adapter. The flags cancelled, downloaded and
 * succeeded are written in the background and read on the UI thread afterwards to decide between
 * installing and reporting failure.
 */
package com.brivenia.face.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.brivenia.face.video.helpers.FileUtils;
import com.brivenia.face.video.progress.DownloadProgressView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ThemeDownloadTask extends AsyncTask<Void, String, Void> {
    Dialog progressDialog;
    String url;
    Context context;
    String fileName;
    DownloadProgressView progressView;
    View anchorView;
    /**
     * Set by cancelDownload; the read loop checks it after each chunk.
     */
    boolean cancelled;
    /**
     * True once the background step ends without a cancel, even when it failed; succeeded tells
     * the two cases apart.
     */
    boolean downloaded;
    int position ;
    private ArrayList<ThemeEntry> themeList;
    boolean succeeded = true;
    public ThemeDownloadTask(Context cont, ArrayList<ThemeEntry> themeList, int position, View anchorView, Dialog progressDialog, DownloadProgressView progressView, String link, String fileName){
        this.progressDialog = progressDialog;
        this.url = link;
        this.context = cont;
        this.fileName = fileName;
        this.progressView = progressView;
        this.anchorView = anchorView;

        // Makes sure the ani_theme folder the download writes into exists before the task runs.
        StoragePaths.createAppDirectories(cont);
        cancelled = false;
        downloaded = false;
        this.position = position ;
        this.themeList = themeList;
    }
    public boolean isDownloaded(){
        return downloaded;
    }
    public void cancelDownload(){
        cancelled = true;
        // cancel(true) may interrupt the worker thread, and AsyncTask then skips onPostExecute, so
        // no unzip or list change follows a cancel.
        cancel(true);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
        succeeded = true;
    }

    @Override
    protected Void doInBackground(Void... param) {
        int count = 0;
        InputStream input = null;
        OutputStream output = null;
        try{
            // Only spaces are percent-encoded; other characters in the link pass through as given.
            url = url.replace(" ", "%20");
            URL downloadUrl = new URL(url);
            URLConnection connection = downloadUrl.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int lengthOfFile = connection.getContentLength();
            // download the file
            input = new BufferedInputStream(downloadUrl.openStream(), 8192);
            String toPath = StoragePaths.getAniThemeRoot(context) + "/" + fileName + ".ip";
            output = new FileOutputStream(toPath);
            byte data[] = new byte[1024];
            long total = 0;
            while ((count = input.read(data)) != -1) {
                // The check comes after a read, so the chunk just read is dropped, and the partial
                // file is deleted below.
                if(cancelled){
                    break;
                }
                // total is a long, so total*100 does not overflow for large files. For example,
                // 512000 of 2048000 bytes publishes 25.
                total += count;
                // publishing the progress....
                publishProgress("" + (int) ((total * 100) / lengthOfFile));
                output.write(data, 0, count);
            }
            if(!cancelled){
                downloaded = true;
            }

            output.flush();
            output.close();
            input.close();
            if (cancelled){
                File fileTemp = new File(toPath);
                FileUtils.deleteFile(fileTemp);
            }
        }catch (Exception e) {
            Log.e("Error: ", e.getMessage());
            // Any exception, such as a bad URL or a failed write, marks the task as failed.
            // downloaded still becomes true, so onPostExecute reports the failure.
            succeeded = false;
            if(!cancelled){
                downloaded = true;
            }
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException closeError) {
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Runs on the UI thread with the percentage string from publishProgress.
        progressView.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(Void result){
        try{
            // Installs only after an uncancelled download that raised no error.
            if(succeeded && downloaded){
                String toPath = StoragePaths.getAniThemeDir() + "/" + fileName + ".ip";
                // Extracts into ani_theme itself, after which the .ip archive is deleted.
                FileUtils.unzip(toPath,StoragePaths.getAniThemeDir());
                File fileTemp = new File(toPath);
                FileUtils.deleteFile(fileTemp);
            }
        }catch (Exception e){
            Log.e("xx", e.getMessage());
            // A theme that did not unzip is not installed: it stays listed.
            succeeded = false;
        }
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException iae){

        }catch (Exception e){

        }finally {
            // The field is cleared even if dismiss threw, so this task never touches the dialog
            // again.
            progressDialog = null;
        }
        // onPostExecute already runs on the UI thread, so runOnUiThread runs the removal right
        // away. The context must be an Activity, or the cast throws ClassCastException, and
        // position is checked in case the list shrank meanwhile.
        if(succeeded && downloaded){
            ((Activity)(context)).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(position < themeList.size()) {
                        themeList.remove(position);
                    }
                    ThemeAniActivity.adapter.notifyDataSetChanged();
                }
            });

        }
        if(!succeeded){
            Toast.makeText(context, "Can't download", Toast.LENGTH_SHORT).show();
            // getAniThemeFile resolves the same ani_theme/<fileName>.ip path, creating the folder
            // if needed, so any leftover archive is deleted.
            String toPath = StoragePaths.getAniThemeFile(context, fileName + ".ip");
            File fileTemp = new File(toPath);
            FileUtils.deleteFile(fileTemp);
        }
    }
}
