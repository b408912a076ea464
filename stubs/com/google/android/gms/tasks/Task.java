// Stand-in for Google Play services' Task: a task that already holds its result and, like
// Play services, hands it to a listener on the main thread after the call has returned.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult>
{
    private final TResult result;

    public Task(TResult result)
    {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener)
    {
        // Always succeeds; Play services tasks can also fail.
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
