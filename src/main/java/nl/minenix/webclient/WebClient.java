/*
 * Sends http and https links to the app's own WebView and hands any other scheme, such as mailto,
 * to the device as an ACTION_VIEW intent.
 */
package nl.minenix.webclient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebClient extends WebViewClient
{
    private static final String LOGGING_TAG = "WebClient ---> ";

    private final Activity activity;
    private final WebView webView;

    public WebClient(Activity activity, WebView webView)
    {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Uri uri = Uri.parse(url);

        // Scheme checks are exact, so a URI with no scheme gives null here and goes to the device.
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            webView.loadUrl(url);
        } else {
            Log.println(Log.INFO, LOGGING_TAG, String.format("Handing URI [%s] to the device", url));
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

        // Always true, as both branches handle the URL themselves.
        return true;
    }
}
