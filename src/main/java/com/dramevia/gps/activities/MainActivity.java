package com.dramevia.gps.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.dramevia.gps.R;
import com.dramevia.gps.adapters.ViewPagerAdapter;
import com.dramevia.gps.asyncktask.CheckExpiryTask;
import com.dramevia.gps.asyncktask.FetchFnObject;
import com.dramevia.gps.asyncktask.FetchFnSettings;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.callbacks.OnExpiredDevicesCheckedListener;
import com.dramevia.gps.fragments.NotificationsFragment;
import com.dramevia.gps.fragments.SettingsFragment;
import com.dramevia.gps.fragments.VehicleListFragment;
import com.dramevia.gps.helpers.AppConfig;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.MainPrefs;
import com.dramevia.gps.sharedPrefs.SettingsPrefs;
import com.google.android.material.tabs.TabLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Main screen: the vehicle list, the event list and the settings as tabs. While it is in front it
 * polls FetchFnObject every 10 s and tells VehicleListFragment through the local broadcast
 * FN_OBJECT_FETCHED (extra isSuccess) after each poll.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private Context context;
    private Handler handler;
    private Runnable pollRunnable;
    private MainPrefs fnSettingsPrefs;
    private SettingsPrefs settingsPrefs;
    private TabLayout tabLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        fnSettingsPrefs = new MainPrefs(context, "fn_settings");
        settingsPrefs = new SettingsPrefs(context);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tab_layout);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), "main");
        adapter.addFragment(new VehicleListFragment(), getString(R.string.vehicles));
        adapter.addFragment(new NotificationsFragment(), getString(R.string.events));
        adapter.addFragment(new SettingsFragment(), getString(R.string.settings));
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Poll loop: each run fetches and re-posts itself 10 s later. onResume starts it and
        // onPause stops it.
        handler = new Handler();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Settings are fetched while none are stored (a failed fetch at login, say).
                if (fnSettingsPrefs.getData("imei").equals("")) {
                    fetchFnSettings();
                }
                fetchFnObjects();
                handler.postDelayed(this, 10000);
            }
        };

        // Once, when the screen opens, not on every rotation.
        if (savedInstanceState == null) {
            checkExpiry();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Helper.checkIsAlarmRunning(this);
        handler.post(pollRunnable);

        // The colour is reread on every resume, so a theme chosen in the settings tab shows on
        // return.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(settingsPrefs.getTHEME_COLOR())));
        tabLayout.setBackgroundColor(Color.parseColor(settingsPrefs.getTHEME_COLOR()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(settingsPrefs.getTHEME_COLOR()));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the poll loop while the screen is not in front.
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // app_bar_search stays hidden until VehicleListFragment shows it in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_all_vehicles_map:
                startActivity(new Intent(context, GoogleMapViewActivity.class));
                return true;
            case R.id.action_payment:
                startActivity(new Intent(context, PaymentActivity.class));
                return true;
            case R.id.action_contact_us:
                startActivity(new Intent(context, ContactUsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void fetchFnObjects() {
        new FetchFnObject(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String data) {
                // "stop" means the new login after an expired session was refused.
                sendFnObjectFetched(!data.equals("stop"));
            }

            @Override
            public void onError(String value) {
                sendFnObjectFetched(false);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void fetchFnSettings() {
        new FetchFnSettings(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String data) {
                // The list reads the new settings on the broadcast, without waiting for a poll.
                if (!data.equals("stop")) {
                    sendFnObjectFetched(true);
                }
            }

            @Override
            public void onError(String value) {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Tells VehicleListFragment that fn_objects was polled.
    private void sendFnObjectFetched(boolean isSuccess) {
        Intent intent = new Intent(AppConfig.FN_OBJECT_FETCHED);
        intent.putExtra("isSuccess", isSuccess);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Names the vehicles that expire within 30 days; accepting opens the URL the task hands on.
    private void checkExpiry() {
        new CheckExpiryTask(new OnExpiredDevicesCheckedListener() {
            @Override
            public void expiredDevicesFound(final String url, String deviceNames) {
                // The first argument is the URL, the second the names followed by the contact
                // number on a new line; empty when none expires soon.
                if (deviceNames.isEmpty()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.expiry_title);
                builder.setMessage(getString(R.string.expiry_msg) + "\n" + deviceNames);
                builder.setPositiveButton(R.string.renew, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (!url.isEmpty()) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }
}
