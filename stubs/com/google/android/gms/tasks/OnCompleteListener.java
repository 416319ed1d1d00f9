// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.OnCompleteListener): called
// with a Task once it is complete, on the main thread.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
