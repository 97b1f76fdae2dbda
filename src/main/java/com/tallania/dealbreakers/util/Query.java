/*
 * Runs one HTTP GET or POST through a static client that setHttpClient must supply before any
 * request, and returns the body as text. makeRequest asks for gzip and JSON, unzips a gzip body,
 * reports percent progress while reading, rejects statuses above 299 and passes the text through
 * BMUtil.unescapeUtf. executeInThread runs this on the calling thread and throws on failure; as an
 * AsyncTask a failure becomes a null result handed to the callback.
 */
package com.tallania.dealbreakers.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * An asynchronous wrapper for a GET or POST call to an HTTP server,
 * with some helpful defaults. This query needs to be executed
 * on an AsyncTask thread, or you can call executeInThread
 *
 */
public class Query extends AsyncTask<Void, Integer, String> {
	private String result;
	private QueryCallback callback;
	private String queryUrl;
	private String method;
	private List<BasicNameValuePair> postArgs;

	private static DefaultHttpClient httpClient;
	/**
	 * statusCode holds the HTTP status for a rejected response and stays 0 for any other failure.
	 */
	public class ConnectionException extends Exception{
		public int statusCode;
		public ConnectionException(){
			super();
		}
		public ConnectionException(int statusCode){
			super();
			this.statusCode = statusCode;
		}
	}
	
	public final static String METHOD_GET = "GET";
	public final static String METHOD_POST = "POST";

	public Query(String queryUrl, String method) {
		this.queryUrl = queryUrl;
		this.method = method;
	}
	
	/**
	 * The map is turned into form pairs only for POST; with GET it is ignored.
	 */
	public Query(String queryUrl, String method, HashMap<String, String> postArgsMap) {
		this(queryUrl, method);
		if(method.equals(METHOD_POST)) {
			this.postArgs = new ArrayList<BasicNameValuePair>();
			Set<String> keys = postArgsMap.keySet();
			for(String key : keys){
				this.postArgs.add(new BasicNameValuePair(key, postArgsMap.get(key)));
			}
		}
			
	}
	
	public static void setHttpClient(DefaultHttpClient httpClient){
		Query.httpClient = httpClient;
	}

	public void setCallback(QueryCallback callback){
		this.callback = callback;
	}
	
	public interface QueryCallback {
		public void onFinished(String result);
	}

	public interface QueryCallbackProgress extends QueryCallback {
		public void onProgressUpdate(int progress);
	}
	
	public String getResult(){
		return this.result;
	}
	
	/**
	 * Blocks the calling thread and skips the callback, but still stores the result for getResult.
	 */
	public String executeInThread() throws ConnectionException{
		return makeRequest();
	}

	private String makeRequest() throws ConnectionException {
		Log.d("HTTP", "Making Query: " + queryUrl);
		HttpUriRequest request = method.equals(METHOD_POST) ? new HttpPost(queryUrl) : new HttpGet(queryUrl);

		request.addHeader("Accept-Encoding", "gzip");
		request.addHeader("Accept", "application/json");
		String result;
		try {
			// postArgs is set only for POST; they go as a UTF-8 form body.
			if(postArgs != null)
				((HttpPost) request).setEntity(new UrlEncodedFormEntity(postArgs, "UTF-8"));
			HttpResponse response = httpClient.execute(request);
			HttpEntity entity = response.getEntity();
			// getContentLength gives -1 when the server sends no length, which turns progress
			// reporting off.
			int length = (int) entity.getContentLength();
			InputStream is = entity.getContent();
			Header encoding = response.getFirstHeader("Content-Encoding");
			if (encoding != null) {
				
				if (encoding.getValue().equalsIgnoreCase("gzip")) {
					is = new GZIPInputStream(is);
					// The length counts the compressed bytes, not what readStream reads.
					length = -1;
				}
			}
			result = readStream(is, length);
			// The status is checked only after the whole body has been read, so an error body is
			// downloaded first.
			if(response.getStatusLine().getStatusCode() > 299)
				throw new ConnectionException(response.getStatusLine().getStatusCode());
			StringBuffer sb = new StringBuffer(result);
			System.gc();
			result = BMUtil.unescapeUtf(sb);
			is.close();
		} catch (Exception e)
		{
			Log.d("HTTP", e.toString());
			if(e instanceof ConnectionException)
				throw new ConnectionException(((ConnectionException)e).statusCode);
			else
				throw new ConnectionException();
		}
		this.result = result;
		return result;
	}

	/**
	 * Progress is a percentage of bytes read, e.g. 512 of 2048 gives 25; the long multiply keeps
	 * bodies over about 21 MB from overflowing.
	 */
	private String readStream(InputStream is, int contentLength) throws IOException {
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		int length;
		while ((length = is.read(buffer)) > 0) {
			writer.write(buffer, 0, length);
			// Bytes are counted, as the content length counts them; -1 means the length is unknown.
			if (contentLength > 0)
				publishProgress((int) (writer.size() * 100L / contentLength));
		}
		// Decoding once at the end keeps multi-byte UTF-8 characters split across 1024-byte reads
		// intact.
		return writer.toString("UTF-8");
	}

	/**
	 * Runs on a background thread; a failed request is swallowed here, so the callback receives
	 * null.
	 */
	@Override
	protected String doInBackground(Void... params) {
		String result = null;
		try {
			result = makeRequest();
		} catch (ConnectionException e) {
			
		}
		return result;
	}

	/**
	 * Runs on the UI thread; only callbacks implementing QueryCallbackProgress are told of
	 * progress.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		if(callback instanceof QueryCallbackProgress)
			((QueryCallbackProgress) callback).onProgressUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
        // Stores the same value makeRequest set, or null after a failure.
        this.result = result;
		if(callback != null)
			callback.onFinished(result);
	}
}
