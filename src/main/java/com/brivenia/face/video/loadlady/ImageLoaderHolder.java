/*
 * Creates one shared ImageLoader on the first call, using that call's context; later calls return
 * it and ignore their context.
 */
package com.brivenia.face.video.loadlady;

import android.content.Context;

public class ImageLoaderHolder {
    private static ImageLoaderHolder instance;
    public static ImageLoader imageLoader;
    
    public static ImageLoader getImageLoader(Context context){
    	if(instance == null){
    		instance = new ImageLoaderHolder();
    		imageLoader = new ImageLoader(context);
    	}
    	return imageLoader;
    }
    
}
