// Stand-in for Firebase's FirebaseInstanceId: this install's instance ID is made once at random
// and kept while the app runs; it serves as the push token.
package com.google.firebase.iid;

import java.util.UUID;

import com.google.android.gms.tasks.Task;

public class FirebaseInstanceId
{
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance()
    {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId()
    {
        return new Task<>(new InstanceIdResult(id));
    }
}
