/*
 * Each time the view is made, the layout is inflated and four string arguments are copied into its
 * four text views, one per field; the fragment keeps no state of its own between calls.
 */
package com.dramevia.gps.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dramevia.gps.R;

/**
 * Info tab of HistoryActivity: the route's length, drive duration, top speed and average speed,
 * passed as the string arguments "length", "duration", "top_speed" and "avg_speed".
 */
public class HistoryInfoFragment extends Fragment {

    private static final String TAG = "HistoryInfoFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_history_info, container, false);
        TextView lengthTextView = view.findViewById(R.id.history_info_length);
        TextView durationTextView = view.findViewById(R.id.history_info_duration);
        TextView topSpeedTextView = view.findViewById(R.id.history_info_top_speed);
        TextView avgSpeedTextView = view.findViewById(R.id.history_info_avg_speed);

        // getArguments() is null unless setArguments ran before the fragment was shown; a key left
        // out gives null, and setText(null) shows an empty field.
        Bundle bundle = getArguments();
        lengthTextView.setText(bundle.getString("length"));
        durationTextView.setText(bundle.getString("duration"));
        topSpeedTextView.setText(bundle.getString("top_speed"));
        avgSpeedTextView.setText(bundle.getString("avg_speed"));
        return view;
    }
}
