/*
 * Sends JSON-over-HTTP requests on one background thread and hands each result to a callback.
 * makeRequestAsync queues a task on a single-thread executor, so requests run one at a time in the
 * order they were submitted. Each task builds a GET or POST, runs it on the shared client and
 * passes the response to checkResponse. checkResponse calls the listener on that worker thread and
 * then drains the body. A session id taken from a cookie after a POST is kept in a static field
 * and sent with later POSTs; setCookies and clearCookies replace it.
 */
package tv.fennevel.qmlive.dao;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpRequestHelper {
	protected static final String TAG = "HttpRequestHelper";
	/**
	 * Name of the cookie whose value is captured as the session id and sent back as name=value.
	 */
	private static final String QM_SESSIONID_NAME = "qunmintv";
	/**
	 * An empty value means no session: POSTs then send no Cookie header, and the next POST
	 * response is searched for the cookie. It is static, so every instance shares it.
	 */
	private static String sSessionId = "";

	public static final int HTTP_REQUEST_TYPE_GET = 0;
	public static final int HTTP_REQUEST_TYPE_POST = 1;

	private static HttpRequestHelper sInstance = null;

	/**
	 * A zero-length array used only as a monitor; it guards request building and execution as well
	 * as writes to the session id.
	 */
	private Object[] lock = new Object[0];
	private ExecutorService mThreadRunner = null;

	private DefaultHttpClient mHttpClient = null;

	private HttpRequestHelper() {
		// With one worker thread, tasks never overlap, so two requests never use the client at the
		// same time.
		mThreadRunner = Executors.newSingleThreadExecutor();
		mHttpClient = new DefaultHttpClient();
	}

	public static HttpRequestHelper getInstance() {
		if (sInstance == null) {
			sInstance = new HttpRequestHelper();
		}

		return sInstance;
	}

	public void makeRequestAsync(final String url, final int type,
			final JSONObject json, final HttpResponseListener listener) {
		// A null or empty url is dropped: no task is queued and the listener is never called.
		if (TextUtils.isEmpty(url)) {
			return;
		}

		Runnable tmpRun = new Runnable() {
			@Override
			public void run() {
				HttpMessage httpRequest = null;
				HttpResponse httpResponse = null;

				synchronized (lock) {
					switch (type) {
					case HTTP_REQUEST_TYPE_GET:
						httpRequest = new HttpGet(url);
						break;
					case HTTP_REQUEST_TYPE_POST:
						httpRequest = new HttpPost(url);
						// A null json sends the POST with no body.
						if (json != null) {
							try {
								((HttpPost) httpRequest).setEntity(new StringEntity(
										json.toString(), HTTP.UTF_8));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								// Returning here skips checkResponse, so the listener gets no
								// callback for this request.
								return;
							}
						}
						
						httpRequest.setHeader("Accept", "application/json");  
						httpRequest.setHeader("Content-type", "application/json"); 
						// The session cookie header is only added to POSTs.
						if(!TextUtils.isEmpty(sSessionId)){
							httpRequest.setHeader("Cookie", QM_SESSIONID_NAME + "=" + sSessionId);
						}
						
						break;

					default:
						break;
					}

					try {
						switch (type) {
						case HTTP_REQUEST_TYPE_GET:
							// Java monitors are reentrant, so this nested block on the lock
							// already held does not wait.
							synchronized (lock) {
								httpResponse = mHttpClient
										.execute((HttpGet) httpRequest);
							}

							break;
						case HTTP_REQUEST_TYPE_POST:
							httpResponse = mHttpClient
									.execute((HttpPost) httpRequest);
							
							// The cookie store is read only while no id is held. For example,
							// after clearCookies a POST whose response sets qunmintv=abc stores
							// abc, and later POSTs send Cookie: qunmintv=abc without looking
							// again. The name match ignores case.
							if(TextUtils.isEmpty(sSessionId)){
								CookieStore cookieStore = mHttpClient.getCookieStore();
								List<Cookie> cookies = cookieStore.getCookies();
								for(int i=0; i<cookies.size(); i++){
									if (QM_SESSIONID_NAME.equalsIgnoreCase(cookies
											.get(i).getName())) {
										sSessionId = cookies.get(i).getValue();
										break;
									}
								}
							}
							
							break;

						default:
							break;
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// This runs outside the lock on the worker thread, so the listener is never called
				// on the caller's thread.
				checkResponse(httpResponse, listener);
			}
		};

		mThreadRunner.execute(tmpRun);
	}
	
	public String getCookies() {
		return sSessionId;
	}

	public void setCookies(String sessionid) {
		synchronized (lock) {
			sSessionId = sessionid;
		}
	}
	
	public void clearCookies(){
		synchronized (lock) {
			sSessionId = "";
		}
	}

	/**
	 * The listener must read the body stream inside onHttpResponse, because the rest is consumed
	 * once it returns. If getEntity or getContent throws, the listener still gets the real status
	 * code but with a null stream.
	 */
	private void checkResponse(HttpResponse resp, HttpResponseListener listener) {
		if (resp != null && !resp.toString().equals("")) {
			InputStream result = null;
			try {
				HttpEntity httpEntity = resp.getEntity();
				 result = httpEntity.getContent();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (listener != null) {
					listener.onHttpResponse(
							resp.getStatusLine().getStatusCode(), result);
				}
			}
			// The client has a single connection: what the listener left unread is read off here,
			// or the next request fails.
			try {
				EntityUtils.consume(resp.getEntity());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			if (listener != null) {
				listener.onHttpResponse(-1, null);
			}
		}
	}

	/**
	 * This nested type, not the same-named top-level class, is what makeRequestAsync takes,
	 * because the member name shadows the package class.
	 */
	public abstract static class HttpResponseListener {
		/**
		 * 
		 * @param responseCode
		 *            状态码，100~199：信息提示，300~399：重定向，400~499：客户端错误，500~599：服务端错误,-1：HttpConnectError
		 * @param responseBody
		 */
		public abstract void onHttpResponse(int responseCode, InputStream responseBody);
	}
}
