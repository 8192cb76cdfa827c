package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;

public class WebViewContainer
{
	private final Activity activity;

	public interface ProgressListener
	{
		void onProgress(int progress);
	}

	private WebView webView;
	private WebViewClient webViewClient;
	private Object callback;
	private String callbackName;
	final ViewGroup container;
	final LinearLayout.LayoutParams layoutParams;
	boolean attached;
	
	public WebViewContainer(Activity activity, Object callback, String callbackName, ViewGroup layout, LinearLayout.LayoutParams params, final ProgressListener listener)
	{
		this(activity, callback, callbackName, layout, params, listener, null);
	}
	
	/**
	 * Fields must be set before attach, since attach reads the activity, client, callback,
	 * container and layout params; the WebView exists only after it returns.
	 */
	public WebViewContainer(Activity activity, Object callback, String callbackName, ViewGroup layout, LinearLayout.LayoutParams params, final ProgressListener listener, WebViewClient webViewClient)
	{
		this.webViewClient = webViewClient;
		this.callback = callback;
		this.callbackName = callbackName;
		this.activity = activity;
		this.container = layout;
		this.layoutParams = params;
		attached = false;
		attach(listener);
		if (callback != null)
		{
			webView.addJavascriptInterface(callback, callbackName);
		}
	}
	
	public WebViewContainer(Activity activity, Object callback, String callbackName, final ProgressListener listener)
	{
		this(activity, callback, callbackName, listener, null);
	}
	
	public WebViewContainer(Activity activity, Object callback, String callbackName, final ProgressListener listener, WebViewClient webViewClient)
	{
		// Without a given layout, a new LinearLayout is used, and the WebView fills it in both
		// directions.
		this(activity,
			callback,
			callbackName,
			new LinearLayout(activity),
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT),
			listener,
			webViewClient);
	}
	
	/**
	 * Keyed by bridge function name; registering a name again replaces the earlier handler.
	 */
	final HashMap<String, BridgeHandler> bridgeHandlers = new HashMap<String, BridgeHandler>();
	
	public void addBridgeHandler(String name, BridgeHandler handler)
	{
		bridgeHandlers.put(name, handler);
	}
	
	public void handleBridgeCall(String function, String params)
	{
		BridgeHandler handler = bridgeHandlers.get(function);
		// Names with no registered handler are ignored.
		if (handler != null)
		{
			// Binding before handling lets the handler reach this container during the call.
			handler.bind(this);
			handler.handle(params);
		}
	}

	/**
	 * Installed only when no WebViewClient is passed to the constructor; load errors show as a
	 * short toast.
	 */
	class AppWebViewClient extends WebViewClient
    {
		private AppWebViewClient()
		{
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl)
		{
			Toast.makeText(WebViewContainer.this.activity, "Web error: " + description, Toast.LENGTH_SHORT).show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
            /* Signals actions from js */
            if (url.startsWith("app://"))
            {
                String urlParams = url.substring("app://".length());
                String params = "";
                int paramsIdx;

                if (-1 != (paramsIdx = urlParams.indexOf('?')))
                {
                    params = urlParams.substring(paramsIdx + 1);
                    urlParams = urlParams.substring(0, paramsIdx);
                }

                handleBridgeCall(urlParams, params);
                return true;
            }
			return false;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void attach(final ProgressListener listener)
	{
        Log.i("TMP_PATH", this.activity.getCacheDir().getAbsolutePath());
		// Repeated calls while attached do nothing; after detach a brand new WebView is built, so
		// page state from the old view is not carried over.
		if (!attached)
		{
			webView = new WebView(this.activity);
			webView.setWebViewClient(this.webViewClient != null? this.webViewClient : new AppWebViewClient());
			if (this.callback != null)
			{
				webView.addJavascriptInterface(this.callback, this.callbackName);
			}
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setBuiltInZoomControls(false);
			settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			settings.setAppCacheEnabled(true);
			settings.setAppCacheMaxSize(1024 * 1024 * 4);
	        webView.setWebChromeClient(new WebChromeClient() {
	    	    @Override
	    	    public void onProgressChanged(WebView view, int newProgress) {
	    	        // The listener is called without a null check on every progress change.
	    	        listener.onProgress(newProgress);
	    	    }
	    	});
			container.addView(webView, layoutParams);
			attached = true;
		}
	}
	
	protected void detach()
	{
		// The WebView reference is kept after removal, so the load methods still reach the
		// detached view until attach replaces it.
		container.removeView(webView);
		attached = false;
	}
	
	public boolean isAttached()
	{
		return attached;
	}

	View placeholder = null;
	Handler handler = new Handler();
	
	public void loadHtml(String html)
	{
		// Loads the markup with a fixed base URL, against which relative links in the page are
		// resolved.
		webView.loadDataWithBaseURL("http://nada", html, "text/html", "utf8", "");
	}

	public void loadAsset(final String path)
	{
		webView.loadUrl(assetUrl(path));
	}

	public static String assetUrl(String path)
	{
		return "file:///android_asset/" + path;
	}
	
	public void loadUrl(String url)
	{
		webView.loadUrl(url);
	}
	
	public WebView getWebView()
	{
		return this.webView;
	}
	
	public Activity getActivity()
	{
		return activity;
	}
}
