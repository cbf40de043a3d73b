/*
 * Runs HTTP requests one at a time on a single background Looper thread, shared through a lazily
 * created singleton. sendReq queues a message that holds the request id, the URL and the listener
 * on that thread's handler. ServerHandler then loads the URL with a GET and hands the body to the
 * listener. The listener therefore runs on the background thread, not on the caller's thread, and
 * it is called in the order the requests were queued. Requests made through sendReq all go through
 * loadResult with GET.
 */
package com.lanrenix.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lanrenix.interf.Interfaces;
import com.lanrenix.interf.Interfaces.IServerResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class Server {
	/**
	 * The payload that travels in Message.obj from sendMsg to ServerHandler.
	 */
	public class MsgData {
		String url = "";
		Interfaces.IServerResponse serverResponse = null;
	}
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static Server _self = null;
	/**
	 * 1000 * 20 = 20000 ms, used as both the connection timeout and the socket read timeout.
	 */
	private final int MAX_TIMEOUT = 1000 * 20;
	private Thread mThread = null;
	private Handler mThreadHandler = null;
	/**
	 * Holds the id of the request the worker thread handled most recently.
	 */
	private int mReqId = -1;
	private final String tag = "Server";

	public static Server getInstance(Context c) {
		if (null == _self) {
			_self = new Server();
		}
		return _self;
	}

	public static Server getInstance() {
		return getInstance(null);
	}

	/**
	 * Starts the worker thread at once. mThreadHandler is assigned on that thread, so it can still
	 * be null just after construction.
	 */
	public Server() {
		super();
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 将当前线程初始化为消息循环线程
				Looper.prepare();
				// The Handler has to be built after Looper.prepare on this thread so that it binds
				// to this thread's queue.
				if (null == mThreadHandler) {
					mThreadHandler = new ServerHandler();
				}
				// 启动消息循环
				Looper.loop();
			}
		});
		mThread.start();
	}

	/**
	 * Returns the body only for status 200 with non-blank content. Any other status, a blank body,
	 * a URL that is no valid URI or an I/O error gives null.
	 */
	private String loadResult(String url, boolean ispost) {
		if (url == null)
			return null;
		HttpEntity resEntity = null;
		InputStream is = null;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(httpParameters, MAX_TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(httpParameters, MAX_TIMEOUT);
		HttpClient mClient = new DefaultHttpClient(httpParameters);
		HttpResponse httpResponse = null;
		String content = null;
		if ((url != null)) {
			// Only spaces and newlines are encoded. Other characters that are not allowed in a URI
			// make the request constructor throw IllegalArgumentException, which is caught below.
			url = url.replace(" ", "%20").replace("\n", "%0a");// space
		}
		Log.i("ocn", "requst url=" + url);
		try {
			if (ispost) {
				HttpPost httpPost = new HttpPost(url);
				// Every request carries this custom header.
				httpPost.addHeader("OCNPlatform", "android_traffic");
				httpResponse = mClient.execute(httpPost);
			} else {
				HttpGet httpGet = new HttpGet(url);
				httpGet.addHeader("OCNPlatform", "android_traffic");
				httpResponse = mClient.execute(httpGet);
			}
			int status = httpResponse.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == status) {
				resEntity = httpResponse.getEntity();
				is = resEntity.getContent();
				StringBuilder sb = new StringBuilder();
				// Reads the body as UTF-8 through a 512 KB buffer.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"), 1024 * 512);
				String line = null;
				while ((line = reader.readLine()) != null) {
					// readLine drops the line terminators, so each line is given back a "\n". For
					// example, a body of "a\r\nb" becomes "a\nb\n" and, after the trim below,
					// "a\nb".
					sb.append(line + "\n");
				}
				content = sb.toString();
				if (content != null && !content.trim().equals("")) {
					Log.i("ocn", "content = " + content);
					if (content.endsWith("\n")) {
						content = content.substring(0, content.length()
								- "\n".length());
					}
				} else {
					return null;
				}
				return (content);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// A character that a URI may not hold, such as '|' or a stray '%'.
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early returns, so each call's client releases its
			// connections.
			mClient.getConnectionManager().shutdown();
		}
		return null;
	}
	/**
	 * Works like loadResult's POST branch but sends formData as a UTF-8 form-encoded body.
	 * formData must not be null, and its order of entries sets the order of the fields.
	 */
	private String loadResultByPost (String url, Map<String, String> formData){
		if (url == null){
			return null;
		}
		HttpEntity resEntity = null;
		InputStream is = null;
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(httpParams, MAX_TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(httpParams, MAX_TIMEOUT);
		HttpClient mClient = new DefaultHttpClient(httpParams);
		HttpResponse httpResponse = null;
		String content = null;
		if ((url != null)) {
			url = url.replace(" ", "%20").replace("\n", "%0a");// space
		}
		Log.i("ocn", "requst url=" + url);
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("OCNPlatform", "android_traffic");
			List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
			UrlEncodedFormEntity entity;
			Iterator<Map.Entry<String, String>> iterator = formData.entrySet()
					.iterator();
			while (iterator.hasNext()){
				Map.Entry<String, String> entry = iterator.next();
				postData.add(new BasicNameValuePair(entry.getKey(),
						entry.getValue()));
			}
			// Keys and values are percent-encoded here, so the map may hold spaces or non-ASCII
			// text.
			entity = new UrlEncodedFormEntity(postData, HTTP.UTF_8);
			httpPost.setEntity(entity);
			httpResponse = mClient.execute(httpPost);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == status) {
				resEntity = httpResponse.getEntity();
				is = resEntity.getContent();
				StringBuilder sb = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"), 1024 * 512);
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				content = sb.toString();
				if (content != null && !content.trim().equals("")) {
					Log.i("ocn", "content = " + content);
					if (content.endsWith("\n")) {
						content = content.substring(0, content.length()
								- "\n".length());
					}
				} else {
					return null;
				}
				return (content);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// A character that a URI may not hold, such as '|' or a stray '%'.
			e.printStackTrace();
		} finally {
			mClient.getConnectionManager().shutdown();
		}
		return null;
	}

	private class ServerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				boolean result = true;
				int reqId = msg.what;
				mReqId = reqId;
				MsgData data = (MsgData) msg.obj;
				IServerResponse listener = data.serverResponse;
				String res = handleMsg(data);
				// result is always true here. Listeners tell failure apart by a null res.
				Log.i(tag, "result =" + result);
				listener.handleResponse(reqId, result, res);
			}
			super.handleMessage(msg);
		}
	}

	private void sendMsg(int reqId, String url, IServerResponse serverResponse) {
		// Blocks the caller in 200 ms steps until the worker thread has created its handler, which
		// matters only just after construction.
		while (mThreadHandler == null) {
			SystemClock.sleep(200);
		}
		// The request id goes into msg.what, and ServerHandler reads it back from there.
		Message msg = mThreadHandler.obtainMessage(reqId);
		MsgData msgData = new MsgData();
		msgData.url = url;
		msgData.serverResponse = serverResponse;
		msg.obj = msgData;
		mThreadHandler.sendMessage(msg);
	}

	private String handleMsg(MsgData data) {
		// Every queued request is sent as a GET.
		return loadResult(data.url, false);
	}

	/**
	 * Returns once the request is queued. The answer arrives later through listener.handleResponse
	 * on the worker thread.
	 */
	public void sendReq(int reqId, String url,
			IServerResponse listener) {
		sendMsg(reqId, url, listener);
	}
	public void handleReq(){
		
	}
}
