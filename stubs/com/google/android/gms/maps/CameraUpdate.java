// Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdate): a camera move
// made by CameraUpdateFactory; GoogleMap.moveCamera/animateCamera apply it to the map's camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        /** The camera position the map ends at, from the map's current one. */
        CameraPosition apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
