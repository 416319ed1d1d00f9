/*
 * Delivers a fetched language string, or signals failure without giving a reason.
 */
package com.dramevia.gps.callbacks;

public interface OnLanguageFetched {

    void languageFetched(String language);
    void failed();
}
