/*
 * Makes sure, each time an activity is created, that a push registration token for the current app
 * version is stored, and offers a Google Play Services check that subclasses call before doing
 * work that needs it. When MessagingService reports no stored token, or a token saved under
 * another app version, the current Firebase instance token is fetched asynchronously. It is then
 * saved through the same service, so later reads find it with the current version attached.
 */
package nl.minenix.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import nl.minenix.gcm.MessagingService;
import nl.minenix.gcm.exception.NotRegisteredException;
import nl.minenix.gcm.exception.RegistrationExpiredException;

public class BaseActivity extends AppCompatActivity
{
    private static final String LOGGING_TAG = "BaseActivity ---> ";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MessagingService messagingService = new MessagingService();
        // Check for previous registration
        try {
            // The returned id is discarded; the call is made only for its exceptions, which decide
            // whether a fresh token must be fetched.
            messagingService.getExistingRegistrationId();
        } catch (NotRegisteredException | RegistrationExpiredException e) {
            // No valid registration stored: fetch the current token and store it
            FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    // Only success is handled; if the fetch fails nothing is stored, and the next
                    // activity creation finds no valid token and tries again.
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        Log.d(LOGGING_TAG, "FirebaseInstanceId.onSuccess called");
                        String newToken = instanceIdResult.getToken();
                        messagingService.storeRegistrationId(newToken);
                    }
                });
        }
    }


    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise it shows the platform's
     * resolution dialog (request code 0) for user-resolvable errors, or just logs, and returns
     * false so the caller can skip work that needs the services.
     */
    protected boolean checkPlayServicesAvailability()
    {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(getApplicationContext());


        if (resultCode != ConnectionResult.SUCCESS) {
            Log.println(Log.INFO, LOGGING_TAG, "Google Play Services is not available (yet)");

            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                Log.println(Log.INFO, LOGGING_TAG, "Google Play Services is not available, but can be resolved");
                Dialog dialog = googleApiAvailability.getErrorDialog(this, resultCode, 0);
                dialog.show();
            } else {
                Log.println(Log.WARN, LOGGING_TAG, "This device is not supported.");
            }

            return false;
        }
        else {
            Log.println(Log.INFO, LOGGING_TAG, "Google Play Services is available");
            return true;
        }
    }
}
