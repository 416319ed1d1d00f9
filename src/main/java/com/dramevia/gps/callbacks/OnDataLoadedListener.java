package com.dramevia.gps.callbacks;

/**
 * Success delivers a URL string, and an error delivers a message string.
 */
public interface OnDataLoadedListener {

    void onSuccess(String url);
    void onError(String value);
}
