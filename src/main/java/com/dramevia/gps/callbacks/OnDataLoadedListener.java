package com.dramevia.gps.callbacks;

/**
 * Success delivers a result string, and an error delivers a message string.
 */
public interface OnDataLoadedListener {

    void onSuccess(String result);
    void onError(String message);
}
