/*
 * Stand-in for com.google.android.gms.tasks.Task (Google Play services), which needs Play services on the device:
 * only the members the app calls. A result that arrives once, or an error; listeners run on the main looper.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    /**
     * This stub returns null before completion or after a failure, unlike Play services, where
     * getResult throws in both cases.
     */
    public synchronized TResult getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (complete) {
            main.post(() -> listener.onComplete(this));
        } else {
            listeners.add(listener);
        }
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnCompleteListener(task -> {
            if (task.isSuccessful()) listener.onSuccess(task.getResult());
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnCompleteListener(task -> {
            if (!task.isSuccessful()) listener.onFailure(task.getException());
        });
    }

    synchronized void complete(TResult result, Exception exception) {
        // A second completion is ignored here, unlike Play services, where a second setResult
        // throws.
        if (complete) return;
        this.result = result;
        this.exception = exception;
        complete = true;
        for (OnCompleteListener<TResult> listener : listeners) {
            main.post(() -> listener.onComplete(this));
        }
        listeners.clear();
    }
}
