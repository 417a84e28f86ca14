// Stands in for Play services' Task: an already successful result handed to its listeners.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;

    Task(T result) {
        this.result = result;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result);
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return this;
    }
}
