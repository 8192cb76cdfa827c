package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.obdarix.util.rest.exceptions.RestException;
import org.obdarix.util.rest.i18n.Localizator;

public class RestJsonClient {
    private final HttpClient httpClient = new DefaultHttpClient();

    /**
     * Post method call
     *
     * @param url Url of the method to be called
     * @return JSONArray Result if server response was an array
     * @return JSONObject Result if server response was an OBJECT
     * @throws RestException
     */
    public Object post(String url) throws RestException {
        return post(url, null);
    }

    /**
     * Post method call
     *
     * @param url  Url of the method to be called
     * @param args Map with the parameters to be sent to server
     * @return JSONArray Result if server response was an array
     * @return JSONObject Result if server response was an OBJECT
     * @throws RestException
     */
    public Object post(String url, Map<String, Object> args) throws RestException {
        return post(url, args, null);
    }

    /**
     * Post method call
     *
     * @param url     Url of the method to be called
     * @param args    Map with the parameters to be sent to server
     * @param headers List of headers for the request
     * @return JSONArray Result if server response was an array
     * @return JSONObject Result if server response was an OBJECT
     * @throws RestException
     */
    public Object post(String url, Map<String, Object> args, List<BasicNameValuePair> headers)
            throws RestException {
        HttpPost httpPost = new HttpPost(url);
        Object responseValue = null;

        try {
            /* Write headers */
            httpPost.setHeader("Content-Type", "application/json; charset=utf-8");
            if (headers != null) {
                for (BasicNameValuePair header : headers) {
                    httpPost.setHeader(header.getName(), header.getValue());
                }
            }

            /* Write body if it's not null */
            if (args != null) {
                JSONStringer jsonWriter = new JSONStringer();
                jsonWriter.object();
                for (Map.Entry<String, Object> entry : args.entrySet()) {
                    jsonWriter.key(entry.getKey()).value(entry.getValue());
                }
                jsonWriter.endObject();
                String json = jsonWriter.toString();
                Log.i("RestJsonClient", "Args: " + json);
                httpPost.setEntity(new StringEntity(json, "UTF-8"));
            }

            /* Execute call */
            HttpResponse response = this.httpClient.execute(httpPost);
            StatusLine status = response.getStatusLine();
            switch (status.getStatusCode()) {
                case 200:
                    Log.i("RestJsonClient", status.toString());
                    HttpEntity entity = response.getEntity();
                    Header[] allHeaders = response.getAllHeaders();
                    for (Header header : allHeaders) {
                        Log.i(header.getName(), header.getValue());
                    }

                    Header exceptionHeader = response.getFirstHeader("TWOG-Exception");
                    if (exceptionHeader != null) {
                        Header exceptionCodeHeader = response.getFirstHeader("TWOG-ExceptionCode");
                        throw new RestException(Localizator.Id.twog_error,
                                exceptionHeader.getValue() + " [" + exceptionCodeHeader.getValue() + "]");
                    }

                    if (entity != null) {
                        InputStream resquestInput = entity.getContent();
                        String content = RestClient.readStream(resquestInput);
                        if (content != null && content.length() != 0) {
                            Log.i("RestJsonClient", content);
                            try {
                                responseValue = content.startsWith("[") ? new JSONArray(content)
                                        : new JSONObject(content);
                            } catch (Exception ex) {
                                Log.e("JSON", "Unable to parse JSON: " + ex.getMessage(), ex);
                                throw new RestException(Localizator.Id.invalid_server_response);
                            }

                            resquestInput.close();
                        }
                    }
                    break;

                case 404:
                    throw new RestException(Localizator.Id.api_error_unk_method, httpPost.getURI().getPath());

                default:
                    throw new RestException(Localizator.Id.api_error, status.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
            throw new RestException(Localizator.Id.http_error, e);
        } catch (IOException e) {
            throw new RestException(Localizator.Id.network_error, e);
        } catch (JSONException e) {
            throw new RestException(Localizator.Id.network_error, e);
        }
        return responseValue;
    }

    /**
     * Gets the inner HttpClient
     */
    public HttpClient getHttpClient() {
        return this.httpClient;
    }
}
