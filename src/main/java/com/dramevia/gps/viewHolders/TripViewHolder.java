/*
 * Holds the start, end, distance, address and duration text views and the row container of one
 * trip entry in a RecyclerView list. Each view is found once by id in the constructor and returned
 * unchanged by a getter, so the adapter can fill a reused row without new lookups.
 */
package com.dramevia.gps.viewHolders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;

public class TripViewHolder extends RecyclerView.ViewHolder {
    /**
     * These fields are not final, but only the constructor assigns them, so each holder keeps the
     * views of its own row.
     */
    private TextView startTextView, endTextView,distanceTextView,startAddressTextView,endAddressTextView,durationTextView;
    private LinearLayout tripLinearLayout;

    public TripViewHolder(@NonNull View itemView) {
        super(itemView);

    startTextView = itemView.findViewById(R.id.trip_start_text_view);
    endTextView = itemView.findViewById(R.id.trip_end_text_view);
    distanceTextView = itemView.findViewById(R.id.trip_distance_text_view);
    // The row container trip_linear_layout is kept apart from the text views, so a caller can act
    // on the whole trip row as one view.
    tripLinearLayout = itemView.findViewById(R.id.trip_linear_layout);
    startAddressTextView = itemView.findViewById(R.id.start_addressTextView);
    endAddressTextView = itemView.findViewById(R.id.end_addressTextView);
    durationTextView = itemView.findViewById(R.id.duration_textView);

    }

    public TextView getStartTextView() {
        return startTextView;
    }

    public TextView getEndTextView() {
        return endTextView;
    }

    public TextView getDistanceTextView() {
        return distanceTextView;
    }


    public LinearLayout getTripLinearLayout() {
        return tripLinearLayout;
    }

    public TextView getStartAddressTextView() {
        return startAddressTextView;
    }

    public TextView getEndAddressTextView() {
        return endAddressTextView;
    }

    public TextView getDurationTextView() {
        return durationTextView;
    }
}
