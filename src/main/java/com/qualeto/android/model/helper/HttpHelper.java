/*
 * Sends GET and POST requests to the app's server and returns the body as text or as a Jackson
 * tree. Every request first checks connectivity, URL-encodes the parameters, and adds the extra
 * headers and the session cookie. It keeps any new cookie for later calls. A failure to connect
 * becomes a NetworkErrorException, 401 and 403 become an AuthenticationException, and any other
 * non-2xx status becomes an IOException carrying the body.
 */
package com.qualeto.android.model.helper;

import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;

/**
 * Talks to the app's web server. The base url is http://www.site.example/ unless the system
 * property qualeto.api.url names another.
 */
public class HttpHelper {
	private static final String ENCODING = "UTF-8";

	private JacksonMapper jacksonMapper;
	private NetworkHelper networkHelper;
	private Map<String, String> extraHeaders;
	/**
	 * volatile so that a cookie stored by one request's thread is seen by requests on other
	 * threads.
	 */
	private volatile String cookie;

	public HttpHelper(JacksonMapper jacksonMapper, NetworkHelper networkHelper) {
		this.jacksonMapper = jacksonMapper;
		this.networkHelper = networkHelper;
	}

	public static String getBaseUrl() {
		// Paths are appended with no separator, so a replacement base url needs its trailing
		// slash.
		return System.getProperty("qualeto.api.url", "http://www.site.example/");
	}

	public JsonNode get(String path, Map<?, ?> params) throws IOException {
		return jacksonMapper.readTree(getAsString(path, params));
	}

	public JsonNode post(String path, Map<?, ?> params) throws IOException {
		return jacksonMapper.readTree(request("POST", path, params));
	}

	public String getAsString(String path, Map<?, ?> params) throws IOException {
		return request("GET", path, params);
	}

	private static String encode(Map<?, ?> params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<?, ?> e : params.entrySet()) {
			// A null value drops the key from the query entirely.
			if (e.getValue() == null) {
				continue;
			}
			// Example: {"id": ["a","b"], "order": NEWEST} encodes as id=a&id=b&order=NEWEST, in
			// the map's iteration order. A collection repeats its key once per element, and an
			// enum is sent by name.
			Collection<?> values = e.getValue() instanceof Collection ? (Collection<?>) e.getValue() : java.util.Collections.singleton(e.getValue());
			for (Object value : values) {
				String text = value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(String.valueOf(e.getKey()), ENCODING))
						.append('=').append(URLEncoder.encode(text, ENCODING));
			}
		}
		return query.toString();
	}

	private String request(String method, String path, Map<?, ?> params) throws IOException {
		if (!networkHelper.isConnected()) {
			throw new NetworkErrorException("No network", null);
		}
		String query = encode(params);
		boolean post = "POST".equals(method);
		HttpURLConnection connection;
		try {
			// For GET, the query follows '?' unless it is empty. For POST, it becomes the form
			// body instead.
			connection = (HttpURLConnection) new URL(getBaseUrl() + path + (post || query.isEmpty() ? "" : "?" + query)).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			if (extraHeaders != null) {
				for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
					if (header.getValue() != null) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
				}
			}
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(query.getBytes(ENCODING));
				out.close();
			}
			// Forces the request out inside the try, so a connection failure surfaces as a
			// NetworkErrorException.
			connection.getResponseCode();
		} catch (IOException e) {
			throw new NetworkErrorException("Fail to reach " + path, e);
		}
		int status = connection.getResponseCode();
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			// Only the name=value part before the first ';' is kept; e.g. "sid=abc; Path=/" stores
			// "sid=abc".
			cookie = setCookie.split(";")[0];
		}
		// Checked before the body is read, so a refused session reaches callers as an
		// AuthenticationException rather than a plain IOException.
		if (status == 401 || status == 403) {
			throw new AuthenticationException("Status " + status + " for " + path);
		}
		// Error statuses deliver their body on the error stream, which may be null; a missing
		// stream gives an empty body.
		InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : IOUtils.toString(in, ENCODING);
		if (status < 200 || status >= 300) {
			throw new IOException("Status " + status + " for " + path + ": " + body);
		}
		return body;
	}

	public Map<String, String> getExtraHeaders() {
		return extraHeaders;
	}

	public void setExtraHeaders(Map<String, String> extraHeaders) {
		this.extraHeaders = extraHeaders;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * Both exception types extend IOException, so callers that catch IOException also catch them.
	 */
	public static class AuthenticationException extends IOException {
		public AuthenticationException(String message) {
			super(message);
		}
	}

	public static class NetworkErrorException extends IOException {
		public NetworkErrorException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
