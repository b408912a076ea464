/*
 * Turns on JavaScript and DOM storage for a WebView and returns that same view, so the call can
 * wrap the view's creation.
 */
package nl.minenix.webclient;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewConfigurator
{
    public static WebView configure(WebView webView)
    {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        return webView;
    }
}
