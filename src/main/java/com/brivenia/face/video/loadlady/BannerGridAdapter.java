/*
 * Supplies grid cells built from parallel arrays of image URLs and names, each cell an item_frame
 * view sized to itemWidth by itemHeight. Inside a cell the icon and label are placed by fractions
 * of itemWidth, and each icon image is handed to an ImageLoader made from the application context.
 */
package com.brivenia.face.video.loadlady;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivenia.face.video.R;

public class BannerGridAdapter extends BaseAdapter {
	
	private Context context;
    /**
     * Static, so each new adapter replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;
    private String[] urls;
    private String[] names;
    int itemWidth;
    int itemHeight;
    public ImageLoader imageLoader;
    
    public BannerGridAdapter(Context c, String[] urls, String[] names, int itemWidth, int itemHeight){
    	context = c;
    	this.urls = urls;
    	this.itemWidth = itemWidth;
    	this.itemHeight = itemHeight;
    	this.names = names;
    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	imageLoader=new ImageLoader(context.getApplicationContext());
    }
    
    @Override
	public int getCount() {
		// The count comes from urls, so names must be at least as long or getView fails at the
		// last positions.
		return urls.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
        // A recycled view is reused as is; its sizes and layout params are all set again below, so
        // values left from another position do not remain.
        if(convertView==null)
            vi = inflater.inflate(R.layout.item_frame, null);
        
        FrameLayout frame = (FrameLayout)vi.findViewById(R.id.layout_item);
        frame.getLayoutParams().width = itemWidth;
        frame.getLayoutParams().height = itemHeight;
        
        ImageView thumb_image=(ImageView)vi.findViewById(R.id.icon);
        TextView textView = (TextView)vi.findViewById(R.id.text_name);
        textView.setText(names[position]);
        textView.setTextColor(Color.BLACK);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity=Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // The label sits below the icon, which starts at 9% of itemWidth and is 82% tall; with
        // itemWidth 320 the icon spans 28 to 290 and the label starts at 297.
        params.topMargin = (int) ((double)itemWidth * 0.93);
        textView.setLayoutParams(params);
        LayoutParams icon_params = new LayoutParams((int) ((double)itemWidth * 0.82), (int) ((double)itemWidth * 0.82));
        icon_params.topMargin = (int) ((double)itemWidth * 0.09);
        icon_params.gravity = Gravity.CENTER_HORIZONTAL;
        thumb_image.setLayoutParams(icon_params);             
        imageLoader.displayImage(urls[position], thumb_image, itemWidth);
        return vi;
	}

}
