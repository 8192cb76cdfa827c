/*
 * Opens an HTTP GET through an OkHttp URL factory, optionally resuming from a byte offset, and
 * returns the body stream with its length, a partial flag and a file extension. An Apache HttpGet
 * is built only to parse the URL and hold request headers, which are then copied onto the
 * connection. Redirects restart the whole call, and any parse or I/O failure yields null.
 */
package unnamed;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class HttpFetcher {

    /**
     * Result of open. contentLength is the connection's reported length, -1 when the server gives
     * none, and contentType holds a file extension such as "mp4", not a MIME type.
     */
    public static class Response {
        public final java.io.InputStream stream;
        public final int contentLength;
        public final boolean partial;
        public final String contentType;

        protected Response(java.io.InputStream stream, int contentLength, boolean partial,
                            String contentType) {
            this.stream = stream;
            this.contentLength = contentLength;
            this.partial = partial;
            this.contentType = contentType;
        }
    }

    public static Response open(Uri url,  long startIndex, OkUrlFactory factory) {

        HttpGet request;
        try {
            URL url2 = new URL(url.toString());
            request = new HttpGet(url2.toURI());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }

        Response response;
        try {
            HttpURLConnection urlConnection = factory.open(request.getURI().toURL());
            urlConnection.setRequestMethod(request.getMethod());

            // With startIndex 1024 the header is "Range: bytes=1024-", which asks for everything
            // from that byte on.
            if (startIndex > 0) {
                // add HTTP Range support
                request.addHeader("Range", "bytes=" + startIndex + "-");
            }

            for (Header header : request.getAllHeaders()) {
                final String name = header.getName();
                final String value = header.getValue();
                CommonUtils.logChunked("REQUEST: " + name, value);
                urlConnection.setRequestProperty(name, value);
            }

            // Reading the response code sends the request, so every header must already be set on
            // the connection before this line.
            final int responseCode = urlConnection.getResponseCode();

            String contentType = "";
            for (Map.Entry<String, List<String>> entries : urlConnection.getHeaderFields()
                    .entrySet()) {
                // HttpURLConnection reports the status line under a null key, so the key is
                // checked before the comparison.
                final String key = entries != null ? entries.getKey() : null;
                String value = "";
                for (String val : entries.getValue()) {
                    value += val + " ";
                }
                if (key != null && key.equals("Content-Type")) {
                    // Only the first Content-Type value counts, with its parameters dropped:
                    // "video/mp4; codecs=x" gives "video/mp4". The header-name match is
                    // case-sensitive.
                    contentType = entries.getValue().get(0).split(";")[0].trim();
                }
                CommonUtils.logChunked(key, value);
            }

            switch (responseCode) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
				/*
				 * Take redirect url and call again
				 */
                    final String location = urlConnection.getHeaderField("Location");
                    urlConnection.disconnect();
                    // Codes 301, 302 and 303 re-run open on the Location target with the same
                    // start offset. Each hop is a new recursive call.
                    response = HttpFetcher.open(
                            Uri.parse(location),
                            startIndex, factory);
                    return response;

                default:
            }

            // partial is true only for status 206. The extension comes from the MIME type when one
            // was seen; otherwise MimeTypeMap guesses it from the URL passed to this call.
            response = new Response(urlConnection.getInputStream(), urlConnection.getContentLength(),
                    HttpStatus.SC_PARTIAL_CONTENT == responseCode, contentType != null && contentType.length() > 0 ? MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType) : MimeTypeMap.getFileExtensionFromUrl(url.toString()));
            return response;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
