/*
 * Stand-in for Google Play services' Task (part of a cloud service not available here): a task
 * that is already complete with its result, or failed when the result is null.
 */
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return result != null;
    }

    public T getResult() {
        if (result == null) {
            throw new IllegalStateException("task failed");
        }
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
