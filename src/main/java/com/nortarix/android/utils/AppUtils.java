/*
 * Finds the native MP3 encoder library, checks it against an expected MD5 digest, and can extract
 * it from the installed APK into app-private storage. initEnginePaths drives the flow. It points
 * the shared static path ENGINE_MP3LAME_ABS at the lib directory, then falls back to a libs
 * directory. If the check still fails there, it runs fixEngineLibs on a background thread, which
 * unzips matching entries and checks again through checkLibs. Because checkLibs reads only that
 * static field, the path must be set before each check. The digest helpers turn file, byte and
 * string content into hex text.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppUtils {

	private static final String TAG = "AppUtils";
	
	/**
	 * Written only by the background extraction in initEnginePaths, which stores whether
	 * fixEngineLibs succeeded; the other paths leave it at its initial false.
	 */
	public static boolean sLibStatusOk = false;
	
	/**
	 * The single library path checkLibs verifies; setEngineLibPaths replaces it.
	 */
	public static String ENGINE_MP3LAME_ABS = "/data/data/com.nortarix.android/lib/libmp3lame.so";
	
	/**
	 * The directory must end with a slash, since the file name is simply appended:
	 * "/data/data/p/libs/" gives "/data/data/p/libs/libmp3lame.so".
	 */
	public static void setEngineLibPaths(String libsDir) {
		ENGINE_MP3LAME_ABS = libsDir + "libmp3lame.so";
	}

    /**
     * Tries suffixes 1 to 99 in two passes and returns null if neither finds anything. A matching
     * base.apk from the second pass overrides any result of the first.
     */
    private static String getPackagePath(String packageName) {

		String apkPath = null;
		String prefix = "/data/app/" + packageName;
		for (int i = 1; i < 100; i++) {
    		File file = new File(prefix + "-" + i + ".apk");
    		if (file.exists()) {
    			apkPath = file.getAbsolutePath();
    			break;
    		}
    	}
		LogUtils.d(TAG, "getPackagePath() .apk apkPath = " + apkPath);
    	for (int i = 1; i < 100; i++) {
    		File dir = new File(prefix + "-" + i);
    		// Stops at the first existing numbered directory even when it holds no base.apk, so a
    		// later directory is never examined.
    		if (dir.exists() && dir.isDirectory()) {
    			File baseApk = new File(dir, "base.apk");
    			if (baseApk.exists()) {
    				apkPath = new File(dir, "base.apk").getAbsolutePath();
    			}
    			break;
    		}
    	}
		LogUtils.d(TAG, "getPackagePath() dir apkPath = " + apkPath);
    	return apkPath;
    }
	
	/**
	 * The directory listing at the start only writes log output; the return value depends solely
	 * on the digest comparison that follows.
	 */
	public static boolean checkLibs() {
		boolean result = true;
		File libDir = new File("/data/data/com.nortarix.android/libs");
		if (libDir.exists() && libDir.isDirectory()) {
			File[] child = libDir.listFiles();
			if (child != null && child.length > 0) {
				for (int i=0;i<child.length;i++) {
					LogUtils.d(TAG, "checkLibs child = " + child[i].getAbsolutePath());
				}
			}
			LogUtils.d(TAG, "checkLibs com.nortarix.android/lib/ child count = 0");
		} else {
			LogUtils.d(TAG, "checkLibs /data/data/com.nortarix.android/lib/ " + libDir.exists() 
					+ ", file ?= " + libDir.isFile() + ", dir ?= " +libDir.isDirectory());
		}
		
		// Paths and expected digests are parallel arrays matched by index, so an entry added to
		// one needs a partner in the other.
		String[] checkLibs = new String[]{ENGINE_MP3LAME_ABS};
		String[] md5Libs = new String[]{""};
		int index = 0;
		boolean arrayResult = true;
		for (String path : checkLibs) {
			File libFile = new File(path);
			// Reset for each path, so a missing file or a digest mismatch stops the loop through
			// the break below.
			result = false;
			if (libFile.exists() && libFile.isFile()) {
				try {
					Log.e(TAG, "checkLibs: " + path + " = " + fileMD5(path));
					// byteArrayToHex emits upper-case hex, so the comparison ignores case.
					if (md5Libs[index].equalsIgnoreCase(fileMD5(path))) {
						result = true;
					}
				} catch (IOException error) {
					// A read failure leaves result false, which counts as a failed check.
					LogUtils.e(TAG, null, error);
				}
			}
			if (!result) {
				arrayResult = false;
				break;
			}
			index++;
		}
		result = result && arrayResult;
		LogUtils.d(TAG, "checkLibs result = " + result);
		return result;
	}
	
	/**
	 * Returns true only if the APK is found, every entry whose name starts with libsPrefixName is
	 * copied into /data/data/<package>/<fixPrefixPath>, and checkLibs then passes. Any exception
	 * during extraction makes it return false.
	 */
	public static boolean fixEngineLibs(String packageName, String fixPrefixPath, String libsPrefixName) {
		boolean result = false;
		String srcApk = getPackagePath(packageName);
		LogUtils.d(TAG, "srcApk " + srcApk);
		if (!TextUtils.isEmpty(srcApk)) {
			String dest = "/data/data/" + packageName + "/" + fixPrefixPath;
			ZipInputStream zis = null;
			try {
				zis = new ZipInputStream(new FileInputStream(new File(srcApk)));
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					String filename = entry.getName();
					if (entry.isDirectory()) {
						LogUtils.d(TAG, "isDirectory" + filename);
					} else if (filename.startsWith(libsPrefixName)) {
						LogUtils.d(TAG, filename);
						File targetDir = new File(dest);
						if (!targetDir.exists()) {
							boolean success = targetDir.mkdirs();
							LogUtils.d(TAG, "mkdirs() " + success + targetDir.getAbsolutePath());
						}
						// Drops the entry's directories, so "lib/armeabi-v7a/libmp3lame.so" is
						// written as "libmp3lame.so" directly in the target directory.
						filename = getFileName(filename);
						LogUtils.d(TAG, filename);
						File outFile = new File(targetDir, filename);
						FileOutputStream fos = new FileOutputStream(outFile);
						try {
						byte[] buffer = new byte[4096];
					    int len;
					    // The zip stream returns -1 at the end of the current entry, not of the
					    // archive, so this copies one file per matching entry.
					    while ((len = zis.read(buffer)) != -1){
					        fos.write(buffer, 0, len);
					        fos.flush();
					    }
						} finally {
					    fos.close();
						}
					    LogUtils.d(TAG, "save " + outFile.getAbsolutePath());
					}
				}
				result = true;
			} catch (Exception e) {
				LogUtils.e(TAG, null, e);
			} finally {
				Util.closeSilently(zis);
			}
			LogUtils.d(TAG, "fixEngineLibs " + result);
			if (result) {
				// The extracted file is verified only through ENGINE_MP3LAME_ABS, so callers must
				// point it at the extraction directory first, as initEnginePaths does.
				result = checkLibs();
			}
			LogUtils.d(TAG, "checkLibs " + result);
		}
		return result;
	}
	
	public static void initEnginePaths(final Context context) {
		final String packageName = context.getPackageName();
		setEngineLibPaths("/data/data/" + packageName + "/lib/");
		if (!AppUtils.checkLibs()) {
			// Switched before the checks below so that both the check and the later extraction use
			// the libs directory.
			setEngineLibPaths("/data/data/" + packageName + "/libs/");
			// The stored flag skips extraction only when the earlier extraction succeeded and the
			// file still passes the digest check.
			if (isLibsFixed(context) && AppUtils.checkLibs()) {
				initEngineAfterCheck(context);
			} else {
				// Unzipping runs off the calling thread. initEngineAfterCheck is therefore called
				// later from this thread rather than before initEnginePaths returns.
				new Thread("initEnginePaths") {
					@Override
					public void run() {
						long consume = System.currentTimeMillis();
						if (!AppUtils.checkLibs()) {
							boolean fixed = AppUtils.fixEngineLibs(packageName, "libs", "lib/armeabi-v7a");
							setLibsFixed(context, fixed);
							sLibStatusOk = fixed;
						}
						AppUtils.initEngineAfterCheck(context);
						consume = System.currentTimeMillis() - consume;
						LogUtils.e(TAG, "initEnginePaths consume " + consume + " = " + sLibStatusOk);
					}
				}.start();
			}
		} else {
			initEngineAfterCheck(context);
		}
	}
	
	private static boolean isLibsFixed(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("libfixed", false);
	}
	
	private static void setLibsFixed(Context context, boolean result) {
		// commit writes synchronously, so the flag is on disk before the thread moves on.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("libfixed", result).commit();
	}
	
	private static void initEngineAfterCheck(Context context) {
		
	}
	
	
	/**
	 * 把字节数组转换成16进制字符串
	 */
	public static String byteArrayToHex(byte[] byteArray) {
		// 首先初始化一个字符数组，用来存放每个16进制字符
		char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		// new一个字符数组，这个就是用来组成结果字符串的（解释一下：一个byte是八位二进制，也就是2位十六进制字符（2的8次方等于16的2次方））
		char[] resultCharArray =new char[byteArray.length * 2];
		// 遍历字节数组，通过位运算（位运算效率高），转换成字符放到字符数组中去
		int index = 0;
		for (byte b : byteArray) {
			// The byte is sign-extended to int, then shifted and masked. For byte 0xAB (-85),
			// 0xFFFFFFAB >>> 4 & 0xf is 0xA, and 0xAB & 0xf is 0xB, giving "AB".
			resultCharArray[index++] = hexDigits[b>>> 4 & 0xf];
			resultCharArray[index++] = hexDigits[b& 0xf];
		}
		// 字符数组组合成字符串返回
		return new String(resultCharArray);
	}

	/**
	 * Streams the file through a DigestInputStream, so the digest builds up while reading without
	 * holding the whole file in memory. The result is upper-case hex, or "NSAE" when MD5 is
	 * unavailable.
	 */
	public static String fileMD5(String inputFile) throws IOException {
		// 缓冲区大小
		int bufferSize = 256 * 1024;
		FileInputStream fileInputStream = null;
		DigestInputStream digestInputStream = null;
		String result = "";
		try {
			// 拿到一个MD5转换器
			MessageDigest messageDigest =MessageDigest.getInstance("MD5");
			// 使用DigestInputStream
			fileInputStream =new FileInputStream(inputFile);
			digestInputStream =new DigestInputStream(fileInputStream,messageDigest);
			// read的过程中进行MD5处理，直到读完文件
			byte[] buffer =new byte[bufferSize];
			while (digestInputStream.read(buffer) > 0);
			// 获取最终的MessageDigest
			messageDigest = digestInputStream.getMessageDigest();
			// 拿到结果，也是字节数组，包含16个元素
			byte[] resultByteArray = messageDigest.digest();
			// 同样，把字节数组转换成字符串
			result = byteArrayToHex(resultByteArray);
		} catch (NoSuchAlgorithmException e) {
			LogUtils.e("fileMD5", "NoSuchAlgorithmException", e);
			// A marker string instead of a digest, so callers comparing digests see a mismatch.
			result = "NSAE";
		} finally {
			// Catching Exception here also covers a stream still null because opening the file
			// threw.
			try {
				digestInputStream.close();
			} catch (Exception e) {
				LogUtils.e("fileMD5", "Exception", e);
			}
			try {
				fileInputStream.close();
			} catch (Exception e) {
				LogUtils.e("fileMD5", "Exception", e);
			}
		}
		return result;
	}
	
	/**
	 * Upper-case hex of the bytes' digest, or null when MD5 is unavailable.
	 */
	public static String stringMD5(byte[] inputByteArray) {
		try {
			MessageDigest messageDigest =MessageDigest.getInstance("MD5");
			messageDigest.update(inputByteArray);
			byte[] resultByteArray = messageDigest.digest();
			return byteArrayToHex(resultByteArray);
		} catch (NoSuchAlgorithmException e) {
			LogUtils.e(TAG, "can't find MD5 alg");
			return null;
		}
	}
	
	/**
	 * Returns lower-case hex, unlike fileMD5 and stringMD5, or "" when MD5 cannot be obtained.
	 */
	public static String MD5(String inStr) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			LogUtils.d(TAG, e.toString());
			return "";
		}
		char[] charArray = inStr.toCharArray();
		byte[] byteArray = new byte[charArray.length];
		for (int i = 0; i < charArray.length; i++) {
			// Keeps only the low 8 bits of each char: 'é' (U+00E9) becomes 0xE9, and higher
			// characters lose their upper byte.
			byteArray[i] = (byte) charArray[i];
		}
		byte[] md5Bytes = md5.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			int val = ((int) md5Bytes[i]) & 0xff;
			// Pads single-digit values, so a digest byte 0x05 gives "05" and the result is always
			// 32 characters.
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}
	
    /**
     * Returns the text after the last slash, or null for null input or a path with no slash;
     * "a/b.so" gives "b.so".
     */
    public static String getFileName(String path) {
        String result = null;
        if (path != null) {
        	int index = path.lastIndexOf( "/" );
            if( index != -1 ) {
            	result = path.substring(index+1, path.length());
            }
        }
        return result;
    }
}
