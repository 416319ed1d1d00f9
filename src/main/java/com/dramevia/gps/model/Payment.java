package com.dramevia.gps.model;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;

/**
 * View holder of one billing plan row (R.layout.item_payment): its name, its description and the
 * button that pays for it.
 */
public class Payment extends RecyclerView.ViewHolder {

    private final TextView nameTextView, descTextView;
    private final Button payButton;

    public Payment(@NonNull View itemView) {
        super(itemView);
        nameTextView = itemView.findViewById(R.id.name_textView);
        descTextView = itemView.findViewById(R.id.desc_text_view);
        payButton = itemView.findViewById(R.id.pay_button);
    }

    public TextView getNameTextView() {
        return nameTextView;
    }

    public TextView getDescTextView() {
        return descTextView;
    }

    public Button getPayButton() {
        return payButton;
    }
}
