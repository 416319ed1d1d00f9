// Stand-in for Google Play services Maps (com.google.android.gms.maps.SupportMapFragment): an
// AndroidX fragment (declared in layouts with <fragment android:name=...>) whose view is its
// GoogleMap's view (made by MapHolder).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final MapHolder holder = new MapHolder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return holder.createView(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        holder.destroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        holder.getMapAsync(callback);
    }
}
