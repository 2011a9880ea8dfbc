/*
 * Binds one album and one image into grid cells through AlbumAdapter and ImageAdapter inside a
 * bare Robolectric activity, then checks the text and sizes they set. The image cell is asked for
 * twice, the second time recycled with a new item size, so the check covers both a freshly
 * inflated cell and a reused one.
 */
package com.brivenia.face.video;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brivenia.face.video.adapter.AlbumAdapter;
import com.brivenia.face.video.adapter.ImageAdapter;
import com.brivenia.face.video.model.Image;
import com.brivenia.face.video.model.StringPair;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumImageAdapterTest extends AppTestBase {

    @Test
    public void albumsAndImagesBindIntoGridCells() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GridView grid = new GridView(activity);
        // One 120x120 photo file serves as the album's cover and as the image's path.
        String photo = MenuTest.photo(120, 120).getPath();

        ArrayList<StringPair> albums = new ArrayList<StringPair>();
        albums.add(new StringPair("Camera", photo));
        View album = new AlbumAdapter(activity, albums, 300).getView(0, null, grid);
        assertEquals("Camera", ((TextView) album.findViewById(R.id.text_view_album_name)).getText().toString());
        // The album adapter is built with 300, and the test expects 294 as the album image view's
        // width.
        assertEquals(294, album.findViewById(R.id.image_view_album_image).getLayoutParams().width);

        ArrayList<Image> images = new ArrayList<Image>();
        images.add(new Image());
        images.get(0).path = photo;
        // The image adapter starts at 200, which the first cell must take as its height.
        ImageAdapter imageAdapter = new ImageAdapter(activity, images, 200);
        View cell = imageAdapter.getView(0, null, grid);
        assertEquals(200, cell.findViewById(R.id.layoutItem).getLayoutParams().height);
        // a recycled cell keeps its holder and takes the new size
        imageAdapter.setItemSize(150);
        assertEquals(150, imageAdapter.getView(0, cell, grid).findViewById(R.id.layoutItem).getLayoutParams().width);
    }
}
