package com.brivenia.face.video.loadlady;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmap cache bounded by the total bytes of its pixels. The access-ordered map evicts the least
 * recently used entry first.
 */
public class BitmapLruCache {

 // Synchronized access-ordered map of cached bitmaps
 private Map<String, Bitmap> cache;
 // Cache contents size
 private long size;

 // Cache max value
 private long maxSize;

 /* setup cache */
 public BitmapLruCache() {
   //use 25% of available heap size
  setMaxSize(Runtime.getRuntime().maxMemory() / 4);
  
  //Collections.synchronizedMap is used to make the keySet Thread Safe
   cache =
   Collections.synchronizedMap(
   new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
   size = 0;
 }

 public void setMaxSize(long i) {
  maxSize = i;
 }

 // Gets the Bitmap from the Map according to the Key

 public Bitmap get(String id) {
  try {
   Bitmap bitmap = null;
   if (!cache.containsKey(id))
    return null;
   // Because the map is access-ordered, get moves this entry to most recently used.
   bitmap = cache.get(id);
   return bitmap;
  } catch (NullPointerException ex) {
   // if the Bitmap does not exist then return null
   ex.printStackTrace();
   return null;
  }
 }

 //  Put the Bitmap inside the Cache Map
 public void put(String id, Bitmap bitmap) {
  try {
   // Replacing a key first subtracts the old bitmap's bytes, so each key is counted once.
   if (cache.containsKey(id))
    size -= sizeOf(cache.get(id));

   cache.put(id, bitmap);
   size += sizeOf(bitmap);
   trimToSize();
  } catch (Throwable th) {
   th.printStackTrace();
  }
 }

 private void trimToSize() {
  // Evicts from the oldest entry until the total fits. A single bitmap larger than maxSize evicts
  // everything, itself included.
  if (size > maxSize) {
   Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
   // least recently accessed item will be the first one iterated
   while (iter.hasNext()) {
    Map.Entry<String, Bitmap> entry = iter.next();
    size -= sizeOf(entry.getValue());
    iter.remove();
    if (size <= maxSize)
     break;
   }
  }
 }

 public void clear() {
  try {
  cache.clear();
   size = 0;
  } catch (NullPointerException ex) {
   ex.printStackTrace();
  }
 }

 long sizeOf(Bitmap bitmap) {
  if (bitmap == null)
   return 0;
  // Bytes per row times height. A 100 x 100 ARGB_8888 bitmap is 400 × 100 = 40,000 bytes.
  return bitmap.getRowBytes() * bitmap.getHeight();
 }

}
