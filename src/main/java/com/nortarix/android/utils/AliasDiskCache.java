/*
 * An unlimited Universal Image Loader disk cache where images are first stored under a
 * caller-chosen id. aliasUriWithId then renames the stored file to the name the loader generates
 * for a URI, so later loads of that URI find it on disk.
 */
package com.nortarix.android.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AliasDiskCache extends UnlimitedDiskCache {

	public AliasDiskCache(File cacheDir) {
		super(cacheDir);

        // Bitmaps saved through save(id, bitmap) are compressed as JPEG with a 2 KB write buffer.
        bufferSize = 2 * 1024;
        compressFormat = Bitmap.CompressFormat.JPEG;
	}

	public boolean saveWithId(String id, Bitmap bitmap) throws IOException {
		return save(id, bitmap);
	}

    public boolean saveWithid(String id, String filePath) throws IOException {
        FileInputStream in = new FileInputStream(filePath);
        try {
            return save(id, in, null);
        } finally {
            // The stream is closed even when save throws.
            in.close();
        }
    }
	
	public void aliasUriWithId(String uri, String id) {
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(uri)) {
			return;
		}
		File oldFile = getFile(id);
		if (oldFile != null) {
			String newFileName = UILUtils.getFileNameGenerator()
					.generate(uri);
			File newFile = new File(oldFile.getParent(), newFileName);
			// After the rename, the file is found under the URI's key, no longer under the id.
			oldFile.renameTo(newFile);
		}
	}

}
