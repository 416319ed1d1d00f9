/*
 * Binds one card for each IMEI in imeiArray, looking up that IMEI's live data in
 * fnObjectsFullObject and its settings in fnSettingsFullObject. The live-data keys "ststr", "o",
 * "st", "cn" and "d" drive the status line, the odometer, the state colours, the connection tints,
 * and the first data record. That record supplies the server time, position, speed and sensor
 * values. Colours and the icon choice come from SettingsPrefs. When "d" has a record, the card's
 * buttons open live tracking, history and info screens, and tapping the card shows a bottom sheet
 * that all rows share. An exception during a bind is printed, and the card keeps only what was set
 * before it.
 */
package com.dramevia.gps.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;
import com.dramevia.gps.activities.HistoryActivity;
import com.dramevia.gps.activities.LiveMapActivity;
import com.dramevia.gps.fragments.VehicleBottomSheetFragment;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.model.FnSettingsModel;
import com.dramevia.gps.mvp.info.Info;
import com.dramevia.gps.sharedPrefs.SettingsPrefs;
import com.dramevia.gps.viewHolders.DevicesViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesViewHolder>{
    private static final String TAG = "DevicesAdapter";

    private Context context;
    /**
     * One row for each element, in display order; getItemCount returns its length.
     */
    private JSONArray imeiArray;
    /**
     * Live data keyed by IMEI; an IMEI missing here gives a blank row.
     */
    private JSONObject fnObjectsFullObject;
    /**
     * Settings keyed by IMEI, read as a string. If an IMEI has live data but no entry here,
     * getString throws; the catch below handles it, and the card stays as cleared.
     */
    private JSONObject fnSettingsFullObject;

    private SettingsPrefs settingsPrefs;

    /**
     * A single fragment instance used by every row's tap, so at most one bottom sheet is attached
     * at a time.
     */
    private VehicleBottomSheetFragment bottomSheetFragment;

    public DevicesAdapter(Context context, JSONArray imeiArray, JSONObject fnObjectsFullObject, JSONObject fnSettingsFullObject) {
        this.context = context;
        // Supplies the per-state colour strings and the icon choice that is stored for each
        // vehicle name.
        settingsPrefs = new SettingsPrefs(context);
        this.imeiArray = imeiArray;

        this.fnObjectsFullObject = fnObjectsFullObject;
        this.fnSettingsFullObject = fnSettingsFullObject;
        bottomSheetFragment = new VehicleBottomSheetFragment();
    }



    @NonNull
    @Override
    public DevicesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_list_item, parent, false);
        return new DevicesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DevicesViewHolder holder, int position) {
        // A recycled card still shows the vehicle it was last bound to, so it is cleared first. A
        // row that binds less (no live data, an empty data array, no ignition sensor, not moving,
        // or an error) then keeps none of that vehicle's data and opens none of its screens.
        holder.getTextView_name().setText("");
        holder.getTextView_imei().setText("");
        holder.getTextView_status().setText("");
        holder.getTextView_odometer().setText("");
        holder.getTextView_speed().setText("");
        holder.getTextView_speed().clearAnimation();
        holder.getTextView_connection().setText("");
        holder.getTextView_gps().setText("");
        holder.getServerTimeTextView().setText("");
        holder.getVehicleIconImageView().setImageDrawable(null);
        holder.getSensorsLinearLayout().removeAllViews();
        holder.getIgnitionLinearLayout().setVisibility(View.GONE);
        holder.getLiveTrackingLinearLayout().setOnClickListener(null);
        holder.getPlayback_linearLayout().setOnClickListener(null);
        holder.getInfo_linearLayout().setOnClickListener(null);
        holder.itemView.setOnClickListener(null);
        holder.itemView.setClickable(false);

        try {
            String imei = imeiArray.getString(position);
            // An IMEI with no live-data entry binds nothing more and stays the blank card cleared
            // above, though it is still counted as a row.
            if (fnObjectsFullObject.has(imei)) {
                JSONObject jsonObject = fnObjectsFullObject.getJSONObject(imei);
                FnSettingsModel model = new FnSettingsModel(Helper.getSettingsObject(fnSettingsFullObject.getString(imei)).toString());
                // The name is upper-cased before use, so the icon preference lookup, the card text
                // and every intent extra all use the upper-case form.
                String name = model.getName().toUpperCase();

                holder.getTextView_name().setText(name);
                // This reads the same array element as imei above.
                holder.getTextView_imei().setText(imeiArray.getString(position));

                // Helper.formatString must return at least two parts. The format puts no space
                // between the first part and the since text, so "A", "B" and "C" would give "AB
                // C".
                String[] statusParts = Helper.formatString(jsonObject.getString("ststr"));
                holder.getTextView_status().setText(String.format("%s%s %s", statusParts[0], context.getString(R.string.since), statusParts[1]));
                // The raw odometer value is shown with a suffix, so "1234" becomes "1234 KM".
                holder.getTextView_odometer().setText(String.format("%s KM", jsonObject.getString("o")));

                String status = jsonObject.getString("st");

                // The marker depends on the state code and on the icon choice stored under the
                // upper-cased name.
                holder.getVehicleIconImageView().setImageResource(Helper.getMarker(status, settingsPrefs.getCHOOSE_ICON(name)));

                // Only the codes "s", "m", "off", "i" and "false" are handled. For any other code
                // the odometer tint, status colour and card colour are not set here, so those
                // views keep what they had.
                switch (status) {
                    case "s":
                        holder.getOdometerImageView().setColorFilter(ContextCompat.getColor(context, R.color.grey_for_icons_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        // Color.parseColor throws on a malformed stored colour string; the catch
                        // below takes that exception, and the rest of the card stays unbound.
                        holder.getTextView_status().setTextColor(Color.parseColor(settingsPrefs.getSTOPPED_VEHICLE()));
                        holder.getCardView().setCardBackgroundColor(Color.parseColor(settingsPrefs.getSTOPPED_VEHICLE()));

                        break;
                    case "m":
                        holder.getOdometerImageView().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        // Only moving vehicles start the blinking speed animation; the
                        // clearAnimation call at the top of the bind stops it when the card is
                        // rebound to another state.
                        holder.getTextView_speed().startAnimation(AnimationUtils.loadAnimation(context,R.anim.blinking_animation));
                        holder.getTextView_status().setTextColor(Color.parseColor(settingsPrefs.getMOVING_VEHICLE()));
                        holder.getCardView().setCardBackgroundColor(Color.parseColor(settingsPrefs.getMOVING_VEHICLE()));

                        break;
                    case "off":
                        holder.getOdometerImageView().setColorFilter(ContextCompat.getColor(context, R.color.grey_for_icons_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        holder.getTextView_status().setTextColor(Color.parseColor(settingsPrefs.getOFFLINE_VEHICLE()));
                        holder.getCardView().setCardBackgroundColor(Color.parseColor(settingsPrefs.getOFFLINE_VEHICLE()));

                        break;
                    case "i":
                        holder.getOdometerImageView().setColorFilter(ContextCompat.getColor(context, R.color.grey_for_icons_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        holder.getTextView_status().setTextColor(Color.parseColor(settingsPrefs.getIDLE_VEHICLE()));
                        holder.getCardView().setCardBackgroundColor(Color.parseColor(settingsPrefs.getIDLE_VEHICLE()));

                        break;
                    case "false":
                        holder.getOdometerImageView().setColorFilter(ContextCompat.getColor(context, R.color.grey_for_icons_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        holder.getTextView_status().setTextColor(Color.parseColor(settingsPrefs.getNO_DATA_VEHICLE()));
                        holder.getCardView().setCardBackgroundColor(Color.parseColor(settingsPrefs.getNO_DATA_VEHICLE()));

                        break;
                }

                String connection = jsonObject.getString("cn");

                // "0" means no internet and no GPS, "1" means internet only, and "2" means both.
                // Any other value leaves both labels blank from the clearing above and leaves the
                // icon tints as they were.
                switch (connection) {
                    case "0":
                        holder.getGpsImageView().setColorFilter(ContextCompat.getColor(context, R.color.grey_for_icons_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        holder.getConnectionImageView().setColorFilter(ContextCompat.getColor(context, R.color.grey_for_icons_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        holder.getTextView_connection().setText("Internet : No");
                        holder.getTextView_gps().setText("Gps : No");

                        break;
                    case "1":
                        holder.getGpsImageView().setColorFilter(ContextCompat.getColor(context, R.color.grey_for_icons_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        holder.getConnectionImageView().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        holder.getTextView_connection().setText("Internet : Yes");
                        holder.getTextView_gps().setText("GPS : No");

                        break;
                    case "2":
                        holder.getGpsImageView().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        holder.getConnectionImageView().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        holder.getTextView_connection().setText("Internet : Yes");
                        holder.getTextView_gps().setText("GPS : Yes");

                        break;
                }


                // getJSONArray throws if "d" is absent. When "d" is empty, the status text set
                // above is replaced with "Not Connected", and no click handler is attached.
                if (jsonObject.getJSONArray("d").length() < 1) {
                    holder.getTextView_status().setText("Not Connected");
                    holder.itemView.setClickable(false);
                    holder.getTextView_speed().setText("0");

                } else {
                    // Only the first record is used, with index 0 as the server time, 2 as
                    // latitude, 3 as longitude and 6 as speed. optString returns "" for an index
                    // past the end, so a short record yields empty values rather than an error.
                    JSONArray jsonArray = jsonObject.getJSONArray("d").getJSONArray(0);

                    String lat = jsonArray.optString(2);
                    String lng = jsonArray.optString(3);
                    String speed = jsonArray.optString(6);

                    String serverTime = jsonArray.optString(0);
                    holder.getServerTimeTextView().setText(serverTime);

                    // Each handler captures this bind's name, IMEI, position and speed, so a
                    // recycled card opens only the vehicle it was last bound to.
                    holder.getLiveTrackingLinearLayout().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, LiveMapActivity.class);
                            intent.putExtra("name", name);
                            intent.putExtra("imei", imei);
                            intent.putExtra("lat", lat);
                            intent.putExtra("lng", lng);
                            intent.putExtra("speed", speed);
                            context.startActivity(intent);
                        }
                    });

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Without this check, a second tap while the shared sheet is attached
                            // would try to show the same fragment again.
                            if (!bottomSheetFragment.isAdded()) {
                                Helper.showBottomSheetDialogFragment(name, lat, lng, imei, speed, bottomSheetFragment, context);
                            }

                        }
                    });

                    holder.getPlayback_linearLayout().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The history screen gets name, IMEI and position, but not speed.
                            Intent intent = new Intent(context, HistoryActivity.class);
                            intent.putExtra("name", name);
                            intent.putExtra("imei", imei);
                            intent.putExtra("lat", lat);
                            intent.putExtra("lng", lng);
                            context.startActivity(intent);
                        }
                    });

                    holder.getInfo_linearLayout().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The info screen receives only name and IMEI.
                            Intent intent = new Intent(context, Info.class);
                            intent.putExtra("name", name);
                            intent.putExtra("imei", imei);
                            context.startActivity(intent);
                        }
                    });

                    holder.getTextView_speed().setText(jsonArray.optString(6));
                    // Without a sensor object, sensorNames stays an empty array and no sensor is
                    // drawn.
                    JSONObject sensorJsonObject = model.getSensorJsonObject();

                    JSONArray sensorNames = new JSONArray();
                    if (sensorJsonObject != null) {
                        sensorNames = sensorJsonObject.names();
                    }

                    // In this branch "d" has at least one record, so this takes the first one, the
                    // same record as jsonArray.
                    JSONArray dataArray = jsonObject.getJSONArray("d");
                    JSONArray dataObjectJSONArray = new JSONArray();

                    if (dataArray.length() != 0) {
                        dataObjectJSONArray = dataArray.getJSONArray(0);
                    }

                    holder.getSensorsLinearLayout().removeAllViews();

                    // Sensors are visited in the order that names() returns.
                    for (int index = 0; index < sensorNames.length(); index++) {
                        JSONObject sensorObject = sensorJsonObject.getJSONObject(sensorNames.getString(index));
                        String sensorName = sensorObject.getString("name");
                        // both keys are required; a missing one aborts the binding
                        sensorObject.getString("result_type");
                        sensorObject.getString("units");

                        // IGNITION is read through the result-type logic helper, while IGNITION
                        // KEY uses the value helper. Both show the ignition row and tint its icon
                        // with the primary colour when the value equals "on" in any case, and grey
                        // otherwise. If both sensors exist, the one visited later sets the final
                        // text and tint.
                        if (sensorName.equals("IGNITION")) {
                            String sensorValue = Helper.getSensorValueForResultTypeLogic(sensorObject, dataObjectJSONArray);
                            if (sensorValue.toLowerCase().equals("on")) {
                                holder.getIgnitionImageView().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP);
                            } else {
                                holder.getIgnitionImageView().setColorFilter(ContextCompat.getColor(context, R.color.grey_for_icons_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                            }
                            holder.getIgnitionLinearLayout().setVisibility(View.VISIBLE);
                            holder.getTextView_ignition().setText(String.format("%s : %s", sensorName, sensorValue));

                        } else if (sensorName.equals("IGNITION KEY")) {
                            String sensorValue = Helper.getSensorValueForResultTypeValue(sensorObject, dataObjectJSONArray);
                            if (sensorValue.toLowerCase().equals("on")) {
                                holder.getIgnitionImageView().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP);
                            } else {
                                holder.getIgnitionImageView().setColorFilter(ContextCompat.getColor(context, R.color.grey_for_icons_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                            }
                            holder.getIgnitionLinearLayout().setVisibility(View.VISIBLE);
                            holder.getTextView_ignition().setText(String.format("%s : %s", sensorName, sensorValue));

                        } else {
                            // All other sensors are handed to the helper by their loop index,
                            // together with the sensors layout they are drawn into.
                            Helper.checkAndSetSensor(index, sensorJsonObject, dataObjectJSONArray, holder.getSensorsLinearLayout());
                        }


                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public int getItemCount() {
        // IMEIs without live data are counted too, and they show as blank cards.
        return imeiArray.length();
    }


}
