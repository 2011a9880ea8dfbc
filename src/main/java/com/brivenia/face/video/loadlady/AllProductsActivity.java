package com.brivenia.face.video.loadlady;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import com.brivenia.face.video.R;

/**
 * The server's grid of ads, with a loading container until they arrive. A tap opens the ad's
 * store page. The menu's Back leads here, so Back here closes the app.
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
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openStore(AllProductsActivity.this, AdLoadTask.adList.get(position).get("link"));
			}
		});
	}

	@Override
	public void onBackPressed() {
		ActivityCompat.finishAffinity(this);
	}

	/**
	 * The store page of the app whose package is link; a toast where nothing can open it.
	 */
	static void openStore(Activity activity, String link) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link)));
		} catch (Exception e) {
			Toast.makeText(activity, "Can't open the store", Toast.LENGTH_SHORT).show();
		}
	}
}
