/*
 * Shows a list of VehicleInfoModel entries as rows of name, HTML-rendered status and icon, one row
 * per list element in list order. The row whose name is exactly "Sim Number" gets an underlined
 * status, and tapping its name or status opens the phone dialer with the status as the number.
 * Every other row has that underline and both listeners removed. The adapter keeps the caller's
 * list reference and reads it on each bind, so the caller must notify the adapter after changing
 * that list.
 */
package com.dramevia.gps.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;
import com.dramevia.gps.model.VehicleInfoModel;
import com.dramevia.gps.viewHolders.CustomVehicleInfoViewHolder;

import java.util.List;

public class CustomVehicleInfoAdapter extends RecyclerView.Adapter<CustomVehicleInfoViewHolder> {

    private final Context context;
    /**
     * The caller's list, held as passed; binding and getItemCount read it by position.
     */
    private final List<VehicleInfoModel> vehicleInfoModelArray;

    /**
     * The context is kept only to start the dialer from the click handlers.
     */
    public CustomVehicleInfoAdapter(Context context, List<VehicleInfoModel> vehicleInfoModelArray) {
        this.context = context;
        this.vehicleInfoModelArray = vehicleInfoModelArray;
    }

    @NonNull
    @Override
    public CustomVehicleInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_vehicle_info_layout_item, parent, false);
        return new CustomVehicleInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomVehicleInfoViewHolder holder, int position) {

        VehicleInfoModel vehicleInfoModel = vehicleInfoModelArray.get(position);
        holder.nameTextView.setText(vehicleInfoModel.getName());

        // Markup in the status is rendered, so a status such as "<b>Active</b>" shows a bold
        // "Active" rather than the tags.
        holder.statusTextView.setText(Html.fromHtml(vehicleInfoModel.getStatus()));

        // This is an exact, case-sensitive comparison, and getName() must not be null here;
        // getStatus() must not be null either, because it is read again below.
        if (vehicleInfoModel.getName().equals("Sim Number")) {
            holder.statusTextView.setPaintFlags(holder.statusTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            holder.nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call. A status of "9876543210" gives "tel:9876543210".
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+vehicleInfoModel.getStatus()));
                    context.startActivity(intent);
                }
            });
            holder.statusTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+vehicleInfoModel.getStatus()));
                    context.startActivity(intent);
                }
            });
        } else {
            // A recycled cell that showed the SIM number is neither underlined nor dials.
            holder.statusTextView.setPaintFlags(holder.statusTextView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            holder.nameTextView.setOnClickListener(null);
            holder.statusTextView.setOnClickListener(null);
        }

        // Case-sensitive match: any status containing "Expired" is drawn in red. Any other takes
        // the name's colour back, which a recycled cell that showed an expired status needs.
        if (vehicleInfoModel.getStatus().contains("Expired")) {
            holder.statusTextView.setTextColor(Color.RED);
        } else {
            holder.statusTextView.setTextColor(holder.nameTextView.getTextColors());
        }

        // getImage() is used as a drawable resource id.
        holder.iconImageView.setImageResource(vehicleInfoModel.getImage());
    }

    @Override
    public int getItemCount() {
        return vehicleInfoModelArray.size();
    }
}
