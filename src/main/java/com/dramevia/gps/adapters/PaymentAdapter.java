/*
 * Parses a JSON array of payment options once, when the adapter is built, and shows one row per
 * entry. Each row shows the name, a "num object(s) for period" line and a "Pay amt INR" button.
 * The button opens the entry's "url" with ACTION_VIEW. Payment here is the view holder type. If
 * parsing fails, the field stays null and the list has no rows.
 */
package com.dramevia.gps.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;
import com.dramevia.gps.model.Payment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentAdapter extends RecyclerView.Adapter<Payment> {

    private JSONArray paymentJsonArray;
    private Context context;

    public PaymentAdapter(String paymentInfoResponse, Context context) {
        this.context = context;
        try {
            paymentJsonArray = new JSONArray(paymentInfoResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Payment onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment, parent, false);
        return new Payment(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Payment holder, final int position) {
        try {
            // The object is final so the button's listener reads this row's entry. A missing
            // "name", "num", "period" or "amt" key throws, and the fields after it keep their
            // recycled content.
            final JSONObject payInfoObject = paymentJsonArray.getJSONObject(position);
            holder.getNameTextView().setText(payInfoObject.getString("name"));
            // With "num" "3" and "period" "1 Year", this reads "3 object(s) for 1 Year"; an "amt"
            // of "500" gives a button labelled "Pay 500 INR".
            holder.getDescTextView().setText(payInfoObject.getString("num") + " object(s) for " + payInfoObject.getString("period"));
            holder.getPayButton().setText("Pay " + payInfoObject.getString("amt") + " INR");
            holder.getPayButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //show webpage for that link
                    try {
                        // The URL is read only when the button is tapped; if "url" is missing, the
                        // error is printed and nothing opens.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payInfoObject.getString("url")));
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
        // stays null when the response could not be parsed
        if (paymentJsonArray == null) {
            return 0;
        }
        return paymentJsonArray.length();
    }
}
