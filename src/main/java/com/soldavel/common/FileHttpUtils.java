/*
 * Sends a multipart/form-data POST that is built by hand. Each text field is written first, then
 * each file's bytes, with parts separated by a random UUID boundary and closed by the final
 * boundary line. The connection comes from HttpUtils.open, which sets POST and the timeouts, and
 * the reply is read as UTF-8 through HttpUtils.read. A status other than 200 returns "err". I/O
 * errors pass through to the caller.
 */
package com.soldavel.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.UUID;

public class FileHttpUtils {
	public static String post(String url, Map<String, String> fields, Map<String, File> files) throws IOException {
		// A random UUID makes it unlikely that the boundary also appears inside field values or
		// file bytes.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = HttpUtils.open(url);
		try {
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				// Null field values are sent as empty parts instead of the text "null".
				String value = entry.getValue() == null ? "" : entry.getValue();
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"\r\n\r\n" + value + "\r\n");
			}
			for (Map.Entry<String, File> entry : files.entrySet()) {
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"; filename=\"" + entry.getValue().getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				// The file is copied in 4096-byte chunks, so large files are not held in memory.
				InputStream in = new FileInputStream(entry.getValue());
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
				// The CRLF ends the file part before the next boundary line.
				write(out, "\r\n");
			}
			// The trailing "--" after the boundary marks the end of the whole body.
			write(out, "--" + boundary + "--\r\n");
			out.close();
			if (conn.getResponseCode() != 200) {
				return "err";
			}
			return HttpUtils.read(conn.getInputStream(), "UTF-8");
		} finally {
			// The connection is disconnected on every path, including the "err" return and
			// exceptions.
			conn.disconnect();
		}
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}
}
