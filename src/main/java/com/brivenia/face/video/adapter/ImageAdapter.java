/*
 * Backs a grid of images, loading each Image's path with Glide into a square cell whose side is
 * itemSize. Rows reuse inflated views through a holder kept in the view's tag. setItemSize changes
 * the size for later bindings, and clear releases the list and the context.
 */
package com.brivenia.face.video.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brivenia.face.video.R;
import com.brivenia.face.video.model.Image;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
    private static class ImageViewHolder {
        public ImageView image;
        public FrameLayout layout;
    }

    Context context;

    @Override
    public Object getItem(int position) {
        return getImage(position);
    }

    int itemSize;
    ArrayList<Image> images;
    protected LayoutInflater inflater;

    public ImageAdapter(Context context, ArrayList<Image> images, int itemSize) {
        this.itemSize = itemSize;
        this.images = images;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public Image getImage(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder;
        // The image view and cell frame are inflated and cached only when no recycled row is
        // offered.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_view_item_image_select,
                    null);
            holder = new ImageViewHolder();
            holder.image = (ImageView) convertView
                    .findViewById(R.id.image_view_image_select);
            holder.layout = (FrameLayout) convertView
                    .findViewById(R.id.layoutItem);
            convertView.setTag(holder);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }
        // The frame, not the image, gets the square size. It is reset on every bind because a
        // recycled cell may have been sized for another itemSize.
        holder.layout.getLayoutParams().width = (itemSize);
        holder.layout.getLayoutParams().height = (itemSize);
        // The placeholder drawable shows until Glide finishes loading; centerCrop fills the square
        // by cropping the longer side.
        Glide.with(context).
                load(images.get(position).path).
                placeholder(R.drawable.image_placeholder).
                centerCrop().
                into(holder.image);
        return convertView;
    }

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    /**
     * After this, getCount and getView would dereference a null images list, so the adapter must
     * not be used again.
     */
    public void clear() {
        images = null;
        context = null;
    }
}
