/*
 * Reports a settings change: success carries a value string, and failure carries an error string.
 */
package com.dramevia.gps.callbacks;

public interface OnSettingsChanged {

    void settingsChangedSuccessfully(String value);
    void settingsChangedFailed(String error);
}
