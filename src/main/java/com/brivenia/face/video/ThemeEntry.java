package com.brivenia.face.video;

/**
 * A frame theme of the server's list: its folder link and icon file, with ThemeItem's numbers.
 */
public class ThemeEntry {
    public String link;
    public String icon;
    public int fps;
    public int timeAni;
    public int numberFrame;
    public int durationVideo;

    public ThemeEntry(String link, String icon, int fps, int timeAni, int numberFrame, int durationVideo) {
        this.link = link;
        this.icon = icon;
        this.fps = fps;
        this.timeAni = timeAni;
        this.numberFrame = numberFrame;
        this.durationVideo = durationVideo;
    }
}
