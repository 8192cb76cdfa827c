/*
 * Runs blocking HTTP calls through the client RestClient gives for the stored context and can map
 * the JSON reply. The get, post and delete helpers all go through execute, which builds the
 * request with buildRequest and buildBody, runs it, then maps the body with JsonMapper or returns
 * its raw bytes, pairing either with the response headers. Mapping and I/O failures become
 * RestException, while UnknownHostException passes through unchanged.
 */
package org.obdarix.util.rest;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONObject;
import org.obdarix.util.rest.exceptions.RestException;
import org.obdarix.util.rest.i18n.Localizator;

import unnamed.CommonUtils;
import unnamed.RestClient;
import unnamed.JsonMapper;

public class JsonCall {

    private Context context;

    public JsonCall(Context context)
    {
        this.context = context;
    }

    /**
     * Content type for JSONObject arguments and for objects that buildBody serializes with
     * Jackson.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");//$NON-NLS-1$
    public static final MediaType formMediaType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");//$NON-NLS-1$

    public void reset() {
        //do nothing at this point
    }

    /**
     * result holds the mapped object when an outputType was given, otherwise the unmapped body
     * result.
     */
    public static class JsonResult<T> {
        public final T result;
        public final Headers headers;

        public JsonResult(T body, Headers headers) {
            this.result = body;
            this.headers = headers;
        }
    }

    /**
     * The name() of each constant is the HTTP verb string handed to the request builder.
     */
    public enum Method { PUT, POST, GET, DELETE }

    /**
     * A null outputType makes the result hold the raw body bytes instead of a mapped object.
     */
    public <T> JsonResult<T> get(String url, TypeReference<T> outputType) throws RestException, SocketException, UnknownHostException, JsonProcessingException {
        return execute(Method.GET, url, null, null, outputType);
    }
    public <T> JsonResult<T> get(String url, TypeReference<T> outputType, Headers headers) throws RestException, SocketException, UnknownHostException, JsonProcessingException {
        return execute(Method.GET, url, null, headers,outputType);
    }
    /**
     * data may be null for a request with no body; otherwise its type decides the encoding, see
     * buildBody.
     */
    public <T> JsonResult<T> post(String url, TypeReference<T> outputType, Object data) throws RestException, SocketException, UnknownHostException, JsonProcessingException {
        return execute(Method.POST, url, data, null, outputType);
    }
    public <T> JsonResult<T> post(String url, TypeReference<T> outputType, Object data, Headers headers) throws RestException, ConnectTimeoutException, SocketException, UnknownHostException, JsonProcessingException {
        return execute(Method.POST, url, data, headers, outputType);
    }
    public <T> JsonResult<T> delete(String url, TypeReference<T> outputType, Object data) throws RestException, SocketException, UnknownHostException, JsonProcessingException {
        return execute(Method.DELETE, url, data, null, outputType);
    }
    public <T> JsonResult<T> delete(String url, TypeReference<T> outputType, Object data, Headers headers) throws RestException, SocketException, UnknownHostException, JsonProcessingException {
        return execute(Method.DELETE, url, data, headers, outputType);
    }

    /**
     * Blocks the calling thread for the whole exchange; the HTTP status is never checked, so an
     * error response goes through the same mapping or byte path.
     */
    public <T> JsonResult<T> execute(Method method, String url, Object argument, Headers headers, TypeReference<T> outputType) throws RestException, UnknownHostException, JsonProcessingException {
        // Built outside the try, so a JsonProcessingException from serializing argument reaches
        // the caller unwrapped instead of as RestException.
        final Request request = buildRequest(method, url, headers, argument);
        try {
            Response response = RestClient.getHttpClient(context).newCall(request).execute();
            if (outputType != null)
            {
                JsonMapper<T> mapper = new JsonMapper<T>(outputType);
                final T res = mapper.fromJson(response.body().string());
                return new JsonResult<T>(res, response.headers());
            }
            else
            {
                // Unchecked cast: the value is a byte[] whatever T is, and a mismatch only shows
                // as ClassCastException where the caller uses it as T.
                return new JsonResult<T>((T) response.body().bytes(), response.headers());
            }
        } catch (JsonGenerationException e) {
            throw new RestException(Localizator.Id.api_error, e);
        } catch (JsonMappingException e) {
            throw new RestException(Localizator.Id.api_error, e);
        } catch (UnknownHostException e) {
            throw e;
        } catch (IOException e) {
            throw new RestException(Localizator.Id.client_error, e);
        } 
    }

