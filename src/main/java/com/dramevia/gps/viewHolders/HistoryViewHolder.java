/*
 * Holds the icon and text views of one history event row, found once by id when the holder is
 * created and handed to the adapter through getters. The text view comes from the id history_date.
 */
package com.dramevia.gps.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;

public class HistoryViewHolder extends RecyclerView.ViewHolder{
    private ImageView imageView_event;
    private TextView textView_event;


    public HistoryViewHolder(@NonNull View itemView) {
        super(itemView);
        imageView_event = itemView.findViewById(R.id.history_img);
        textView_event = itemView.findViewById(R.id.history_date);
    }

    public ImageView getImageView_event() {
        return imageView_event;
    }

    public TextView getTextView_event() {
        return textView_event;
    }
}
