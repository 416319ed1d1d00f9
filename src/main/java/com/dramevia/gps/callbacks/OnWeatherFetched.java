/*
 * Receives weather data in two separate calls: the temperature as a string and the icon as a
 * bitmap.
 */
package com.dramevia.gps.callbacks;

import android.graphics.Bitmap;

public interface OnWeatherFetched {

    void setTemp(String temp);
    void setIcon(Bitmap icon);
}
