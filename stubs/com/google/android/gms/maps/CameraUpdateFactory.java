// Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdateFactory): makes
// CameraUpdates that move the camera to a position, to a point and zoom, or to fit a
// LatLngBounds into a given size in pixels (Web Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                return cameraPosition;
            }
        });
    }

    /**
     * Centres on latLng at the given zoom; tilt and bearing stay as they are.
     */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        });
    }

    /**
     * Centres on the bounds with the greatest zoom at which they fit into width x height pixels
     * less padding on each side; tilt and bearing become 0.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                double worldWidth = GoogleMap.TILE_SIZE_DP * map.density();
                double spanX = GoogleMap.mercatorX(bounds.northeast.longitude) - GoogleMap.mercatorX(bounds.southwest.longitude);
                double spanY = GoogleMap.mercatorY(bounds.southwest.latitude) - GoogleMap.mercatorY(bounds.northeast.latitude);
                double zoomX = Math.log((width - 2.0 * padding) / (worldWidth * spanX)) / Math.log(2);
                double zoomY = Math.log((height - 2.0 * padding) / (worldWidth * spanY)) / Math.log(2);
                LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                        (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
                return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0, 0);
            }
        });
    }
}
