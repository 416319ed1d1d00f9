// Stand-in for Google Play services (com.google.android.gms.common.api.Status): the status code of
// a Play services answer and, when the user can fix the problem, the Intent that lets them;
// startResolutionForResult starts that Intent for a result.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status {

    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Starts the resolution with activity.startActivityForResult(resolution, requestCode); does
     * nothing when there is none.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution != null) {
            activity.startActivityForResult(resolution, requestCode);
        }
    }
}
