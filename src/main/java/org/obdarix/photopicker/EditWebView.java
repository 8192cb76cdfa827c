/*
 * A WebView with no added behaviour; its three constructors pass straight to WebView, so it can be
 * built from code or from layout XML.
 */
package org.obdarix.photopicker;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class EditWebView extends WebView {

    public EditWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditWebView(Context context) {
        super(context);
    }   

}
