/*
 * Receives TripInfoAsyncTask's array of trip objects, or an error string, which that task leaves
 * empty.
 */
package com.dramevia.gps.callbacks;

import org.json.JSONArray;

public interface OnTripInfoAsyncFinishedListener {
    void onSuccess(JSONArray jsonArray);
    void onError(String error);
}
