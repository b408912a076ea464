/*
 * Stores the push token and turns each incoming data message into either a system notification or
 * an in-app popup. The token is saved in default shared preferences together with the app version,
 * and getExistingRegistrationId treats a token saved under another version as expired. Activities
 * create plain instances just to call those two methods, which take their Context from AppStatus
 * rather than from the service. For messages, AppStatus decides the path: a notification that
 * opens MainActivity when no activity is visible, a DialogActivity popup when one is visible and
 * no popup is showing, and nothing otherwise.
 */
package nl.minenix.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import nl.minenix.R;
import nl.minenix.activity.AppStatus;
import nl.minenix.activity.DialogActivity;
import nl.minenix.activity.MainActivity;
import nl.minenix.gcm.exception.NotRegisteredException;
import nl.minenix.gcm.exception.RegistrationExpiredException;
import nl.minenix.util.Preferences;

public class MessagingService extends FirebaseMessagingService
{
    private static final String LOGGING_TAG = "MessagingService ---> ";

    public static final String REGISTRATION_ID_PROPERTY = "registration_id";
    public static final String APPLICATION_VERSION_PROPERTY = "appVersion";
    /**
     * Preference key for a counter that gives each received message its own notification id and
     * PendingIntent request code.
     */
    public static final String NOTIFICATION_NUMBER = "notification_number";
    public static final String TARGET_LINK_KEYNAME = "target_link";

    /**
     * Called by Firebase when the token changes; saving it with the current version lets
     * getExistingRegistrationId succeed without an activity having to fetch the token.
     */
    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        this.storeRegistrationId(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        super.onMessageReceived(message);
        // Title, body and link are read from the data payload under keys named by string
        // resources; a missing key yields null, which is passed on unchanged.
        String targetLink = message.getData().get(getString(R.string.gcm_notification_link_keyname));
        this.sendNotification(
            message.getData().get(getString(R.string.gcm_notification_title_keyname)),
            message.getData().get(getString(R.string.gcm_notification_body_keyname)),
            targetLink
        );

    }

    private void sendNotification(String title, String message, String targetLink)
    {
        Context ctx = AppStatus.getContext();
        // Read before showing and incremented at the end: the first message uses id 0 and stores
        // 1, the next uses 1 and stores 2, and so on.
        int notificationId = Preferences.getInstance(ctx).getInt(NOTIFICATION_NUMBER, 0);

        if (!AppStatus.isActivityVisible()) {
            Intent notificationIntent = new Intent(ctx, MainActivity.class);
            notificationIntent.putExtra(TARGET_LINK_KEYNAME, targetLink);
            notificationIntent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |   /* If Activity is running on top, a new instance won't be created */
                Intent.FLAG_ACTIVITY_CLEAR_TOP      /* If Activity is already running, elsewhere in the stack, this deletes the task above it until it reaches the given activity */
            );

            // The per-message request code keeps the PendingIntents of different messages apart,
            // so each notification carries its own link extra; FLAG_ONE_SHOT lets each one be used
            // only once.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            String notificationChannelId = getString(R.string.default_notification_channel_id);
            NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(ctx, notificationChannelId)
                    .setColor(Color.RED)
                    .setSmallIcon(R.mipmap.logo)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O. Creating a channel with an id that already
            // exists changes nothing, so doing it for every message just ensures the channel
            // exists before notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                notificationChannelId,
                    "March4Me channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            Notification notification = notificationBuilder.build();

            notificationManager.notify(notificationId, notification);
        }
        else if (!AppStatus.isPushNotificationPopupVisible()) {
            // The flag is set before the activity starts, so a second message arriving in the
            // meantime is dropped rather than starting another popup.
            AppStatus.showPushNotificationPopup();
            Intent dialogIntent = new Intent();
            // NEW_TASK is required because the activity is started from a service context, not
            // from an activity.
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            dialogIntent.setClass(ctx, DialogActivity.class);
            dialogIntent.putExtra(TARGET_LINK_KEYNAME, targetLink);
            dialogIntent.putExtra("new_msg", message);
            dialogIntent.putExtra("new_title", title);


            startActivity(dialogIntent);
        }

        // Runs on every path, including a dropped message, so the counter advances once per
        // received message.
        Preferences.getInstance(ctx).setValue(NOTIFICATION_NUMBER, (notificationId + 1));
        //Otherwise it will keep overwriting the same notification
    }

    /**
     * commit() writes synchronously, so a getExistingRegistrationId call made right afterwards
     * sees the new token and version.
     */
    public void storeRegistrationId(String registrationId)
    {
        Context context = AppStatus.getContext();
        SharedPreferences gcmPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int appVersion = AppStatus.getAppVersion(context);

        Log.println(Log.INFO, LOGGING_TAG, String.format("Saving registrationId [%s] on app version [%s]", registrationId, appVersion));
        SharedPreferences.Editor editor = gcmPreferences.edit();
        editor.putString(REGISTRATION_ID_PROPERTY, registrationId);
        editor.putInt(APPLICATION_VERSION_PROPERTY, appVersion);
        editor.commit();

        Log.println(Log.INFO, LOGGING_TAG, String.format("RegistrationId [%s] saved for app version [%s]", registrationId, appVersion));
    }

    public String getExistingRegistrationId() throws NotRegisteredException, RegistrationExpiredException
    {
        Context context = AppStatus.getContext();
        SharedPreferences gcmPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = gcmPreferences.getString(REGISTRATION_ID_PROPERTY, "");

        // The empty default makes an absent token and a stored empty token both count as not
        // registered.
        if (registrationId.isEmpty()) {
            Log.println(Log.INFO, LOGGING_TAG, "Registration not found.");
            throw new NotRegisteredException();
        }

        // A missing version reads as Integer.MIN_VALUE, so a token stored without a version fails
        // the comparison unless getAppVersion itself returns that value.
        int previousVersion = gcmPreferences.getInt(APPLICATION_VERSION_PROPERTY,Integer.MIN_VALUE);
        int currentVersion = AppStatus.getAppVersion(context);

        if (previousVersion != currentVersion) {
            Log.println(Log.INFO, LOGGING_TAG, "App version changed.");
            throw new RegistrationExpiredException();
        }

        return registrationId;
    }
}
