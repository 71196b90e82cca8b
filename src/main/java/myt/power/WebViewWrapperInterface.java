/*
 * Contract for an object that returns a WebView, accepts script text through loadJavaScript and
 * has a destroy method.
 */
package myt.power;

import android.webkit.WebView;

public interface WebViewWrapperInterface {

    WebView getWebView();
    void destroy();
    void loadJavaScript(String script);
}
