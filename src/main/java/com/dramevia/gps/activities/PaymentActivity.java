/*
 * Lists payment records in a RecyclerView. It first shows a cached string from the "payment"
 * preferences stored under "pay_info", then replaces it with fresh data from PaymentAsync each
 * time the activity starts. The cache is read once in onCreate. The refresh in onStart swaps in a
 * new PaymentAdapter on success, or shows a short toast with the error text.
 */
package com.dramevia.gps.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;
import com.dramevia.gps.adapters.PaymentAdapter;
import com.dramevia.gps.asyncktask.PaymentAsync;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.sharedPrefs.MainPrefs;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class PaymentActivity extends AppCompatActivity {

    private static final String TAG = "PaymentActivity";
    private RecyclerView recyclerView;
    private Context context;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = PaymentActivity.this;
        recyclerView = findViewById(R.id.payment_RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        String payment_data = new MainPrefs(context, "payment").getData("pay_info");
        // An empty cache leaves the list without an adapter until the refresh in onStart succeeds.
        if (!payment_data.equals("")) {
            recyclerView.setAdapter(new PaymentAdapter(payment_data, context));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so the list is refetched each time, not
        // only when the activity is first created.
        new PaymentAsync(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String result) {
                recyclerView.setAdapter(new PaymentAdapter(result, context));
            }

            @Override
            public void onError(String errorMsg) {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
