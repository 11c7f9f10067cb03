/*
 * Wraps one lazily built, shared Apache HttpClient and provides GET and POST helpers that return
 * the response body as a string. The client uses a pooled, thread-safe connection manager and
 * 20-second connect and read timeouts. Each helper builds its request through getHttpGet or
 * getHttpPost, which attach the stored JSESSIONID as a cookie. It then runs the request through
 * getHttpResponse and, on status 200, decodes the body as GBK in inStream2String. Network,
 * protocol and read errors raised inside the helpers come back as the HTTP_ERROR marker string
 * instead of an exception. shutdownHttpClient drops the client, so the next request builds a new
 * one.
 */
package com.ys.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elmerix.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpUtil {

	private static final int REQUEST_TIMEOUT = 20 * 1000; // 设置请求超时20秒钟
	private static final int SO_TIMEOUT = 20 * 1000; // 设置等待数据超时20秒钟
	
	/**
	 * Marker string returned by the query helpers on a non-200 status or a caught failure;
	 * getHttp_error exposes it so a result can be compared against it.
	 */
	private static final String HTTP_ERROR = "YSWL_HTTP_ERROR";
	private static final String SESSION_ERROR = "YSWL_SESSION_ERROR";
	
	/**
	 * Cached on the first getBaseUrl call; after that, the Context passed in is no longer
	 * consulted.
	 */
	private static String BASE_URL = null;
	
	/**
	 * The request builders send the cookie only when this differs from the empty string.
	 */
	private static String JSESSIONID = "";
	private static HttpClient client = null;
	
	/**
	 * 设置服务器返回的SESSIONID，并供后续的访问使用
	 * @param jsessionId
	 */
	public static void setJSESSIONID(String jsessionId) {
		// A null argument is stored as given, and the builders then send the header
		// "JSESSIONID=null", because only the empty string suppresses the cookie.
		JSESSIONID = jsessionId;
	}
	
	/**
	 * 构造GET请求，并加入SESSION信息
	 * @param url
	 * @return
	 */
	public static HttpGet getHttpGet(String url) {
		// The session id is read when the request is built, so a later setJSESSIONID does not
		// change requests already built.
		HttpGet request = new HttpGet(url);
		if(!"".equals(JSESSIONID)) {
			request.setHeader("Cookie", "JSESSIONID=" + JSESSIONID);
		}
		return request;
	}

	/**
	 * 构造POST请求，并加入SESSION信息
	 * @param url
	 * @return
	 */
	public static HttpPost getHttpPost(String url) {
		HttpPost request = new HttpPost(url);
		if(!"".equals(JSESSIONID)) {
			request.setHeader("Cookie", "JSESSIONID=" + JSESSIONID);
		}
		return request;
	}

	/**
	 * 创建支持HTTP/1.1协议的HttpClient对象
	 * @return
	 */
	public static synchronized HttpClient getHttpClient() {
		// The method is synchronized on the class, so threads racing on first use get a single
		// client; the null check also rebuilds the client after shutdownHttpClient.
		if(client == null){
			HttpParams httpParams = new BasicHttpParams();
	
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
			// With Expect: 100-continue, a POST that has a body waits for the server's interim
			// response before sending that body.
			HttpProtocolParams.setUseExpectContinue(httpParams, true);
			
			// 设置连接超时和 Socket 超时
		    HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
		    HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
	
			SchemeRegistry schReg = new SchemeRegistry();
			// Both schemes use their standard ports, so a URL without an explicit port goes to 80
			// for http or 443 for https.
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	
			// The thread-safe pooled manager lets the single shared client serve requests from
			// several threads at once.
			ClientConnectionManager connMgr = new ThreadSafeClientConnManager(httpParams, schReg);
	
			client = new DefaultHttpClient(connMgr, httpParams);
		}
		return client;
	}
	
	public static void shutdownHttpClient(){
		// Shutting down closes the pooled connections, and clearing the field makes the next
		// getHttpClient call build a fresh client.
		if(client != null && client.getConnectionManager() != null){
			client.getConnectionManager().shutdown();
			client = null;
		}
	}

	public static HttpResponse getHttpResponse(HttpGet request) throws ClientProtocolException, IOException {
		return getHttpClient().execute(request);
	}

	public static HttpResponse getHttpResponse(HttpPost request) throws ClientProtocolException, IOException {
		return getHttpClient().execute(request);
	}
	
	/**
	 * 通过GET方式请求URL，并返回请求后的内容
	 * 
	 * @param url
	 * @return 
	 */
	public static String queryStringForGet(String url) {
		// The request is built outside the try, so a malformed URL rejected by the HttpGet
		// constructor throws out of this method instead of returning HTTP_ERROR.
		HttpGet httpGet = HttpUtil.getHttpGet(url);
		String result = HTTP_ERROR;
		InputStream is = null;
		try {
			HttpResponse response = HttpUtil.getHttpResponse(httpGet);
			// Only status 200 counts as success. Any other code, including other 2xx codes, gives
			// HTTP_ERROR; its body is read and dropped.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
				// If reading the body throws, this assignment never happens and result stays
				// HTTP_ERROR.
				result = inStream2String(is);
			} else {
				result = HTTP_ERROR;
				response.getEntity().consumeContent();// 读完并丢弃，连接才回到连接池
			}
		} catch (ClientProtocolException e) {
		} catch (HttpHostConnectException e) {
			return HTTP_ERROR;
		} catch (InterruptedIOException e) {
			return HTTP_ERROR;
		} catch (Exception e) {
		}
		// Every caught exception reaches here with result still HTTP_ERROR, because result changes
		// only after a complete successful read.
		return result;
	}

	/**
	 * 通过GET方式请求URL，并返回请求后的内容
	 * 
	 * @param request
	 * @return 
	 */
	public static String queryStringForGet(HttpGet request) {
		// Same flow as the URL overload, but the caller supplies the request, so the JSESSIONID
		// cookie is present only if getHttpGet built it.
		String result = HTTP_ERROR;
		InputStream is = null;
		try {
			// {{ 执行URL
			HttpResponse response = HttpUtil.getHttpResponse(request);
			// {{ 返回码判断
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
				// {{ 转换成字符串
				result = inStream2String(is);
			} else {
				result = HTTP_ERROR;
				response.getEntity().consumeContent();// 读完并丢弃，连接才回到连接池
			}
		} catch (ClientProtocolException e) {
		} catch (HttpHostConnectException e) {
			return HTTP_ERROR;
		} catch (InterruptedIOException e) {
			return HTTP_ERROR;
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * 通过POST方式请求URL，并返回请求后的内容
	 * 
	 * @param url
	 * @return 
	 */
	public static String queryStringForPost(String url) {
		// Sends a POST with no body; only parameters already in the URL's query string reach the
		// server.
		String result = HTTP_ERROR;
		// {{ 构造POST
		HttpPost httpPost = HttpUtil.getHttpPost(url);
		try {
			HttpResponse response = HttpUtil.getHttpResponse(httpPost);
			// {{ 返回码判断
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = response.getEntity().getContent();
				// {{ 转换成字符串
				result = inStream2String(is);
			} else {
				result = HTTP_ERROR;
				response.getEntity().consumeContent();// 读完并丢弃，连接才回到连接池
			}
		} catch (ClientProtocolException e) {
		} catch (HttpHostConnectException e) {
			return HTTP_ERROR;
		} catch (InterruptedIOException e) {
			return HTTP_ERROR;
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * 通过POST方式请求URL，并返回请求后的内容
	 * 
	 * @param url
	 * @param params
	 * @return 
	 */
	public static String queryStringForPost(String url, List<BasicNameValuePair> params) {
		// Parameters are form-encoded as GBK, the same charset inStream2String uses to decode the
		// response.
		HttpPost request = HttpUtil.getHttpPost(url);
		String result = HTTP_ERROR;
		InputStream is = null;
		// Encoding failures, such as an unsupported charset or a null list, are caught below as
		// generic exceptions and yield HTTP_ERROR.
		try {
			// {{ 设置ENTITY
			request.setEntity(new UrlEncodedFormEntity(params, "GBK"));
			// {{ 执行URL
			HttpResponse response = HttpUtil.getHttpResponse(request);
			// {{ 返回码判断
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
				// {{ 转换成字符串
				result = inStream2String(is);
			} else {
				result = HTTP_ERROR;
				response.getEntity().consumeContent();// 读完并丢弃，连接才回到连接池
			}
		} catch (ClientProtocolException e) {
		} catch (HttpHostConnectException e) {
			return HTTP_ERROR;
		} catch (InterruptedIOException e) {
			return HTTP_ERROR;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 通过POST方式请求URL，并返回请求后的内容
	 * 参数放入WeakHashMap中，参数中包含URL
	 * 
	 * @param params
	 * @return 
	 */
	public static String queryStringForPost(WeakHashMap<String, String> params) {
		// The "url" entry picks the target and is left out of the form body; if it is absent, get
		// returns null and the HttpPost constructor throws outside the try.
		String url = params.get("url");
		HttpPost request = HttpUtil.getHttpPost(url);
		String result = HTTP_ERROR;
		InputStream is = null;
		try {
			List<BasicNameValuePair> nmPair = new ArrayList<BasicNameValuePair>();

			// WeakHashMap gives no defined iteration order, so the form fields may be sent in any
			// order.
			Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
			while (iter.hasNext()) { 
				Map.Entry<String, String> entry = iter.next();
				String key = String.valueOf(entry.getKey());
				// String.valueOf turns a null value into the text "null", so a null map value is
				// posted as the word null rather than being omitted.
				String val = String.valueOf(entry.getValue());
				if("url".equals(key)) {
					continue;
				}
				nmPair.add(new BasicNameValuePair(key, val));
			} 

			// {{ 设置ENTITY
			request.setEntity(new UrlEncodedFormEntity(nmPair, "GBK"));
			// {{ 执行URL
			HttpResponse response = HttpUtil.getHttpResponse(request);
			// {{ 返回码判断
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
				// {{ 转换成字符串
				result = inStream2String(is);
			} else {
				result = HTTP_ERROR;
				response.getEntity().consumeContent();// 读完并丢弃，连接才回到连接池
			}
		} catch (ClientProtocolException e) {
		} catch (HttpHostConnectException e) {
			return HTTP_ERROR;
		} catch (InterruptedIOException e) {
			return HTTP_ERROR;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 通过POST方式请求URL，并返回请求后的内容
	 * 
	 * @param request
	 * @return 
	 */
	public static String queryStringForPost(HttpPost request) {
		// Sends exactly the entity and headers the caller already set; nothing is added to the
		// request here.
		String result = HTTP_ERROR;
		InputStream is = null;
		try {
			// {{ 执行URL
			HttpResponse response = HttpUtil.getHttpResponse(request);
			// {{ 返回码判断
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
				// {{ 转换成字符串
				result = inStream2String(is);
			} else {
				result = HTTP_ERROR;
				response.getEntity().consumeContent();// 读完并丢弃，连接才回到连接池
			}
		} catch (ClientProtocolException e) {
		} catch (HttpHostConnectException e) {
			return HTTP_ERROR;
		} catch (InterruptedIOException e) {
			return HTTP_ERROR;
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * 将输入流转换成String
	 * 
	 * @param is
	 * @return
	 * @throws Exception
	 */
	private static String inStream2String(InputStream is) throws Exception {
		// Buffers the whole body in memory, reading 8 KB chunks until read returns -1, so memory
		// use grows with the response size.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bytes = new byte[8 * 1024];
		int count = 0;
		while (true) {
			count = is.read(bytes);
			if (count == -1)
				break;
			baos.write(bytes, 0, count);
		}

		// Decodes as GBK whatever charset the response declares.
		return new String(baos.toByteArray(), "GBK");// 将baos流转换成string
	}
	
	/**
	 * 测试网络是否连接
	 * @param ctx
	 * @return
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		// The result stays false when there is no active network, when it is not connected, or
		// when the lookup throws (for example, on a null Context).
		boolean flag = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
	}
	
	/**
	 * 取得基本URL
	 * @param ctx
	 * @return
	 */
	public static String getBaseUrl(Context ctx) {
		// The check is unsynchronized, and the string resource is read only while the cache is
		// null.
		if(BASE_URL == null) {
			BASE_URL = ctx.getResources().getString(R.string.server);
		}
		return BASE_URL;
	}
	
	public static String getHttp_error() {
		return HTTP_ERROR;
	}

	public static String getSession_error() {
		return SESSION_ERROR;
	}

}
