// Stand-in for MapMyIndia's com.mmi.MapView (the SDK cannot be had here), written from
// MapMyIndiaAnimator's calls: a FrameLayout that keeps its overlays (a list), its zoom level and
// its centre. It draws no map tiles; open info windows are added to it as child views.
package com.mmi;

import android.content.Context;
import android.widget.FrameLayout;

import com.mmi.layers.Marker;
import com.mmi.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final List<Marker> overlays = new ArrayList<>();
    private int zoom;
    private GeoPoint center;

    public MapView(Context context) {
        super(context);
    }

    public List<Marker> getOverlays() {
        return overlays;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
        invalidate();
    }

    /**
     * Not called by the app; lets a caller read back what setZoom kept.
     */
    public int getZoom() {
        return zoom;
    }

    public void setCenter(GeoPoint center) {
        this.center = center;
        invalidate();
    }

    /**
     * Not called by the app; lets a caller read back what setCenter kept.
     */
    public GeoPoint getCenter() {
        return center;
    }
}
