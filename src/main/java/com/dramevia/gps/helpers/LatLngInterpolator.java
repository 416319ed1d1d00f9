/*
 * Computes a point between two coordinates. Linear blends latitude and longitude separately, so
 * fraction 0.25 from (0,0) to (4,8) gives (1,2).
 */
package com.dramevia.gps.helpers;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator
{
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class Linear implements LatLngInterpolator
    {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b)
        {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
}
