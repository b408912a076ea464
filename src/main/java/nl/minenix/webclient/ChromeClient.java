/*
 * Bridges a page's file input to the activity: onShowFileChooser keeps the page's callback and
 * starts the chooser for a result, then the activity passes its onActivityResult arguments to
 * processImageCapture, which parses them and hands the files to that callback.
 */
package nl.minenix.webclient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import nl.minenix.webclient.exception.ImageProcessingNotPossibleException;

public class ChromeClient extends WebChromeClient
{
    private static final String LOGGING_TAG = "ChromeClient ---> ";
    public static final int FILE_CHOOSER_REQUEST_CODE = 1;

    private final Activity activity;
    /**
     * At most one pending callback; a new chooser replaces it and delivery clears it.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public ChromeClient(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
    {
        Log.println(Log.INFO, LOGGING_TAG, "Starting the file chooser");
        this.filePathCallback = filePathCallback;
        activity.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST_CODE);

        // True tells WebView the callback will be answered later, through processImageCapture.
        return true;
    }

    public void processImageCapture(int requestCode, int resultCode, Intent data) throws ImageProcessingNotPossibleException
    {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            throw new ImageProcessingNotPossibleException();
        }

        filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
        filePathCallback = null;
    }
}
