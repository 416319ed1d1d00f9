package com.dramevia.gps.mvp.graphs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dramevia.gps.R;
import com.dramevia.gps.helpers.AppConfig;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.model.DatesModel;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One bar per day of a period (Helper.getGraphFilteredDates: this week, last week, this month,
 * last month) for one figure of the vehicle's general report (the AppConfig labels). The extras
 * AppConfig.DEVICE_NAME and AppConfig.IMEI name the vehicle. A period's reports are fetched once
 * (GraphsAsync); picking another figure only redraws the bars.
 */
public class GraphsActivity extends AppCompatActivity {

    private static final String TAG = "GraphsActivity";
    private static final String[] PERIODS = {"This week", "Last week", "This month", "Last month"};
    /**
     * The figures in AppConfig's order, and for each the general report row it reads (row labels
     * compared without case) and whether the value is a duration ("1 h 2 min 3 s") rather than a
     * number with its unit ("123.45 km").
     */
    private static final String[] FIGURES = {AppConfig.AVERAGE_SPEED, AppConfig.TOP_SPEED, AppConfig.STOP_COUNT,
            AppConfig.MOVE_DURATION, AppConfig.STOP_DURATION, AppConfig.OVERSPEED_COUNT, AppConfig.FUEL_CONSUMPTION,
            AppConfig.AVG_FUEL, AppConfig.FUEL_COST, AppConfig.ENGINE_IDLE, AppConfig.ENGINE_WORK, AppConfig.DISTANCE_REPORT};
    private static final String[] ROW_LABELS = {"average speed", "top speed", "stop count",
            "move duration", "stop duration", "overspeed count", "fuel consumption",
            "avg. fuel cons. (100 km)", "fuel cost", "engine idle", "engine work", "route length"};
    private static final boolean[] IS_DURATION = {false, false, false,
            true, true, false, false,
            false, false, true, true, false};
    private static final Pattern LEADING_NUMBER = Pattern.compile("^-?\\d+(\\.\\d+)?");

    private Context context;
    private String imei;
    private Spinner periodSpinner, figureSpinner;
    private ProgressBar progressBar;
    private LinearLayout barsLinearLayout;
    private GraphsAsync graphsAsync;
    private int periodIndex = -1;
    private List<Date> days = new ArrayList<>();
    private List<Map<String, String>> dayReports;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graphs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra(AppConfig.DEVICE_NAME));
        setSupportActionBar(toolbar);

        context = this;
        imei = getIntent().getStringExtra(AppConfig.IMEI);

        periodSpinner = findViewById(R.id.graphs_period_spinner);
        figureSpinner = findViewById(R.id.graphs_figure_spinner);
        progressBar = findViewById(R.id.graphs_progress_bar);
        barsLinearLayout = findViewById(R.id.graphs_bars_linear_layout);

        ArrayAdapter<String> periodAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, PERIODS);
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(periodAdapter);

        ArrayAdapter<String> figureAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, FIGURES);
        figureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        figureSpinner.setAdapter(figureAdapter);

        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                loadPeriod(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        figureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                drawBars();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The first period loads at once; the spinner's first selection of it is then ignored.
        loadPeriod(0);
    }

    @Override
    protected void onDestroy() {
        if (graphsAsync != null) {
            graphsAsync.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Splits the period into days and fetches each day's general report, unless that period is
     * the one already shown or loading. A fetch still running for another period is cancelled.
     */
    private void loadPeriod(int position) {
        if (position == periodIndex) {
            return;
        }
        periodIndex = position;
        if (graphsAsync != null) {
            graphsAsync.cancel(true);
        }
        DatesModel datesModel = Helper.getGraphFilteredDates(position);
        try {
            days = Helper.getDatesBetweenUsingJava7(datesModel.getStartDate(), datesModel.getEndDate());
        } catch (ParseException e) {
            e.printStackTrace();
            days = new ArrayList<>();
        }
        dayReports = null;
        barsLinearLayout.removeAllViews();
        progressBar.setVisibility(View.VISIBLE);

        graphsAsync = new GraphsAsync(imei, days, new GraphsAsync.OnGraphDataLoadedListener() {
            @Override
            public void onGraphDataLoaded(List<Map<String, String>> reports) {
                progressBar.setVisibility(View.GONE);
                dayReports = reports;
                drawBars();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        });
        graphsAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * One row per day: the date, a bar whose width is the day's value over the period's largest,
     * and the value. A day whose report lacks the row has an empty bar and "No data".
     */
    private void drawBars() {
        barsLinearLayout.removeAllViews();
        if (dayReports == null) {
            return;
        }
        int figure = figureSpinner.getSelectedItemPosition();

        Double[] values = new Double[dayReports.size()];
        double max = 0;
        for (int i = 0; i < dayReports.size(); i++) {
            String value = dayReports.get(i).get(ROW_LABELS[figure]);
            if (value != null) {
                values[i] = IS_DURATION[figure] ? parseHours(value) : parseLeadingNumber(value);
                max = Math.max(max, values[i]);
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        DecimalFormat decimalFormat = new DecimalFormat("0.##");
        int barColor = ContextCompat.getColor(context, R.color.colorPrimary);
        for (int i = 0; i < values.length; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(4), 0, dp(4));

            TextView dateTextView = new TextView(context);
            dateTextView.setText(sdf.format(days.get(i)));
            row.addView(dateTextView, new LinearLayout.LayoutParams(dp(96), LinearLayout.LayoutParams.WRAP_CONTENT));

            // The track's weight sum is 1, so a bar of weight value / max fills that share of it.
            LinearLayout track = new LinearLayout(context);
            track.setOrientation(LinearLayout.HORIZONTAL);
            track.setWeightSum(1f);
            View bar = new View(context);
            bar.setBackgroundColor(barColor);
            float weight = (values[i] != null && max > 0) ? (float) (values[i] / max) : 0f;
            track.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight));
            row.addView(track, new LinearLayout.LayoutParams(0, dp(16), 1f));

            TextView valueTextView = new TextView(context);
            valueTextView.setGravity(Gravity.END);
            valueTextView.setText(values[i] != null ? decimalFormat.format(values[i]) : getString(R.string.no_data));
            row.addView(valueTextView, new LinearLayout.LayoutParams(dp(72), LinearLayout.LayoutParams.WRAP_CONTENT));

            barsLinearLayout.addView(row);
        }
    }

    // "1 h 2 min 3 s" in hours; 0 when the text has another form.
    private double parseHours(String duration) {
        try {
            return Double.parseDouble(Helper.parseDuration(duration));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // The number a value such as "123.45 km" starts with; 0 when it starts with none.
    private double parseLeadingNumber(String value) {
        Matcher matcher = LEADING_NUMBER.matcher(value.trim());
        return matcher.find() ? Double.parseDouble(matcher.group()) : 0;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
