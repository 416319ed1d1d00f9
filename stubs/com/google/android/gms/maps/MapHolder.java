// Part of the Google Maps stand-in: what SupportMapFragment and MapFragment share. It makes the
// fragment's GoogleMap with its view and hands the map to getMapAsync callers at once if the view
// exists, else on the main thread right after the view is made.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class MapHolder {

    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;

    View createView(Context context) {
        map = new GoogleMap(context);
        if (!pendingCallbacks.isEmpty()) {
            final GoogleMap readyMap = map;
            final List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (OnMapReadyCallback callback : callbacks) {
                        callback.onMapReady(readyMap);
                    }
                }
            });
        }
        return map.getView();
    }

    void destroyView() {
        map = null;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            callback.onMapReady(map);
        } else {
            pendingCallbacks.add(callback);
        }
    }
}
