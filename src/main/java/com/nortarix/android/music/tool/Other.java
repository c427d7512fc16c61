/*
 * File filters for music scanning: readable, non-empty directories pass one, and names with a
 * listed suffix pass the other.
 */
package com.nortarix.android.music.tool;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

public class Other {

	public class ScanMusicFilterFile implements FileFilter {

		public boolean accept(File file) {

			if(file.isDirectory() && file.canRead() && file.list().length>0)
				return true;
			else return false;
		}
	}

	public class ScanMusicFilenameFilter implements FilenameFilter {

		private final static String suffixs = ".MP3.WMA.AAC.M4A";

		public boolean accept(File dir, String filename) {

			// Case-sensitive substring test: a suffix of MP3 becomes ".MP3", which the list
			// contains.
			if(suffixs.contains("."+Contsant.getSuffix(filename)))
				return true;
			else return false;
		}

	}
}
