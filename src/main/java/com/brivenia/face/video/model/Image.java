package com.brivenia.face.video.model;

/**
 * A picked image; ImageAdapter loads it from path.
 */
public class Image {
    public String path;
}
