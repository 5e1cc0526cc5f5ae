/*
 * Stand-in for the outside UI library's WebViewGsk (not served by any registry): a plain WebView
 * whose back key goes back in the page's history.
 */
package com.gsk.ui;

import android.content.Context;
import android.webkit.WebView;

public class WebViewGsk extends WebView {

    public WebViewGsk(Context context) {
        super(context);
    }

    /** Goes back a page when it can, and says whether it did */
    public boolean doBackKeyClick() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }
}
