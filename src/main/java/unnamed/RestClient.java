/*
 * Sends HTTP requests through one shared OkHttp client, created on first use and guarded by
 * class-level locks. execute turns an Apache request object and an optional argument into an
 * HttpURLConnection opened by the OkUrlFactory. It copies the method and headers, writes any body,
 * and returns the open connection only for status 200 or 204, throwing RestException otherwise.
 * get builds on execute to fetch a URL as text, and readStream and readBytes drain response
 * streams.
 */
package unnamed;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Protocol;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.obdarix.util.rest.exceptions.RestException;
import org.obdarix.util.rest.i18n.Localizator;

public class RestClient {

	private static OkHttpClient client = null;
	private static OkUrlFactory urlFactory = null;
	
	/**
	 * Created once from the first Context passed in; contexts passed on later calls are ignored.
	 */
	static SSLSessionCache sessionCache = null;

	/**
	 * Lazily wraps the shared client; the context matters only if the client does not exist yet.
	 */
	public static synchronized OkUrlFactory getUrlFactory(final Context context) {
		if (urlFactory == null) {
			urlFactory = new OkUrlFactory(getHttpClient(context));
		}
		return urlFactory;
	}

	/**
	 * Built once under the class lock; later calls return the same configured instance whatever
	 * context they pass.
	 */
	public static synchronized OkHttpClient getHttpClient(final Context context) {
		if (client == null) {
			client = new OkHttpClient();
			
			// OkHttp negotiates among these protocols, and its setter requires HTTP/1.1 to be in
			// the list.
			final List<Protocol> protocols = new ArrayList<Protocol>();
			protocols.add(Protocol.HTTP_1_1);
			protocols.add(Protocol.SPDY_3);
			protocols.add(Protocol.HTTP_2);
			client.setProtocols(protocols);
			// The first argument is the TLS handshake timeout in milliseconds; the session cache
			// lets later connections resume earlier TLS sessions.
			client.setSslSocketFactory(SSLCertificateSocketFactory.getDefault(10000, getSessionCache(context)));
			client.setReadTimeout(15000, TimeUnit.MILLISECONDS);
			client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
		}
		return client;
	}

	public static synchronized SSLSessionCache getSessionCache(final Context context) {
		if (sessionCache == null) {
			sessionCache = new SSLSessionCache(context);
		}
		return sessionCache;
	}

	/**
	 * Reads lines with the platform default charset and ends each one with a newline, so a, CRLF,
	 * b comes back as a, newline, b, newline. On an IOException it logs and returns what was read
	 * so far; the stream is closed in every case.
	 */
	public static String readStream(final InputStream is) {
		final BufferedReader reader = new BufferedReader(
				new InputStreamReader(is));
		String line = "";
		final StringBuilder sb = new StringBuilder();
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (final IOException e) {
			Log.e("HTTP", e.getMessage(), e);
		} finally {
			try {
				is.close();
			} catch (final IOException e) {
				Log.e("HTTP", e.getMessage(), e);
			}
		}
		return sb.toString();
	}

	/**
	 * execute throws for any status other than 200 or 204 before anything is read here. The result
	 * is null when the connection yields no input stream.
	 */
	public static String get(final Context context, final String BASE_URI) throws IOException, RestException {
		String result = null;
		CommonUtils.logChunked("HTTP", "get: " + BASE_URI);
		final HttpURLConnection connection = execute(context, new HttpGet(BASE_URI), null);
		InputStream inputStream = null;
		try {
			inputStream = connection.getInputStream();
			if (inputStream == null) {
				return result;
			}
			CommonUtils.logChunked("HTTP", "loading...");
			result = readStream(inputStream);
			CommonUtils.logChunked("HTTP", result);
		}
		finally {
			CommonUtils.closeQuietly(inputStream);
		}
		return result;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; the stream stays open, so the caller must
	 * close it.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int buffSize = 1024;
		byte[] buff = new byte[buffSize];
		int len = 0;
		while ((len = inputStream.read(buff)) != -1) {
			byteBuffer.write(buff, 0, len);
		}
		return byteBuffer.toByteArray();
	}

