package net.tsz.afinal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import net.tsz.afinal.http.AjaxParams;

/**
 * Stand-in for the afinal library's FinalHttp: a synchronous POST over HttpURLConnection, form
 * encoded (UTF-8) when the params hold only strings, multipart/form-data when they hold a file.
 */
public class FinalHttp {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * 同步POST请求
	 *
	 * @return 响应内容（String），任何失败（含非2xx状态）返回null
	 */
	public Object postSync(String url, AjaxParams params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			if (params.getFileParams().isEmpty()) {
				writeForm(conn, params);
			} else {
				writeMultipart(conn, params);
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				return new String(out.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void writeForm(HttpURLConnection conn, AjaxParams params) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.getUrlParams().entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		writeBody(conn, "application/x-www-form-urlencoded; charset=UTF-8",
				sb.toString().getBytes("UTF-8"));
	}

	private void writeMultipart(HttpURLConnection conn, AjaxParams params) throws Exception {
		String boundary = "----AfinalBoundary" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : params.getUrlParams().entrySet()) {
			body.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n"
					+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
					+ e.getValue() + "\r\n").getBytes("UTF-8"));
		}
		for (Map.Entry<String, File> e : params.getFileParams().entrySet()) {
			File file = e.getValue();
			body.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + e.getKey()
					+ "\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, body);
			} finally {
				in.close();
			}
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		writeBody(conn, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	private void writeBody(HttpURLConnection conn, String contentType, byte[] body) throws Exception {
		conn.setRequestProperty("Content-Type", contentType);
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
