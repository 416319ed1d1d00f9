/*
 * Lists History entries as rows, each showing the event text and an icon chosen by the entry's
 * image code. The caller's list reference is kept and read on each bind.
 */
package com.dramevia.gps.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;
import com.dramevia.gps.model.History;
import com.dramevia.gps.viewHolders.HistoryViewHolder;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {


    private ArrayList<History> historyList;

    public HistoryAdapter(ArrayList<History> historyList) {
        this.historyList = historyList;
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        History history = historyList.get(position);
        holder.getTextView_event().setText(history.getEvent());
        // The codes "1" to "5" map to the event, stop, drive, start and end drawables. A null code
        // throws in this switch, and any other code sets no image, so the view keeps the icon it
        // last showed.
        switch (history.getImg()) {
            case "1":
                holder.getImageView_event().setImageResource(R.drawable.route_event);
                break;
            case "2":
                holder.getImageView_event().setImageResource(R.drawable.route_stop);
                break;
            case "3":
                holder.getImageView_event().setImageResource(R.drawable.ic_routedrive);
                break;
            case "4":
                holder.getImageView_event().setImageResource(R.drawable.ic_routestart);
                break;
            case "5":
                holder.getImageView_event().setImageResource(R.drawable.ic_routeend);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

}
