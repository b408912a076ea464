/*
 * Shows the site from the url1 resource in a single WebView, with a web client and a chrome client
 * attached and the back key walking the page history. On creation it marks the app visible and,
 * only if Play Services is available, picks the page to load. The order is: a site link from a
 * push message, then a link saved by onNewIntent, then the start URL with the stored push
 * registration id appended. onNewIntent and loadWebsite share the "Intent" preference: the first
 * writes a link and relaunches the activity, and the second reads it once and clears it.
 */
package nl.minenix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import nl.minenix.R;
import nl.minenix.gcm.MessagingService;
import nl.minenix.gcm.exception.GcmException;
import nl.minenix.util.Preferences;
import nl.minenix.webclient.ChromeClient;
import nl.minenix.webclient.WebClient;
import nl.minenix.webclient.WebViewConfigurator;
import nl.minenix.webclient.exception.ImageProcessingNotPossibleException;

public class MainActivity extends BaseActivity
{
    private static final String LOGGING_TAG = "MainActivity ---> ";
    /**
     * Kept in a field because onActivityResult must hand camera and file results back to the same
     * chrome client the WebView uses.
     */
    private ChromeClient chromeWebClient;

    // Handle the image capture result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The chrome client throws when the result is not one it handles; the result then goes to
        // the default handling.
        try {
            chromeWebClient.processImageCapture(requestCode, resultCode, data);
        } catch (ImageProcessingNotPossibleException e) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.println(Log.INFO, LOGGING_TAG, "Starting main activity");

        setContentView(R.layout.activity_main);
        WebView webView = findViewById(R.id.webView1);
        // The view returned by the configurator is the one wired up and loaded below.
        webView = WebViewConfigurator.configure(webView);

        WebClient webClient = new WebClient(this, webView);
        webView.setWebViewClient(webClient);
        Log.println(Log.INFO, LOGGING_TAG, "Initialized the webclient");

        chromeWebClient = new ChromeClient(this);
        webView.setWebChromeClient(chromeWebClient);
        Log.println(Log.INFO, LOGGING_TAG, "Initialized the chromeWebclient");

        // Opening this screen resets the popup flag, so a popup left marked as shown cannot block
        // later ones.
        AppStatus.hidePushNotificationPopup();
        AppStatus.activityResumed();

        Log.println(Log.INFO, LOGGING_TAG, "Initializing GCM");

        // When the check fails nothing is loaded, and the page stays empty until the activity is
        // created again.
        if (checkPlayServicesAvailability()) {
            this.loadWebsite(webView);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        WebView wv = findViewById(R.id.webView1);
        // Back moves within the page history first; only when there is none does the default
        // behaviour of leaving the activity apply.
        if( keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack() ) {
            wv.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppStatus.activityResumed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppStatus.activityPaused();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        AppStatus.activityResumed();
    }

    private void loadWebsite(WebView webView)
    {
        Log.println(Log.INFO, LOGGING_TAG, "Loading of website requested");

        Bundle bundle = getIntent().getExtras();
        String targetLink = null;

        if (bundle != null) {
            targetLink = bundle.getString(MessagingService.TARGET_LINK_KEYNAME);
        }

        // A push link is loaded directly only if it is present, is not the literal text "null" or
        // the given bundle text, and has the same scheme and host as url1; anything else falls
        // through.
        if ((targetLink != null) && !"null".equals(targetLink) && !"Bundle[{profile=0}]".equals(targetLink) && isSiteLink(targetLink)) {
            Log.i(LOGGING_TAG, String.format("Loading URI [%s] from push notification", targetLink));
            webView.loadUrl(targetLink);
        }
        else {
            Preferences prefs = Preferences.getInstance(MainActivity.this);
            String storedLink;

            // Any link that reaches this branch is null or failed isSiteLink. So if the launch
            // intent carries the link key, onNewIntent stores an empty value and relaunches the
            // activity, and the read below finds nothing. Without the key, a link saved by an
            // earlier onNewIntent call is read instead.
            onNewIntent(this.getIntent());

            storedLink = prefs.getString("Intent", "");
            if (storedLink != null && !storedLink.isEmpty()) {
                Log.i(LOGGING_TAG, "2");
                webView.loadUrl(storedLink);
                // Cleared right after loading, so the saved link opens once and later launches
                // fall back to the start URL.
                prefs.setValue("Intent", "");
            } else {
                try
                {
                    MessagingService messagingService = new MessagingService();
                    // The id is appended straight after url1 with no separator: with url1 "U" and
                    // id "abc", the page is "Uabc&device=android".
                    String registrationId = messagingService.getExistingRegistrationId();

                    // Build the URI
                    String targetURI = getResources().getString(R.string.url1) + registrationId + "&device=android";

                    Log.println(Log.INFO, LOGGING_TAG, String.format("Loading URI [%s]", targetURI));
                    webView.loadUrl(targetURI);
                }
                catch (GcmException ex)
                {
                    // No valid registration yet; open the site without one
                    webView.loadUrl(getResources().getString(R.string.url1) + "&device=android");
                }
            }
        }

        Log.println(Log.INFO, LOGGING_TAG, "Done loading of website");
    }
    
    /**
     * Runs when a notification intent reaches a running instance (SINGLE_TOP or CLEAR_TOP), and
     * when loadWebsite calls it directly. The link is saved to "Intent" only if it is a site link;
     * otherwise an empty value replaces any earlier one. The activity then finishes and starts a
     * fresh instance whose intent has no extras, so that instance's loadWebsite takes the saved
     * link from preferences.
     */
    @Override
    public void onNewIntent(Intent newIntent)
    {
        /* if there is a message to process */
        Bundle bundle = newIntent.getExtras();

        if ( (bundle != null) && bundle.containsKey(MessagingService.TARGET_LINK_KEYNAME) ) {
            AppStatus.hidePushNotificationPopup();

            String targetLinkValue = bundle.getString(MessagingService.TARGET_LINK_KEYNAME);
            Intent intent = new Intent(this, MainActivity.class);

            Preferences prefs = Preferences.getInstance(MainActivity.this);
            prefs.setValue("Intent", isSiteLink(targetLinkValue) ? targetLinkValue : "");

            /* Finish OnNewIntent activity */
            finish();

            /* Restart MainActivity; the stored link is picked up when the website is loaded */
            startActivity(intent);
        }
    }

    /* Only links to the site itself are opened from outside the page */
    private boolean isSiteLink(String link)
    {
        // Scheme and host must both match url1, while path, query and port are ignored, so a link
        // with the same host but another path is accepted. A null link is parsed as an empty
        // string, whose null scheme never equals the site's, so it is rejected.
        Uri site = Uri.parse(getResources().getString(R.string.url1));
        Uri uri = Uri.parse(link == null ? "" : link);
        return site.getScheme().equals(uri.getScheme()) && site.getHost().equals(uri.getHost());
    }
}
