/*
 * Keeps process-wide state in static fields: the application context captured when the process
 * starts, and two flags that other code sets and reads to learn whether an activity is in front
 * and whether a push popup is already showing. getAppVersion reads the installed versionCode
 * through the package manager.
 */
package nl.minenix.activity;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppStatus extends Application
{
    private static final String LOGGING_TAG = "AppStatus ---> ";

    /**
     * Null until onCreate has run; it is static, so any class can reach it without a Context of
     * its own.
     */
    private static Context context;
    private static boolean activityVisible;
    private static boolean pushNotificationPopupVisible;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext()
    {
        return context;
    }

    public static boolean isActivityVisible()
    {
        return activityVisible;
    }

    public static void activityResumed()
    {
        activityVisible = true;
    }

    public static void activityPaused()
    {
        activityVisible = false;
    }

    public static boolean isPushNotificationPopupVisible()
    {
        return pushNotificationPopupVisible;
    }

    public static void showPushNotificationPopup()
    {
        pushNotificationPopupVisible = true;
    }

    public static void hidePushNotificationPopup()
    {
        pushNotificationPopupVisible = false;
    }

    public static int getAppVersion(Context context)
    {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.println(Log.ERROR, LOGGING_TAG, "Could not read the app's own package info");
            // Reading the app's own package is not expected to fail, so the error is rethrown
            // unchecked and callers need no catch.
            throw new RuntimeException(e);
        }
    }
}
