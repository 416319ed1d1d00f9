// Stand-in for MapMyIndia's com.mmi.layers.BasicInfoWindow (the SDK cannot be had here), written
// from MapMyIndiaAnimator's calls: inflates the given layout; opening it for an overlay writes the
// overlay's title into the layout's first TextView and its description into the second, and adds
// the view to the MapView (top centre); closing removes it.
package com.mmi.layers;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mmi.MapView;

import java.util.ArrayList;
import java.util.List;

public class BasicInfoWindow {

    private final MapView mapView;
    private final View view;

    public BasicInfoWindow(int layoutResId, MapView mapView) {
        this.mapView = mapView;
        this.view = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
    }

    void open(Marker item) {
        List<TextView> textViews = new ArrayList<>();
        collectTextViews(view, textViews);
        if (textViews.size() > 0)
            textViews.get(0).setText(item.getTitle());
        if (textViews.size() > 1)
            textViews.get(1).setText(item.getDescription());
        if (view.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            mapView.addView(view, params);
        }
    }

    void close() {
        if (view.getParent() != null)
            mapView.removeView(view);
    }

    boolean isOpen() {
        return view.getParent() != null;
    }

    private static void collectTextViews(View v, List<TextView> out) {
        if (v instanceof TextView) {
            out.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTextViews(group.getChildAt(i), out);
        }
    }
}
