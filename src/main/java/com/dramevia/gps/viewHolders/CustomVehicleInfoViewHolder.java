/*
 * Holds the name, status and icon views of one vehicle row, found once by id, so an adapter can
 * bind each row without repeated lookups. The name view comes from the layout id nameEditText.
 */
package com.dramevia.gps.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;

public class CustomVehicleInfoViewHolder extends RecyclerView.ViewHolder {
    public TextView nameTextView, statusTextView;
    public ImageView iconImageView;

    public CustomVehicleInfoViewHolder(@NonNull View itemView) {
        super(itemView);
        nameTextView = itemView.findViewById(R.id.nameEditText);
        statusTextView = itemView.findViewById(R.id.statusTextView);
        iconImageView = itemView.findViewById(R.id.iconImageView);
    }

}
