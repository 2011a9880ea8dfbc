/*
 * Loads the image file whose path arrives in the intent's "linksave" extra into the layout's
 * ImageView through Glide, in a window with no title bar.
 */
package com.brivenia.face.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows the photo saved at "linksave".
 */
public class SaveActivityPicture extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_save_picture);
		ImageView imageView = (ImageView) findViewById(R.id.image_view);
		Glide.with(this).load(getIntent().getStringExtra("linksave")).into(imageView);
	}
}
