/*
 * Sends one form-encoded POST to a single configured server address and returns the whole reply as
 * a UTF-8 string. SERVER_URL is shared static state that must be assigned before any call;
 * HouseAdsTest also repoints it at an error path partway through a test. The method builds the
 * body, writes it, checks the status and then reads the reply, disconnecting in the finally block
 * once a connection exists.
 */
package pj.app.houseads;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;

public class HttpClient {
	/** The house-ads server's address; an app sets it at start, beside HouseAds.initialize. */
	public static String SERVER_URL;
	
	/**
	 * POSTs the pairs form-encoded to SERVER_URL and returns the reply body, "" when it is empty.
	 * A failed connection, an HTTP error status or an unset SERVER_URL is an IOException.
	 */
	public static String SendHttpPost(List<NameValuePair> nvps, Context ctx) throws JSONException, IOException {
		// Checked before any encoding or connecting, so a missing address fails at once rather
		// than partway through a request.
		if (SERVER_URL == null) {
			throw new IOException("HttpClient.SERVER_URL is not set");
		}
		StringBuilder form = new StringBuilder();
		for (NameValuePair nvp : nvps) {
			// '&' goes only between pairs, so an empty list posts an empty body and two pairs give
			// e.g. "function=check_house_ads&app_id=pj.test.app".
			if (form.length() > 0) {
				form.append('&');
			}
			// Name and value are encoded separately, so an '=' or '&' inside a value cannot split
			// a pair; URLEncoder also turns a space into '+'.
			form.append(URLEncoder.encode(nvp.getName(), "UTF-8")).append('=')
				.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER_URL).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body is written and its stream closed before getResponseCode, because reading
			// the status completes the request.
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			// Any status of 400 or above becomes an IOException such as "HTTP 500 from …/error/",
			// the case the test's error context produces.
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + SERVER_URL);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies 4096-byte chunks until read returns -1 at end of stream; a reply with no body
			// leaves the buffer empty, so "" is returned.
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
