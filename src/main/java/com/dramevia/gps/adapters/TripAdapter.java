/*
 * Shows each trip in a JSON array as one RecyclerView row and opens HistoryActivity for a tapped
 * trip. Each row is read from the array by its adapter position. The click builds an Intent with
 * the name and imei given at construction, "from" set to "trip", and the trip's "start" and "end"
 * strings as "dtf" and "dtt".
 */
package com.dramevia.gps.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;
import com.dramevia.gps.activities.HistoryActivity;
import com.dramevia.gps.viewHolders.TripViewHolder;

import org.json.JSONArray;
import org.json.JSONException;

public class TripAdapter extends RecyclerView.Adapter<TripViewHolder>{

    /**
     * The array is kept by reference and read again on every bind and click, so its length and
     * order must match what the RecyclerView was last told.
     */
    private JSONArray fullJsonArray;
    private Context context;
    /**
     * Passed unchanged into every Intent opened from a row.
     */
    private String name, imei;

    public TripAdapter(JSONArray fullJsonArray, Context context, String name, String imei){
        this.fullJsonArray = fullJsonArray;
        this.context = context;
        this.name = name;
        this.imei = imei;
    }

    @Override
    public TripViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trip_info_item1, viewGroup, false);
        return  new TripViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TripViewHolder holder, final int position) {

        // A missing key throws at that key, so the fields after it and the click listener are not
        // set, and a recycled row keeps whatever it had from its earlier bind.
        try {
            holder.getDistanceTextView().setText(fullJsonArray.getJSONObject(position).getString("length"));
            holder.getEndTextView().setText(fullJsonArray.getJSONObject(position).getString("end"));
            holder.getStartTextView().setText(fullJsonArray.getJSONObject(position).getString("start"));
            holder.getStartAddressTextView().setText(fullJsonArray.getJSONObject(position).getString("start_location"));
            holder.getEndAddressTextView().setText(fullJsonArray.getJSONObject(position).getString("end_location"));
            holder.getDurationTextView().setText(fullJsonArray.getJSONObject(position).getString("duration"));

            // The listener captures the bind-time position and rereads the array when the row is
            // tapped.
            holder.getTripLinearLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(context, HistoryActivity.class);
                        intent.putExtra("name", name); intent.putExtra("imei", imei);
                        intent.putExtra("from", "trip");
                        // The trip's "start" and "end" values are passed through as text, not
                        // parsed.
                        intent.putExtra("dtf", fullJsonArray.getJSONObject(position).getString("start"));
                        intent.putExtra("dtt", fullJsonArray.getJSONObject(position).getString("end"));
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the array length, so an empty array shows no rows.
        return fullJsonArray.length();
    }
}