    Request buildRequest(Method method, String url, Headers headers, Object argument) throws JsonProcessingException
    {
        return buildRequest(method, url, headers, argument, null); 
    }

    Request buildRequest(Method method, String url, Headers headers, Object argument, String tag) throws JsonProcessingException
    {
        final Request.Builder builder = new Request.Builder().url(url);
        if (headers != null)
        {
            // Replaces the builder's whole header set rather than adding to it.
            builder.headers(headers);
        }
        builder.method(method.name(), buildBody(argument));
        if (tag != null)
        {
            builder.tag(tag);
        }
        return builder.build();
    }

    /**
     * Picks the body by argument type, tested in this order: JSONObject as its JSON text,
     * RequestBody as given, String[] as form fields, String as raw form-typed text, HttpEntity
     * rejected, anything else as Jackson JSON. A null argument gives a null body.
     */
    private RequestBody buildBody(Object argument) throws JsonProcessingException
    {
        RequestBody body = null;
        if (argument != null) {
            if (argument instanceof JSONObject)
            {
                JSONObject obj = JSONObject.class.cast(argument);
                body = RequestBody.create(jsonMediaType, obj.toString());
            }
            else if (argument instanceof RequestBody)
            {
                body = RequestBody.class.cast(argument);
            }
            else if (argument instanceof String[])
            {
                // name/value pairs in consecutive elements
                FormEncodingBuilder bodyBuilder = new FormEncodingBuilder();
                String[] args = String[].class.cast(argument);
                if (args != null)
                {
                    // The array must have even length, names at even indexes: with an odd length
                    // the last pass reads args[length] and throws ArrayIndexOutOfBoundsException.
                    // For {"a","1","b",null} only a=1 is added.
                    for (int i = 0; i < args.length; i += 2)
                    {
                        String name = args[i];
                        String value = args[i+1];
                        // Logged before the null check, so pairs that are skipped still appear in
                        // the log.
                        CommonUtils.logChunked("HEADER", name);
    
                        CommonUtils.logChunked("VALUE", value);
                        if (name != null && value != null)
                        {
                            bodyBuilder.add(name, value);
                        }
                    }
                }
                body = bodyBuilder.build();
            }
            else if (argument instanceof String)
            {
                String arg = String.class.cast(argument);
                body =  RequestBody.create(formMediaType, arg);
            }
            else if (argument instanceof HttpEntity)
            {
                // Thrown from buildRequest, before execute's try, so it reaches the caller as an
                // unchecked exception.
                throw new IllegalArgumentException("argument is instance of deprecated class: " + argument.getClass().getSimpleName());
            }
            else
            {
                String jsonStr = JsonMapper.createMapper().writeValueAsString(argument);
                CommonUtils.logChunked("RestJsonClient", "Argument: " + jsonStr);
                body = RequestBody.create(jsonMediaType, jsonStr);
            }
        }
        return body;
    }

    /**
     * Apache SSLSocketFactory subclass whose sockets come from its own TLS context, set up with
     * the default-algorithm trust managers for the given truststore; as a non-static inner class
     * it is created through a JsonCall instance.
     */
    public class TrustAllSocketFactory extends SSLSocketFactory {

        /**
         * Field initializers run before the constructor body, so this context exists when it is
         * initialised there.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);

            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // The host is checked with the superclass's hostname verifier; a mismatch throws and
            // the socket is not returned.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
