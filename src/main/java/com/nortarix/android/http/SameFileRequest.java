/*
 * Volley request that downloads a URL with GET, saves the response body as a file in a shared
 * cache directory and delivers that File to the listener. The first request constructed picks the
 * directory, external app storage when mounted and otherwise the internal cache, and creates it.
 * The file name is derived from the URL, so repeated downloads of one URL overwrite the same file.
 */
package com.nortarix.android.http;

import android.content.Context;
import android.os.Environment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.nortarix.android.app.SameApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SameFileRequest extends Request<File> {
    /** Default socket timeout in milliseconds */
    private static final int IMAGE_TIMEOUT_MS = 1000;

    /** Default maximum number of retries for image requests */
    private static final int IMAGE_MAX_RETRIES = 2;

    /** Default backoff multiplier for image requests */
    private static final float IMAGE_BACKOFF_MULT = 2f;

	private static final String DISK_CACHE_PATH = "/" + SameApplication.mAppName + "/amr_cache/";
	private static final String DATA_CACHE_PATH = "/amr_cache/";
	/**
	 * Shared by all requests and set by the first constructor; until then getFilePath returns a
	 * path starting with "null".
	 */
	private static String diskCachePath = null;

	private final Response.Listener<File> mListener;
	/**
	 * Serializes parsing across all instances, so only one response body is written to disk at a
	 * time.
	 */
	private static final Object sDecodeLock = new Object();

	public SameFileRequest(final String url, final Response.Listener<File> listener,
			final Response.ErrorListener errorListener)
	{
		super(Method.GET, url, new WeakReferenceErrorListener(errorListener));
		// Two retries allow at most three attempts, the 1000 ms timeout growing by the backoff
		// multiplier after each failure.
		setRetryPolicy(
				new DefaultRetryPolicy(IMAGE_TIMEOUT_MS, IMAGE_MAX_RETRIES, IMAGE_BACKOFF_MULT));
		mListener = new WeakReferenceListener<>(listener);
		if (diskCachePath == null) {
			Context context = SameApplication.sameApp.getApplicationContext();
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
					&& context.getExternalFilesDir("data") != null)
			{
				diskCachePath = context.getExternalFilesDir("data").getPath()
						+ DISK_CACHE_PATH;
			} else {
				diskCachePath = context.getCacheDir().getAbsolutePath() + DATA_CACHE_PATH;
			}
			File cacheFile = new File(diskCachePath);
			if (!cacheFile.exists()) {
				cacheFile.mkdirs();
			}
		}
	}

	@Override
	protected Response<File> parseNetworkResponse(final NetworkResponse response) {
		synchronized (sDecodeLock) {
			try {
				return doParse(response);
			} catch (OutOfMemoryError e) {
				VolleyLog.e("Caught OOM for %d byte download file, url=%s", response.data.length,
						getUrl());
				return Response.error(new ParseError(e));
			}
		}
	}

	/**
	 * The real guts of parseNetworkResponse. Broken out for readability.
	 *
	 * @param response network response
	 *
	 * @return File
	 */
	private Response<File> doParse(final NetworkResponse response) {
		byte[] data = response.data;
		String path = getFilePath(getUrl());
		File file = new File(path);
		boolean success = false;
		FileOutputStream fos = null;
		try {
			// The whole body is written at once; any IO failure leaves success false, and the
			// request fails with a ParseError carrying the response.
			fos = new FileOutputStream(path);
			fos.write(data);
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return !success
				? Response.error(new ParseError(response))
				: Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
	}

	/**
	 * send result to interface.
	 *
	 * @param response 下载得到的文件
	 */
	@Override
	protected void deliverResponse(final File response) {
		mListener.onResponse(response);
	}
	
	public static String getFilePath(final String url) {
		return diskCachePath + getCacheKey(url);
	}


	private static String getCacheKey(final String url) {
		if (url == null) {
			return "";
		}
		String extension = url.substring(url.lastIndexOf(".") + 1).replace("/", "+");
		return url.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+") + "." + extension;
	}
}
