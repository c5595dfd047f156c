/*
 * Stand-in for Google Play services' task listener (part of a cloud service not available here).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
