// Stand-in for Google Play services (com.google.android.gms.common.api.PendingResult): the answer
// of a Play services call that comes later; setResultCallback gets it on the main thread.
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
