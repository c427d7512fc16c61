/*
 * Static helpers for checking, deleting, reading and writing local files, and for taking the
 * extension from a path or URL; text is encoded and decoded as UTF-8.
 */
package com.nortarix.android.utils;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 本地文件的读写和判断，文本一律按 UTF-8
 */
public class FileUtils {

    public static boolean isFileExist(String path) {
        // Only regular files count, so a directory path returns false.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    public static boolean deleteOneFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }

    /**
     * 带点的扩展名，例如 "http://a/b/song.mp3?x=1" 为 ".mp3"；没有扩展名时为 ""
     */
    public static String getFileSuffix(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        // Cuts at the query and then at the fragment, whichever starts earlier, so dots there are
        // ignored.
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        String p = path.substring(0, end);
        int dot = p.lastIndexOf('.');
        // A dot before the last slash belongs to a directory: "dir.v2/file" gives "".
        if (dot < 0 || dot < p.lastIndexOf('/')) {
            return "";
        }
        return p.substring(dot);
    }

    public static void writeTextFile(File file, String text) throws IOException {
        // Overwrites any existing file.
        OutputStream os = new FileOutputStream(file);
        try {
            os.write(text.getBytes("UTF-8"));
        } finally {
            os.close();
        }
    }

    public static String readTextFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads in 4 KB chunks and decodes once at the end, so multi-byte characters split
            // across chunks stay intact.
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
