/*
 * Caches the name, event and time text views of one notification row, looked up once by id in the
 * constructor. The adapter sets their text through the getters on each bind.
 */
package com.dramevia.gps.viewHolders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;

public class NotificationViewHolder extends RecyclerView.ViewHolder {

    /**
     * The fields are final, so a reused holder keeps pointing at the views of the row it was
     * created for.
     */
    private final TextView noti_name_textView, noti_event_textView, noti_time_textView;

    public NotificationViewHolder(@NonNull View itemView) {
        super(itemView);
        noti_name_textView = itemView.findViewById(R.id.noti_name_textView);
        noti_event_textView = itemView.findViewById(R.id.noti_event_textView);
        noti_time_textView = itemView.findViewById(R.id.noti_time_textView);

    }

    public TextView getNoti_time_textView() {
        return noti_time_textView;
    }

    public TextView getNoti_event_textView() {
        return noti_event_textView;
    }

    public TextView getNoti_name_textView() {
        return noti_name_textView;
    }
}
