// Stand-in for Google Play services' Task: a task that already holds its result.
package com.google.android.gms.tasks;

public class Task<TResult>
{
    private final TResult result;

    public Task(TResult result)
    {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener)
    {
        listener.onSuccess(result);
        return this;
    }
}
