/*
 * Small HTTP and connectivity helpers over HttpURLConnection. getHttpURLConnection builds a
 * configured but unconnected connection; awokeNetwork and getUrlFile then fire it and always
 * disconnect in finally. readBytes drains and closes a stream for both read and getUrlFile, and
 * isNetworkAvailable asks the ConnectivityManager for an active, connected network.
 */
package com.prirotor.shenmo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {

	/**
	 * A direct connection to the URL, not yet connected, so callers can still set headers such as
	 * Range. A null request method leaves GET.
	 */
	public static HttpURLConnection getHttpURLConnection(Context context, String url, boolean useCaches,
			String requestMethod) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Connecting waits at most 10 s and each read at most 30 s; past that the call throws
		// SocketTimeoutException, which is an IOException.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		connection.setUseCaches(useCaches);
		if (requestMethod != null) {
			connection.setRequestMethod(requestMethod);
		}
		return connection;
	}

	/**
	 * Reads the whole stream as text in the given charset, or the platform's when it is null, and
	 * closes it.
	 */
	public static String read(InputStream in, String charset) throws IOException {
		byte[] bytes = readBytes(in);
		// With a null charset, new String(bytes) decodes with the platform default. An unknown
		// charset name throws UnsupportedEncodingException.
		return charset == null ? new String(bytes) : new String(bytes, charset);
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		// The finally closes the stream even when a read throws, so callers never close it
		// themselves.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			// read returns -1 only at end of stream. Otherwise it returns a count from 0 to 4096,
			// and only that many bytes are copied.
			while ((length = in.read(buffer)) != -1) {
				bos.write(buffer, 0, length);
			}
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without the system service the device is reported as offline instead of failing.
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which is also reported as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Opens one request to the URL so that an idle network connection comes up. Failures are only
	 * logged.
	 */
	public static void awokeNetwork(String url, Context context) {
		HttpURLConnection connection = null;
		try {
			connection = getHttpURLConnection(context, url, false, null);
			// getResponseCode is what actually opens the connection and sends the request; the
			// code is only logged.
			LogUtil.LogDebug("awokeNetwork " + url + " = " + connection.getResponseCode());
		} catch (IOException e) {
			LogUtil.LogDebug("awokeNetwork " + url + " failed: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The body of the URL, or null when it cannot be fetched.
	 */
	public static byte[] getUrlFile(String url) {
		HttpURLConnection connection = null;
		try {
			connection = getHttpURLConnection(null, url, false, null);
			// Any status but 200, including redirects and 206, yields null without reading the
			// body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// readBytes closes the body stream, and the disconnect in finally then frees the
			// connection on every path.
			return readBytes(connection.getInputStream());
		} catch (IOException e) {
			// A failed connect or read is printed and turned into null, so callers test for null
			// instead of catching.
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
