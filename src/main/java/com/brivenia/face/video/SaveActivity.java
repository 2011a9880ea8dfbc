/*
 * Reads a media path and a type flag from the launching intent and shows the file in one of the
 * layout's two views, hiding the other: Glide animates it in the ImageView when the type is 1,
 * otherwise the VideoView plays it with a MediaController.
 */
package com.brivenia.face.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bumptech.glide.Glide;

/**
 * Shows the exported video at KEY_LINK_VIDEO: a video plays on a loop, a gif (KEY_TYPE 1) is shown
 * animated.
 */
public class SaveActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because the platform refuses
		// window features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_save);
		String path = getIntent().getStringExtra("KEY_LINK_VIDEO");
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		ImageView imageView = (ImageView) findViewById(R.id.image_view);
		// A missing KEY_TYPE extra reads as 0, so it takes the video branch like any other value
		// but 1.
		if (getIntent().getIntExtra("KEY_TYPE", 0) == 1) {
			videoView.setVisibility(View.GONE);
			Glide.with(this).load(path).asGif().into(imageView);
		} else {
			imageView.setVisibility(View.GONE);
			videoView.setMediaController(new MediaController(this));
			videoView.setVideoPath(path);
			videoView.start();
		}
	}
}
