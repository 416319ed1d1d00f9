/*
 * Lists the account's vehicles, sorted by status, from JSON kept in two SharedPreferences-backed
 * stores. onCreate opens the stores and registers for "FN_OBJECT_FETCHED" broadcasts. onCreateView
 * builds the list and swipe refresh and, when online, calls fetchForFirstTime. That method loads
 * the stored IMEI array, caches each IMEI's settings and saves the vehicle names in the same
 * order. onResume reloads the IMEIs and settings. updateUI groups the shown IMEIs by status and
 * rebuilds the adapter. A search filters the full list on a background task, and broadcasts
 * restore the full list unless a search is active.
 */
package com.dramevia.gps.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dramevia.gps.R;
import com.dramevia.gps.adapters.DevicesAdapter;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.model.FnSettingsModel;
import com.dramevia.gps.receivers.ConnectivityReceiver;
import com.dramevia.gps.sharedPrefs.MainPrefs;
import com.dramevia.gps.sharedPrefs.SettingsPrefs;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListFragment extends Fragment {

    private static final String TAG = "VehicleListFragment";
    private Context context;
    private RecyclerView recyclerView;
    /**
     * The object map is rebuilt from "fn_objects" on each updateUI. The settings map is keyed by
     * IMEI and is only added to, never cleared, so entries for removed IMEIs stay.
     */
    private JSONObject fnObjectFullJsonObject, fnSettingsFullJsonObject;
    private ProgressBar progressBar;
    /**
     * "fn_settings" holds the JSON IMEI array under the key "imei" plus per-IMEI settings.
     * "fn_objects" holds per-IMEI object JSON that carries the status field "st".
     */
    private MainPrefs fn_settingsMainPrefs, fn_objectsMainPrefs;

    SwipeRefreshLayout refreshLayout;
    /**
     * imeiArray is what the list shows, and allImeiArray is the full list. After a load both point
     * to the same array. A search swaps in a new imeiArray, and closing the search points it back.
     */
    JSONArray imeiArray = new JSONArray();
    JSONArray allImeiArray = new JSONArray();
    /**
     * Stays true until fetchForFirstTime finds stored IMEIs.
     */
    boolean isFirstTime = true;
    /**
     * Holds the most recent search task so the next keystroke can cancel it.
     */
    private AsyncTask<Void, Void, Boolean> searchAsync;
    /**
     * Set on any query change and cleared only when the search view closes.
     */
    private boolean isSearching = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        fn_settingsMainPrefs = new MainPrefs(context, "fn_settings");
        fn_objectsMainPrefs = new MainPrefs(context, "fn_objects");

        fnObjectFullJsonObject = new JSONObject();
        fnSettingsFullJsonObject = new JSONObject();

        // Register mMessageReceiver for "FN_OBJECT_FETCHED" broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                new IntentFilter("FN_OBJECT_FETCHED"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registered in onCreate, so a destroyed fragment no longer draws on broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item=menu.findItem(R.id.app_bar_search);
        item.setVisible(true);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing restores the full list before the flag clears, so broadcasts go back to
                // showing every vehicle.
                imeiArray=allImeiArray;
                updateUI();
                isSearching=false;
                return false;
            }
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, because filtering already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // An empty query matches every IMEI, since contains("") is true, so clearing the
                // box shows the full list.
                isSearching=true;
                // Only a running task is cancelled. A cancelled AsyncTask skips onPostExecute, so
                // its stale matches are never applied.
                if (searchAsync != null && searchAsync.getStatus() == AsyncTask.Status.RUNNING) {
                    searchAsync.cancel(true);
                }
                searchAsync = new AsyncTask<Void, Void, Boolean>() {
                    private JSONArray found;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                    }

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        try {
                            // The matches go into this task's own array, and only onPostExecute
                            // shows them. An older query still looping cannot add to a newer
                            // one's list, and the list is never read half-filled.
                            found = new JSONArray();
                            for (int i = 0; i < allImeiArray.length(); i++) {
                                String imei = allImeiArray.getString(i);
                                String name = new FnSettingsModel(fn_settingsMainPrefs.getData(imei)).getName();
                                // The IMEI match is a case-sensitive substring check, and the name
                                // match ignores case. The query "car" matches the name "Red CAR",
                                // and "35" matches the IMEI "358…".
                                if (imei.contains(newText) || name.toLowerCase().contains(newText.toLowerCase())) {
                                    found.put(allImeiArray.get(i));
                                }
                            }

                            return true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A JSON error returns false, and onPostExecute then leaves the shown list
                        // unchanged.
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);
                        if (aBoolean) {
                            imeiArray = found;
                            updateUI();
                        }
                    }
                };
                // Runs on the shared thread pool instead of AsyncTask's default serial executor,
                // so a new query does not wait behind an older one.
                searchAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty string means no IMEI list is stored. The list then keeps its previous arrays,
        // and updateUI hides it if they are empty.
        String data = fn_settingsMainPrefs.getData("imei");
        if (!data.equals("")) {
            try {
                imeiArray = new JSONArray(data);
                // Aliases the full list to the loaded array, so the full list and the shown list
                // start out identical.
                allImeiArray = imeiArray;
                for (int i = 0; i < imeiArray.length(); i++) {
                    data = fn_settingsMainPrefs.getData(imeiArray.getString(i));
                    if (!data.equals("")) {
                        // Only IMEIs with stored settings get a cache entry. The adapter receives
                        // this map as it is.
                        fnSettingsFullJsonObject.put(imeiArray.getString(i), Helper.getSettingsObject(data));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        updateUI();
        // Needed for onPrepareOptionsMenu to run and show the search item.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.devices_recycler_view);
        LinearLayoutManager verticalLayoutManager
                = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(verticalLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        progressBar = (ProgressBar) view.findViewById(R.id.vehicle_list_progress_bar);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A refresh rereads the stored IMEIs when online. Offline, it stops the
                        // spinner and shows a snackbar instead.
                        if (ConnectivityReceiver.isConnected()) {
                            fetchForFirstTime();
                        } else {
                            refreshLayout.setRefreshing(false);

                            Snackbar.make(view, "No internet", Snackbar.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
        );

        // When offline at creation, the list first fills from onResume.
        if (ConnectivityReceiver.isConnected())
            fetchForFirstTime();


        return view;
    }

    void fetchForFirstTime() {
        // Same load as onResume, plus a names array saved through SettingsPrefs. With nothing
        // stored, isFirstTime stays true and the next successful broadcast tries again.
        String data = fn_settingsMainPrefs.getData("imei");
        try {
            if (!data.equals("")) {
                imeiArray = new JSONArray(data);
                allImeiArray = imeiArray;
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < imeiArray.length(); i++) {
                    // Names are collected in IMEI order, one for each IMEI, whether or not its
                    // settings exist.
                    jsonArray.put(new FnSettingsModel(fn_settingsMainPrefs.getData(imeiArray.getString(i))).getName());

                    data = fn_settingsMainPrefs.getData(imeiArray.getString(i));
                    if (!data.equals("")) {
                        fnSettingsFullJsonObject.put(imeiArray.getString(i), Helper.getSettingsObject(data));
                    }
                }
                SettingsPrefs settingsPrefs = new SettingsPrefs(context);
                settingsPrefs.setDATA(jsonArray.toString());


                updateUI();
                // Once IMEIs are stored, broadcasts only redraw, which keeps an active search.
                isFirstTime = false;


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateUI() {
        // Broadcasts or onResume can arrive before onCreateView. With no views yet, there is
        // nothing to draw.
        if (refreshLayout == null) {
            return;
        }
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);

        // With no IMEIs the whole list is hidden, and the progress bar is left as it is.
        if(imeiArray.length() < 1)
            refreshLayout.setVisibility(View.GONE);
        else {

            // A fresh map, so objects of IMEIs no longer shown do not carry over.
            fnObjectFullJsonObject = new JSONObject();
            JSONArray moving = new JSONArray(), idle = new JSONArray(), stopped = new JSONArray(), notWorking = new JSONArray(), off = new JSONArray(), arr = new JSONArray();
            try {

                for (int i = 0; i < imeiArray.length(); i++) {
                    String data = fn_objectsMainPrefs.getData(imeiArray.getString(i));
                    if (!data.equals(""))
                        fnObjectFullJsonObject.put(imeiArray.getString(i), new JSONObject(data));
                }
                for (int j = 0; j < imeiArray.length(); j++) {
                    String data = fn_objectsMainPrefs.getData(imeiArray.getString(j));

                    if (!data.equals("")) {
                        // IMEIs with no stored object, or with an "st" outside the five cases, are
                        // left out of the list. If an object lacks "st", the exception jumps past
                        // the merge loops and the adapter gets an empty list.
                        String st = new JSONObject(data).getString("st");
                        switch (st) {
                            case "m":
                                moving.put(imeiArray.get(j));
                                break;
                            case "s":
                                stopped.put(imeiArray.get(j));
                                break;
                            case "i":
                                idle.put(imeiArray.get(j));
                                break;
                            case "off":
                                off.put(imeiArray.get(j));
                                break;
                            case "false":
                                notWorking.put(imeiArray.get(j));
                                break;
                        }
                    }
                }

                // Merges the groups in the order moving, idle, stopped, off, not working, keeping
                // the original order within each group. For A "s", B "m" and C "i", the list
                // becomes [B, C, A].
                for (int i = 0; i < moving.length(); i++)
                    arr.put(moving.get(i));
                for (int l = 0; l < idle.length(); l++)
                    arr.put(idle.get(l));
                for (int k = 0; k < stopped.length(); k++)
                    arr.put(stopped.get(k));
                for (int m = 0; m < off.length(); m++)
                    arr.put(off.get(m));
                for (int n = 0; n < notWorking.length(); n++)
                    arr.put(notWorking.get(n));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The scroll state is saved and restored around the adapter swap, so a redraw does not
            // jump back to the top.
            Parcelable recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
            recyclerView.setAdapter(new DevicesAdapter(context, arr, fnObjectFullJsonObject, fnSettingsFullJsonObject));
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            // The progress bar hides only once there is a list to show.
            progressBar.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On success the full list is reapplied unless a search is active, so search results
            // are not replaced by broadcasts. A failure only stops the refresh spinner, once the
            // views exist (a page restored on another tab has none yet).
            boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
            if (isSuccess) {
                // During a search the filtered IMEIs are kept, and updateUI only refreshes their
                // statuses.
                if (!isSearching)
                    imeiArray=allImeiArray;
                if (isFirstTime)
                    fetchForFirstTime();
                else
                    updateUI();
            } else if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
        }
    };

}
