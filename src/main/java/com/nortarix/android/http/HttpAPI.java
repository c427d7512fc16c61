/*
 * Wraps Volley into one request layer: callers go through HttpAPIShortcuts or a Protocol, which
 * call the static request() to build a State, a VolleyListener and an APIRequest, answer GETs from
 * MemoryCache when the cache control allows, and otherwise queue the request on one lazily built
 * shared RequestQueue. Volley then calls VolleyListener.onResponse or onErrorResponse, which reads
 * the JSON envelope (code, detail or error, success, data or results, actions), writes GET results
 * to MemoryCache, posts remote actions on EventBus and reports through listenerResultAndDone.
 * Caller-facing callbacks arrive as onSuccessRaw/onSuccess or onFail, then onDone last, with
 * Listener.state set only for the length of each call. Special param keys that begin with "|"
 * carry a raw body, extra headers, file parts and a timeout rather than form fields.
 */
package com.nortarix.android.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ApiV3ResponseError;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ErrorDto;
import com.nortarix.android.bean.RemoteActionDto;
import com.nortarix.android.bean.UploadResultDto;
import com.nortarix.android.cache.ConfigCache;
import com.nortarix.android.cache.MemoryCache;
import com.nortarix.android.event.RemoteActionEvent;
import com.nortarix.android.newhttp.HTTPSTrustManager;
import com.nortarix.android.newhttp.HttpUtils_2;
import com.nortarix.android.upload.CustomMultiPartEntity;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.VersionUtils;
import com.sina.weibo.sdk.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Holds static entry points plus nested types; the request queue, the header strings and the Gson
 * instance are static, so every caller in the process shares them.
 */
public final class HttpAPI {

	public static final String TAG = "HttpAPI";
	
	/**
	 * STYLE_BLOCKED with a non-null context makes request() show the loading dialog that
	 * State.collapseProcess dismisses, and it also lets Listener.onFail toast generic network
	 * errors for GET requests.
	 */
	public static final int STYLE_TRANSPARENT = 0;
	public static final int STYLE_BLOCKED = 1;
	
	/**
	 * Negative codes are local failure codes handed to Listener.onFail where an HTTP status would
	 * go; onErrorResponse replaces them with the HTTP status whenever the response carries a
	 * nonzero one.
	 */
	public static final int ERROR_CODE_HTTP_ERROR = -999;
	public static final int ERROR_CODE_HTTP_TIMEOUT = -996;
	public static final int ERROR_CODE_UPLOAD_PHOTO_NOT_EXISTS = -895;
	public static final int ERROR_CODE_UPLOAD_AUDIO_NOT_EXISTS = -850;
	public static final int ERROR_CODE_UPLOAD_PHOTO_BITMAP_NULL = -896;
	public static final int ERROR_CODE_UPLOAD_TMP_FILE_NOT_CREATED = -899;
	public static final int ERROR_CODE_UPLOAD_PHOTO_TOO_BIG_PROCESSOR_ERROR = -894;
	public static final int ERROR_CODE_UPLOAD_TMP_FILE_WRITE_FAIL = -898;
	public static final int ERROR_CODE_UPLOAD_PHOTO_COMPRESS_FAIL = -897;
	public static final int ERROR_CODE_NO_CACHE = -997;
	public static final int ERROR_CODE_PARSE_ERROR = -998;
	public static final int ERROR_CODE_NULL_RESULT = -995;
	public static final int ERROR_CODE_INVALID_RESULT = -994;
	/**
	 * Cache controls are passed as cacheTimeInMilliSeconds to request(): -2 answers only from
	 * cache, -1 uses a cached entry of any age and otherwise fetches, 0 skips the cache, and a
	 * positive value is the largest accepted cache age in ms.
	 */
	public static final int CACHE_CONTROL_CACHE_ONLY = -2;
	public static final int CACHE_CONTROL_REQUEST_IF_NO_CACHE = -1;

	public static final int CACHE_CONTROL_NO_CACHE = 0;
	/**
	 * Param key whose value, parsed as whole milliseconds, replaces the default timeout in
	 * setRequestTimeout; APIRequest drops it from the body because it begins with "|".
	 */
	public static final String REQUEST_TIMEOUT_KEY = "|TIMEOUT|";

	/**
	 * Timeouts in ms for GET, for POST without files and for file uploads; TIME_OUT_POST also
	 * bounds how long getDTOBlocking waits off the main thread.
	 */
	private static int TIME_OUT_GET = 3200;
	private static int TIME_OUT_POST = 12000;
	private static int TIME_OUT_FILE = 300000;


	static Field field_RequestQueue_mCurrentRequests;
	static Field field_RequestQueue_mWaitingRequests;
	static boolean fieldInited_RequestQueue = false;
	/**
	 * Filled on first use by getAppChannelName and getMachineInfo; null means not yet computed,
	 * and afterwards the stored value is reused without re-reading the device.
	 */
	static String appChannelName = null;
	static String machineInfo = null;
	static Gson gson = GsonHelper.getGson();


	/**
	 * Appended to each "request begin" log line; it adds nothing to the text because it returns an
	 * empty string.
	 */
	static String getReqestDebugInfo(Request<?> r) {
		return "";
	}

	public static final String COMMON_NETWORK_ERROR = "网络错误";

	/**
	 * show() runs before setContentView so the AlertDialog has built its window content before the
	 * loading layout replaces it; if either call throws, the error is logged and the dialog is
	 * still returned, so the caller may keep a dialog that is not showing.
	 */
	public static Dialog createLoadingDialog(@NonNull Context ctx) {

		Dialog dialog = new AlertDialog.Builder(ctx).create();
		final Window mwindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mwindow.getAttributes();
		lp.x = 0;// 新位置X坐标
		lp.y = -200;// 新位置Y坐标
		mwindow.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(false);
		
		try {
			dialog.show();
			dialog.setContentView(R.layout.general_loading_progress);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e(TAG, "createLoadingDialog", e);
		}

		return dialog;

	}

	/**
	 * Per-request record shared by the caller, the VolleyListener and the keyed-request map; its
	 * done and canceled flags decide whether HttpAPIShortcuts treats a keyed request as still
	 * running.
	 */
	public static class State<T> {

		/**
		 * Set by cancel and cleared by start; the delayed-start runnable in request() checks it so
		 * a request cancelled during its delay is never queued.
		 */
		public boolean canceled;
		
		/**
		 * The key under which HttpAPIShortcuts stores this State in its keyed map; request() sets
		 * it to null for answers served from cache.
		 */
		public Object key;
		public String customValue;

		/**
		 * The URL template as given to request(), before Urls.getRealUrl; the memory-cache key and
		 * the API/chat URL checks in onResponse are built from it.
		 */
		public String originURL;

		public Request<String> request;

		/**
		 * Set when a response, an error, a cache answer or cancel ends the request; keyed requests
		 * compare it to decide whether a new call with the same key may start.
		 */
		public boolean done;

		/**
		 * Weak, so a loading dialog whose window has gone away can be collected; collapseProcess
		 * tolerates a cleared reference.
		 */
		public WeakReference<Dialog> httpProcess;

		/**
		 * Exactly one of listener and listenerStrong is set by request(), depending on
		 * strongReference; getListener prefers the strong one.
		 */
		public WeakReference<Listener<T>> listener;
		public Listener<T> listenerStrong;
		public int method;
		
		/**
		 * True only for GET (see canCache); onResponse writes the parsed result to MemoryCache
		 * only when this is set.
		 */
		public boolean writeCache;

		/**
		 * When true, doParseData treats the whole response as the data instead of reading code,
		 * detail and data out of an envelope.
		 */
		public boolean isLegacyProtocol;

		//标记当前请求是否需要处理 Actions
		public boolean mHandleActions = false;
		/**
		 * Set by onResponse once the actions event has been posted on EventBus.
		 */
		public boolean mHasHandledActions = false;

		public Map<String, String> getOriginParams() {
			return originParams;
		}

		public Map<String, String> originParams;
		/**
		 * Kept so Listener.onFail can read the error body when no detail text was parsed.
		 */
		public VolleyError volleyError;

		public Class<?> dtoClass;
		public long startTime;
		public String responseBody;
		public int style;
		
		/**
		 * The weak reference may return null after collection; callers then log "weakReference
		 * broken" and skip the callbacks.
		 */
		public Listener<T> getListener() {
			if (listenerStrong == null) {
				if (listener == null) {
					return null;
				} else {
					return listener.get();
				}
			} else {
				return listenerStrong;
			}
		}

		/**
		 * Before request() has built the APIRequest, and for cache answers, this falls back to the
		 * template URL.
		 */
		public String getUrl() {
			return request == null ? originURL : request.getUrl();
		}

		/**
		 * Errors from dismiss are logged and ignored so the response path carries on to the
		 * listener callbacks.
		 */
		public void collapseProcess() {
			if (httpProcess == null) {
				return;
			}
			Dialog hp = httpProcess.get();
			if (hp != null) {
				try {
					hp.dismiss();
				} catch (Throwable e) {
					// ONLY DISMISS ...
					LogUtils.e(TAG, "collapseProcess", e);
				}
			}
		}

		/**
		 * Does nothing when no APIRequest was built; resets canceled and done so a State can be
		 * started again, then queues the request on the shared queue. The cast to APIRequest holds
		 * for requests built by request(), which always creates an APIRequest.
		 */
		public void start() {
			if (request != null) {
				startTime = System.currentTimeMillis();
				if (request.getUrl().toLowerCase().startsWith("https")) {
					HTTPSTrustManager.allowAllSSL();
				}
				canceled = false;
				done = false;
				getRequestQueue().add(request);
				if (SameApplication.OPEN_LOG) {
					APIRequest<T> r = (APIRequest<T>)request;
					LogUtils.i(TAG, String.format("request begin: %s %s %s", request.getUrl(), r.getBodyForDebug(), HttpAPI.getReqestDebugInfo(request)));
				} else {
					LogUtils.i(TAG, String.format("request begin: %s %s", request.getUrl(), HttpAPI.getReqestDebugInfo(request)));
				}
			}
		}
		
		/**
		 * done and canceled are set first so a pending delayed start skips the request; clearing
		 * both listener references means any late callback finds no listener, and the loading
		 * dialog is dismissed before Volley's cancel.
		 */
		public void cancel() {
			done = true;
			canceled = true;
			if (request != null)
				LogUtils.i(TAG, "cancel request: " + request.getUrl());
			if (listener != null) {
				listener.clear();
			}
			listenerStrong = null;
			if (httpProcess != null) {
				collapseProcess();
				httpProcess.clear();
			}
			if (request != null)
				request.cancel();
		}

	}

	/**
	 * One instance per request acts as both Volley success and error listener; the parse fields
	 * below are scratch state for a single response, so an instance must not be shared between
	 * requests.
	 */
	public static class VolleyListener<T> implements Response.Listener<String>, Response.ErrorListener {

		State<T> state;
		static Gson gson = GsonHelper.getGson();

