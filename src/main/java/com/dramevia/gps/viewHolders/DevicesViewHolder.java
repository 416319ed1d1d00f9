/*
 * Looks up every view of one device card once in the constructor and exposes each through a getter
 * for the list adapter to fill. The views are resolved from the row view passed in, so that layout
 * must contain every id used here; findViewById returns null for any id it lacks, and the matching
 * getter would then return null. Only getTextView_speed does more than return its field: it loads
 * a font asset and applies it on every call. All fields are final, so a holder keeps the views of
 * the row it was built with while RecyclerView rebinds it to other items.
 */
package com.dramevia.gps.viewHolders;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;

public class DevicesViewHolder extends RecyclerView.ViewHolder {
    private final ImageView vehicleIconImageView;
    /**
     * These are the text readouts of the card. Each is set once in the constructor and never
     * reassigned.
     */
    private final TextView textView_name, textView_status, textView_speed, textView_imei, textView_gps, textView_odometer, textView_connection, serverTimeTextView;
    private final ImageView gpsImageView, connectionImageView, odometerImageView;
    /**
     * These containers group parts of the card by their layout ids. Callers get them through
     * getters and may act on a whole section at once.
     */
    private final LinearLayout liveTrackingLinearLayout, sensorsLinearLayout, playback_linearLayout, info_linearLayout,ignitionLinearLayout;
    private final ImageView ignitionImageView;
    private final TextView textView_ignition;
    private final CardView cardView;


    public DevicesViewHolder(@NonNull View itemView) {
        super(itemView);
        vehicleIconImageView = itemView.findViewById(R.id.vehicle_icon_imageView);
        textView_name = itemView.findViewById(R.id.deviceName_text);
        // The status text comes from the view with id idle_text, whatever the device's status is.
        textView_status = itemView.findViewById(R.id.idle_text);
        textView_speed = itemView.findViewById(R.id.speed_textView);
        textView_imei = itemView.findViewById(R.id.deviceImei_text);
        textView_gps = itemView.findViewById(R.id.gps_textView);
        textView_odometer = itemView.findViewById(R.id.odometer_TextView);
        textView_connection = itemView.findViewById(R.id.connection_TextView);
        serverTimeTextView = itemView.findViewById(R.id.serverTimeTextview);
        gpsImageView = itemView.findViewById(R.id.gps_ImageView);
        connectionImageView = itemView.findViewById(R.id.connection_ImageView);
        odometerImageView = itemView.findViewById(R.id.odometerImageView);
        liveTrackingLinearLayout = itemView.findViewById(R.id.live_tracking_linearLayout);
        sensorsLinearLayout = itemView.findViewById(R.id.sensors_linearLayout);
        playback_linearLayout = itemView.findViewById(R.id.playback_linearLayout);
        info_linearLayout = itemView.findViewById(R.id.info_linearLayout);
        ignitionLinearLayout = itemView.findViewById(R.id.ignition_linearLayout);
        ignitionImageView = itemView.findViewById(R.id.ignition_ImageView);
        textView_ignition = itemView.findViewById(R.id.ignition_textView);
        cardView = itemView.findViewById(R.id.card_view);

    }

    public ImageView getOdometerImageView() {
        return odometerImageView;
    }

    public TextView getTextView_connection() {
        return textView_connection;
    }

    public ImageView getConnectionImageView() {
        return connectionImageView;
    }

    public LinearLayout getLiveTrackingLinearLayout() {
        return liveTrackingLinearLayout;
    }

    public ImageView getGpsImageView() {
        return gpsImageView;
    }

    public TextView getTextView_name() {
        return textView_name;
    }

    public TextView getTextView_status() {
        return textView_status;
    }

    public TextView getTextView_gps() {
        return textView_gps;
    }

    public TextView getTextView_speed() {
        // The font file digital-7.ttf is read from the app assets each time this getter runs, so
        // every call creates a new Typeface instead of reusing one.
        Typeface typeface = Typeface.createFromAsset(Application.getApp().getAssets(), "digital-7.ttf");
        // The font is applied here rather than in the constructor, so the speed view shows the
        // digital font only after this getter has been called at least once.
        textView_speed.setTypeface(typeface);
        return textView_speed;
    }

    public TextView getTextView_imei() {
        return textView_imei;
    }

    public TextView getTextView_odometer() {
        return textView_odometer;
    }

    public ImageView getVehicleIconImageView() {
        return vehicleIconImageView;
    }

    public LinearLayout getSensorsLinearLayout() {
        return sensorsLinearLayout;
    }

    public LinearLayout getPlayback_linearLayout() {
        return playback_linearLayout;
    }

    public TextView getServerTimeTextView() {
        return serverTimeTextView;
    }

    public LinearLayout getInfo_linearLayout() {
        return info_linearLayout;
    }

    public LinearLayout getIgnitionLinearLayout() {
        return ignitionLinearLayout;
    }

    public ImageView getIgnitionImageView() {
        return ignitionImageView;
    }

    public TextView getTextView_ignition() {
        return textView_ignition;
    }

    public CardView getCardView() {
        return cardView;
    }
}
