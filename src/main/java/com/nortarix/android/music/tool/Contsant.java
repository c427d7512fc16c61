/*
 * Holds a helper that extracts a file name's extension.
 */
package com.nortarix.android.music.tool;

import java.util.Locale;

public class Contsant {

	/**
	 * 文件名的后缀（不带点，大写），例如 "a.mp3" 得到 "MP3"。没有后缀时返回 null，
	 * 这样 ScanMusicFilenameFilter 不会把没有后缀的文件当成音乐
	 */
	public static String getSuffix(String fileName) {
		if (fileName == null) {
			return null;
		}
		int index = fileName.lastIndexOf('.');
		// A trailing dot such as "a." gives null, as does a name with no dot. For "a.b.mp3" the
		// last dot wins, giving "MP3".
		if (index < 0 || index == fileName.length() - 1) {
			return null;
		}
		return fileName.substring(index + 1).toUpperCase(Locale.US);
	}
}