		public void setState(State<T> s) {
			state = s;
		}

		/**
		 * The code starts at ERROR_CODE_HTTP_ERROR, becomes ERROR_CODE_HTTP_TIMEOUT for a
		 * TimeoutError, and is replaced by any nonzero HTTP status; for example a 404 with a body
		 * yields code 404 even if the error was also a timeout type.
		 */
		@Override
		public void onErrorResponse(VolleyError error) {

			if (state == null) {
				LogUtils.e(TAG, "onErrorResponse but state is null");
				return;
			}

			state.done = true;
			state.collapseProcess();

			int code = ERROR_CODE_HTTP_ERROR;
			if (error != null) {
				if (error instanceof TimeoutError) {
					code = ERROR_CODE_HTTP_TIMEOUT;
				}
				if (error.networkResponse != null && error.networkResponse.statusCode != 0) {
					code = error.networkResponse.statusCode;

                }
            }

            // The body is decoded as UTF-8 only for logAPIError; with no body the logged content
            // is an empty string.
            String rawContent = null;
            if (error != null) {
                try {
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        rawContent = new String(error.networkResponse.data, "UTF-8");
                    } else {
                        rawContent = "";
                    }
                } catch (UnsupportedEncodingException e1) {

                }
            }
            if (error != null) {
                LogUtils.logAPIError(state, error.networkResponse, rawContent, null);
                state.volleyError = error;
            }

			// The message comes from a JSON body's "detail" string or, failing that, an "error"
			// object's message; a body that is not a JSON object leaves it null, and the parse
			// exception is swallowed.
			String errMsg = null;
			if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
				String errorBody = new String(error.networkResponse.data).trim();
				try {
					JsonObject apiJson = new JsonParser().parse(errorBody).getAsJsonObject();
					if (apiJson != null) {
						if (apiJson.has("detail")) {
							JsonElement je = apiJson.get("detail");
							errMsg = je.getAsString();
						} else if (apiJson.has("error") && apiJson.get("error").isJsonObject()) {
							ApiV3ResponseError apiV3ResponseError = gson.fromJson(apiJson.getAsJsonObject("error"), ApiV3ResponseError.class);
							LogUtils.i(TAG, "onErrorResponse V3 接口错误: " + state.getUrl() + " error: " + apiV3ResponseError.message);
							errMsg = apiV3ResponseError.message;
						}
					}
				} catch (Exception e) {
				}
			}


