package com.brivenia.face.video.loadlady;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.brivenia.face.video.R;

/**
 * The server's grid of ads, with a loading container until they arrive.
 */
public class AllProductsActivity extends Activity {
	public static int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_all_products);
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		GridView gridView = (GridView) findViewById(R.id.grid_products);
		FrameLayout container = (FrameLayout) findViewById(R.id.layout_loading);
		new AdLoadTask(this, gridView, container, true, null).execute();
	}
}
