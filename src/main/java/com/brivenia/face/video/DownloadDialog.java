/*
 * Builds a modal download dialog from a layout. A progress view, a status label, a cancel button
 * and a banner ad are laid out in the root FrameLayout, with sizes and margins set as fractions of
 * the dialog width. The dialog and banner are kept in static fields that the cancel button's
 * listener reads, so only the latest call's dialog and banner are tracked. Pressing cancel
 * dismisses that dialog and destroys its banner. The method returns the dialog without showing it.
 */
package com.brivenia.face.video;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.brivenia.face.video.progress.DownloadProgressView;

public class DownloadDialog {
    static AdView adView;
    static Dialog dialog;
    /**
     * Replaced by a new TextView on each call; it holds the cancel button's label.
     */
    public static TextView cancelText;

    public static Dialog showDownloadDialog(Context context, DownloadProgressView progressView, int dialogWidth, int dialogHeight){
        dialog = new Dialog(context, R.style.NewDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_show_music);

        dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        // Back presses and outside touches don't close it; the cancel button below is the only
        // path in this code that dismisses it.
        dialog.setCancelable(false);

        FrameLayout rootLayout = (FrameLayout)dialog.findViewById(R.id.layout_root_dialog);

        rootLayout.setBackgroundResource(R.drawable.corner_background);

        // The progress view is a square one fifth of the dialog width, e.g. 100x100 for a
        // 500-pixel dialog. Its top margin comes from the screen width instead, e.g. 32 for a
        // 1080-pixel screen.
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams((int) (dialogWidth*0.2), (int) (dialogWidth*0.2));
        progressParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        progressParams.topMargin = (int) (MenuActivity.screenWidth * 0.03);
        progressView.setLayoutParams(progressParams);
        // The progress view is attached here, so it must not already have a parent; addView throws
        // IllegalStateException otherwise.
        rootLayout.addView(progressView);

        TextView downBottom = new TextView(context);

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // Places the label 24% of the dialog width from the top, e.g. 120 pixels for a 500-pixel
        // dialog.
        lp2.topMargin = (int) (dialogWidth * 0.24);
        downBottom.setLayoutParams(lp2);
        downBottom.setTextAppearance(context, android.R.style.TextAppearance_Small);
        downBottom.setTextColor(Color.parseColor("#1cf2cc"));
        downBottom.setText("Download...");
        rootLayout.addView(downBottom);

        FrameLayout cancelButton = new FrameLayout(context);
        // The button is 60% by 10% of the dialog width, e.g. 300x50 for a 500-pixel dialog, and
        // sits 15 pixels above the bottom edge.
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams((int) (dialogWidth * 0.6), (int) (dialogWidth * 0.1));

        cancelButton.setBackgroundColor(Color.parseColor("#58c556"));
        cancelParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        cancelParams.bottomMargin = (int) (dialogWidth * 0.03);
        cancelButton.setLayoutParams(cancelParams);

        cancelText = new TextView(context);

        FrameLayout.LayoutParams clp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp2.gravity = Gravity.CENTER;
        cancelText.setLayoutParams(clp2);
        cancelText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        cancelText.setTextColor(Color.parseColor("#ffffff"));
        cancelText.setText("Cancel Download");

        cancelButton.addView(cancelText);

        rootLayout.addView(cancelButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The listener reads the static field, not a local, so it acts on the dialog
                    // made by the most recent call.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                } catch (IllegalArgumentException iae) {

                } catch (Exception e) {
                    dialog = null;
                } finally {
                    // This runs whether or not dismiss threw, so every click clears the field and
                    // the banner.
                    dialog = null;
                    // The banner goes with its dialog, and no static field keeps it.
                    if (adView != null) adView.destroy();
                    adView = null;
                }
            }
        });

        adView = new AdView(context, AdConfig.bannerPlacementId, AdSize.BANNER_HEIGHT_50);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        // The 14% bottom margin clears the button, whose top is at 3% + 10% = 13% of the width;
        // for a 500-pixel dialog that is 70 against 65.
        lp.bottomMargin = (int) (dialogWidth * 0.14);
        adView.setLayoutParams(lp);
        rootLayout.addView(adView);
        // The request starts once the view is in the layout; a later cancel click destroys this
        // banner.
        adView.loadAd();

        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

        return dialog;
    }
}
