/*
 * Robolectric tests of the main activity: the URL it loads on launch, when a push link replaces
 * it, back-key handling, the file chooser, and where links go. installPlayServices and launch are
 * public so the push service tests can reuse them, and results are read from shadows of the
 * WebView and activity rather than a real engine.
 */
package nl.minenix.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import nl.minenix.R;
import nl.minenix.gcm.MessagingService;
import nl.minenix.util.Preferences;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String LINK = "https://example.com/news";

    @Before
    public void setUp()
    {
        // Play services count as present in this build when their package is installed, so every
        // test starts from that state.
        installPlayServices();
    }

    public static void installPlayServices()
    {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    /** Starts MainActivity as the device's launcher does: the README's way to start the app. */
    public static MainActivity launch()
    {
        return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("nl.minenix"));
    }

    private static MainActivity start(Intent intent)
    {
        // setup runs create, start, post-create, resume and visible, so the first page load has
        // happened when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity activity)
    {
        return activity.findViewById(R.id.webView1);
    }

    private static ShadowWebView shadowWebView(Activity activity)
    {
        return shadowOf(webView(activity));
    }

    @Test
    public void launchLoadsSiteWithStoredInstanceId() throws Exception
    {
        // At the first launch no token is stored yet, so nothing sits between the site URL and the
        // device suffix.
        String site = RuntimeEnvironment.getApplication().getString(R.string.url1);
        assertEquals(site + "&device=android", shadowWebView(launch()).getLastLoadedUrl());
        // The token delivered after the first launch is stored by now, so this launch adds it: for
        // token "abc" the URL is url1 + "abc&device=android".
        MainActivity activity = launch();

        String registrationId = new MessagingService().getExistingRegistrationId();
        assertEquals(activity.getString(R.string.url1) + registrationId + "&device=android", shadowWebView(activity).getLastLoadedUrl());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void missingPlayServicesShowDialogAndLoadNothing()
    {
        // With the package gone the check reports SERVICE_MISSING, which counts as resolvable, so
        // an error dialog shows and nothing is loaded.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");

        MainActivity activity = launch();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowWebView(activity).getLastLoadedUrl());
    }

    @Test
    public void pushLinkIsLoadedInsteadOfStartPage()
    {
        // A start intent with a link under TARGET_LINK_KEYNAME loads that link instead of the
        // site.
        MainActivity activity = start(new Intent().putExtra(MessagingService.TARGET_LINK_KEYNAME, LINK));

        assertEquals(LINK, shadowWebView(activity).getLastLoadedUrl());

        // Another host and the literal text "null" are not followed; both fall back to a URL
        // starting with the site's address.
        for (String link : new String[] {"https://other.example.org/", "null"}) {
            MainActivity other = start(new Intent().putExtra(MessagingService.TARGET_LINK_KEYNAME, link));
            assertTrue(shadowWebView(other).getLastLoadedUrl().startsWith(other.getString(R.string.url1)));
        }
    }

    @Test
    public void pushLinkToRunningActivityIsKeptAndLoadedOnceByRestart()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent().putExtra(MessagingService.TARGET_LINK_KEYNAME, LINK));

        // The activity reacts by finishing and starting itself again rather than loading the link
        // in place.
        assertTrue(controller.get().isFinishing());
        // Running the intent it started must bring the link along to the new instance.
        MainActivity restarted = start(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(LINK, shadowWebView(restarted).getLastLoadedUrl());
        // The "Intent" preference must be empty afterwards, so a later start does not load the
        // link again.
        assertEquals("", Preferences.getInstance(restarted).getString("Intent", ""));
    }

    @Test
    public void backKeyGoesBackInHistoryThenLeaves()
    {
        MainActivity activity = launch();
        // Start page below LINK, so the WebView can go back exactly once.
        shadowWebView(activity).pushEntryToHistory(shadowWebView(activity).getLastLoadedUrl());
        shadowWebView(activity).pushEntryToHistory(LINK);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView(activity).getGoBackInvocations());

        // The shadow's goBack dropped LINK, so the key falls through to the activity's default
        // handling, which finishes it on key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /** Robolectric has no WebView engine; this one parses a chooser's result as the engine does for one file. */
    private static void installWebViewEngine() throws Exception
    {
        // Every call on this Statics proxy answers like parseFileChooserResult: RESULT_OK gives a
        // one-element array of the Intent's data, other codes give null.
        Object statics = Proxy.newProxyInstance(WebViewFactoryProvider.Statics.class.getClassLoader(),
            new Class<?>[] {WebViewFactoryProvider.Statics.class},
            (proxy, method, args) -> (int)args[0] == Activity.RESULT_OK ? new Uri[] {((Intent)args[1]).getData()} : null);
        // FileChooserParams.parseResult reaches the engine through WebViewFactory's cached
        // provider, so setting that field makes every provider method return the Statics proxy.
        Field provider = WebViewFactory.class.getDeclaredField("sProviderInstance");
        provider.setAccessible(true);
        provider.set(null, Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
            new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
    }

    @Test
    public void chosenFileReachesThePageAndOtherResultsGoOn() throws Exception
    {
        installWebViewEngine();
        MainActivity activity = launch();
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> pageCallback = value -> received[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams()
        {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };

        assertTrue(shadowWebView(activity).getWebChromeClient().onShowFileChooser(webView(activity), pageCallback, params));
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // A result for another request leaves the page callback untouched, and the activity
        // carries on without throwing.
        activity.onActivityResult(requestCode + 1, Activity.RESULT_OK, new Intent());
        assertNull(received[0]);

        Uri file = Uri.parse("content://files/photo.jpg");
        // The matching result reaches the page as a one-file array, parsed by the proxy engine.
        activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, received[0]);
    }

    @Test
    public void webLinksStayInWebViewOtherSchemesGoToDevice()
    {
        MainActivity activity = launch();

        // An https link is consumed and loaded in place, with no activity started.
        assertTrue(shadowWebView(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), LINK));
        assertEquals(LINK, shadowWebView(activity).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A mailto link is sent out as ACTION_VIEW with the same URI.
        shadowWebView(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), "mailto:info@example.com");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("mailto:info@example.com", started.getDataString());
    }
}
