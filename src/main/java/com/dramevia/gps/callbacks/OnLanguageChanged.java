/*
 * Reports a language change: success carries no value, and failure carries an error string.
 */
package com.dramevia.gps.callbacks;

public interface OnLanguageChanged {

    void languageChangedSUccessfully();
    void settingsChangedFailed(String error);
}
