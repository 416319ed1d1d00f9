// Stand-in for Google Play services Maps (com.google.android.gms.maps.SupportMapFragment): an
// AndroidX fragment (declared in layouts with <fragment android:name=...>) whose view is its
// GoogleMap's view. getMapAsync hands over the GoogleMap at once if the view exists, else on the
// main thread right after the view is made.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            callback.onMapReady(map);
        } else {
            pendingCallbacks.add(callback);
        }
    }
}
