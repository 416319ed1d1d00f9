/*
 * Shows stored notifications from the "notification_pref" preferences. There, "event_id" holds a
 * JSON array of ids, and each id is itself a key whose value is a JSON array of time, name and
 * event text. There is one row for each id. Tapping a row opens NotificationMapActivity with that
 * id and "from" set to "fragment".
 */
package com.dramevia.gps.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;
import com.dramevia.gps.activities.NotificationMapActivity;
import com.dramevia.gps.sharedPrefs.MainPrefs;
import com.dramevia.gps.viewHolders.NotificationViewHolder;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder> {

    private MainPrefs mainPrefs;
    private JSONArray eventIdJsonArray;
    private JSONArray eventJsonArray;


    public NotificationAdapter() {
        // The id list is read once here, so ids stored later appear only in a new adapter; each
        // record's contents are re-read on every bind.
        mainPrefs=new MainPrefs(Application.getApp(),"notification_pref");

        try {
            eventIdJsonArray = new JSONArray(mainPrefs.getData("event_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_items, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, final int position) {



        try {
            // The field is overwritten on every bind and shared by all rows; the click handler
            // does not read it.
            eventJsonArray=new JSONArray(mainPrefs.getData(eventIdJsonArray.getString(position)));
        } catch (JSONException e) {
            e.printStackTrace();
            // so this row shows nothing of the record parsed for the row bound before it
            eventJsonArray=new JSONArray();
        }

        try{

            // Index 1 holds the name (upper-cased), 0 the time and 2 the event. getString throws
            // on a missing index, so a short record sets the texts before that index and leaves
            // the rest as the recycled view had them.
            holder.getNoti_name_textView().setText(eventJsonArray.getString(1).toUpperCase());
            holder.getNoti_time_textView().setText(eventJsonArray.getString(0));
            holder.getNoti_event_textView().setText(eventJsonArray.getString(2));

        } catch(Exception e) {
            e.printStackTrace();

        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Application.getApp(), NotificationMapActivity.class);
                // The activity is started from the application context rather than an activity,
                // which requires a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // The id is looked up again at tap time, using the position captured when the
                    // row was bound.
                    intent.putExtra("event_id", eventIdJsonArray.getString(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("from", "fragment");
                Application.getApp().startActivity(intent);
            }
        });


    }

    @Override
    public int getItemCount() {
        // stays null when the stored ids could not be parsed
        if (eventIdJsonArray == null) {
            return 0;
        }
        return eventIdJsonArray.length();
    }
}
