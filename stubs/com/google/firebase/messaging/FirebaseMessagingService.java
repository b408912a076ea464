// Stand-in for Firebase's FirebaseMessagingService: the push service that runs it hands it
// new tokens and messages.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onNewToken(String token)
    {
    }

    public void onMessageReceived(RemoteMessage message)
    {
    }
}
