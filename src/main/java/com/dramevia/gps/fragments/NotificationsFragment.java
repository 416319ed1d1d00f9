package com.dramevia.gps.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dramevia.gps.R;
import com.dramevia.gps.adapters.NotificationAdapter;
import com.dramevia.gps.asyncktask.FetchNotification;
import com.dramevia.gps.callbacks.OnAsyncTaskFinishedListener;
import com.dramevia.gps.sharedPrefs.LoginSettings;

import org.json.JSONObject;
import org.jsoup.Connection;

/**
 * The event list of MainActivity. FetchNotification stores the events in "notification_pref" and
 * NotificationAdapter shows what is stored; a row opens the event on NotificationMapActivity.
 */
public class NotificationsFragment extends Fragment {

    private static final String TAG = "NotificationsFragment";
    private Context context;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        recyclerView = view.findViewById(R.id.notification_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The events stored by the last fetch show until the new ones arrive.
        recyclerView.setAdapter(new NotificationAdapter());

        refreshLayout = view.findViewById(R.id.notification_swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchNotifications();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchNotifications();
    }

    private void fetchNotifications() {
        new FetchNotification(new LoginSettings(context).getCookie_var(), new OnAsyncTaskFinishedListener() {
            @Override
            public void onSuccess(Connection.Response res) {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The adapter reads the id list when it is made, so a new one shows the new events.
                recyclerView.setAdapter(new NotificationAdapter());
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(int id) {

            }

            @Override
            public void onError(String error) {
                // "Not connected" or "Error", on the main thread; the refresh stops through post.
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
