/*
 * Backs a grid of albums: each StringPair supplies a name (first), shown as text, and an image
 * source (second), loaded by Glide into a square view. Rows reuse inflated views through a holder
 * kept in the view's tag. Sizes come from imageSize, which setImageSize changes for later
 * bindings.
 */
package com.brivenia.face.video.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivenia.face.video.R;
import com.brivenia.face.video.model.StringPair;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {
    Context context;
    private static class AlbumViewHolder {
        public ImageView image;
        public TextView name;
    }
    @Override
    public Object getItem(int position) {
        return getAlbum( position );
    }
    /**
     * Side length in pixels from which each thumbnail's width and height are derived; it is read
     * on every getView.
     */
    int imageSize;
    protected ArrayList<StringPair> albums;
    protected LayoutInflater inflater;
    public AlbumAdapter(Context context, ArrayList<StringPair> albums, int imageSize) {
        this.imageSize = imageSize;
        this.albums = albums;
        this.context = context;
        inflater = LayoutInflater.from(this.context);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..size-1, and getItem inherits this
     * by calling through here.
     */
    public StringPair getAlbum(int position) {
        return albums.get( position );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder holder;
        // A null convertView means no recycled row is offered, so one is inflated and its two
        // child views are cached in a holder tag, letting recycled rows skip findViewById.
        if ( convertView == null ) {
            convertView = inflater.inflate( R.layout.grid_view_item_album_select, null );
            holder = new AlbumViewHolder();
            holder.image = (ImageView) convertView.findViewById( R.id.image_view_album_image );
            holder.name = (TextView) convertView.findViewById( R.id.text_view_album_name );
            convertView.setTag( holder );
        } else {
            holder = (AlbumViewHolder) convertView.getTag();
        }
        // The image takes 98% of imageSize in both dimensions, truncated: for imageSize 300 the
        // side is 294 pixels. It is set on every bind because a recycled row may carry an older
        // size.
        holder.image.getLayoutParams().width = (int) (imageSize * 0.98);
        holder.image.getLayoutParams().height = (int) (imageSize * 0.98);
        holder.name.setText( albums.get( position ).first );
        Glide.with(context).
                load( albums.get(position).second) .centerCrop().into( holder.image );
        return convertView;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * After this, albums is null, so getCount and getView would throw NullPointerException; the
     * adapter must not be queried again.
     */
    public void clear() {
        albums = null;
        context = null;
    }
}
