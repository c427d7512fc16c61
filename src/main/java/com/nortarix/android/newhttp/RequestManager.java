/*
 * A singleton wraps a Volley RequestQueue and turns get and post calls into byte-array requests
 * with a timeout and retry policy. The get, post and postJson overloads fill in defaults (no
 * caching, a 10000 ms timeout, one retry). They funnel into request, requestMsgpack or
 * requestJson, which wrap the caller's listener in an adapter that decodes the bytes as UTF-8 and
 * then call sendRequest or sendRequestJson. Those methods build a controller and a request, call
 * the adapter's onStart, and add the request to the queue. init must run before any send, start,
 * stop or clearCache call, since they all use the queue it creates. For int action ids, the
 * adapter also unpacks a JSON envelope of code, detail and data before calling back.
 */
package com.nortarix.android.newhttp;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ClearCacheRequest;
import com.networkbench.agent.impl.instrumentation.NBSAsyncTaskInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.http.ReportErrorTask;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.VolleryUtils;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {
	/**
	 * Callbacks for the int action id path: onSuccess gets the unpacked data part of the envelope,
	 * and a nonzero code is routed to onError with the detail text.
	 */
	public static interface RequestListener {
		public void onRequest();
		public void onSuccess(String result, String url, int actionId);
		public void onError(String errorMsg, int code , String url, int actionId);
	}
	/**
	 * The same callbacks keyed by a String action id; here onSuccess gets the whole UTF-8 body
	 * without any unpacking.
	 */
	public static interface RequestListenerNew {
		public void onRequest();
		public void onSuccess(String result, String url, String actionId);
		public void onError(String errorMsg, int code , String url, String actionId);
	}
	 
	 /**
	  * Callbacks for postJson; like RequestListenerNew they get the raw UTF-8 body, but the
	  * request is built as a JsonByteArrayRequest.
	  */
	 public static interface JsonRequestListener {
		public void onRequest();
		public void onSuccess(String result, String url, String actionId);
		public void onError(String errorMsg, int code , String url, String actionId);
	}
	
	// Default character encoding.
    private static final String CHARSET_UTF_8 = "UTF-8";
	/**
	 * Null until init runs; while it is null the send methods and clearCache throw
	 * NullPointerException, and start or stop fail on the dereference.
	 */
	private RequestQueue mRequestQueue = null;
	/**
	 * Declared volatile so the double-checked locking in getInstance never hands another thread a
	 * partly constructed manager.
	 */
	private volatile static RequestManager instance = null;
	/**
	 * Private, so getInstance is the only way to obtain the manager.
	 */
	private RequestManager() {
	}
	/**
	 * Each call builds a fresh queue through VolleryUtils and replaces the reference; requests
	 * already added stay on the previous queue.
	 */
	public void init(Context context){
        mRequestQueue = VolleryUtils.newRequestQueue(context);
	}
	
	/**
	 * Throws NullPointerException if init has not run.
	 */
	public void stop() {
		mRequestQueue.stop();
	}

	public void start() {
		mRequestQueue.start();
	}
	
	/**
	 * The first null check skips locking once the instance exists; the second, inside the lock,
	 * stops two threads that both saw null from creating two managers.
	 */
	public static RequestManager getInstance() {
		if (null == instance) {
			synchronized (RequestManager.class) {
				if (null == instance) {
					instance = new RequestManager();
				}
			}
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	/**
	 * Plain GET with caching off; the overload below applies the timeout and retry defaults.
	 */
	public LoadControler get(String url, Map<String, String> header,
			RequestListener requestListener, int actionId) {
		return get(url, header, requestListener, false, actionId);
	}

	/**
	 * Uses a 10000 ms initial timeout and one retry, and goes through request, so the response
	 * envelope is unpacked.
	 */
	public LoadControler get(String url, Map<String, String> header,
			RequestListener requestListener, boolean shouldCache, int actionId) {
		return request(Request.Method.GET, url, null, header, requestListener,
				shouldCache, 10000, 1, actionId);
	}

	/**
	 * Same defaults as get, but goes through requestMsgpack, which also unpacks the JSON envelope
	 * and calls the listener without a null check.
	 */
	public LoadControler getForMsgpack(String url, Map<String, String> header,
			RequestListener requestListener, boolean shouldCache, int actionId) {
		return requestMsgpack(Request.Method.GET, url, null, header, requestListener,
				shouldCache, 10000, 1, actionId);
	}

	/**
	 * POST with caching off, a 10000 ms timeout and one retry, for int action ids.
	 */
	public LoadControler post(String url, Object data,
			Map<String, String> header, RequestListener requestListener,
			int actionId) {
		return post(url, data, header, requestListener, false, 10000, 1,
				actionId);
	}
	
	/**
	 * String-id variant; the listener gets the raw body and must be non-null, because its adapter
	 * calls it unguarded.
	 */
	public LoadControler post(String url, Object data,
			Map<String, String> header, RequestListenerNew requestListener,
			String actionId) {
		return post(url, data, header, requestListener, false, 10000, 1,
				actionId);
	}

	/**
	 * Builds a JsonByteArrayRequest instead of a ByteArrayRequest; the defaults match post.
	 */
	public LoadControler postJson(String url, Object data,
			Map<String, String> header, JsonRequestListener mrequestListener,
			String actionId) {
		return postJson(url, data, header, mrequestListener, false, 10000, 1,
				actionId);
	}

	/**
	 * timeoutCount is passed to DefaultRetryPolicy as the initial timeout in milliseconds, and
	 * retryTimes as its maximum retry count.
	 */
	public LoadControler post(String url, Object data,
			Map<String, String> header, RequestListener requestListener,
			boolean shouldCache, int timeoutCount, int retryTimes, int actionId) {
		return request(Request.Method.POST, url, data, header, requestListener,
				shouldCache, timeoutCount, retryTimes, actionId);
	}
	
	public LoadControler post(String url, Object data,
			Map<String, String> header, RequestListenerNew requestListener,
			boolean shouldCache, int timeoutCount, int retryTimes, String actionId) {
		return request(Request.Method.POST, url, data, header, requestListener,
				shouldCache, timeoutCount, retryTimes, actionId);
	}
	
	public LoadControler postJson(String url, Object data,
			Map<String, String> header, JsonRequestListener mrequestListener,
			boolean shouldCache, int timeoutCount, int retryTimes, String actionId) {
		return requestJson(Request.Method.POST, url, data, header, mrequestListener,
				shouldCache, timeoutCount, retryTimes, actionId);
	}

	/**
	 * Adapts a RequestListener to the byte-level LoadListener. For example,
	 * {"code":0,"data":{"a":1}} becomes onSuccess with {"a":1}, and {"code":3,"detail":"x"}
	 * becomes onError("x", 3, ...).
	 */
	public LoadControler request(int requestType, String url, Object data,
			Map<String, String> headers, final RequestListener requestListener,
			boolean shouldCache, int timeoutCount, int retryTimes, int actionId) {
		return sendRequest(requestType, url, data, headers,
				new LoadListener() {

					// Every callback here checks the listener for null, so this overload accepts a
					// null listener.
					@Override
					public void onStart() {
						if (requestListener != null) {
							requestListener.onRequest();
						}
					}

					@Override
					public void onSuccess(byte[] mByteArray, String url, int actionId) {
						String byteStr = null;
						try {
							byteStr = new String(mByteArray, CHARSET_UTF_8);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						String result = null;
						int code = 0;
						String detail = "";
						JSONObject resultJsonOb = null;
						JSONObject dataJsonOb = null;
						JSONArray dataJsonArray = null;
						try {
							// A body that is not a JSON object throws here, leaving code at 0 and
							// every data holder null, so the raw text reaches onSuccess.
							resultJsonOb = NBSJSONObjectInstrumentation.init(byteStr);
							try {
								// A missing or non-integer code is swallowed and stays 0, which
								// the check below treats as success.
								code = resultJsonOb.getInt("code");
							} catch (Exception e) {
							}
							try {
								// A missing detail leaves the empty string, which is what onError
								// then receives.
								detail = resultJsonOb.getString("detail");
							} catch (Exception e) {
							}
							try {
								dataJsonOb = resultJsonOb.getJSONObject("data");
							} catch (Exception e) {
								LogUtils.Log("json parse error no data object exist,it may be json array");
								// When data is missing or is neither an object nor an array, this
								// call throws a JSONException that escapes to the outer catch;
								// code and detail keep the values already read.
								dataJsonArray = resultJsonOb.getJSONArray("data");
							}
						} catch (JSONException e) {
							//在这考虑上报到我们的服务端
							//首先，判断data是否存在，如果存在，则上报
							boolean dataKeyExist = false;
							// Scans the keys to tell a missing data field apart from one that
							// exists but failed to parse; only the second case is reported.
							if(resultJsonOb!=null)
							{
								Iterator<String> it = resultJsonOb.keys();
								while(it.hasNext())
								{
									String key = it.next();
									if("data".equals(key))
									{
										dataKeyExist = true;
										break;
									}
								}
							}
							LogUtils.Log("json parse data key exist : "+dataKeyExist);
							//加入imagent/server的判断，这个不需要上报
							if(url.contains("imagent/server") || url.contains("immsg/privateHistory"))
								dataKeyExist = false;
							
							// For example, {"code":0,"data":"abc"} has a data key holding a
							// string, so it is reported, unless the URL contains imagent/server or
							// immsg/privateHistory, which the check above excludes.
							if(dataKeyExist)
							{
								LogUtils.Log("json parse error , report to server");
								try
								{
									byte[] body = byteStr.getBytes();
									// The body and the request headers are wrapped in a
									// NetworkResponse with status 801, so ReportErrorTask receives
									// them as a VolleyError.
									NetworkResponse networkResponse = new NetworkResponse(801, body, headers, false);
									VolleyError error = new VolleyError(networkResponse);
									ReportErrorTask mReprotTask = new ReportErrorTask(error, url);
									// Runs the report as an AsyncTask with no arguments; a failure
									// to build or start it is only printed, so the listener
									// callback below still runs.
									NBSAsyncTaskInstrumentation.execute((AsyncTask) mReprotTask, new String[0]);
								}catch(Exception e2)
								{
									e2.printStackTrace();
								}
							}
							
						
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Prefers the data object, then the data array, and falls back to the
						// whole decoded body when neither parsed.
						if(dataJsonOb!=null)
							result = NBSJSONObjectInstrumentation.toString(dataJsonOb);
						else if(dataJsonArray!=null)
							result = NBSJSONArrayInstrumentation.toString(dataJsonArray);
						else
							result = byteStr;
						// Code 0 also covers a missing code field, so an envelope without one
						// counts as success.
						if (code == 0) {
							if (requestListener != null) {
								requestListener
										.onSuccess(result, url, actionId);
							}
						} else {
							if (requestListener != null) {
								requestListener.onError(detail, code, url, actionId);
							}
						}
					}

					@Override
					public void onError(String errorMsg, int code, String url, int actionId) {
						// A 500 with no message gets a generic toast on the application context,
						// and the listener is still told about the error afterwards.
						if (code == 500 && TextUtils.isEmpty(errorMsg)) {
							Toast.makeText(SameApplication.sameApp,
									R.string.toast_500_failed,
									Toast.LENGTH_SHORT).show();
						}
						if (requestListener != null) {
							requestListener.onError(errorMsg, code, url, actionId);
						}
					}

				}, shouldCache, timeoutCount, retryTimes, actionId);
	}
	
	/**
	 * Adapter for RequestListenerNew; it passes the whole decoded body through and never inspects
	 * code or data, so an envelope with a nonzero code still arrives through onSuccess.
	 */
	public LoadControler request(int requestType, String url, Object data,
			Map<String, String> headers, final RequestListenerNew requestListener,
			boolean shouldCache, int timeoutCount, int retryTimes, String actionId) {
		return sendRequest(requestType, url, data, headers,
				new LoadListenerNew() {

					@Override
					public void onStart() {
							// requestListener must be non-null here; this callback and the ones
							// below call it unguarded.
							requestListener.onRequest();
					}

					@Override
					public void onSuccess(byte[] mByteArray, String url, String actionId) {
						String byteStr = null;
						try {
							byteStr = new String(mByteArray, CHARSET_UTF_8);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						requestListener.onSuccess(byteStr,  url, actionId);
					}

					@Override
					public void onError(String errorMsg, int code, String url, String actionId) {
						if (code == 500 && TextUtils.isEmpty(errorMsg)) {
							Toast.makeText(SameApplication.sameApp,
									R.string.toast_500_failed,
									Toast.LENGTH_SHORT).show();
						}
							requestListener.onError(errorMsg, code, url, actionId);
					}

				}, shouldCache, timeoutCount, retryTimes, actionId);
	}
	
	/**
	 * The same pass-through adapter as the RequestListenerNew overload, sent through
	 * sendRequestJson so the request is a JsonByteArrayRequest.
	 */
	public LoadControler requestJson(int requestType, String url, Object data,
			Map<String, String> headers, final JsonRequestListener requestListener,
			boolean shouldCache, int timeoutCount, int retryTimes, String actionId) {
		return sendRequestJson(requestType, url, data, headers,
				new JsonLoadListener() {
					
					@Override
					public void onStart() {
							requestListener.onRequest();
					}
					
					@Override
					public void onSuccess(byte[] mByteArray, String url, String actionId) {
						String byteStr = null;
						try {
							byteStr = new String(mByteArray, CHARSET_UTF_8);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						requestListener.onSuccess(byteStr,  url, actionId);
					}
					
					@Override
					public void onError(String errorMsg, int code, String url, String actionId) {
						if (code == 500 && TextUtils.isEmpty(errorMsg)) {
							Toast.makeText(SameApplication.sameApp,
									R.string.toast_500_failed,
									Toast.LENGTH_SHORT).show();
						}
							requestListener.onError(errorMsg, code, url, actionId);
					}
					
				}, shouldCache, timeoutCount, retryTimes, actionId);
	}

	/**
	 * Unpacks the same code, detail and data envelope as request, with two differences:
	 * requestListener must be non-null, and only immsg/privateHistory URLs are kept from being
	 * reported.
	 */
	public LoadControler requestMsgpack(int requestType, String url,
			Object data, Map<String, String> headers,
			final RequestListener requestListener, boolean shouldCache,
			int timeoutCount, int retryTimes, int actionId) {
		return sendRequest(requestType, url, data, headers,
				new LoadListener() {

					@Override
					public void onStart() {
						requestListener.onRequest();
					}

					@Override
					public void onSuccess(byte[] mByteArray, String url, int actionId) {
						String byteStr = null;
						try {
							byteStr = new String(mByteArray, CHARSET_UTF_8);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						String result = null;
						int code = 0;
						String detail = "";
						JSONObject resultJsonOb = null;
						JSONObject dataJsonOb = null;
						JSONArray dataJsonArray = null;
						try {
							// As in request, a body that is not a JSON object leaves code at 0 and
							// falls through to onSuccess with the raw text.
							resultJsonOb = NBSJSONObjectInstrumentation.init(byteStr);
							try {
								code = resultJsonOb.getInt("code");
							} catch (Exception e) {
							}
							try {
								detail = resultJsonOb.getString("detail");
							} catch (Exception e) {
							}
							try {
								dataJsonOb = resultJsonOb.getJSONObject("data");
							} catch (Exception e) {
								dataJsonArray = resultJsonOb.getJSONArray("data");
							}
						} catch (JSONException e) {
							//在这考虑上报到我们的服务端
							//首先，判断data是否存在，如果存在，则上报
							boolean dataKeyExist = false;
							if(resultJsonOb!=null)
							{
								Iterator<String> it = resultJsonOb.keys();
								while(it.hasNext())
								{
									String key = it.next();
									if("data".equals(key))
									{
										dataKeyExist = true;
										break;
									}
								}
							}
							LogUtils.Log("json parse data key exist : "+dataKeyExist);
							if(url.contains("immsg/privateHistory"))
								dataKeyExist = false;
							
							if(dataKeyExist)
							{
								LogUtils.Log("json parse error , report to server");
								try
								{
									byte[] body = byteStr.getBytes();
									
									// Status 801 and the request headers wrap the failing body for
									// ReportErrorTask, as in request.
									NetworkResponse networkResponse = new NetworkResponse(801, body, headers, false);
									VolleyError error = new VolleyError(networkResponse);
									ReportErrorTask mReprotTask = new ReportErrorTask(error, url);
									NBSAsyncTaskInstrumentation.execute((AsyncTask) mReprotTask, new String[0]);
								}catch(Exception e2)
								{
									e2.printStackTrace();
								}
							}
							
						
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if(dataJsonOb!=null)
							result = NBSJSONObjectInstrumentation.toString(dataJsonOb);
						else if(dataJsonArray!=null)
							result = NBSJSONArrayInstrumentation.toString(dataJsonArray);
						else
							result = byteStr;
						// A missing code stays 0 and counts as success.
						if (code == 0) {
							requestListener.onSuccess(result, url, actionId);
						} else {
							requestListener.onError(detail, code, url, actionId);
						}
					}

					@Override
					public void onError(String errorMsg, int code, String url, int actionId) {
						if (code == 500 && TextUtils.isEmpty(errorMsg)) {
							Toast.makeText(SameApplication.sameApp,
									R.string.toast_500_failed,
									Toast.LENGTH_SHORT).show();
						}
						requestListener.onError(errorMsg, code, url, actionId);
					}

				}, shouldCache, timeoutCount, retryTimes, actionId);
	}

	/**
	 * Throws NullPointerException up front when the listener is null, and again after building the
	 * request when init has not run, in which case onStart is never called.
	 */
	public LoadControler sendRequest(int method, String url, Object body,
			Map<String, String> headers, LoadListener requestListener,
			boolean shouldCache, int timeoutCount, int retryTimes, int actionId) {
		if (requestListener == null) {
			throw new NullPointerException();
		}
		// LoadListener实现和Request请求的关联
		ByteArrayLoadControler loadControler = new ByteArrayLoadControler(
				requestListener, actionId);

		// 定义请求
		Request<?> request = new ByteArrayRequest(method, url, body, headers,
				loadControler, loadControler);
		// Caching stays off unless the caller passes true through one of the overloads that take
		// shouldCache.
		request.setShouldCache(shouldCache);
		// 定义请求的超时时间以及重试次数
		RetryPolicy retryPolicy = new DefaultRetryPolicy(timeoutCount,
				retryTimes, 1f);
		// DefaultRetryPolicy with a backoff of 1 doubles the timeout on each retry, so the
		// defaults of 10000 ms and one retry give a first attempt of 10000 ms and a retry of 20000
		// ms.
		request.setRetryPolicy(retryPolicy);

		// 请求控制的一些绑定
		loadControler.bindRequest(request);

		// The controller is bound before the request is queued, so it already refers to the
		// request by the time the queue can work on it.
		if (mRequestQueue != null) {
			// onStart runs synchronously on the calling thread, before the request enters the
			// queue.
			requestListener.onStart();
			mRequestQueue.add(request);
		} else {
			throw new NullPointerException();
		}
		return loadControler;
	}
	
	/**
	 * Same steps as the LoadListener overload, using ByteArrayLoadControlerNew so the String
	 * action id travels with the request.
	 */
	public LoadControler sendRequest(int method, String url, Object body,
			Map<String, String> headers, LoadListenerNew requestListener,
			boolean shouldCache, int timeoutCount, int retryTimes, String actionId) {
		if (requestListener == null) {
			throw new NullPointerException();
		}
		
		// LoadListener实现和Request请求的关联
		ByteArrayLoadControlerNew loadControler = new ByteArrayLoadControlerNew(
				requestListener, actionId);

		// 定义请求
		Request<?> request = new ByteArrayRequest(method, url, body, headers,
				loadControler, loadControler);
		request.setShouldCache(shouldCache);
		// 定义请求的超时时间以及重试次数
		RetryPolicy retryPolicy = new DefaultRetryPolicy(timeoutCount,
				retryTimes, 1f);
		request.setRetryPolicy(retryPolicy);

		// 请求控制的一些绑定
		loadControler.bindRequest(request);

		if (mRequestQueue != null) {
			requestListener.onStart();
			mRequestQueue.add(request);
		} else {
			throw new NullPointerException();
		}
		return loadControler;
	}
	
    /**
     * Same steps again, but builds a JsonByteArrayRequest under a JsonByteArrayLoadControler.
     */
    public LoadControler sendRequestJson(int method, String url, Object body,
            Map<String, String> headers, JsonLoadListener requestListener,
             boolean shouldCache, int timeoutCount, int retryTimes,String actionId) {
           if (requestListener == null) {
                 throw new NullPointerException();
           }
           
           // LoadListener实现和Request请求的关联
           JsonByteArrayLoadControler loadControler = new JsonByteArrayLoadControler(
                       requestListener,actionId);

           // 定义请求
           Request<?> request = new JsonByteArrayRequest(method, url, body, headers,
                      loadControler,loadControler);
           request.setShouldCache(shouldCache);
           // 定义请求的超时时间以及重试次数
           RetryPolicy  retryPolicy = new DefaultRetryPolicy(timeoutCount, retryTimes, 1f);
           // With the postJson defaults the timeout likewise goes from 10000 ms to 20000 ms on the
           // single retry.
           request.setRetryPolicy(retryPolicy);

           // 请求控制的一些绑定
           loadControler.bindRequest(request);

           if (mRequestQueue != null) {
                 requestListener.onStart();
                 mRequestQueue.add(request);
           } else {
                 throw new NullPointerException();
           }
           return loadControler;
     }

	/**
	 * Queues a ClearCacheRequest for the disk cache from VolleryUtils with no completion callback;
	 * like the send methods, it throws NullPointerException before init.
	 */
	public void clearCache() {
		if (mRequestQueue != null) {
			ClearCacheRequest ccRequest = new ClearCacheRequest(
					VolleryUtils.getDiskBasedCache(), null);
			mRequestQueue.add(ccRequest);
		} else {
			throw new NullPointerException();
		}
	}
}
