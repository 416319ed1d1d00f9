// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Marker): a marker on a
// GoogleMap. It is an ImageView child of the map's view (its tag is this Marker), placed where its
// position falls under the map's camera and turned by its rotation; a click on it goes to the
// map's marker-click handling. showInfoWindow adds the map's info window for it (made by the
// map's InfoWindowAdapter) to the map's view above the marker, until hideInfoWindow or remove.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class Marker {

    /**
     * The stand-in's link from a marker to the GoogleMap that added it.
     */
    public interface Host {
        /** Where a position falls on the map's view, in pixels from its top left corner. */
        PointF toScreen(LatLng position);

        /** The info window to show for the marker, or null for none. */
        View makeInfoWindow(Marker marker);

        void onMarkerClick(Marker marker);

        void onMarkerRemoved(Marker marker);
    }

    private final ViewGroup mapView;
    private final Host host;
    private final ImageView view;
    private LatLng position;
    private String title;
    private String snippet;
    private float rotation;
    private final float anchorU, anchorV, infoWindowAnchorU, infoWindowAnchorV;
    private int iconWidth, iconHeight;
    private View infoWindow;

    public Marker(MarkerOptions options, ViewGroup mapView, Host host) {
        this.mapView = mapView;
        this.host = host;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.infoWindowAnchorU = options.infoWindowAnchorU;
        this.infoWindowAnchorV = options.infoWindowAnchorV;
        view = new ImageView(mapView.getContext());
        view.setTag(this);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Marker.this.host.onMarkerClick(Marker.this);
            }
        });
        setImage(options.icon);
        mapView.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        place();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        this.position = latLng;
        place();
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        setImage(iconDescriptor);
        place();
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        place();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void showInfoWindow() {
        hideInfoWindow();
        if (view.getParent() == null) {
            return;
        }
        View window = host.makeInfoWindow(this);
        if (window == null) {
            return;
        }
        infoWindow = window;
        mapView.addView(window, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        place();
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow);
            infoWindow = null;
        }
    }

    public void remove() {
        hideInfoWindow();
        mapView.removeView(view);
        host.onMarkerRemoved(this);
    }

    private void setImage(BitmapDescriptor icon) {
        Bitmap bitmap = icon != null ? icon.bitmap : null;
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            iconWidth = bitmap.getWidth();
            iconHeight = bitmap.getHeight();
        } else {
            // The default marker: a red dot 24 dp across.
            int size = Math.round(24 * mapView.getResources().getDisplayMetrics().density);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.RED);
            dot.setStroke(Math.max(1, size / 12), Color.WHITE);
            dot.setSize(size, size);
            view.setImageDrawable(dot);
            iconWidth = size;
            iconHeight = size;
        }
    }

    /**
     * Puts the image's anchor point on the position's place on the map's view, turned about that
     * point, and the info window's bottom centre on the image's info-window anchor.
     */
    private void place() {
        PointF point = host.toScreen(position);
        float left = point.x - anchorU * iconWidth;
        float top = point.y - anchorV * iconHeight;
        view.setPivotX(anchorU * iconWidth);
        view.setPivotY(anchorV * iconHeight);
        view.setTranslationX(left);
        view.setTranslationY(top);
        view.setRotation(rotation);
        if (infoWindow != null) {
            infoWindow.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            infoWindow.setTranslationX(left + infoWindowAnchorU * iconWidth - infoWindow.getMeasuredWidth() / 2f);
            infoWindow.setTranslationY(top + infoWindowAnchorV * iconHeight - infoWindow.getMeasuredHeight());
        }
    }
}
