/*
 * Splash screen: shows the app icon centered on the menu layout for one second, then opens
 * MenuActivity and finishes itself, so Back from the menu does not return here.
 */
package com.brivenia.face.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivenia.face.video.helpers.FileUtils;

public class PlashActivity extends Activity {
	public static int screenWidth, screenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.menu_layout);

		{
			Display display = getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		FrameLayout layoutRoot = (FrameLayout) findViewById(R.id.layoutRoot);
		// Icon square 40% of the screen width, e.g. 432 px on a 1080-wide display.
		ImageView btnStart = FileUtils
				.newCenteredImageView(this, 0, -(int) (screenHeight * 0.0),
						(int) (screenWidth * 0.4), (int) (screenWidth * 0.4));
		btnStart.setBackgroundResource(R.drawable.icon_app);
		layoutRoot.addView(btnStart);

		// A Handler created on the main thread runs the delayed runnable there after 1000 ms.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Left with Back before the delay is over: the menu stays closed
				if (isFinishing()) return;
				// Executed once the splash delay is over: open the menu
				Intent i = new Intent(PlashActivity.this, MenuActivity.class);
				startActivity(i);

				// close this activity
				finish();
			}
		}, 1000);
	}

}
