/*
 * Robolectric tests of the push service: a new token is stored and expires once the stored app
 * version changes, and a message becomes a numbered notification in the background or a
 * DialogActivity popup while MainActivity is in front. The AppStatus flags are static and outlive
 * each test's objects, so setUp resets them to paused with no popup and installs the Play services
 * package. push builds a RemoteMessage from keys named in the app's string resources, always with
 * the same link.
 */
package nl.minenix.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import nl.minenix.R;
import nl.minenix.activity.AppStatus;
import nl.minenix.activity.DialogActivity;
import nl.minenix.activity.MainActivity;
import nl.minenix.activity.MainActivityTest;
import nl.minenix.gcm.exception.RegistrationExpiredException;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest
{
    private static final String LINK = "https://example.com/match";
    private Application app;
    private MessagingService service;

    @Before
    public void setUp()
    {
        MainActivityTest.installPlayServices();
        app = RuntimeEnvironment.getApplication();
        // setupService also runs onCreate, as the system would before any callback.
        service = Robolectric.setupService(MessagingService.class);
        AppStatus.activityPaused();
        AppStatus.hidePushNotificationPopup();
    }

    private void push(String title, String body)
    {
        Map<String, String> data = new HashMap<>();
        data.put(app.getString(R.string.gcm_notification_title_keyname), title);
        data.put(app.getString(R.string.gcm_notification_body_keyname), body);
        data.put(app.getString(R.string.gcm_notification_link_keyname), LINK);
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void newTokenIsStoredAndExpiresWithAnotherAppVersion() throws Exception
    {
        // onNewToken stores the token, so the next read returns it unchanged.
        service.onNewToken("token-1");
        assertEquals("token-1", service.getExistingRegistrationId());

        // Any stored version other than the running app's makes the saved token count as expired.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt(MessagingService.APPLICATION_VERSION_PROPERTY, 1000013).commit();
        try {
            service.getExistingRegistrationId();
            fail("a registration of another app version has expired");
        } catch (RegistrationExpiredException expected) {
        }

        // Launching MainActivity fetches the instance ID again, replacing the expired token, so
        // reading works again and gives a new value.
        MainActivityTest.launch();
        assertNotEquals("token-1", service.getExistingRegistrationId());
    }

    @Test
    public void backgroundMessagesPostNumberedNotificationsOpeningTheLink()
    {
        // With the activity paused, each message becomes a system notification.
        push("Hello", "A new match");
        push("Again", "Another match");

        ShadowNotificationManager manager = shadowOf((NotificationManager)app.getSystemService(NotificationManager.class));
        // Notification IDs count up from 0 per message: the first push is 0, the second 1.
        Notification first = manager.getNotification(0);
        assertEquals("Hello", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new match", first.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent behind the tap opens MainActivity with the message's link as an extra.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(LINK, tap.getStringExtra(MessagingService.TARGET_LINK_KEYNAME));
        assertEquals("Again", manager.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Sends a message while MainActivity shows and returns the popup it starts. */
    private Intent popupForForegroundMessage()
    {
        // Launching resumes MainActivity, so the message starts a popup instead of a notification.
        MainActivityTest.launch();
        push("Hello", "A new match");
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void foregroundMessageShowsOnePopupAtATime()
    {
        Intent popup = popupForForegroundMessage();
        // Sent before the first popup is even built, this message must still start no second one.
        push("Again", "Another match");

        assertEquals(DialogActivity.class.getName(), popup.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Built from the recorded intent, the popup shows the first message's title and body.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, popup).setup().get();
        assertEquals("Hello", ((TextView)dialog.findViewById(R.id.dialogTitle)).getText().toString());
        assertEquals("A new match", ((TextView)dialog.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void popupButtonsOpenTheLinkOrClose()
    {
        Intent popup = popupForForegroundMessage();

        DialogActivity opening = Robolectric.buildActivity(DialogActivity.class, popup).setup().get();
        // button2 opens MainActivity with the link and closes the popup.
        opening.findViewById(R.id.button2).performClick();
        Intent open = shadowOf(opening).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(LINK, open.getStringExtra(MessagingService.TARGET_LINK_KEYNAME));
        assertTrue(opening.isFinishing());

        DialogActivity closing = Robolectric.buildActivity(DialogActivity.class, popup).setup().get();
        // button only closes, and leaves the popup flag cleared.
        closing.findViewById(R.id.button).performClick();
        assertTrue(closing.isFinishing());
        assertFalse(AppStatus.isPushNotificationPopupVisible());

        // Set again so the back-key case proves it clears the flag, not that it stayed false from
        // the step before.
        AppStatus.showPushNotificationPopup();
        DialogActivity leaving = Robolectric.buildActivity(DialogActivity.class, popup).setup().get();
        leaving.onBackPressed();
        assertTrue(leaving.isFinishing());
        assertFalse(AppStatus.isPushNotificationPopupVisible());

        // Started with no message in its intent, the popup finishes at once.
        assertTrue(Robolectric.buildActivity(DialogActivity.class).setup().get().isFinishing());
    }
}
