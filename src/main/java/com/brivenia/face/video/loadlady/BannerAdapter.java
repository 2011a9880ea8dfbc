package com.brivenia.face.video.loadlady;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout.LayoutParams;

import com.brivenia.face.video.R;

/**
 * The banner list's rows, banner-shaped (itemWidth x itemHeight): each row's picture fills the
 * row above its name, which sits at the row's foot. Binding is BannerGridAdapter's; only the
 * grid cell's layout is replaced.
 */
public class BannerAdapter extends BannerGridAdapter {

	public BannerAdapter(Context c, String[] urls, String[] names, int itemWidth, int itemHeight) {
		super(c, urls, names, itemWidth, itemHeight);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		View name = row.findViewById(R.id.text_name);
		name.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		name.measure(0, 0);
		row.findViewById(R.id.icon).setLayoutParams(new LayoutParams(itemWidth, itemHeight - name.getMeasuredHeight()));
		return row;
	}
}
