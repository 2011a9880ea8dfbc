/*
 * Describes one video theme by its link and timing numbers, and resolves files inside the theme's
 * link folder, returning null when a file is absent.
 */
package com.brivenia.face.video.model;

import com.brivenia.face.video.StoragePaths;
import com.brivenia.face.video.helpers.FileUtils;

public class ThemeItem {

	public String link;
	public int fps;
	public int timeAni;
	public int numberFrame;
	public int durationVideo;
	public String name = "";
	public ThemeItem(String name, String link, int fps, int timeAni, int numberFrame, int durationVideo) {
		this.fps = fps;
		this.timeAni = timeAni;
		this.link = link;
		this.numberFrame = numberFrame;
		this.durationVideo = durationVideo;
		this.name = name;
	}
	public String getIconUrl() {
		// Prefixes the category video directory, whereas the find methods check the link as a path
		// on its own.
		return StoragePaths.getCatVideoDir() + "/" + link + "/icon_theme.png";
	}
	public String findIconPath() {
		String iconPath = link + "/icon_theme.png";
		if (!FileUtils.fileExists( iconPath)) {
			iconPath = null;//not found
		}
		return iconPath;
	}
	/* Looks for sound.wav first, then sound.mp3 */
	public String findSoundPath() {
		// Returns null only when neither sound file exists.
		String effectPath = link + "/sound.wav";
		if (!FileUtils.fileExists( effectPath)) {
			effectPath = link + "/sound.mp3";
			if (!FileUtils.fileExists( effectPath)) {
				effectPath = null;//not found
			}
		}
		return effectPath;
	}
}
