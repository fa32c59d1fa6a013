/*
 * POST helpers built on HttpURLConnection. submitPostData URL-encodes a map into a form body in
 * the given charset, sends it and returns the reply text. open builds the POST connection with
 * 10-second timeouts, and read drains a stream into a string. FileHttpUtils uses both open and
 * read. Results are the reply body, "err" for a status other than 200, or "" on any exception.
 */
package com.soldavel.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
	public static String submitPostData(Map<String, String> params, String encode, String url) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// A '&' goes only between pairs, and pairs follow the map's iteration order. For
				// example, a=1 and b="x y" give "a=1&b=x+y".
				if (body.length() > 0) {
					body.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				body.append(URLEncoder.encode(entry.getKey(), encode)).append('=').append(URLEncoder.encode(value, encode));
			}
			// The body is encoded in the same charset that was used for URL-encoding.
			byte[] data = body.toString().getBytes(encode);
			conn = open(url);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			if (conn.getResponseCode() != 200) {
				return "err";
			}
			return read(conn.getInputStream(), encode);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		// Output must be enabled before getOutputStream can send a body.
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		return conn;
	}

	/**
	 * Reads to the end, closes the stream, then decodes all bytes at once. This way a multi-byte
	 * character split across two 4096-byte reads still decodes correctly.
	 */
	static String read(InputStream in, String encode) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toString(encode);
	}
}
