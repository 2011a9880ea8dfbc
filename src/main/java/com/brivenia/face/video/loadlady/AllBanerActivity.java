package com.brivenia.face.video.loadlady;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.brivenia.face.video.R;

/**
 * The server's banners, one a row, with a loading container until they arrive. A tap opens the
 * banner's store page.
 */
public class AllBanerActivity extends Activity {
	public static int screenWidth;
	/**
	 * Static, so BannerLoadTask can fill it.
	 */
	public static ListView bannerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_all_baner);
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		bannerView = (ListView) findViewById(R.id.list_baner);
		FrameLayout container = (FrameLayout) findViewById(R.id.layout_loading);
		new BannerLoadTask(this, container, true, null).execute();
		bannerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AllProductsActivity.openStore(AllBanerActivity.this, BannerLoadTask.bannerList.get(position).get("link"));
			}
		});
	}
}
