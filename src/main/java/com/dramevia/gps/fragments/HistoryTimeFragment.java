package com.dramevia.gps.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;
import com.dramevia.gps.adapters.HistoryAdapter;
import com.dramevia.gps.model.History;

import java.util.ArrayList;

/**
 * Time tab of HistoryActivity. The argument "historyList" holds the entries FetchHistory builds,
 * each a type digit, a space and the text ("4 start", "2 stop time duration", "3 drive start
 * duration", "5 end"); the digit picks the icon and the rest is shown as the entry's text.
 */
public class HistoryTimeFragment extends Fragment {

    private static final String TAG = "HistoryTimeFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_time, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.history_time_recycler_view);

        ArrayList<History> historyArrayList = new ArrayList<>();
        for (String entry : getArguments().getStringArrayList("historyList")) {
            // "3 2020-01-01 10:00:00 1 h 2 min 3 s" gives the code "3" and the text after the space.
            historyArrayList.add(new History(entry.substring(0, 1), entry.substring(1).trim()));
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new HistoryAdapter(historyArrayList));
        return view;
    }
}