			// A 403 logs the user out with the server message before the listener hears of the
			// failure.
			if (code == 403) {
				// auth error
				SameApplication.sameApp.logout(true, errMsg);
			}
			// state is placed on the listener only for the onFail and onDone calls so
			// Listener.onFail can read state.volleyError, then reset to null.
			Listener<T> listener = state.getListener();
			if (listener != null) {
				listener.state = state;
				listener.onFail(code, errMsg);
				listener.onDone();
				listener.state = null;
			} else {
				LogUtils.e(TAG, "weakReference broken: on response, error");
			}

		}
		
		/**
		 * Scratch results written by doParseData and read by onResponse after parseData returns;
		 * parseCode 0 means success and any other value is the failure code handed to onFail.
		 */
		int parseCode = 0;
		Throwable parseError = null;
		String parseDetail = null;
		String parseSuccessDetail = null;
		boolean parseIsArray = false;
		JsonElement parseDataJsonElement;
		
		/**
		 * Adds checks on top of doParseData: a null result for a strict BaseDto subclass with code
		 * 0 becomes ERROR_CODE_NULL_RESULT, and a BaseDto whose check() fails, or a list holding a
		 * null or failing item, becomes ERROR_CODE_INVALID_RESULT with a null result. For example,
		 * a list [validDto, null] yields -994 and null; plain BaseDto may be null without error.
		 */
		public T parseData(String raw, Class<?> itemClass, Request<String> request, boolean isSaveCache, RemoteActionEvent remoteActionEvent) {

			T initData = doParseData(raw, itemClass, request, isSaveCache, remoteActionEvent);
			if (initData == null) {
				if (BaseDto.class != itemClass && BaseDto.class.isAssignableFrom(itemClass) && parseCode == 0) {
					parseCode = ERROR_CODE_NULL_RESULT;
				}
			} else if (initData instanceof BaseDto && !((BaseDto) initData).check()) {
				parseCode = ERROR_CODE_INVALID_RESULT;
				initData = null;
			} else if (initData instanceof List) {
				for (Object item : (List<?>) initData) {
					if (item == null || (item instanceof BaseDto && !((BaseDto) item).check())) {
						parseCode = ERROR_CODE_INVALID_RESULT;
						initData = null;
						break;
					}
				}
			}

			return initData;
		}
		
		@SuppressWarnings("unchecked")
		T doParseData(String raw, Class<?> itemClass, Request<String> request, boolean isSaveCache, RemoteActionEvent remoteActionEvent) {
			// An empty body returns null and leaves parseCode as it was, so parseData decides
			// whether that is an error.
			if (StringUtils.isEmpty(raw)) {
				LogUtils.i(TAG, "Response 是空的: " + request.getUrl());
				return null;
			}
			try {
				// A String dto class gets the raw body unchanged, skipping JSON parsing and the
				// BOM strip.
				if (itemClass == String.class) {
					return (T) raw;
				}

				// 清除字符串开头的 BOM
				if (raw.length() >= 3 && "\u00ef\u00bb\u00bf".equals(raw.substring(0,3))) {
					raw = raw.substring(3);
				}

				JsonElement je = new JsonParser().parse(raw);

				JsonObject jo = null;
				// In whole-body mode an object becomes one itemClass instance and an array becomes
				// a list of itemClass; a primitive or JSON null throws and is reported as a parse
				// error.
				if (isSaveCache) {
					parseSuccessDetail = null;
					parseDataJsonElement = je;
					if (je.isJsonObject()) {
						return (T) gson.fromJson(je, itemClass);
					} else if (je.isJsonArray()) {
						JsonArray array = je.getAsJsonArray();
						int len = array.size();
						List<Object> list = new ArrayList<Object>(len);
						for (int i = 0; i < len; ++i) {
							list.add(gson.fromJson(array.get(i), itemClass));
						}
						parseIsArray = true;
						return (T) list;
					} else {
						if (request != null)
							throw new Exception("data not object nor array: " + request.getUrl());
						else
							throw new Exception("error paring cached data");
					}
				} else {
					// getAsJsonObject throws for a top-level array or primitive, which the catch
					// below turns into ERROR_CODE_PARSE_ERROR.
					jo = je.getAsJsonObject();
					if (jo.has("code")) {
						parseCode = jo.get("code").getAsInt();
					}

					// With a nonzero code the "detail" string, or else the "error" object's
					// message, becomes the failure text, and "data" is not read at all.
					if (parseCode != 0) {
						if (jo.has("detail")) {
							JsonElement je2 = jo.get("detail");
							parseDetail = je2.getAsString();
						} else if (jo.has("error")) {
							ApiV3ResponseError apiV3ResponseError = gson.fromJson(jo.getAsJsonObject("error"), ApiV3ResponseError.class);
							LogUtils.i(TAG, "V3 接口的错误: " + state.getUrl() + " error: " + apiV3ResponseError.message);
							parseDetail = apiV3ResponseError.message;
						}
					}

					if (jo.has("actions") && remoteActionEvent != null) {
						if (request.getMethod() == Request.Method.POST || state.mHandleActions) {
							remoteActionEvent.mData = gson.fromJson(jo.get("actions").getAsJsonObject(), RemoteActionDto.class);
							if (remoteActionEvent.mData != null && TextUtils.isEmpty(remoteActionEvent.mData.id)) {
								remoteActionEvent.mData.id = Uri.parse(request.getUrl()).getPath();
							}
						}
					}

					// The "success" string becomes the detail passed to onSuccess, which toasts it
					// when non-empty.
					if (parseCode == 0) {
						if (jo.has("success")) {
							JsonElement je2 = jo.get("success");
							parseSuccessDetail = je2.getAsString();
						}
						// A "data" that is not an object is swapped for "results" when that key
						// exists, so {"data":[], "results":[...]} parses the results array. A body
						// without "data" returns null with code 0.
						if (jo.has("data")) {
							JsonElement je2 = jo.get("data");
							if (!je2.isJsonObject() && jo.has("results")) {
								//chat和same api 处理
								je2 = jo.get("results");
							}
							parseDataJsonElement = je2;
							// An object becomes one dto that also keeps its JSON element when it
							// is a BaseDto, an array becomes a list, and JSON null becomes a null
							// result that parseData may turn into ERROR_CODE_NULL_RESULT.
							if (je2.isJsonObject()) {
								Object obj = gson.fromJson(je2, itemClass);
								if (obj instanceof BaseDto) {
									((BaseDto) obj).jsonReponse = je2;
								}
								return (T) obj;
							} else if (je2.isJsonArray()) {
								JsonArray array = je2.getAsJsonArray();
								int len = array.size();
								List<Object> list = new ArrayList<Object>(len);
								for (int i = 0; i < len; ++i) {
									list.add(gson.fromJson(array.get(i), itemClass));
								}
								parseIsArray = true;
								return (T) list;
							} else if (je2.isJsonNull()) {
								return null;
							} else {
								if (request != null)
									throw new Exception("data not object nor array: " + request.getUrl());
								else
									throw new Exception("error paring cached data");
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception in parsing, including a wrong JSON shape for itemClass, ends in
				// ERROR_CODE_PARSE_ERROR, and the exception is kept for logAPIError in onResponse.
				parseCode = ERROR_CODE_PARSE_ERROR;
				parseError = e;
				LogUtils.d(TAG, " Error parsing data: " + state.getUrl() + " response string: " + raw);
				LogUtils.d(TAG, " Error parsing data: " + e.toString());
			}
			return null;
		}


		/**
		 * Fed by the multipart entity's progress callback, which APIRequest caps at 99.
		 */
		public void onProgress(int progress) {
			if (state == null || state.getListener() == null) {
				return;
			}

			state.getListener().onProgress(progress);
		}

		/**
		 * Runs in this order: mark done and dismiss the dialog, parse, hand the raw body to
		 * onOriginalResponse, post any actions event, then either cache and report success or log
		 * and report failure.
		 */
		@Override
		public void onResponse(String raw) {

			// Signals success to HttpUtils_2.BASE_URLS only for API or chat URLs.
			if (state != null && (Urls.isAPIUrl(state.originURL) || Urls.isChatUrl(state.originURL))) {
				HttpUtils_2.BASE_URLS.onSuccess();
			}
			LogUtils.d(TAG, "url = " + state.originURL +  ", response = " + raw);

			if (state == null) {
				LogUtils.e(TAG, "onResponse but status is null");
				return;
			}

			state.done = true;
			state.responseBody = raw;
			state.collapseProcess();
			
			// A fresh event per response; doParseData fills its mData only when the envelope has
			// "actions".
			RemoteActionEvent event = new RemoteActionEvent();
			T ret = parseData(raw, state.dtoClass, state.request, state.isLegacyProtocol, event);

			if (state.getListener() != null) {
				state.getListener().onOriginalResponse(parseCode, raw, parseDataJsonElement);
			}

			// only post the event for POST requests or when actions are forced
			if (event != null && event.mData != null && (state.request.getMethod() == Request.Method.POST || state.mHandleActions)) {
				state.mHasHandledActions = true;
				EventBus.getDefault().post(event);
			}

			// The cache key is built from originURL and originParams, matching the key getCache
			// and getCacheAge look up before sending the next request.
			if (parseCode == 0) {

				if (state.writeCache && ret != null) {
					if (parseIsArray && ret instanceof List) {
						MemoryCache.putList(getUrlCacheKey(state.originURL, state.originParams), (List<Object>) ret, parseDataJsonElement);
					} else {
						MemoryCache.put(getUrlCacheKey(state.originURL, state.originParams), ret, parseDataJsonElement);
					}
				}
				
				Listener<T> listener = state.getListener();
				if (listener != null) {

					// Protocol listeners keep the parsed actions so callers can read them through
					// getRemoveAction.
					if (listener instanceof Protocol) {
						((Protocol<T>) listener).saveRemoveAction(event.mData);
					}
					listenerResultAndDone(0, ret, parseDataJsonElement, parseSuccessDetail, listener, state);

				} else {
					LogUtils.e(TAG, "weakReference broken: on response, success");
				}
			} else {
				// The failure path passes parseDetail as the message and no data, so
				// Listener.onFail can toast the server's text.
				LogUtils.logAPIError(state, null, raw, parseError);
				Listener<T> listener = state.getListener();
				if (listener != null) {
					listenerResultAndDone(parseCode, null, null, parseDetail, listener, state);
				} else {
					LogUtils.e(TAG, "weakReference broken: on response, error");
				}
			}

		}

	}

	/**
	 * Dispatch order for one result: on code 0, onSuccessRaw (only when a raw element exists) then
	 * onSuccess, otherwise onFail; onDone always runs last. state may be null, as on the local
	 * upload failures, and is set on the listener only around each call.
	 */
	static <T> void listenerResultAndDone(int code, T data, JsonElement de, String detail, Listener<T> listener, State<T> state) {

		if (code == 0) {
			listener.state = state;
			if (de != null)
				listener.onSuccessRaw(de, detail);
			listener.onSuccess(data, detail);
			listener.state = null;
		} else {
			listener.state = state;
			listener.onFail(code, detail);
			listener.state = null;
		}
		listener.state = state;
		listener.onDone();
		listener.state = null;

	}

	/**
	 * StringRequest that reads HttpAPI's special param keys: "|RAW|" sets the body, "|RAW_TYPE|"
	 * its content type, "|HEADER|name" adds a header, any "|FILE|" value turns the whole body
	 * multipart; other keys beginning with "|", such as the timeout key, are dropped, and the rest
	 * become form params.
	 */
	public static class APIRequest<T> extends StringRequest {

		private String rawBody = null;
		private String rawBodyType = null;
		public CustomMultiPartEntity multiPartEntity = null;
		private Map<String, String> params = null;
		public String filePath = null;
		StringBuilder multipartContentLog = null;
		private Map<String, String> headers = null;
		private Map<String, String> additionalHeaders;

		protected static final String TYPE_UTF8_CHARSET = "charset=UTF-8";

		/**
		 * Makes StringRequest decode as UTF-8: a missing Content-Type becomes "charset=UTF-8", and
		 * "application/json" becomes "application/json;charset=UTF-8". The check matches "UTF-8"
		 * case-sensitively, so a header already naming "utf-8" gets the suffix as well.
		 */
		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			try {
				String type = response.headers.get("Content-Type");
				if (type == null) {
					type = TYPE_UTF8_CHARSET;
					response.headers.put("Content-Type", type);
				} else if (!type.contains("UTF-8")) {
					type = type + ";" + TYPE_UTF8_CHARSET;
					response.headers.put("Content-Type", type);
				}
			} catch (Exception e) {

			}
			return super.parseNetworkResponse(response);
		}

		/**
		 * The first pass only decides the body kind: one file value anywhere makes every field a
		 * multipart part, and its progress is capped at 99.
		 */
		public APIRequest(int method, String url, Map<String, String> params, final VolleyListener<T> l) {
			super(method, url, l, l);

			if (params != null) {
				for (String k : params.keySet()) {

					String v = params.get(k);
					if (isFilePostField(v)) {
						multiPartEntity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, new CustomMultiPartEntity.ProgressListener() {
							@Override
							public void onProgress(long num) {
								l.onProgress((int) num);
							}

						});
						multiPartEntity.setMaxProgress(99);
						multipartContentLog = new StringBuilder();
						break;
					}
				}
				// The UTF-8 charset is looked up once, on the first string field of a multipart
				// body, and reused for the later fields.
				Charset utf8Charset = null;
				for (String k : params.keySet()) {
					String v = params.get(k);

					if (isRawParamKey(k)) {
						LogUtils.i(TAG, "直接把参数放到rawBody里面 " + v);
						this.rawBody = v;
					} else if (isRawTypeParamKey(k)) {
						this.rawBodyType = v;
					} else if (isAdditionalHeaderParamKey(k)) {
						if (additionalHeaders == null) {
							additionalHeaders = new HashMap<String, String>();
						}
						additionalHeaders.put(getAdditionalHeaderKey(k), v);
					} else if (k != null && !k.startsWith("|")) {
						// In multipart mode each field becomes a part; a file value whose file no
						// longer exists yields a null body, which is logged and left out of the
						// entity.
						if (multiPartEntity != null) {

							AbstractContentBody body = null;					
							
							if (isFilePostField(v)) {
								body = getFileFileNameAndMimeTypeFromFilePostField(v);
								if (multipartContentLog != null) {
									if (multipartContentLog.length() > 0) {
										multipartContentLog.append("&");
									}
									multipartContentLog.append(k);
									multipartContentLog.append("=");
									multipartContentLog.append(v);
								}
							} else {
								if (utf8Charset == null) {
									try {
										utf8Charset = Charset.forName("utf-8");
									} catch (Exception e) {
										LogUtils.e(TAG, "cannot get charset utf-8", e);
									}
								}
								if (utf8Charset != null) {
									try {
										body = new StringBody(v, utf8Charset);
									} catch (UnsupportedEncodingException e) {
										LogUtils.e(TAG, "cannot create utf-8 string body", e);
										try {
											body = new StringBody(v);
										} catch (UnsupportedEncodingException e2) {
											LogUtils.e(TAG, "cannot create string body", e2);
										}
									}
								}
	
								if (multipartContentLog != null) {
									if (multipartContentLog.length() > 0) {
										multipartContentLog.append("&");
									}
									multipartContentLog.append(k);
									multipartContentLog.append("=");
									multipartContentLog.append(v);
								}
							}
							if (body != null) {
								multiPartEntity.addPart(k, body);
							} else {
								LogUtils.e(TAG, "cannot get field body for: " + k + " " + v);
							}
						} else {
							if (this.params == null)
								this.params = new HashMap<String, String>();
							this.params.put(k, v);
						}
					}
				}
			}
		}
		
		/**
		 * Returns only the plain form fields; it is null for multipart bodies or when every key
		 * was special.
		 */
		public HashMap<String, String> getRequestParams(){
			return (HashMap<String, String>) params;
		}
		
		@Override
		protected Map<String, String> getParams() {
			return params != null ? params : new HashMap<String, String>();
		}

		/**
		 * Headers are built once and reused: the base headers from HttpAPI.getHeaders(url), then
		 * the "|HEADER|" values over them, then a random request id if none was given. For POST,
		 * Content-Length is taken from getBody so it matches the bytes sent.
		 */
		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			if (headers == null) {
				headers = HttpAPI.getHeaders(getUrl());
				if (additionalHeaders != null) {
					for (String k : additionalHeaders.keySet()) {
						headers.put(k, additionalHeaders.get(k));
					}
				}

				if (headers.get("X-Same-Request-ID") == null || StringUtils.isEmpty(headers.get("X-Same-Request-ID"))) {
					headers.put("X-Same-Request-ID", UUID.randomUUID().toString());
				}

				if (SameApplication.OPEN_LOG) {
					// the auth token is masked before logging
					Map<String, String> logHeaders = headers == null ? null : new HashMap<String, String>(headers);
					if (logHeaders != null && logHeaders.containsKey("Authorization")) {
						logHeaders.put("Authorization", "***");
					}
					LogUtils.i(TAG, "headers: " + (logHeaders == null ? "null" : gson.toJson(logHeaders)));
				}
				
				if (getMethod() == Request.Method.POST) {
					byte[] bb = getBody();
					headers.put("Content-Length", bb == null ? "0" : String.valueOf(bb.length));
				}
			}
			return headers;
		}

		/**
		 * Multipart requests log the collected key=value text rather than their binary body;
		 * others decode the body as UTF-8.
		 */
		public String getBodyForDebug() {
			if (multipartContentLog != null) {
				return multipartContentLog.toString();
			} else {
				String body = "<fail to get request content>";
				byte[] bb = null;
				try {
					bb = getBody();
				} catch (AuthFailureError e) {
					e.printStackTrace();
				}
				if (bb != null && bb.length > 0) {
					try {
						body = new String(bb, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					body = "<empty request content>";
				}
				return body;
			}
		}

		/**
		 * Body precedence is multipart entity, then raw body, then Volley's form encoding of
		 * getParams; a failed multipart write sends an empty body.
		 */
		@Override
		public byte[] getBody() throws AuthFailureError {

			if (multiPartEntity != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					multiPartEntity.writeTo(bos);
				} catch (IOException e) {
					LogUtils.e(TAG, "IOException writing to ByteArrayOutputStream", e);
					return new byte[0];
				}
				LogUtils.i(TAG, "post multipart size: " + bos.size());
				return bos.toByteArray();
			}
			if (rawBody != null) {
				try {
					return rawBody.getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					LogUtils.e(TAG, "cannot find utf-8 encoding", e);
					return rawBody.getBytes();
				}
			}
			return super.getBody();
		}

		/**
		 * Content type follows the same precedence as getBody, so it always describes the body
		 * actually sent.
		 */
		@Override
		public String getBodyContentType() {

			if (multiPartEntity != null) {
				return multiPartEntity.getContentType().getValue();
			}
			if (rawBodyType != null) {
				return rawBodyType;
			}
			return super.getBodyContentType();
		}

	}

	/**
	 * Builds the memory-cache key from the URL, the params and the user token, keeping each user's
	 * entries apart. For example url "u", params {a=1}, token "t" gives "u&a=1&Auth=t", and with
	 * no params "u&Auth=t". Pairs follow the map's iteration order, so two maps with equal pairs
	 * but different orders can give different keys.
	 */
	static String getUrlCacheKey(String url, Map<String, String> params) {
		if (url == null) {
			return null;
		}
		if (params == null || params.size() == 0) {
			if (!TextUtils.isEmpty(LocalUserInfoUtils.getSharedInstance().getUserToken())) {
				url = String.format("%s&Auth=%s", url, LocalUserInfoUtils.getSharedInstance().getUserToken());
			}
			return url;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		sb.append('&');
		Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		if (!TextUtils.isEmpty(LocalUserInfoUtils.getSharedInstance().getUserToken())) {
			sb.append("Auth").append('=').append(LocalUserInfoUtils.getSharedInstance().getUserToken());
		}
		return sb.toString();

	}

	/**
	 * Prefix on a param key that makes APIRequest send the rest of the key as a header name;
	 * additionalHeader builds such keys.
	 */
	final static String ADDITIONAL_HEADER_FIELD_KEY = "|HEADER|";
	
	/**
	 * Drops any ":port" part, so "api.host:8080" is checked as "api.host", then matches a listed
	 * host exactly or as a subdomain ending in "." plus that host; anything else is left to Urls'
	 * IP-address check.
	 */
	public static boolean isOfficalHost(String host) {

		if (host != null) {
			if (host != null) {
				host = host.replaceAll("\\:\\d+", "");
			}
			for (String offcial : HttpUtils_2.OFFICAL_HOSTS) {
				if (offcial.equals(host)) {
					return true;
				}
				if (host.endsWith("." + offcial)) {
					return true;
				}
			}

			return Urls.getInstance().isSameApiHostWithIPAddress(host);
		}
		return false;
	}

	/**
	 * Only http and https URLs can be official; the whole URL is lowercased before the host is
	 * read.
	 */
	public static boolean isOfficalHTTPUrl(String url) {

		if (url != null) {

			String u = url.toLowerCase();
			if (u.startsWith("http://") || u.startsWith("https://")) {
				Uri uri = Uri.parse(u);
				return isOfficalHost(uri.getHost());
			}

		}
		return false;
	}
	
	/**
	 * Strings that are not http or https URLs, such as templates that Urls.getRealUrl expands,
	 * count as needing the token; full URLs need it only for official hosts, and null never does.
	 */
	public static boolean needAuthToken(String url) {
		if (url == null) {
			return false;
		} else {
			String u = url.toLowerCase();
			if (u.startsWith("http://") || u.startsWith("https://")) {
				return isOfficalHTTPUrl(u);
			}
			return true;
		}
	}

	final static String RAW_FIELD_KEY = "|RAW|";
	final static String RAW_TYPE_FIELD_KEY = "|RAW_TYPE|";
	/**
	 * Used to keep header values ASCII: each run of non-ASCII characters becomes one underscore.
	 */
	final static Pattern REGEX_PATTERN_NON_ASCII = Pattern.compile("[^\\p{ASCII}]+");

	/**
	 * Reads the channel name from the app's meta-data once and keeps it; if the package lookup
	 * fails the default name is used.
	 */
	static String getAppChannelName() {

		if (appChannelName != null)
			return appChannelName;

		String channelName = "unknow", machinePackageName;

		Context context = SameApplication.sameApp;

		machinePackageName = context.getPackageName();

		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(machinePackageName, PackageManager.GET_META_DATA);
			channelName = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		channelName = REGEX_PATTERN_NON_ASCII.matcher(channelName).replaceAll("_");

		return appChannelName = channelName;

	}



	/**
	 * Set once as the User-Agent of the HTTP stack when the shared queue is built.
	 */
	public static String getAPIUserAgent() {

		return "same/" + VersionUtils.getVersionCode();
	}

	/**
	 * Builds "android|" then the server version code, "android" plus the OS release, the model,
	 * the device id and the screen width and height, each followed by "|", and drops the final
	 * "|"; non-ASCII runs become "_". The value is computed once, so the screen size is the one at
	 * first call.
	 */
	public static String getMachineInfo() {
		if (machineInfo != null) {
			return machineInfo;
		}
		String osVersionCode = "android" + Build.VERSION.RELEASE, machineModel = Build.MODEL, screenX = "",
				screenY = "";

		Context ctx = SameApplication.sameApp;

		Integer versionCode = VersionUtils.getServerVersionCode();

		screenX = "" + ctx.getResources().getDisplayMetrics().widthPixels;
		screenY = "" + ctx.getResources().getDisplayMetrics().heightPixels;

		StringBuilder sb = new StringBuilder();

		sb.append("android|");

		if (versionCode != null) {
			sb.append(versionCode + "|");
		}
		if (osVersionCode != null) {
			sb.append(osVersionCode + "|");
		}
		if (machineModel != null) {
			sb.append(machineModel + "|");
		}
		sb.append(SameApplication.getDeviceId_2() + "|");
		if (screenX != null) {
			sb.append(screenX + "|");
		}
		if (screenY != null) {
			sb.append(screenY + "|");
		}

		String machine = sb.toString();
		if (!"".equals(machine)) {
			machine = machine.substring(0, machine.length() - 1);
		}

		machine = REGEX_PATTERN_NON_ASCII.matcher(machine).replaceAll("_");

		LogUtils.i(TAG, "machine: " + machine);

		return machineInfo = machine;
	}

	/**
	 * Connection and Authorization are added only when needAuthToken(url) holds and a token
	 * exists; the device, channel and version headers go on every request.
	 */
	public static Map<String, String> getHeaders(String url) {
		Map<String, String> headers = new HashMap<String, String>();

		if (needAuthToken(url)) {
			headers.put("Connection", "keep-alive");
			if (LocalUserInfoUtils.getSharedInstance() != null) {
				if (!TextUtils.isEmpty(LocalUserInfoUtils.getSharedInstance().getUserToken())) {
					headers.put("Authorization", "Token " + LocalUserInfoUtils.getSharedInstance().getUserToken());
				}
			}
		}

		headers.put("Machine", getMachineInfo());
		headers.put("Extrainfo", getAppChannelName());
		headers.put("X-same-Device-UUID", SameApplication.getDeviceId_2());
		if (StringUtils.isNotEmpty(SameApplication.getDeviceId_2())) {
			headers.put("Advertising-UUID", SameApplication.getDeviceId_2());
		}
		Integer versionCode = VersionUtils.getVersionCode();
		headers.put("X-same-Client-Version", versionCode + "");

		return headers;
	}

	// The given headers, with getHeaders(url) merged over them.
	public static Map<String, String> getHeaders(String url, Map<String, String> given) {
		Map<String, String> headers = new HashMap<String, String>();
		if (given != null)
			headers.putAll(given);
		headers.putAll(getHeaders(url));
		return headers;
	}

	/**
	 * Prefix marking a param value as a file to upload; APIRequest switches to multipart when it
	 * sees one.
	 */
	final static String PREFIX_FILE_POST_FIELD = "|FILE|";

	/**
	 * Encodes a file as "|FILE|<absolute path>|<filename>|<type>", with empty text for a missing
	 * name or type; for example /tmp/a.jpg, "photo.jpg", "image/jpeg" gives
	 * "|FILE|/tmp/a.jpg|photo.jpg|image/jpeg".
	 */
	public static String getFilePostField(File file, String filename, String contentType) {
		if (StringUtils.isEmpty(filename)) {
			filename = "";
		}
		if (StringUtils.isEmpty(contentType)) {
			contentType = "";
		}
		return PREFIX_FILE_POST_FIELD + file.getAbsolutePath() + "|" + filename + "|" + contentType;
	}

	static boolean isFilePostField(String v) {
		return v != null && v.startsWith(PREFIX_FILE_POST_FIELD);
	}

	/**
	 * Splits the text after the prefix on "|": the path, an optional upload name (defaults to the
	 * file's own name), an optional MIME type (defaults to application/octet-stream) and an
	 * optional charset. Names containing ".mp3" or ".mp4" override the type, and a file that does
	 * not exist gives null.
	 */
	static FileBody getFileFileNameAndMimeTypeFromFilePostField(String v) {

		if (isFilePostField(v)) {
			String[] sp = v.substring(PREFIX_FILE_POST_FIELD.length()).split("\\|");

			if (sp == null || sp.length == 0) {
				return null;
			}

			File file = new File(sp[0]);
			if (file == null || !file.exists()) {
				return null;
			}
			String filename = file.getName();
			String mime = "application/octet-stream";
			String charset = null;

			if (sp.length > 1 && StringUtils.isNotEmpty(sp[1])) {
				filename = sp[1];
			}

			if (sp.length > 2 && StringUtils.isNotEmpty(sp[2])) {
				mime = sp[2];
			}

			if (filename.contains(".mp3")) {
				mime = "audio/basic";
			}

			if (filename.contains(".mp4")) {
				mime = "video/mp4";
			}

			if (sp.length > 3 && StringUtils.isNotEmpty(sp[3])) {
				charset = sp[3];
			}

			return new FileBody(file, filename, mime, charset);
		}

		return null;
	}

	public static String getFilePostField(File file) {
		return getFilePostField(file, null, null);
	}

	/**
	 * Only GET results are cached; this gates writeCache, the cache read in request() and every
	 * cache helper below.
	 */
	static boolean canCache(int method) {
		return method == Request.Method.GET;
	}

	/**
	 * Per-caller entry point; the with* methods return child instances whose parent chain leads to
	 * one root that owns the Volley tag, the keyed-request map and the context, while each child
	 * holds its own key, cache control, delay and action flag. cancelAll on any child therefore
	 * cancels every request made through that root.
	 */
	public static class HttpAPIShortcuts {

		static final String UPLOAD_TMP_FILE_PREFIX = "uploading_file_";

		/**
		 * Photo files smaller than 2 MiB (2,097,152 bytes) are uploaded as they are; larger ones
		 * are decoded and recompressed.
		 */
		private static final int MAX_UPLOAD_FILE_SIZE = 1024 * 1024 * 2;

		private static final int MAX_PERFECT_UPLOAD_IMAGE_SIZE = 1036800;

		/**
		 * Volley tag put on every request from this root, so cancelAll can cancel them together.
		 */
		Object apiTag = new Object();
		/**
		 * Set only on a child built by withForceHandleActions; each with* call builds a new child
		 * holding only the values it copies, so children made from that one start with this flag
		 * false again.
		 */
		boolean mHandleActions = false;

		Object getAPITag() {
			return parent == null ? apiTag : parent.getAPITag();
		}

		/**
		 * Created lazily on the root; keys are weakly held, and entries are also removed when a
		 * keyed request finishes.
		 */
		WeakHashMap<String, State<?>> keyedRequests;

		WeakHashMap<String, State<?>> getKeyedRequests() {
			return parent == null ? keyedRequests == null ? (keyedRequests = new WeakHashMap<String, HttpAPI.State<?>>()) : keyedRequests : parent
					.getKeyedRequests();
		}

		HttpAPIShortcuts parent;
		String myRequestKey;
		int myCacheTimeInMilliSeconds = 0;
		int myDelayTimeInMilliSeconds = 0;
		
		public void stopKeyedRequest(String key) {
			stopKeyedResult(key);
		}

		/**
		 * Cancels the stored State, which also drops its listener, and removes it so the next
		 * request with that key may start.
		 */
		void stopKeyedResult(Object key) {
			if (key == null) {
				return;
			}
			WeakHashMap<String, State<?>> existing = getKeyedRequests();
			if (existing.containsKey(key)) {
				State<?> old = existing.get(key);
				if (old != null) {
					old.cancel();
					existing.remove(key);
				}
			}
		}

		/**
		 * True only while a State stored under the key has neither finished nor been cancelled.
		 */
		public boolean hasKeyedResult(Object key) {
			if (key == null) {
				return false;
			}
			WeakHashMap<String, State<?>> existing = getKeyedRequests();
			if (existing.containsKey(key)) {
				State<?> old = existing.get(key);
				if (old != null && !old.done && !old.canceled) {
					return true;
				}
			}
			return false;
		}

		public HttpAPIShortcuts() {

		}

		/**
		 * Keeps this instance's delay but replaces the key and cache control.
		 */
		public HttpAPIShortcuts withKeyedRequest(String key, int cacheControl) {
		    return withKeyedRequest(key, cacheControl, myDelayTimeInMilliSeconds);
		}
		
		public HttpAPIShortcuts withKeyedRequest(String key, int cacheControl, int delay) {
			HttpAPIShortcuts r = new HttpAPIShortcuts();
			r.parent = this;
			r.myRequestKey = key;
			r.myCacheTimeInMilliSeconds = cacheControl;
			r.myDelayTimeInMilliSeconds = delay;
			return r;
		}

		public HttpAPIShortcuts withForceHandleActions(boolean value ) {
			HttpAPIShortcuts r = new HttpAPIShortcuts();
			r.parent = this;
			r.mHandleActions = value;

			return r;
		}

		public HttpAPIShortcuts withKeyedRequest(String key) {
			return withKeyedRequest(key, myCacheTimeInMilliSeconds, myDelayTimeInMilliSeconds);
		}

		public HttpAPIShortcuts withCacheControl(int cacheControl) {
			return withKeyedRequest(myRequestKey, cacheControl, myDelayTimeInMilliSeconds);
		}
		
		public HttpAPIShortcuts withDelayTime(int delayTime) {
            return withKeyedRequest(myRequestKey, myCacheTimeInMilliSeconds, delayTime);
        }

		

		/**
		 * Held weakly so an Activity handed in here can still be collected; getContext then
		 * returns null and no loading dialog is shown.
		 */
		@Nullable WeakReference<Context> context;

		@Nullable
		public Context getContext() {
			return parent == null ? (context == null ? null : context.get()) : parent.getContext();
		}

		public HttpAPIShortcuts(Context context) {
			setContext(context);

		}

		/**
		 * Always stored on the root, so every child sees the same context.
		 */
		public void setContext(Context context) {

			if (parent != null) {
				parent.setContext(context);
				return;
			}

			this.context = new WeakReference<Context>(context);

		}

		<T> State<?> request(@Nullable Context ctx, Object tag, int cacheControl,
				int style, int method, String urlTemplate, Map<String, String> params,
				Class<?> dtoClass, boolean isLegacyProtocol, Listener<T> listener, boolean strongReference) {
			
			// A key that still has an unfinished State makes this call return null without sending
			// anything; a finished or missing entry is cleared first. Keyed requests get a wrapper
			// that removes the key in onDone and are held strongly so that wrapper is not
			// collected.
			final String requestKey = myRequestKey;
			
			// A null listener is replaced so base Listener toasts and wrapper hooks still have a
			// target.
			if (listener == null) {
				listener = new EmptyListener<T>();
			}

			WeakHashMap<String, State<?>> keyedRequests = null;
			if (requestKey != null) {
				keyedRequests = getKeyedRequests();
				State<?> old = keyedRequests.get(requestKey);
				if (old != null && !old.done) {
					return null;
				} else {
					keyedRequests.remove(requestKey);
				}
			}
			
			State<?> ret;
			if (requestKey == null || keyedRequests == null) {
				ret = HttpAPI.request(ctx, tag, cacheControl, myDelayTimeInMilliSeconds, style, method, urlTemplate, params, dtoClass, isLegacyProtocol, listener, strongReference, mHandleActions);
			} else {
				ret = HttpAPI.request(ctx, tag, cacheControl, myDelayTimeInMilliSeconds, style, method, urlTemplate, params, dtoClass, isLegacyProtocol, new OnDoneRemoveKeydRequestListenerWrapper<T>(listener, keyedRequests, requestKey), true, mHandleActions);
			}
			
			// null comes back for an empty URL or a cache-only miss, and nothing is stored under
			// the key.
			if (ret == null) {
				return null;
			}
			
			ret.key = requestKey;
			// Cache answers come back already done, so only requests still in flight are recorded
			// under the key.
			if (requestKey != null) {
				if (!ret.done) {
					keyedRequests.put(requestKey, ret);
				}
			}
			return ret;
		}
		
		/**
		 * Removes the key in onDone so a later request with the same key is not blocked by a
		 * finished one.
		 */
		static class OnDoneRemoveKeydRequestListenerWrapper<T> extends WrapperListener<T> {
			WeakHashMap<String, State<?>> hashMap;
			String key;
			public OnDoneRemoveKeydRequestListenerWrapper(Listener<T> listener, WeakHashMap<String, State<?>> hashMap, String key) {
				super(listener);
				this.hashMap = hashMap;
				this.key = key;
			}
			
			@Override
			protected void onListenerDone() {
				super.onListenerDone();
				hashMap.remove(key);
			}
		}
		
		
		
		public void cancelAll() {
			cancel(getAPITag());
		}
		
		public Request<?> addRequest(Request<?> request) {
			return HttpAPI.addRequest(request, getAPITag());
		}
		
		public Map<String, String> map(String... keyValueMap) {
			return HttpAPI.map(keyValueMap);
		}
		
		<T> Protocol<T> createProtocol(int style, int method, String url, Map<String, String> params,
				Class<?> dtoClass, Listener<T> listener) {
			// A Protocol keeps this shortcuts instance, so its later request() goes through this
			// instance's key, delay and action flag, and it uses the root's tag so cancelAll
			// covers it.
			Protocol<T> r = new Protocol<T>();
			r.style = style;
			r.method = method;
			Context ctx = getContext();
			r.context = ctx == null ? null : new WeakReference<Context>(ctx);
			r.tag = getAPITag();
			r.urlTemplate = url;
			r.params = params;
			r.dtoClass = dtoClass;
			r.listener = listener;
			r.httpShortcuts = this;
			return r;
		}

		public <T> Protocol<T> createGetDTOProtocol(String url, Class<T> dtoClass, Listener<T> listener) {
			return createProtocol(STYLE_TRANSPARENT, Request.Method.GET, 
					url, null, dtoClass, listener);
		}

		public <T> Protocol<List<T>> createGetDTOListProtocol(String url, Class<T> dtoClass,
				Listener<List<T>> listener) {
			return createProtocol(STYLE_TRANSPARENT, Request.Method.GET, 
					url, null, dtoClass, listener);
		}

		/**
		 * Uses this instance's cache control, so a GET may be answered from the memory cache
		 * without any network call.
		 */
		public <T> void getDTO(String url, Class<T> dtoClass, Listener<T> listener) {
			request(getContext(), getAPITag(), this.myCacheTimeInMilliSeconds, STYLE_TRANSPARENT, Request.Method.GET, url, null, dtoClass, false, listener, true);
		}

		public <T> void getDTOListTransparent(String url, Class<T> dtoClass,
				Listener<List<T>> listener) {
			request(getContext(), getAPITag(), myCacheTimeInMilliSeconds, STYLE_TRANSPARENT, Request.Method.GET, url, null, dtoClass, false, listener, true);
		}

		public <T> void getDTOListBlocking(String url, Class<T> dtoClass,
				Listener<List<T>> listener) {
			request(getContext(), getAPITag(), myCacheTimeInMilliSeconds, STYLE_BLOCKED, Request.Method.GET, url, null, dtoClass, false, listener, true);
		}

		/**
		 * Uses plain BaseDto, which parseData lets be null, so a body without "data" still counts
		 * as success.
		 */
		public void getEmptyDto(String url, Listener<BaseDto> listener) {
			getDTO(url, BaseDto.class, listener);
		}

		/**
		 * On the main thread: shows the loading dialog, answers through listener and returns null.
		 * On any other thread: waits for the answer and returns it (listener is still told), or
		 * throws HttpError on a failure or after TIME_OUT_POST ms.
		 */
		@SuppressWarnings("unchecked")
		public <T> T getDTOBlocking(String url, Class<T> dtoClass, Listener<T> listener) throws HttpError {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				request(getContext(), getAPITag(), myCacheTimeInMilliSeconds, STYLE_BLOCKED, Request.Method.GET, url, null, dtoClass, false, listener, true);
				return null;
			}
			// result[0] holds the data and result[1] an HttpError; the latch is released in
			// onDone, which listenerResultAndDone runs last, so both slots are final when the wait
			// ends. Callbacks arrive on Volley's delivery thread while this thread only waits.
			final Object[] result = new Object[2];
			final CountDownLatch done = new CountDownLatch(1);
			request(null, getAPITag(), myCacheTimeInMilliSeconds, STYLE_TRANSPARENT, Request.Method.GET, url, null, dtoClass, false, new WrapperListener<T>(listener) {
				@Override
				protected void onListenerSuccess(T data, String toastMsg) {
					result[0] = data;
				}

				@Override
				protected void onListenerFail(int errorCode, String toastMsg) {
					result[1] = new HttpError(errorCode, toastMsg);
				}

				@Override
				protected void onListenerDone() {
					done.countDown();
				}
			}, true);
			try {
				// A response that has not finished within TIME_OUT_POST ms throws a timeout
				// HttpError, even though the request itself is left running.
				if (!done.await(TIME_OUT_POST, TimeUnit.MILLISECONDS)) {
					throw new HttpError(ERROR_CODE_HTTP_TIMEOUT, null);
				}
			} catch (InterruptedException e) {
				throw new HttpError(ERROR_CODE_HTTP_ERROR, e.toString());
			}
			if (result[1] != null) {
				throw (HttpError) result[1];
			}
			return (T) result[0];
		}

		/**
		 * POSTs always pass CACHE_CONTROL_NO_CACHE, and canCache would reject them anyway.
		 */
		public <T> void postDTOTransparent(String url, Map<String, String> params, Class<T> dtoClass, Listener<T> listener) {
			request(getContext(), getAPITag(), CACHE_CONTROL_NO_CACHE, STYLE_TRANSPARENT, Request.Method.POST, url, params, dtoClass, false, listener, true);
		}

		public <T> void postEmptyDTOTransparent(String url, Map<String, String> params, Listener<BaseDto> listener) {
			postDTOTransparent(url, params, BaseDto.class, listener);
		}

		/**
		 * The field value is a "|FILE|" marker, so APIRequest sends the request as multipart with
		 * this file as one part.
		 */
		public void upload(String field, File file, String filename, String contentType, Listener<UploadResultDto> listener) {
			postDTOTransparent(HttpUtils_2.backend("http://upload.app.example/v2/"), map(field, getFilePostField(file, filename, contentType)), 
					UploadResultDto.class, listener);
		}
		
		/**
		 * Writes the bytes to a temp file, uploads it and deletes it in onDone, falling back to
		 * deleteOnExit; a create or write failure is reported as
		 * ERROR_CODE_UPLOAD_TMP_FILE_NOT_CREATED with no request sent.
		 */
		void upload(String field, byte[] bytes, String filename, String contentType, Listener<UploadResultDto> listener) {

			File tmp = null;
			try {
				tmp = File.createTempFile("upload_", ".tmp");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (tmp == null || !tmp.exists()) {
				int code = ERROR_CODE_UPLOAD_TMP_FILE_NOT_CREATED;
				if (listener != null) {
					listenerResultAndDone(code, null, null, "上传错误" + " (" + code + ")", listener, null);
				}
				return;
			}
			final File tmpFinal = tmp;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(tmpFinal);
				fos.write(bytes);
			} catch (Exception e) {
				int code = ERROR_CODE_UPLOAD_TMP_FILE_NOT_CREATED;
				if (listener != null) {
					listenerResultAndDone(code, null, null, "上传错误" + " (" + code + ")", listener, null);
				}
				e.printStackTrace();
				return;
			}finally{
				try {
					if(fos!= null){
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			upload(field, tmpFinal, filename, contentType, new WrapperListener<UploadResultDto>(listener) {
				@Override
				protected void onListenerDone() {
					super.onListenerDone();
					if (!tmpFinal.delete()) {
						tmpFinal.deleteOnExit();
					}
				}

			});
		
		}

		public void uploadPhoto(File file, Listener<UploadResultDto> listener) {
			
			if (file == null || !file.exists()) {
				int code = ERROR_CODE_UPLOAD_PHOTO_NOT_EXISTS;
				if (listener != null) {
					listenerResultAndDone(code, null, null, "上传错误" + " (" + code + ")", listener, null);
				}
				return;
			}
			
			// Files under the limit go straight up; larger ones are decoded with inSampleSize 2,
			// halving width and height (a quarter of the pixels), and then go through the bitmap
			// path.
			if (file.length() < MAX_UPLOAD_FILE_SIZE) {
				upload("photo", file, "photo.jpg", "image/jpeg", listener);
				return;
			} else {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				Bitmap bm;
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					bm  = NBSBitmapFactoryInstrumentation.decodeStream(fis, null, options);
				} catch (FileNotFoundException e) {
					LogUtils.e(TAG, "error reading bit image", e);
					int code = ERROR_CODE_UPLOAD_PHOTO_TOO_BIG_PROCESSOR_ERROR;
					if (listener != null) {
						listenerResultAndDone(code, null, null, "上传错误" + " (" + code + ")", listener, null);
					}
					return;
				}finally{
					try {
						if(fis!= null){
							fis.close();
					}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				uploadPhoto(bm, listener);
				return;
			}

		}

		public void uploadPhoto(Bitmap bm, Listener<UploadResultDto> listener) {
			
			if (bm == null) {
				int code = ERROR_CODE_UPLOAD_PHOTO_BITMAP_NULL;
				if (listener != null) {
					listenerResultAndDone(code, null, null, "上传错误" + " (" + code + ")", listener, null);
				}
				return;
			}
			
			// JPEG quality starts at 100 and shrinks in proportion to pixels beyond
			// MAX_PERFECT_UPLOAD_IMAGE_SIZE; for example 2000x1000 is 2,000,000 pixels, giving
			// (int)(100 / 2,000,000 * 1,036,800) = 51.
			int maxLength = 100;

			if (bm.getWidth() * bm.getHeight() > MAX_PERFECT_UPLOAD_IMAGE_SIZE) {
				maxLength = (int) (100f / (bm.getWidth() * bm.getHeight()) * MAX_PERFECT_UPLOAD_IMAGE_SIZE * 1f);
			}

			ByteArrayOutputStream mBos = null;
			byte[] bytes;
			try {
				mBos = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.JPEG, maxLength, mBos);
				bytes = mBos.toByteArray();
			}finally{
				try {
					mBos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// An empty compress output fails with ERROR_CODE_UPLOAD_PHOTO_COMPRESS_FAIL before any
			// temp file is written.
			if (bytes == null || bytes.length == 0) {

				int code = ERROR_CODE_UPLOAD_PHOTO_COMPRESS_FAIL;
				if (listener != null) {
					listenerResultAndDone(code, null, null, "上传错误" + " (" + code + ")", listener, null);
				}
				return;
			}
			
			upload("photo", bytes, "photo.jpg", "image/jpeg", listener);
			return;

		}
		
		public void uploadAudio(File file, Listener<UploadResultDto> listener) {
			
			if (file == null || !file.exists()) {
				int code = ERROR_CODE_UPLOAD_AUDIO_NOT_EXISTS;
				if (listener != null) {
					listenerResultAndDone(code, null, null, "上传错误" + " (" + code + ")", listener, null);
				}
				return;
			}
			
			// The upload name is "<lastModified seconds>_<random>_s<whole seconds>_.amr"; for
			// example lastModified 12,345,678 ms and a 3.7 s clip give "12345_<random>_s3_.amr",
			// and an unreadable duration gives "s-1".
			float duration = getAudioDurationForUpload(file);
			long time = (long) (file.lastModified() / 1e3);
			int key = (int) (Math.random() * 1e9);
			String filename = time + "_" + key + "_s" + (int) duration + "_.amr";
			upload("audio", file, filename, "audio/AMR", listener);
			return;
			
		}

		public <T> void postDTOBlocking(String url, Map<String, String> params, Class<T> dtoClass, Listener<T> listener) {
			request(getContext(), getAPITag(), CACHE_CONTROL_NO_CACHE, STYLE_BLOCKED, Request.Method.POST, url, params, dtoClass, false, listener, true);
		}

		public <T> void postEmptyDTOBlocking(String url, Map<String, String> params, Listener<BaseDto> listener) {
			postDTOBlocking(url, params, BaseDto.class, listener);
		}

		/**
		 * requestType is passed through as the style, so STYLE_BLOCKED shows the loading dialog.
		 */
		public <T> void requestDTO(int method,String url, Map<String, String> params, Class<T> dtoClass, int requestType, Listener<T> listener) {
			request(getContext(), getAPITag(), CACHE_CONTROL_NO_CACHE, requestType, method, url, params, dtoClass, false, listener, true);
		}

		public <T> Protocol<List<T>> createPostDTOListBlockingProtocol(String url,
				Map<String, String> params, Class<T> dtoClass,
				Listener<List<T>> listener) {
			return createProtocol(STYLE_BLOCKED, Request.Method.POST, 
					url, params, dtoClass, listener);
		}
		
		public <T> void postDTOListBlocking(String url, Map<String, String> params, Class<T> dtoClass, Listener<List<T>> listener) {
			request(getContext(), getAPITag(), CACHE_CONTROL_NO_CACHE, STYLE_BLOCKED, Request.Method.POST, url, params, dtoClass, false, listener, true);
		}


		@SuppressWarnings("unchecked")
		@Deprecated
		public <T> void requestLegacy(int method, String url, Map<String, String> params, Class<T> dtoClass, Listener<T> listener) {
			// Passes isLegacyProtocol true, so the whole response body is parsed as the data
			// rather than as an envelope.
			request(getContext(), getAPITag(), CACHE_CONTROL_NO_CACHE, STYLE_TRANSPARENT, method, url, params, dtoClass, true, listener, true);
		}

	}
	
	/**
	 * Forwards each callback to an inner listener after running its own hook, copying its state to
	 * the inner listener for the call; onDone runs its hook first, which is where temp-file
	 * deletion, key removal and latch release happen.
	 */
	public static class WrapperListener<T>  extends Listener<T> {
		Listener<T> mListener;
		public WrapperListener(Listener<T> listener) {
			mListener = listener;
		}

		/**
		 * Protocol overrides this to return its public listener field, so its constructor passes
		 * null here.
		 */
		protected Listener<T> getListener() {
			return mListener;
		}
		
		@Override
		public void onDone() {
			onListenerDone();
			Listener<T> l = getListener();
			if (l != null) {
				l.state = getState();
				l.onDone();
				l.state = null;
			}
		}
		
		protected void onListenerDone() {
			
		}
		
		protected void onListenerSuccess(T data, String toastMsg) {
			
		}
		
		protected void onListenerFail(int errorCode, String toastMsg) {
			
		}
		
		/**
		 * Forwarded without a hook and without setting state on the inner listener.
		 */
		@Override
		public void onOriginalResponse(final int code, final String response, final JsonElement data) {
			Listener<T> l = getListener();
			if (l != null) {
				l.onOriginalResponse(code, response, data);
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(T ret, String detail) {
			onListenerSuccess(ret, detail);
			Listener<T> l = getListener();
			if (l != null) {
				l.state = getState();
				l.onSuccess(ret, detail);
				l.state = null;
			}
		}

		@Override
		public void onSuccessRaw(JsonElement de, String detail) {
			Listener<T> l = getListener();
			if (l != null) {
				l.state = getState();
				l.onSuccessRaw(de, detail);
				l.state = null;
			}
		}

		@Override
		public void onFail(int code, String detail) {
			onListenerFail(code, detail);
			Listener<T> l = getListener();
			if (l != null) {
				l.state = getState();
				l.onFail(code, detail);
				l.state = null;
			}
		}
		
	}
	
	
	/**
	 * Reusable request description that is also its own listener wrapper: it records the last data
	 * and the time it arrived, then forwards each callback to listener.
	 */
	public static class Protocol<T> extends WrapperListener<T> {  
		
		long lastRequestTime;
		
		String lastRequestUrl;
		public @Nullable WeakReference<Context> context;
		public int style;
		public int method;
		public Object tag;
		public String urlTemplate;
		public Object[] urlArgs;
		public Map<String, String> params;
		T data;
		long dataTime;
		public Class<?> dtoClass;
		public Listener<T> listener;
		public boolean isLegacyProtocol;
		State<?> request;
		RemoteActionDto mActionsDto;

		public HttpAPIShortcuts httpShortcuts;
		
		/**
		 * Null args become "", others become their toString, and all are stored back as strings;
		 * each is then URL-encoded into a copy before String.format. For example "/user/%s/feed"
		 * with "a b" gives "/user/a+b/feed".
		 */
		public String getUrl() {
			if (urlTemplate == null) {
				return null;
			}
			if (urlArgs == null) {
				return urlTemplate;
			}
			for (int i = 0; i < urlArgs.length; ++i) {
				if (urlArgs[i] == null) {
					urlArgs[i] = "";
				} else {
					if (!(urlArgs[i] instanceof String)) {
						urlArgs[i] = urlArgs[i].toString();
					}
				}
			}
			Object[] args = urlArgs.clone();
			for (int i = 0; i < args.length; ++i) {
				try {
					args[i] = URLEncoder.encode((String) urlArgs[i], "utf-8");
				} catch (UnsupportedEncodingException e) {
					;
                }
			}
			return String.format(urlTemplate, args);
		}

		@Override
		protected Listener<T> getListener() {
			return listener;
		}

		/**
		 * Only createProtocol builds instances; the wrapped listener is null because getListener
		 * reads the listener field instead.
		 */
		private Protocol() {
			super(null);
		}

		public boolean isRequesting() {
			return request != null && !request.done;
		}

		/**
		 * For a finishing Activity it returns a new, never-started State and sends nothing.
		 * Otherwise it goes through httpShortcuts with no cache control and with itself as the
		 * strongly held listener, so onListenerSuccess records the result.
		 */
		public State<?> request() {
			
			Context ctx = context == null ? null : context.get();
			if (ctx != null && ctx instanceof Activity) {
				Activity at = (Activity) ctx;
				if (at.isFinishing()) {
					return new State<T>();
				}
			}
			this.lastRequestUrl = getUrl();
			this.lastRequestTime = System.currentTimeMillis();
			request = httpShortcuts.request(ctx, tag, CACHE_CONTROL_NO_CACHE, style, method, lastRequestUrl, params, dtoClass, isLegacyProtocol, this, true);
			return request;

		}

		public void cancel() {
			if (request != null) {
				request.cancel();
			}
		}

		@Deprecated
		public Protocol<T> setAsLegacy() {
			this.isLegacyProtocol = true;
			return this;
		}

		/**
		 * Stale when there is no data, after clearCache (dataTime -1), when the URL has changed,
		 * or when the clock went backwards; data under 100 ms old is fresh, and older data is
		 * judged by ConfigCache.isCacheUpToDate.
		 */
		public boolean isDataFreshEnough() {
			if (data == null || dataTime < 0 || !lastUrlNotChanged()) {
				LogUtils.d(TAG, "is_fresh: " + false + " " + getUrl());
				return false;
			}

			long now = System.currentTimeMillis();
			long age = now - dataTime;
			if (age < 0) {
				LogUtils.d(TAG, "is_fresh: " + false + " " + getUrl());
				return false;
			}
			if (age <= 100) {
				LogUtils.d(TAG, "is_fresh: " + true + " " + getUrl());
				return true;
			}
			
			boolean ret = ConfigCache.isCacheUpToDate(age);
			LogUtils.d(TAG, "is_fresh: " + ret + " " + getUrl());
			return ret;
		}

		public void saveRemoveAction(RemoteActionDto actionDto) {
			mActionsDto = actionDto;
		}

		public RemoteActionDto getRemoveAction() {
			return mActionsDto;
		}

		public long getLastRequestTime() {
			return lastRequestTime;
		}

		/**
		 * Clears the memory-cache entry for the last URL and params and resets dataTime to -1 so
		 * isDataFreshEnough reports stale.
		 */
		public void clearCache() {
			HttpAPI.clearCache(method, lastRequestUrl, params);
			data = null;
			dataTime = -1;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void onListenerSuccess(T data, String toastMsg) {
			super.onListenerDone();
			// Storing data and time before request is cleared means isRequesting is false and
			// getData is current when the outer listener's onSuccess runs.
			this.data = data;
			this.dataTime = System.currentTimeMillis();
			request = null;
		}

		@Override
		public void onListenerFail(int errorCode, String toastMsg) {
			super.onListenerFail(errorCode, toastMsg);
			request = null;
		}

		/**
		 * Only GET can be cached; data already held for an unchanged URL counts as a hit,
		 * otherwise the memory cache is read for the current URL and params along with the time it
		 * was stored.
		 */
		public boolean loadCacheIfExists() {

			if (!canCache(method)) {
				return false;
			}
			if (data != null && lastUrlNotChanged()) {
				return true;
			}

			lastRequestUrl = getUrl();
			data = HttpAPI.getCache(method, lastRequestUrl, params, dtoClass, isLegacyProtocol);
			
			if (data != null) {
				dataTime = MemoryCache.getCacheTime(getUrlCacheKey(getUrl(), params));
			}

			return data != null;
		}

		/**
		 * False before any request or cache lookup has recorded a URL, which forces a fresh
		 * lookup.
		 */
		boolean lastUrlNotChanged() {
			return lastRequestUrl == null ? false : lastRequestUrl.equals(getUrl());
		}

		@SuppressWarnings("unchecked")
		public T getCache() {

			if (!canCache(method)) {
				return null;
			}
			if (data != null && lastUrlNotChanged()) {
				return data;
			}

			lastRequestUrl = getUrl();
			data = (T) HttpAPI.getCache(method, lastRequestUrl, params, dtoClass, isLegacyProtocol);

			if (data != null) {
				dataTime = MemoryCache.getCacheTime(getUrlCacheKey(getUrl(), params));
			}

			return data;
		}

		public T getData() {
			return data;
		}

	}

	/**
	 * Base callbacks are no-ops except onSuccess, which toasts a non-empty detail, and onFail,
	 * which toasts failures; the dispatching code sets state only for the duration of each call.
	 */
	public static class Listener<T> {

		public State<T> state;

		public State<T> getState() {
			return state;
		}
		
		protected final void onSuccess(T ret, String detail, boolean showMessage) {
			if (showMessage && StringUtils.isNotEmpty(detail)) {
				Toast.makeText(SameApplication.sameApp, detail, Toast.LENGTH_SHORT).show();
			}
		}

		public void onProgress(int progress) {
			
		}
		
		public void onSuccess(T ret, String detail) {
			onSuccess(ret, detail, true);
		}
		
		public void onSuccessRaw(JsonElement data, String detail) {

		}
		
		public void onDone() {
			
		}
		
		public void onOriginalResponse(final int code, final String response, final JsonElement data) {

		}
		
		/**
		 * Message choice order: the detail text, else the "detail" field of the error response
		 * body, else a generic network error. The generic one shows only for codes other than
		 * ERROR_CODE_NO_CACHE, when a Volley error exists or the code is HTTP error or timeout,
		 * and when the request is not a transparent GET; so a timed-out transparent GET stays
		 * silent while a blocked GET shows it.
		 */
		protected final void onFail(int code, String detail, boolean showMessage) {

			VolleyError error = state == null ? null : state.volleyError;
			NetworkResponse nr = error == null ? null : error.networkResponse;
			if (showMessage) {
				if (StringUtils.isNotEmpty(detail)) {
					Toast.makeText(SameApplication.sameApp, detail, Toast.LENGTH_LONG).show();
				} else if (nr != null && nr.data != null) {
					try {

						Gson gson = GsonHelper.getGson();
						String raw = new String(nr.data, "UTF-8");
						ErrorDto err = gson.fromJson(raw, ErrorDto.class);
						if (err != null && !TextUtils.isEmpty(err.getDetail())) {
							Toast.makeText(SameApplication.sameApp, err.getDetail(), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {

					try {
						if (detail != null && detail.length() != 0) {
							Toast.makeText(SameApplication.sameApp, detail, Toast.LENGTH_LONG).show();
						} else if (code != ERROR_CODE_NO_CACHE && (error != null || code == ERROR_CODE_HTTP_ERROR || code == ERROR_CODE_HTTP_TIMEOUT) && (
								state == null
								|| state.method != Request.Method.GET
								|| state.style == STYLE_BLOCKED)) {
							Toast.makeText(
									SameApplication.sameApp,
									String.format(COMMON_NETWORK_ERROR, code),
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}

				}
			}
		}
		
		public void onFail(int code, String detail) {
			onFail(code, detail, true);
		}
		
	}

	/**
	 * Stands in for a null listener, so the base toasts still run on success detail and failure.
	 */
	public static class EmptyListener<T> extends Listener<T> {

	}

	/**
	 * A failed getDTOBlocking off the main thread: the error code and detail of the answer.
	 */
	public static class HttpError extends RuntimeException {
		/**
		 * The message reads "(code) detail", for example "(-996) null" for a timeout with no
		 * detail.
		 */
		public HttpError(int code, String detail) {
			super("(" + code + ") " + detail);
		}
	}

	/**
	 * A null tag cancels every request in the shared queue, not just one caller's.
	 */
	public static void cancel(Object tag) {

		if (tag == null) {
			getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
		} else {
			getRequestQueue().cancelAll(tag);

		}
	}

	/**
	 * Queues a ready-made Volley request directly, without a State, cache lookup or response
	 * parsing.
	 */
	public static Request<?> addRequest(Request<?> r, Object tag) {

		r.setTag(tag);
		LogUtils.d(TAG, String.format("add request: %s", r.getUrl()));
		getRequestQueue().add(r);

		return r;
	}
	
	/**
	 * Reads pairs in order and ignores a trailing key without a value, so map("a","1","b") gives
	 * {a=1}; a repeated key keeps its last value.
	 */
	@SuppressWarnings("deprecation")
	public static Map<String, String> map(String... keyValueMap) {
		HashMap<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < keyValueMap.length - 1; i += 2) {
			m.put(keyValueMap[i], keyValueMap[i+1]);
		}
		return m;
	}

	/**
	 * The raw string becomes the body with the given content type; the other pairs stay in the
	 * request's params but getBody returns the raw bytes first, unless a file field makes the body
	 * multipart.
	 */
	public static Map<String, String> rawBody(String rawBody, String type, String... keyValueMap) {
		Map<String, String> r = map(keyValueMap);
		r.put(RAW_FIELD_KEY, rawBody);
		r.put(RAW_TYPE_FIELD_KEY, type);
		return r;
	}
	
	/**
	 * For example additionalHeader("Host") gives "|HEADER|Host", which APIRequest sends as a Host
	 * header.
	 */
	public static String additionalHeader(String header) {
		return ADDITIONAL_HEADER_FIELD_KEY + header;
	}

	static boolean isRawParamKey(String k) {
		return RAW_FIELD_KEY.equals(k);
	}
	
	static boolean isRawTypeParamKey(String k) {
		return RAW_TYPE_FIELD_KEY.equals(k);
	}
	
	/**
	 * k must not be null here.
	 */
	static boolean isAdditionalHeaderParamKey(String k) {
		return k.startsWith(ADDITIONAL_HEADER_FIELD_KEY);
	}

	static String getAdditionalHeaderKey(String k) {
		return k.substring(ADDITIONAL_HEADER_FIELD_KEY.length());
	}


	/**
	 * Builds and starts one request: creates the State and VolleyListener, shows the loading
	 * dialog for blocked styles, optionally answers from the memory cache, adds the chat and host
	 * headers, builds the APIRequest, sets its timeout and queues it at once or after a delay.
	 * Returns the State, or null for an empty URL or a cache-only miss.
	 */
	static <T> State<?> request(
			@Nullable Context ctx, 
			Object tag, 
			int cacheTimeInMilliSeconds,
	        int delayTimeInMilliSeconds,
			int style, 
			int method,
			String urlTemplate, 
			Map<String, String> params, 
			Class<?> dtoClass, 
			boolean isLegacyProtocol, 
			Listener<T> listener,
			final boolean strongReference, 
			boolean handleActions) {

		// An empty URL returns null without calling the listener, so its onDone never runs.
		if (urlTemplate == null || urlTemplate.length() == 0) {
			LogUtil.e(TAG, "request url is null or empty");
			return null;
		}

		final VolleyListener<T> volleyListener = new VolleyListener<T>();
		
		final State<T> state = new State<T>();
		state.originParams = params;
		state.originURL = urlTemplate;
		state.style = style;
		state.method = method;
		state.dtoClass = dtoClass;
		state.mHandleActions = handleActions;

		// The dialog needs a context, which is why the background path of getDTOBlocking passes
		// null and runs without one.
		if (style == STYLE_BLOCKED && ctx != null) {
			Dialog dg = createLoadingDialog(ctx);
			WeakReference<Dialog> procReference = new WeakReference<Dialog>(dg);
			state.httpProcess = procReference;
		}
		
		// A weak listener can be collected while the request runs, in which case the response is
		// dropped after logging.
		if (strongReference) {
			state.listenerStrong = listener;
		} else {
			state.listener = new WeakReference<Listener<T>>(listener);
		}

		state.writeCache = canCache(method);
		state.isLegacyProtocol = isLegacyProtocol;

		volleyListener.setState(state);

		// Chat templates get an "encode_type: json" header, written into the caller's own map when
		// one was given.
		if (urlTemplate.startsWith(":chat:")) {
			if (params == null) {
				params = new HashMap<String, String>();
			}
			params.put(additionalHeader("encode_type"), "json");
		}

		String url = Urls.getRealUrl(urlTemplate);

		// For example a GET with cache control 60000 reads the cache, while 0 skips it and a POST
		// never reads it.
		boolean tryReadCache = canCache(method) &&
                (cacheTimeInMilliSeconds == CACHE_CONTROL_REQUEST_IF_NO_CACHE ||
                        cacheTimeInMilliSeconds == CACHE_CONTROL_CACHE_ONLY ||
                        cacheTimeInMilliSeconds > 0);
		if (tryReadCache) {
			
			Object obj = getCache(method, urlTemplate, params, dtoClass, isLegacyProtocol);
			// For positive limits an age of zero or less, or at or above the limit, discards the
			// hit: with 60000, an entry 30000 ms old is served and one 90000 ms old is fetched
			// again.
			if (obj != null && cacheTimeInMilliSeconds > 0) {
				long age = getCacheAge(method, urlTemplate, params);
				if (age <= 0 || age >= cacheTimeInMilliSeconds) {
					obj = null;
				}
			}
			
			// A cache hit calls the listener synchronously, before request() returns, and hands
			// back a finished State with no request.
			if (obj != null) {
				if (listener != null) {
					listenerResultAndDone(0, (T) obj, null, null, listener, state);
				}
				state.done = true;
				state.key = null;
				return state;
			} else if (cacheTimeInMilliSeconds == CACHE_CONTROL_CACHE_ONLY) {
				
				if (listener != null) {
					listenerResultAndDone(ERROR_CODE_NO_CACHE, null, null, null, listener, state);
				}
				
				state.done = true;
				state.key = null;
				
				return null;
			}
		}

		if (params == null) {
        	params = new HashMap<String, String>();
		}
		if (params != null) {
			// For the app's own API URLs the original host is sent as a Host header while the URL
			// is rewritten through Urls.resolveSameApiHostWithURL.
			if (Urls.isSameApiURL(url)) {
				Uri uu = Uri.parse(url);
				params.put(additionalHeader("Host"), uu.getHost());
				url = Urls.getInstance().resolveSameApiHostWithURL(url);
			} 
		}
		state.request = new APIRequest<T>(method, url, params, volleyListener);

		if (tag != null) {
			state.request.setTag(tag);
		}

		// The loop stops at whichever comes first, a file field or the timeout key.
		boolean hasFilePostField = false;
		String timeoutString = null;
		if (params != null) {
			for (String key : params.keySet()) {
				String value = params.get(key);
				if (isFilePostField(value)) {
            		hasFilePostField = true;
            		break;
        		}
				if (key == REQUEST_TIMEOUT_KEY) {
					timeoutString = value;
					break;
				}
			}
		}
		
		setRequestTimeout(state.request, hasFilePostField, timeoutString);

        // A delayed start is posted on the main looper; cancelling the State before it fires
        // leaves the request unsent.
        if (delayTimeInMilliSeconds <= 0) {
			state.start();
		} else {
			state.canceled = false;
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!state.canceled) {
						state.start();
					}
				}
			}, delayTimeInMilliSeconds );
		}
		return state;
	}
	
	/**
	 * DefaultRetryPolicy takes the timeout, the retry count and the backoff factor. GET allows one
	 * retry, whose timeout grows to 3200 + 3200 * 1.5 = 8000 ms; explicit timeouts, file uploads
	 * and other POSTs never retry. An explicit timeout must be a decimal integer or
	 * Integer.parseInt throws.
	 */
	public static void setRequestTimeout(Request<?> request, boolean hasFilePostField, String timeoutString) {
		if (timeoutString != null) {
			request.setRetryPolicy(new DefaultRetryPolicy(Integer.parseInt(timeoutString), 0, 1.5f));
		} else if (request.getMethod() == Request.Method.GET) {
			request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT_GET, 1, 1.5f));
		} else if (hasFilePostField) {
			request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT_FILE, 0, 3f));
		} else {
			request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT_POST, 0, 3f));
		}
	}

	/**
	 * Built lazily by getRequestQueue and shared by all requests in the process.
	 */
	static RequestQueue requestQueue = null;

	/**
	 * Uses NoCache, so Volley itself caches nothing and all caching goes through MemoryCache; API
	 * 9 and up use ProgressHurlStack with the app's user agent.
	 */
	static RequestQueue getRequestQueue() {

		if (requestQueue == null) {

			HTTPSTrustManager.allowAllSSL();
			Context context = SameApplication.sameApp;
			String userAgent = getAPIUserAgent();
            HttpStack stack;

			if (Build.VERSION.SDK_INT >= 9) {
				stack = new ProgressHurlStack();
                ((ProgressHurlStack)stack).setUserAgent(userAgent);
			} else {
				stack = new ProgressHttpClientStack(AndroidHttpClient.newInstance(userAgent));
			}
            BasicNetwork network = new BasicNetwork(stack);
			requestQueue = new RequestQueue(new NoCache(), (Network) network);
			requestQueue.start();
		}

		return requestQueue;
	}
	
	/**
	 * Builds the shared queue ahead of the first request.
	 */
	public static void prepare() {
		getRequestQueue();
	}

	public static void clearGetCache(String url) {
		clearCache(Request.Method.GET, url , null);
	}

	/**
	 * Uses the same key as the cache writes in onResponse, so the params must match the ones the
	 * request was made with.
	 */
	public static void clearCache(int method, String url, final Map<String, String> params) {
		if (url == null || url.length() == 0) {
			return;
		}
		if (!canCache(method)) {
			return;
		}
		MemoryCache.clearCache(getUrlCacheKey(url, params));

	}

	public static <T> T getCache(String url, Class<?> dtoClass, boolean isLegacyProtocol) {
		return getCache(Request.Method.GET, url, null, dtoClass, isLegacyProtocol);
	}

    /**
     * Returns -1 for an empty URL or a method that is not cached; otherwise MemoryCache's stored
     * time for the key.
     */
    public static long getCacheTime(int method, String url, Map<String, String> params) {

        if (url == null || url.length() == 0) {
            return -1;
        }
        if (!canCache(method)) {
            return -1;
        }
        return MemoryCache.getCacheTime(getUrlCacheKey(url, params));
    }

    /**
     * request() discards hits whose age from here is zero or less.
     */
    public static long getCacheAge(int method, String url, Map<String, String> params) {

        if (url == null || url.length() == 0) {
            return -1;
        }
        if (!canCache(method)) {
            return -1;
        }
        return MemoryCache.getCacheAge(getUrlCacheKey(url, params));
    }

	/**
	 * The dto class is handed to MemoryCache.get for the stored entry; isLegacyProtocol plays no
	 * part in the lookup.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getCache(int method, String url, final Map<String, String> params, Class<?> dtoClass, boolean isLegacyProtocol) {
		if (url == null || url.length() == 0) {
			return null;
		}
		if (!canCache(method)) {
			return null;
		}
		return (T) MemoryCache.get(getUrlCacheKey(url, params), dtoClass);

	}
	
	public static void setCache(String url, Object data) {
		setCache(Request.Method.GET, url, null, false, data);
	}

	/**
	 * Stores the value without a raw JSON element, so a later cache answer has no element to pass
	 * to onSuccessRaw.
	 */
	public static void setCache(int method, String url, Map<String, String> params, boolean isLegacyProtocol, Object data) {

		if (url == null || url.length() == 0) {
			return;
		}
		if (!canCache(method)) {
			return;
		}
		MemoryCache.put(getUrlCacheKey(url, params), data, null);
	}

	/**
	 * Returns the duration in seconds, for example 3700 ms gives 3.7, or -1 when the file is
	 * missing or cannot be read; the player is reset, stopped and released in finally whatever
	 * happens, and errors in those calls are ignored.
	 */
	public static float getAudioDurationForUpload(File audio) {

		if (audio == null || !audio.exists()) {
			return -1;
		}
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(audio.getAbsolutePath());
			mp.prepare();
			int ret = mp.getDuration();
			return ret * 1f / 1000;
		} catch (Exception e) {
		} finally {
			if (mp != null) {
				try {
					mp.reset();
				} catch (Exception e) {
				}
			}
			if (mp != null) {
				try {
					mp.stop();
				} catch (Exception e) {
				}
			}
			if (mp != null) {
				try {
					mp.release();
				} catch (Exception e) {
				}
			}
		}
		return -1;
	}

	/**
	 * True only when the body is a JSON object whose "actions" object maps to a non-null
	 * RemoteActionDto; a missing "actions" or any parse error is caught and gives false.
	 */
	public static boolean hasRemoteActions(String response) {
		boolean hasRemoteActions = false;

		RemoteActionDto actionDto = null;

		try {
			JsonObject jo = new JsonParser().parse(response).getAsJsonObject();
			actionDto = gson.fromJson(jo.get("actions").getAsJsonObject(), RemoteActionDto.class);

			if (actionDto != null) {
				hasRemoteActions = true;
			} else {
				hasRemoteActions = false;
			}

		} catch (JsonParseException jpe) {
			jpe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hasRemoteActions;
	}
}
