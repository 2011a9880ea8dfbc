/*
 * Groups a theme's title, links, local path, size, source and extra data. clear sets all seven
 * fields to null.
 */
package com.brivenia.face.video;

public class ThemeRecord {
    public String title;
    public String url;
    public String thumbnailUrl;
    public LabeledValue size;
    public EmptyStub source;
    public String localPath;
    public Placeholder extra = null;

    public void clear() {
        title = null;
        url = null;
        thumbnailUrl = null;
        localPath = null;
        extra = null;
        source = null;
        size = null;
    }
}
