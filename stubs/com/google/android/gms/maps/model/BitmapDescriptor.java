// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.BitmapDescriptor): a
// marker image, made by BitmapDescriptorFactory. It keeps the bitmap it was made from, or none
// for the default marker, which Marker draws itself.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    /** The marker image; null for the default marker. */
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
