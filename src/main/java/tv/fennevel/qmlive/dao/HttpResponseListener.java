/*
 * Abstract callback with one method taking a status code and a body stream, matching the listener
 * nested in HttpRequestHelper.
 */
package tv.fennevel.qmlive.dao;

import java.io.InputStream;

public abstract class HttpResponseListener {
	/**
	 * 
	 * @param responseCode
	 *            状态码，100~199：信息提示，300~399：重定向，400~499：客户端错误，500~599：服务端错误,-1：HttpConnectError
	 * @param responseBody
	 */
	public abstract void onHttpResponse(int responseCode, InputStream responseBody);
}