	/**
	 * The request object is never sent itself: only its URI, method, headers and entity are read
	 * and applied to a connection from the shared factory. The caller receives that connection and
	 * must read it and disconnect it.
	 */
	public static HttpURLConnection execute(final Context context, final HttpRequestBase request, final Object arguments) throws RestException, IOException {
		URI REST_URI = request.getURI();
		final HttpURLConnection connection = getUrlFactory(context).open(REST_URI.toURL());
		connection.setRequestMethod(request.getMethod());
		
		// The argument type picks the body: a JSONObject becomes UTF-8 JSON, an HttpEntity is used
		// as given, a String[] becomes URL-encoded form pairs, a String becomes a form body, and
		// anything else is serialized to JSON by JsonMapper. Bodies attach only to
		// entity-enclosing requests such as POST. The String and fallback branches set
		// Content-Type even when no body is attached.
		if (arguments != null) {
			if (arguments instanceof JSONObject) {
				if (request instanceof HttpEntityEnclosingRequestBase) {
					request.setHeader("Content-Type", "application/json; charset=utf-8");
					StringEntity body = new StringEntity(JSONObject.class.cast(arguments).toString(), "UTF-8");
					HttpEntityEnclosingRequestBase.class.cast(request).setEntity(body);
				}
			} else if (arguments instanceof HttpEntity) {
				if (request instanceof HttpEntityEnclosingRequestBase) {
					HttpEntityEnclosingRequestBase.class.cast(request).setEntity((HttpEntity) arguments);
				}
			} else if (arguments instanceof String[]) {
				List<NameValuePair> pairs = toNameValuePairs((String[]) arguments);
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairs, "UTF-8");
				if (request instanceof HttpEntityEnclosingRequestBase) {
					HttpEntityEnclosingRequestBase.class.cast(request).setEntity(formEntity);
				}
			} else if (arguments instanceof String) {
				request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				if (request instanceof HttpEntityEnclosingRequestBase) {
					HttpEntityEnclosingRequestBase.class.cast(request).setEntity(new StringEntity(String.class.cast(arguments), "UTF-8"));
				}
			} else {
				request.setHeader("Content-Type", "application/json; charset=utf-8");
				final byte[] bytes = JsonMapper.createMapper().writeValueAsBytes(arguments);
				CommonUtils.logChunked("RestJsonClient", "Argument: " + new String(bytes, TextEncoding.CHARSET.name()));
				if (request instanceof HttpEntityEnclosingRequestBase) {
					HttpEntityEnclosingRequestBase.class.cast(request).setEntity(new ByteArrayEntity(bytes));
				}
			}
		}

		// Headers must be copied before connect or getOutputStream, because HttpURLConnection
		// rejects new request properties once it is connected.
		for (final Header header : request.getAllHeaders()) {
			String name = header.getName();
			String value = header.getValue();
			CommonUtils.logChunked("REQUEST: " + name, value);
			connection.setRequestProperty(name, value);
		}

		// A body is written only when an entity was set; requests without one, such as a GET, go
		// straight to reading the status.
		if (request instanceof HttpEntityEnclosingRequestBase) {
			HttpEntityEnclosingRequestBase httpEntityEnclosingRequest = (HttpEntityEnclosingRequestBase) request;
			final HttpEntity entity = httpEntityEnclosingRequest.getEntity();
			if (entity != null) {
				connection.connect();
				final OutputStream os = connection.getOutputStream();
				CommonUtils.logChunked("REQUEST", "**************** start...");
				entity.writeTo(os);
				CommonUtils.logChunked("REQUEST", "**************** stop...");
			}
		}

		// Reading the status sends the request if it has not been sent yet, then waits for the
		// response headers.
		final int code = connection.getResponseCode();
		switch (code) {
		// Only 200 and 204 succeed, and they return the still-open connection after its headers
		// are logged. Any other code, such as 201, falls to the default branch and throws.
		case 200:
		case 204:
		{
			CommonUtils.logChunked("RestJsonClient", connection.getResponseMessage());
			for (Map.Entry<String, List<String>> headerEntry : connection.getHeaderFields().entrySet()) {
				String value = "";
				for (final String v : headerEntry.getValue()) {
					value += v + " ";
				}
				CommonUtils.logChunked(headerEntry.getKey(), value);
			}
			return connection;
		}
		// A 404 disconnects and throws with the URI's path, such as /items.
		case 404: {
			Log.e("JSON", "404: " + REST_URI.toString());
			connection.disconnect();
			throw new RestException(Localizator.Id.api_error_unk_method, REST_URI.getPath());
		}
		// Every other status disconnects and throws with the server's reason phrase, such as
		// Internal Server Error for a 500.
		default: {
			final String message = connection.getResponseMessage();
			Log.e("JSON", "error code: " + code + ", " + message);
			connection.disconnect();
			throw new RestException(Localizator.Id.api_error, message);
		}
		}
	}

	/**
	 * args alternates names and values, so q, x, page, 2 yields the pairs q=x and page=2. A null
	 * array returns null.
	 */
	public static List<NameValuePair> toNameValuePairs(final String[] args) {
		if (args == null) {
			return null;
		}
		final int lenth = args.length;
		final List<NameValuePair> pairs = new ArrayList<NameValuePair>(lenth);
		// Steps by two and reads args[i + 1], so an odd-length array throws
		// ArrayIndexOutOfBoundsException at its last name.
		for (int i = 0; i < lenth; i += 2) {
			final String name = args[i];
			final String value = args[i + 1];
			CommonUtils.logChunked("HEADER", name);
			CommonUtils.logChunked("VALUE", value);
			pairs.add(new BasicNameValuePair(name, value));
		}
		return pairs;
	}
}
