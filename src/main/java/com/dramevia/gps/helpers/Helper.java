/*
 * A static toolkit for a vehicle-tracking Android app. It turns raw strings and JSON into display
 * values: durations, date ranges for the map and graph filters, and sensor readings computed by
 * percentage, logic text, calibration interpolation with a dictionary lookup, or a formula. It
 * also builds the small views and marker bitmaps that show those values. It holds shared
 * process-wide state: one looping alarm MediaPlayer and the preference wrapper that records which
 * IMEIs have an alarm playing. startAlarmSound sets that state, and stopAlarm clears it from the
 * dialog in checkIsAlarmRunning. The remaining methods register or remove the push token on a
 * server after Firebase returns it, sign out by clearing preference stores, and create the
 * notification channels the app posts to.
 */
package com.dramevia.gps.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.dramevia.gps.Application;
import com.dramevia.gps.ForegroundService;
import com.dramevia.gps.R;
import com.dramevia.gps.activities.LockActivity;
import com.dramevia.gps.activities.LoginActivity;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.fragments.VehicleBottomSheetFragment;
import com.dramevia.gps.model.DatesModel;
import com.dramevia.gps.model.FnSettingsModel;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.MainPrefs;
import com.dramevia.gps.sharedPrefs.ParkingEnablePref;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.mariuszgromada.math.mxparser.Expression;

public class Helper {
    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "Helper";
    public static final String ALARM_PLAYING = "ALARM_PLAYING";
    public static final String PARKING_SHARED_PREF = "PARKING_SHARED_PREF";
    public static final String IMEI_NAME = "IMEI_NAME";
    /**
     * Midnight time string. The date filters use it for both start and end time whenever a range
     * is made of whole days.
     */
    public static final String ZERO_TIME = "00:00:00";
    /**
     * ID of the low-importance updates channel created in createNotificationChannel. The ID string
     * differs from the visible channel name, so code posting to this channel must use this
     * constant, not the name.
     */
    public static final String UPDATE_SERVICE_CHANNEL_ID = "Parking Alert";
    private static final String PARKING_ALARM_CHANNEL_ID = "Parking Alarm";
    public static final String EVENT_NOTIFICATION_CHANNEL_ID = "event_notification";
    /**
     * One player shared by startAlarmSound and stopAlarm, so any number of alarmed devices produce
     * a single sound. It is created while the class initialises, which calls Application.getApp(),
     * so that call must already return a usable context the first time Helper is touched.
     */
    private static MediaPlayer mediaPlayer = MediaPlayer.create(Application.getApp(), R.raw.caralarm);
    /**
     * Stores, per IMEI, whether its alarm is playing and the device name that goes with it.
     * checkIsAlarmRunning reads this to decide whether to show the stop dialog.
     */
    private static ParkingEnablePref parkingEnablePref = new ParkingEnablePref();
    /**
     * Source of the stored email and destination of the FCM token in setNewToken.
     */
    private static LoginSettings loginSettings = new LoginSettings(Application.getApp());

    /**
     * Converts a duration such as "1 h 30 min 20 s" into decimal hours, returned as a string.
     * Separators must be exactly " h ", " min " and " s", or Float.parseFloat throws
     * NumberFormatException.
     */
    public static String parseDuration(String duration) {
        float hours = 0;
        float minutes = 0;
        float seconds = 0;
        String str;
        // Every branch needs an "s" unit. A string like "2 h 5 min" has no 's' and falls through
        // to "0".
        if (duration.contains("h") && duration.contains("min") && duration.contains("s")) {
            hours = Float.parseFloat(duration.split(" h ")[0]);
            minutes = Float.parseFloat(duration.split(" h ")[1].split(" min ")[0]);
            seconds = Float.parseFloat(duration.split(" h ")[1].split(" min ")[1].split(" s")[0]);
            // Example: "1 h 30 min 20 s" gives 1 + 30/60 + 20/3600 = 1.5055556 hours.
            str = String.valueOf(hours + (minutes / 60) + (seconds / 3600));
        } else if (duration.contains("min") && duration.contains("s")) {
            minutes = Float.parseFloat(duration.split(" min ")[0]);
            seconds = Float.parseFloat(duration.split(" min ")[1].split(" s")[0]);
            // Example: "5 min 30 s" gives 5/60 + 30/3600 ≈ 0.0916667 hours.
            str = String.valueOf((minutes / 60) + (seconds / 3600));
        } else if (duration.contains("s")) {
            seconds = Float.parseFloat(duration.split(" s")[0]);
            str = String.valueOf((seconds / 3600));
        } else {
            // Input with no seconds unit, including an empty string, yields "0" rather than
            // throwing.
            str = "0";
        }
        return str;
    }

    /**
     * Returns each calendar day from the start date up to but excluding the end date, with both
     * dates parsed as yyyy-MM-dd. A start on day 1 and an end on day 4 yields days 1, 2 and 3.
     * Equal dates, or an end before the start, give an empty list. Malformed input throws
     * ParseException to the caller.
     */
    public static List<Date> getDatesBetweenUsingJava7(String sd, String ed) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date startDate = formatter.parse(sd);
        Date endDate = formatter.parse(ed);
        List<Date> datesInRange = new ArrayList<>();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(startDate);
        Calendar endCalendar = new GregorianCalendar();
        endCalendar.setTime(endDate);
        // before() is strict, so the end day itself is never added.
        while (calendar.before(endCalendar)) {
            Date result = calendar.getTime();
            datesInRange.add(result);
            calendar.add(Calendar.DATE, 1);
        }
        return datesInRange;
    }

    /**
     * Formats the day after the given date as yyyy-MM-dd. Adding to DAY_OF_YEAR lets Calendar roll
     * over month and year ends.
     */
    public static String getNextDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_YEAR, 1);
        return sdf.format(c.getTime());

    }


    /**
     * Splits text at its first digit into {prefix before the digit, remainder from the digit on}.
     * Example: "abc12x" gives {"abc", "12x"}. Text without digits gives {text, ""}, and an empty
     * string gives {"", ""}.
     */
    public static String[] formatString(String text) {
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder intBuilder = new StringBuilder();
        String[] strings = new String[2];
        for (int i = 0; i < text.length(); i++) {
            String substring = String.valueOf(text.charAt(i));
            // Each character is tested on its own as a one-character string against the
            // single-digit pattern.
            if (substring.matches("\\d")) {
                // The whole rest of the text is copied at once, so letters after the first digit
                // stay in the second part.
                intBuilder.append(text.substring(i));
                break;
            }
            stringBuilder.append(substring);
        }
        strings[0] = stringBuilder.toString();
        strings[1] = intBuilder.toString();
        return strings;
    }

    /**
     * Picks the marker drawable for a vehicle. For car, bike, truck and bus, status "m" selects
     * green and any other status selects red. Unknown types get green for "m", orange for "off" or
     * "i", and red otherwise. objectType must not be null, because a switch on a null String
     * throws NullPointerException.
     */
    public static int getMarker(String status, String objectType) {
        switch (objectType) {
            case "car":
                return "m".equals(status) ? R.drawable.car_green : R.drawable.car_red;
            case "bike":
                return "m".equals(status) ? R.drawable.bike_green : R.drawable.bike_red;
            case "truck":
                return "m".equals(status) ? R.drawable.truck_green : R.drawable.truck_red;
            case "bus":
                return "m".equals(status) ? R.drawable.bus_green : R.drawable.bus_red;
            default:
                if ("m".equals(status))
                    return R.drawable.green_default_marker;
                else if ("off".equals(status) || "i".equals(status))
                    return R.drawable.orange_default_marker;
                  else
                    return R.drawable.red_default_marker;
        }
    }

    /**
     * Returns a new array of the input's objects ordered by ascending integer "x".
     * getSensorValueForResultTypeValue relies on this ordering to read calibration points as
     * consecutive ranges. Elements that are not JSON objects are logged and left out of the list.
     */
    public static JSONArray sortJsonArray(JSONArray jsonArray) {
        JSONArray sorted = new JSONArray();

        List<JSONObject> jsons = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsons.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Collections.sort is stable, so entries the comparator treats as equal keep their input
        // order.
        Collections.sort(jsons, new Comparator<JSONObject>() {
            // change this field name according to your object.
            private static final String KEY_NAME = "x";

            @Override
            public int compare(JSONObject a, JSONObject b) {
                Integer valA = null;
                Integer valB = null;

                try {
                    valA = a.getInt(KEY_NAME);
                    valB = b.getInt(KEY_NAME);
                } catch (JSONException e) {
                    // Skipping. You can change this depending on your requirements
                }

                // When reading "x" from either object fails before valA is set, valA stays null
                // and the pair compares as equal.
                return valA != null ? valA.compareTo(valB) : 0;
            }
        });

        // Copies the sorted objects in order into the new array. The input array is left
        // unchanged.
        for (int i = 0; i < jsonArray.length(); i++) {
            sorted.put(jsons.get(i));
        }
        return sorted;
    }


    /*
     * Evaluates a simple arithmetic expression made of numbers and
     * the operators +, -, * and /, returning the result with two decimals.
     * */
    public static String evalExp(String input) {
        // Algorithm: operands and operators are pushed on parallel stacks. Then one pass per
        // operator, in the order /, *, +, repeatedly pops from the right end, sets aside operands
        // that belong to other operators, applies one matching operation, restores the set-aside
        // items and rescans the same operator.
        Log.d(TAG, "evalExp() called with: input = [" + input + "]");
        Stack<Integer> stack = new Stack<Integer>();
        Stack<Double> value = new Stack<Double>();
        Stack<Integer> stack2 = new Stack<Integer>();
        Stack<Double> value2 = new Stack<Double>();

        //Turn every subtraction into the addition of a negative number.
        input = ("0" + input).replaceAll("-", "+-");
        String tmp = "";
        Log.i(TAG, "evalExp: flag 1");
        for (int i = 0; i < input.length(); i++) {
            Log.i(TAG, "evalExp: for loop ");
            char ch = input.charAt(i);
            // Because every '-' follows a '+', tmp was just reset and this makes the next operand
            // negative.
            if (ch == '-') {
                tmp = "-" + tmp;
            } else if (ch == '+' || ch == '*' || ch == '/') {
                // An operator ends the current operand, which is pushed as a double. The operator
                // is stored as its char code in the parallel stack.
                value.push(Double.parseDouble(tmp));
                stack.push((int) ch);
                tmp = "";
            } else {
                tmp += ch;
            }
        }
        Log.i(TAG, "evalExp: flag 2");
        // The last operand has no operator after it, so it is pushed once the scan ends.
        value.push(Double.parseDouble(tmp));

        // Pass order sets precedence: division, then multiplication, then addition. Subtraction
        // needs no pass because it is now addition of negatives.
        char[] sym = new char[3];
        sym[0] = '/';
        sym[1] = '*';
        sym[2] = '+';
        Log.i(TAG, "evalExp: flag ");
        for (int i = 0; i < 3; i++) {
            double temp2;
            int shouldExecute = 0;
            while (!stack.isEmpty()) {
                //pop the values from stack
                int op = stack.pop();
                double val1 = value.pop();
                double val2 = value.pop();
                // Not this pass's operator: the right operand is parked in value2 and the left
                // operand goes back on value, so it can pair with the next operator to the left.
                if (op != sym[i]) {
                    //keep the values in value2
                    value2.push(val1);
                    value.push(val2);
                    //keep the operator in stack2
                    stack2.push(op);
                    //redo operation
                    continue;
                }

                // The result replaces both operands. It is pushed onto value2 last, so draining
                // value2 puts it back just left of the parked operands.
                if (i == 0) {
                    temp2 = val2 / val1;
                    value2.push(temp2);
                } else if (i == 1) {
                    temp2 = val2 * val1;
                    value2.push(temp2);
                } else if (i == 2) {
                    temp2 = val2 + val1;
                    value2.push(temp2);
                } else {
                    continue;
                }
                shouldExecute = 1;
                break;
            }

            // Draining value2 and stack2 reverses the parked items a second time, which restores
            // left-to-right order. Trace "2-3*4": value [2,-3,4], ops [+,*]; the '*' pass gives
            // [2,-12], and the '+' pass gives [-10].
            while (!value2.isEmpty()) {
                value.push(value2.pop());
            }

            while (!stack2.isEmpty()) {
                stack.push(stack2.pop());
            }
            // Only one operation is applied per scan, so the same operator pass is repeated until
            // no operator of that kind remains.
            if (shouldExecute == 1) {
                i--;
            }
        }

        // String.format without a locale uses the device's default decimal separator. The trace
        // above returns "-10.00".
        return String.format("%.2f", value.pop());
    }

    // Calculates the fuel value
    public static String getFuelValue(double firstXVal, double lastXVal, double firstYVal, double lastYVal, double rawVal) {
        // Finds the y for rawVal on the straight line between (firstX, firstY) and (lastX, lastY)
        // by bisection. The x and y bounds are halved together, so midY tracks midX along the
        // line.
        double midX = (firstXVal + lastXVal) / 2;
        double midY = (firstYVal + lastYVal) / 2;
        // Loops while the midpoint is strictly inside the bounds. Once the bounds meet in double
        // precision, it stops. If firstX equals lastX, the loop never runs and the average of the
        // two y values is returned.
        while (firstXVal < midX && midX < lastXVal) {
            //if rawValue is lesser  then midX value is greater than rawVal
            //then find the left part
            if (midX > rawVal) {
                //make new right value as midX
                lastXVal = midX;
                //and corresponding pair Y too.
                lastYVal = midY;
                //else if midX value is smaller than raw value
                //then find right part
            } else {
                // An exact hit returns at once. The example above returns "12.50". A rawVal
                // outside the bounds converges toward the nearer end's y.
                if (midX == rawVal) {
                    return String.format("%.2f", midY);
                }
                //make new left value as midX
                firstXVal = midX;
                //and corresponding pair Y too.
                firstYVal = midY;
            }
            //reevaluate the mids
            midX = (firstXVal + lastXVal) / 2;
            midY = (firstYVal + lastYVal) / 2;
        }
        //the bounds can narrow no further, so midY is the value at rawVal
        return String.format("%.2f", midY);
    }

    // Calculates sensor value based on its result_type and adds
    // its layout to the linearlayout passed in parameter
    public static void checkAndSetSensor(int i, JSONObject jsonSensors, JSONArray filteredObj, LinearLayout mSensorLL) {
        // i indexes the key list from jsonSensors.names(). A missing key, an empty object or an i
        // out of range ends in the catch below and adds nothing.
        try {
            JSONObject sensor = jsonSensors.getJSONObject(jsonSensors.names().getString(i));
            String title = sensor.getString("name");
            String resultType = sensor.getString("result_type");
            String units = sensor.getString("units");
            //Get the sensor value to display next to the icon on FnData Screen
            String value = getSensorValueFromType(title, resultType, units, sensor, filteredObj);
            //Add the value and images here
            if (!value.equals("NA " + units)) {
                // Density converts dp to pixels. At density 2.0, the 70 dp column is 140 px and
                // the 30 dp icon is 60 px.
                float scale = Application.getApp().getResources().getDisplayMetrics().density;
                LinearLayout container = new LinearLayout(Application.getApp());
                container.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams((int) (70 * scale), LinearLayout.LayoutParams.MATCH_PARENT);
                containerParams.gravity = Gravity.CENTER;
                container.setLayoutParams(containerParams);

                int padding = (int) (5 * scale);
                // Here the 5 dp padding goes on the whole column. addSensorLinearLayoutItem pads
                // only the icon.
                container.setPadding(padding, padding, padding, padding);

                ImageView image = new ImageView(Application.getApp());
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) (30 * scale), (int) (30 * scale));
                imageParams.gravity = Gravity.CENTER;
                image.setLayoutParams(imageParams);

                // The icon is chosen by the sensor name. Names not in getDrawable's table get the
                // default sensor image.
                image.setImageResource(getDrawable(title));
                // SRC_ATOP tints the icon's visible pixels with the primary color and keeps its
                // transparency.
                image.setColorFilter(ContextCompat.getColor(Application.getApp(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                container.addView(image);

                TextView textView = new TextView(Application.getApp());
                LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                textViewParams.gravity = Gravity.CENTER;
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setLayoutParams(textViewParams);

                textView.setTextColor(Color.parseColor("#3d3c3c"));
                textView.setText(String.format("%s : %s", title, value));
                textView.setTextSize(9);
                container.addView(textView);
                mSensorLL.addView(container);
            }
        } catch (Exception e) {
            //ignore
        }
    }

    // Calculates sensor value based on its result_type
    //result type can be percentage, logic ,value
    public static String getSensorValueFromType(String title, String resultType, String units, JSONObject sensor, JSONArray filteredObj) {
        // Starts as "NA" so that an unknown result type, or an exception, returns "NA " + units,
        // which checkAndSetSensor reads as "no value".
        String sensorValue = "NA";
        try {
            switch (resultType) {
                case "percentage":
                    String param = sensor.getString("param");
                    // filteredObj position 7 is the object holding the device's parameter
                    // readings, keyed by each sensor's "param".
                    double paramVal = filteredObj.getJSONObject(7).getDouble(param);
                    double hv = sensor.getDouble("hv");
                    double lv = sensor.getDouble("lv");
                    // Maps the reading linearly from the range lv..hv to 0..100. Example: lv 10,
                    // hv 60, reading 35 gives 25*100/50 = 50.
                    double value = ((paramVal - lv) * 100) / (hv - lv);
                    // Only the upper end is capped. A reading below lv gives a negative
                    // percentage.
                    if (value > 100) {
                        value = 100;
                    }
                    // The cast truncates toward zero, so 49.9 shows as "49".
                    sensorValue = String.valueOf((int) value);
                    break;
                case "value":
                    sensorValue = getSensorValueForResultTypeValue(sensor, filteredObj);
                    break;
                case "logic":
                    sensorValue = getSensorValueForResultTypeLogic(sensor, filteredObj);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Units are appended to every result, even an empty one from the logic branch.
        return sensorValue + " " + units;
    }


    /**
     * For result_type logic: returns text_1 when the param value is "1",
     * otherwise text_0, or an empty string on error.
     */
    public static String getSensorValueForResultTypeLogic(JSONObject sensor, JSONArray filteredObj) {
        String result = "";
        try {
            // text_0 is the default, so any reading other than the exact string "1" shows text_0.
            result = sensor.getString("text_0");
            String highVal = sensor.getString("text_1");
            String param = sensor.getString("param");
            String paramVal = filteredObj.getJSONObject(7).getString(param);
            // The comparison is on strings, so a reading such as "1.0" does not count as high.
            if (paramVal.equals("1")) {
                result = highVal;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * For result_type value: maps the param value through the calibration
     * table and dictionary, or through the formula when no calibration is given.
     */
    public static String getSensorValueForResultTypeValue(JSONObject sensor, JSONArray filteredObj) {
        String sensorValue = "NA";
        double paramVal = 0;
        try {
            String param = sensor.getString("param");
            // A sensor whose param is missing from the readings returns "0" rather than "NA", so
            // checkAndSetSensor still shows its column.
            if (filteredObj.getJSONObject(7).has(param)) {
                paramVal = filteredObj.getJSONObject(7).getDouble(param);
            } else {
                return "0";
            }
            sensor.getBoolean("data_list");
            Log.i(TAG, "getSensorValueForResultTypeValue: sensor name " + sensor.getString("name"));
            // A missing calibration key throws here, and the outer catch returns "NA".
            JSONArray calibration = sensor.getJSONArray("calibration");
            boolean isOutsideCalibration = true;

            //If calibration array is available check the value in the range
            if (calibration.length() != 0) {
                // Sorting by x lets each pair of neighbouring points form an ascending range.
                calibration = sortJsonArray(calibration);
                // Scans consecutive pairs, and the first range containing the reading is
                // interpolated. Example: points x 0, 100, 200 with y 0, 40, 60 and reading 150
                // fall in 100..200, and getFuelValue returns "50.00". A single point gives no
                // pairs and leaves the value outside the calibration.
                for (int calibCount = 0; calibCount < calibration.length() - 1; calibCount++) {
                    JSONObject firstRange = calibration.getJSONObject(calibCount);
                    JSONObject secondRange = calibration.getJSONObject(calibCount + 1);
                    double start = firstRange.getDouble("x");
                    double end = secondRange.getDouble("x");
                    if (paramVal >= start && paramVal <= end) {
                        isOutsideCalibration = false;
                        sensorValue = Helper.getFuelValue(start, end, firstRange.getDouble("y"), secondRange.getDouble("y"), paramVal);
                        break;
                    } else {
                        isOutsideCalibration = true;
                        sensorValue = "NA";
                    }
                }
            } else {
                // If calibration array not available
                // Check formula tag; if formula is present,
                // apply it to get the required value
                // else return the sensor value from params according to "param" tag defined.
                String formula = sensor.getString("formula");
                if (!formula.equals("")) {
                    // Every 'x' character in the formula is replaced by the reading before
                    // mXparser evaluates it. Example: "x*0.1" with reading 250 becomes
                    // "250.0*0.1", which gives "25.0".
                    String expStr = formula.replace("x", String.valueOf(paramVal));
                    Expression exp = new Expression(expStr);
                    double val = exp.calculate();
                    // Formula and raw-reading results return here directly, so the dictionary
                    // lookup below is not applied to them.
                    return String.valueOf(val);
                } else {
                    // With neither calibration nor formula, the raw reading string is shown
                    // unchanged.
                    return filteredObj.getJSONObject(7).getString(sensor.getString("param"));
                }
            }

            //If the value lies outside all calibration ranges, use the y of the nearest end
            if (isOutsideCalibration) {
                // A reading below the first x takes the first point's y. A reading above the last
                // x takes the last point's y. With the earlier example, a reading of 250 gives
                // "60".
                JSONObject firstRange = calibration.getJSONObject(0);
                double start = firstRange.getDouble("x");
                if (paramVal < start) {
                    sensorValue = firstRange.getString("y");
                }
                JSONObject lastRange = calibration.getJSONObject(calibration.length() - 1);
                double end = lastRange.getDouble("x");
                if (paramVal > end) {
                    sensorValue = lastRange.getString("y");
                }
            }
            if (sensorValue.equals("NA")) {
                if (paramVal > calibration.getJSONObject(calibration.length() - 1).getDouble("x")) {
                    sensorValue = calibration.getJSONObject(calibration.length() - 1).getString("y");
                } else if (paramVal < calibration.getJSONObject(0).getDouble("x")) {
                    sensorValue = calibration.getJSONObject(0).getString("y");
                }
            }

            // If dictionary array is present, then map current value to corresponding
            // dictionary value and return it.
            try {
                // The dictionary is optional. If it is missing, or sensorValue is not numeric such
                // as "NA", the inner catch keeps the calibrated value.
                JSONArray dictionary = sensor.getJSONArray("dictionary");
                for (int dicCount = 0; dicCount < dictionary.length(); dicCount++) {
                    JSONObject dictionaryItem = dictionary.getJSONObject(dicCount);
                    double value = Double.parseDouble(dictionaryItem.getString("value"));
                    // Both sides are truncated to int before comparing, so a dictionary value 1
                    // matches a calibrated "1.75".
                    if ((int) value == ((int) Double.parseDouble(sensorValue))) {
                        return dictionaryItem.getString("text");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sensorValue;
    }

    // returns formatted string of type 00 h 00 m 00 s given seconds param
    public static String getDurationString(String seconds) {
        // calculate hours minutes and seconds from total seconds
        int totalSeconds = Integer.parseInt(seconds);
        int secondsPerMinute = 60, secondsPerHour = 3600;
        // Hours are not wrapped at 24. Example: 3725 s gives 1 h, 2 m and 5 s, returned as "01 h
        // 02 m 05 s", and 90000 s gives "25 h".
        int hours = totalSeconds / secondsPerHour;
        int min = (totalSeconds % secondsPerHour) / secondsPerMinute;
        int sec = totalSeconds % secondsPerMinute;
        return twoDigitString(hours) + " h " + twoDigitString(min) + " m " + twoDigitString(sec) + " s";
    }

    // Returns two digit string(01,02,35,...)
    private static String twoDigitString(int number) {
        // Zero and one-digit values get a leading zero. Values of 10 and more are returned as they
        // are, so 125 stays "125".
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }

    // Helper function to add sensor items to linear layout
    public static void addSensorLinearLayoutItem(String title, String value, int drawable, LinearLayout mSensorLL) {
        // Builds the same column as checkAndSetSensor, but with a value and drawable supplied by
        // the caller instead of computed from sensor JSON.
        float scale = Application.getApp().getResources().getDisplayMetrics().density;

        LinearLayout container = new LinearLayout(Application.getApp());
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams((int) (70 * scale), LinearLayout.LayoutParams.MATCH_PARENT);
        containerParams.gravity = Gravity.CENTER;
        container.setLayoutParams(containerParams);

        ImageView image = new ImageView(Application.getApp());
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) (30 * scale), (int) (30 * scale));
        imageParams.gravity = Gravity.CENTER;
        image.setLayoutParams(imageParams);

        int padding = (int) (5 * scale);
        // The padding sits inside the fixed 30 dp icon box, so the drawn image shrinks by 5 dp on
        // each side.
        image.setPadding(padding, padding, padding, padding);

        image.setImageResource(drawable);
        image.setColorFilter(ContextCompat.getColor(Application.getApp(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        container.addView(image);

        TextView textView = new TextView(Application.getApp());
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textViewParams.gravity = Gravity.CENTER;
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setLayoutParams(textViewParams);
        textView.setTextColor(Color.parseColor("#3d3c3c"));
        textView.setText(String.format("%s : %s", title, value));
        textView.setTextSize(9);
        container.addView(textView);
        mSensorLL.addView(container);
    }

    // returns titlecased string
    public static String toTitleCase(String text) {
        // Capitalises the first non-whitespace character after any whitespace, and at the start,
        // and lowercases every other character. Example: "hELLO   wORLD" gives "Hello   World",
        // with spacing kept as it was.
        if (text == null) {
            return null;
        }
        boolean space = true;
        StringBuilder builder = new StringBuilder(text);
        final int len = builder.length();

        for (int i = 0; i < len; ++i) {
            char c = builder.charAt(i);
            if (space) {
                if (!Character.isWhitespace(c)) {
                    // Character.toTitleCase, not toUpperCase, handles digraph characters that have
                    // a separate titlecase form.
                    builder.setCharAt(i, Character.toTitleCase(c));
                    space = false;
                }
            } else if (Character.isWhitespace(c)) {
                space = true;
            } else {
                builder.setCharAt(i, Character.toLowerCase(c));
            }
        }

        return builder.toString();
    }

    //returns sensor drawable from its name
    private static int getDrawable(String title) {
        // Matching is exact and case-sensitive, so "Fuel" falls to the default icon. Sensor names
        // must arrive in upper case to get their own icon.
        switch (title) {
            case "AC":
                return R.drawable.ac_on;
            case "ENGINE HOURS":
                return R.drawable.vehicle_info_engine_hours;
            case "GPS LEVEL":
                return R.drawable.ic_gps;
            case "GSM LEVEL":
                return R.drawable.gsm_signal;
            case "BATT":
                return R.drawable.battery_charge_on;
            case "FUEL":
                return R.drawable.fuel_cost;
            case "TEMPERATURE":
                return R.drawable.temperature;
            case "IGNITION":
                return R.drawable.ic_ignition;
            case "SERVICE DUE":
                return R.drawable.ic_service_due;
            case "TYRE PRESSURE":
                return R.drawable.ic_tyre_pressure;
            case "OIL CHANGE":
                return R.drawable.ic_oil_change;
            case "DOOR":
                return R.drawable.ic_door;
            case "EXTERNAL VOLTAGE":
                return R.drawable.external_voltage;
            default:
                return R.drawable.default_sensor;
        }

    }

    private static Date getWeekStartDate() {
        //find start date of current week
        Calendar calendar = Calendar.getInstance();
        // Steps back one day at a time until Monday. If today is Monday it returns today. The
        // current time of day is kept, so callers use only the date fields.
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            calendar.add(Calendar.DATE, -1);
        }
        return calendar.getTime();
    }


    // Returns filtered dates for graphs fragment
    public static DatesModel getGraphFilteredDates(int menuId) {
        // menuId 0 gives this week, Monday to tomorrow. 1 gives last week, the previous Monday to
        // this Monday. 2 gives this month, the 1st to tomorrow. 3 gives last month, its 1st to
        // this month's 1st. Any other id returns a model with nothing set.
        Log.d(TAG, "getGraphFilteredDates() called with: index = [" + menuId + "]");
        final Calendar cal = Calendar.getInstance();
        DecimalFormat decimalFormat = new DecimalFormat("00");
        DatesModel datesModel = new DatesModel();
        switch (menuId) {
            case 0:
                Date date = getWeekStartDate();
                Calendar mCal = Calendar.getInstance();
                mCal.setTime(date);
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                datesModel.setEndDate(addDays(cal.getTime(), 1));
                // Calendar.MONTH is zero-based, hence +1, and the "00" format pads single-digit
                // months and days.
                datesModel.setStartDate(String.format("%s-%s-%s", mCal.get(Calendar.YEAR), decimalFormat.format(mCal.get(Calendar.MONTH) + 1), decimalFormat.format(mCal.get(Calendar.DAY_OF_MONTH))));
                break;
            case 1:
                // last week
                Date lastweeksameweekstart = getWeekStartDate();
                Calendar lastWeekSameWeek = Calendar.getInstance();
                lastWeekSameWeek.setTime(lastweeksameweekstart);
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                // Last week starts seven days before this week's Monday, and ends on this week's
                // Monday.
                datesModel.setStartDate(addDays(lastweeksameweekstart, -7));
                datesModel.setEndDate(String.format("%s-%s-%s", lastWeekSameWeek.get(Calendar.YEAR), decimalFormat.format((lastWeekSameWeek.get(Calendar.MONTH) + 1)), decimalFormat.format(lastWeekSameWeek.get(Calendar.DAY_OF_MONTH))));
                break;

            case 2:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                datesModel.setStartDate(String.format("%s-%s-01", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1)));
                datesModel.setEndDate(addDays(cal.getTime(), 1));
                break;
            case 3:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                datesModel.setEndDate(String.format("%s-%s-01", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1)));
                // addMonth moves today back one month as yyyy-MM-dd. substring(0, 8) keeps
                // "yyyy-MM-", and "01" makes it the first of that month. A January date rolls back
                // to December of the previous year.
                datesModel.setStartDate((addMonth(cal.getTime(), -1)).substring(0, 8).concat("01"));
                break;
        }
        return datesModel;
    }


    // Shows popup map option like normal, satellite, terrian and hybrid
    public static void makePopupMap(Context context, FloatingActionButton mFabMap, GoogleMap gmap, OnDataLoadedListener onDataLoadedListener) {
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(context, mFabMap);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.menu_map, popup.getMenu());
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The listener learns the chosen type name before the map changes. An unknown item
                // id changes nothing but still returns true, which marks the click as handled.
                switch (item.getItemId()) {
                    case R.id.hybrid:
                        onDataLoadedListener.onSuccess("hybrid");
                        gmap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;
                    case R.id.normal:
                        onDataLoadedListener.onSuccess("normal");
                        gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    case R.id.satellite:
                        onDataLoadedListener.onSuccess("satellite");
                        gmap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                    case R.id.terrain:
                        onDataLoadedListener.onSuccess("terrain");
                        gmap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        break;
                }
                return true;
            }
        });
        popup.show();
    }


    // Generates a view layout with inflated image for rendering on map as a marker without the need of
    // setting it to a custom class.
    public static Bitmap createBitmapFromLayoutWithText(String text, boolean showSpeed, String status, int object_icon) {
        Context context = Application.getApp();
        // The marker view is built off-screen and never attached to a window. It exists only to be
        // drawn into a bitmap.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout customMarkerView = new RelativeLayout(context);
        inflater.inflate(R.layout.layout_with_text, customMarkerView, true);

        TextView tv = customMarkerView.findViewById(R.id.textView);

        // GONE also removes the label's space from the measured size, so a marker without speed
        // yields a smaller bitmap.
        if (showSpeed)
            tv.setVisibility(View.VISIBLE);
        else
            tv.setVisibility(View.GONE);

        //Set the text you want to display in custom speed marker like "80 km/hr"
        tv.setText(text);
        ImageView markerImageView = customMarkerView.findViewById(R.id.marker_img);
        // The text background must be a GradientDrawable in the layout, or this cast throws
        // ClassCastException.
        GradientDrawable drawable = (GradientDrawable) tv.getBackground();
        Drawable object_drawable = ContextCompat.getDrawable(context, object_icon);
        markerImageView.setImageDrawable(object_drawable);
        int strokeColor;
        // Status maps to one color shared by the label's border and its text. For example, "i"
        // gives colorIdle, and any status other than m, i or off gives colorStopped.
        switch (status) {
            case "m":
                strokeColor = ContextCompat.getColor(Application.getApp(), R.color.colorMoving);
                break;
            case "i":
                strokeColor = ContextCompat.getColor(Application.getApp(), R.color.colorIdle);
                break;
            case "off":
                strokeColor = ContextCompat.getColor(Application.getApp(), R.color.colorOffline);
                break;
            default:
                strokeColor = ContextCompat.getColor(Application.getApp(), R.color.colorStopped);
                break;
        }
        // The border is 2 px wide, in raw pixels, whatever the screen density.
        drawable.setStroke(2, strokeColor);
        tv.setTextColor(strokeColor);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        customMarkerView.setLayoutParams(params);
        // UNSPECIFIED specs let the view report its natural size. Without measure and layout, the
        // width and height would be 0, and Bitmap.createBitmap throws for a zero size.
        customMarkerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // Drawing on a Canvas backed by the bitmap renders the laid-out view into it.
        customMarkerView.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Checks the location settings. If they are satisfied the given view is clicked,
    // otherwise the user is asked to change them.
    public static void locationSettingsRequest(final Context context, final View view) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        // The request asks for high accuracy with updates every 30 s and no faster than every 5 s.
        // The settings check compares the device's location settings against this.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // setAlwaysShow makes the resolution dialog offer only the option of turning location on.
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        // Below API 22 no callback is registered, so nothing follows the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            pendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // callOnClick runs the view's own click listener, so the caller's
                            // action goes ahead once settings are satisfied.
                            view.callOnClick();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // The context must be an Activity. The user's answer arrives in
                                // its onActivityResult with request code 20001.
                                status.startResolutionForResult((Activity) context, 20001);
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;
                    }
                }
            });
        }
    }

    // Decodes some special characters from address
    public static String addressfilter(String address) {
        int index = address.indexOf("\\u");
        while (index > -1) {
            if (index > address.length() - 6) break;
            int numStart = index + 2;
            int numFinish = numStart + 4;
            String hexDigits = address.substring(numStart, numFinish);
            int number = Integer.parseInt(hexDigits, 16);
            String prefix = address.substring(0, index);
            address = prefix + ((char) number) + address.substring(numFinish);
            // The search restarts from the beginning after each replacement, because the string
            // has shrunk by five characters.
            index = address.indexOf("\\u");
        }
        return address;
    }

    //Returns baseurl based on user selected server
    public static String getBaseUrl() {
        MainPrefs mainPrefs = new MainPrefs(Application.getApp(), "main_pref");
        // The chosen server key is read from the "main_pref" store. An empty key and "Server 1"
        // both select the first server, and any other key selects the second.
        String serverKey = mainPrefs.getData("SERVER_KEY");
        String baseUrl = "http://server-one.example";
        if (serverKey.equals("")) {
            return baseUrl;
        }
        if (serverKey.equals("Server 1")) {
            baseUrl = "http://server-one.example";
        } else {
            baseUrl = "http://server-two.example";
        }
        return baseUrl;
    }

    /**
     * Returns the absolute number of whole days between a yyyy-MM-dd date, taken at midnight, and
     * now. The fraction is truncated: a date three days ahead, checked at noon, is 2.5 days away
     * and gives 2. An unparseable date gives 0.
     */
    public static long compareDates(String d1) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        final long difference;
        try {
            final Date date1 = sdf.parse(d1);
            difference = date1.getTime() - Calendar.getInstance().getTimeInMillis();
            return Math.abs(TimeUnit.MILLISECONDS.toDays(difference));
        } catch (final ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Parses the text as a JSONObject for the first server and as a JSONArray for any other.
     * Callers must check the type of the result. Malformed text throws JSONException.
     */
    public static Object getSettingsObject(String devices) throws JSONException {
        final Object devObj;
        String baseUrl = getBaseUrl();
        if (baseUrl.equals("http://server-one.example")) {
            devObj = new JSONObject(devices);
        } else {
            devObj = new JSONArray(devices);
        }
        return devObj;
    }

    // Returns list of dates for normal map fragment from adapterPosition
    public static DatesModel getFilteredDates(int adapterPosition) {
        final Calendar cal = Calendar.getInstance();
        DecimalFormat decimalFormat = new DecimalFormat("00");
        DatesModel datesModel = new DatesModel();
        // Positions 0 to 8 mean: last hour; today; yesterday; the day before yesterday; three days
        // ago; this week; last week; this month; last month. Any other position returns a model
        // with nothing set.
        switch (adapterPosition) {
            case 0:
                // last hour
                datesModel.setEndDate(String.format("%s-%s-%s", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1), decimalFormat.format(cal.get(Calendar.DAY_OF_MONTH))));
                datesModel.setEndTime(decimalFormat.format(cal.get(Calendar.HOUR_OF_DAY)) + ":" + decimalFormat.format(cal.get(Calendar.MINUTE)) + ":" + decimalFormat.format(cal.get(Calendar.SECOND)));
                // Going back one hour can cross midnight. At 00:30:15, the start becomes the
                // previous day at 23:30:15, which is why the start date is formatted after the
                // subtraction.
                cal.add(Calendar.HOUR, -1);
                datesModel.setStartDate(String.format("%s-%s-%s", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1), decimalFormat.format(cal.get(Calendar.DAY_OF_MONTH))));
                datesModel.setStartTime(decimalFormat.format(cal.get(Calendar.HOUR_OF_DAY)) + ":" + decimalFormat.format(cal.get(Calendar.MINUTE)) + ":" + decimalFormat.format(cal.get(Calendar.SECOND)));
                break;
            case 1:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                datesModel.setStartDate(String.format("%s-%s-%s", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1), decimalFormat.format(cal.get(Calendar.DAY_OF_MONTH))));
                // Day ranges run from one midnight to the next, so "today" ends at tomorrow's
                // date.
                cal.add(Calendar.DATE, 1);
                datesModel.setEndDate(String.format("%s-%s-%s", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1), decimalFormat.format(cal.get(Calendar.DAY_OF_MONTH))));
                break;
            case 2:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                datesModel.setEndDate(String.format("%s-%s-%s", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1), decimalFormat.format(cal.get(Calendar.DAY_OF_MONTH))));
                cal.add(Calendar.DATE, -1);
                datesModel.setStartDate(String.format("%s-%s-%s", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1), decimalFormat.format(cal.get(Calendar.DAY_OF_MONTH))));
                break;
            case 3:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                // Case 3 first steps back to yesterday, which becomes the end, and then one more
                // day, which becomes the start.
                cal.add(Calendar.DATE, -1);
                datesModel.setEndDate(String.format("%s-%s-%s", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1), decimalFormat.format(cal.get(Calendar.DAY_OF_MONTH))));
                cal.add(Calendar.DATE, -1);
                datesModel.setStartDate(String.format("%s-%s-%s", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1), decimalFormat.format(cal.get(Calendar.DAY_OF_MONTH))));
                break;
            case 4:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                cal.add(Calendar.DATE, -2);
                datesModel.setEndDate(String.format("%s-%s-%s", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1), decimalFormat.format(cal.get(Calendar.DAY_OF_MONTH))));
                cal.add(Calendar.DATE, -1);
                datesModel.setStartDate(String.format("%s-%s-%s", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1), decimalFormat.format(cal.get(Calendar.DAY_OF_MONTH))));
                break;
            case 5:
                //find start date of current week
                Date weekStart = getWeekStartDate();
                Calendar mCal1 = Calendar.getInstance();
                mCal1.setTime(weekStart);
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                datesModel.setEndDate(String.format("%s-%s-%s", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1), decimalFormat.format(cal.get(Calendar.DAY_OF_MONTH))));
                datesModel.setStartDate(String.format("%s-%s-%s", mCal1.get(Calendar.YEAR), decimalFormat.format(mCal1.get(Calendar.MONTH) + 1), decimalFormat.format(mCal1.get(Calendar.DAY_OF_MONTH))));
                break;
            case 6:
                Date d1 = getWeekStartDate();
                Calendar lw = Calendar.getInstance();
                lw.setTime(d1);
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                datesModel.setStartDate(addDays(d1, -7));
                datesModel.setEndDate(String.format("%s-%s-%s", lw.get(Calendar.YEAR), decimalFormat.format(lw.get(Calendar.MONTH) + 1), decimalFormat.format(lw.get(Calendar.DAY_OF_MONTH))));
                break;
            case 7:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                datesModel.setStartDate(String.format("%s-%s-01", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1)));
                datesModel.setEndDate(String.format("%s-%s-%s", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1), decimalFormat.format(cal.get(Calendar.DAY_OF_MONTH))));
                break;
            case 8:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                datesModel.setEndDate(String.format("%s-%s-01", cal.get(Calendar.YEAR), decimalFormat.format(cal.get(Calendar.MONTH) + 1)));
                // This builds the first of last month the same way as getGraphFilteredDates case
                // 3.
                datesModel.setStartDate((addMonth(cal.getTime(), -1)).substring(0, 8).concat("01"));
                break;
        }
        return datesModel;
    }

    public static void startAlarmSound(String imei, String name) {
        Log.d(TAG, "startAlarmSound() called");
        // The IMEI and name are recorded before playback, so checkIsAlarmRunning can list this
        // device when the app comes back to the foreground.
        parkingEnablePref.setAlarmPlaying(imei, true);
        parkingEnablePref.mapImeiAndName(imei, name);
        mediaPlayer.setLooping(true);
        // The player is shared. When another device's alarm is already playing, this only records
        // the new device and does not restart the sound.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }


    // Checks is Alarm playing for any IMEI.
    // This function is called when App moves to foreground.
    // If any device has a playing alarm, it shows a dialog to let user stop the Alarm.
    // else returns.
    public static void checkIsAlarmRunning(Activity currentAcivity) {
        try {
            Map<String, String> devicesMap = parkingEnablePref.getAlarmPlayingDevicesName();
            // The dialog is shown only when at least one device is marked as playing. Any failure,
            // such as a missing view in the layout, is caught below and shows nothing.
            if (devicesMap.size() == 0) return;
            Dialog alarmDialog = new Dialog(currentAcivity);
            alarmDialog.setContentView(R.layout.parking_alarm_view);
            ImageView parkingImageView = alarmDialog.findViewById(R.id.parkingImageView);
            parkingImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the image stops the sound and clears the stored alarm state before
                    // closing the dialog.
                    stopAlarm();
                    alarmDialog.dismiss();
                }
            });
            Button enableEngine = alarmDialog.findViewById(R.id.engine_access_button);
            enableEngine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick() called with: v = [" + v + "]");
                    AlertDialog.Builder builderSingle;
                    builderSingle = new AlertDialog.Builder(currentAcivity);
                    builderSingle.setIcon(R.drawable.ic_launcher_web_custom);
                    builderSingle.setTitle(R.string.select_one_name);
                    final ArrayAdapter<String> arrayAdapter;
                    arrayAdapter = new ArrayAdapter<>(currentAcivity, android.R.layout.select_dialog_item);
                    List<String> keys = new ArrayList<>();
                    // Names and IMEIs are added in the same pass, so the adapter position `which`
                    // indexes the matching IMEI in keys.
                    for (String key : devicesMap.keySet()) {
                        arrayAdapter.add(devicesMap.get(key));
                        keys.add(key);
                    }
                    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "onClick() called with: dialog = [" + dialog + "], which = [" + which + "]");
                            MainPrefs fnSettings = new MainPrefs(currentAcivity, "fn_settings");
                            String imei = keys.get(which);
                            // The stored fn_settings entry for the IMEI supplies the SIM number
                            // and the lock and unlock commands passed to LockActivity.
                            FnSettingsModel fnSettingsModel = new FnSettingsModel(fnSettings.getData(imei));
                            Intent intent = new Intent(currentAcivity, LockActivity.class);
                            intent.putExtra("sim_number", fnSettingsModel.getSimNumber());
                            // lock_cmd is filled from getModel() and unlock_cmd from getVin() of
                            // the stored settings.
                            intent.putExtra("lock_cmd", fnSettingsModel.getModel());
                            intent.putExtra("unlock_cmd", fnSettingsModel.getVin());
                            intent.putExtra("imei", imei);
                            intent.putExtra("name", devicesMap.get(imei));
                            currentAcivity.startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builderSingle.show();
                    // The alarm dialog closes and the sound stops as soon as the device picker
                    // appears, whether or not a device is then chosen.
                    alarmDialog.dismiss();
                    stopAlarm();
                }
            });
            alarmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Stops the running Alarm sound
    private static void stopAlarm() {
        // pause() keeps the player prepared, so a later startAlarmSound can call start() again
        // without preparing it.
        parkingEnablePref.stopRunningAlarm();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public static void setNewToken(String newToken) {
        // The token is saved locally first, so it is stored even if the upload below fails.
        loginSettings.setFCMToken(newToken);
        Log.d(TAG, "setNewToken() called");
        // The POST runs on an AsyncTask because network calls on the main thread throw
        // NetworkOnMainThreadException.
        AsyncTask<Void, Void, Void> doInBackground = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Map<String, String> data = new HashMap<>();
                    data.put("user_id", loginSettings.getEMAIL());
                    data.put("device_id", newToken);
                    // ignoreHttpErrors stops non-2xx replies from throwing. Only I/O failures
                    // reach the catch, and they are logged without a retry.
                    Jsoup.connect("https://203.0.113.10/storeDeviceId")
                            .ignoreContentType(true).ignoreHttpErrors(true)
                            .data(data).post();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        doInBackground.execute();
    }

    public static void showBottomSheetDialogFragment(String name, String lat, String lng, String imei,
                                                     String speed, VehicleBottomSheetFragment bottomSheetFragment, Context mContext) {
        try {
            // The data is handed over before show(). mContext must be a FragmentActivity; any
            // failure is logged and reported to Crashlytics rather than thrown.
            bottomSheetFragment.sendData(name, lat, lng, imei, speed);
            // show FnBottomSheetFragment
            bottomSheetFragment.show(((FragmentActivity) mContext).getSupportFragmentManager(), bottomSheetFragment.getTag());
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    public static void signout(Context mContext) {
        LoginSettings preferences = new LoginSettings(mContext);
        // The email is read and passed on before clearAll wipes it. removeToken keeps its own
        // copy, so the later clearing does not affect the removal request.
        Helper.removeToken(preferences.getEMAIL());
        MainPrefs settingsPref = new MainPrefs(mContext, "main_pref");
        MainPrefs fnSettingsPref = new MainPrefs(mContext, "fn_settings");
        MainPrefs fnDataPref = new MainPrefs(mContext, "fn_objects");
        settingsPref.clearAll();
        fnSettingsPref.clearAll();
        fnDataPref.clearAll();
        preferences.clearAll();
        // Set after clearAll, otherwise clearing the store would erase the logged-out flag.
        settingsPref.setData("is_logged_in", "false");
        final Activity activity = ((Activity) mContext);
        activity.finish();
        // finishAffinity closes every activity in the task, so Back cannot return to a logged-in
        // screen after LoginActivity starts.
        activity.finishAffinity();
        Intent i = new Intent(mContext, LoginActivity.class);
        mContext.startActivity(i);
    }

    public static void removeToken(final String email) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // When Firebase cannot supply the current token, the server is never asked
                        // to remove it.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        final String token = task.getResult().getToken();
                        AsyncTask<Void, Void, Void> connection;
                        connection = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    Map<String, String> data = new HashMap<>();
                                    data.put("user_id", email);
                                    data.put("device_id", token);
                                    Document doc = Jsoup.connect("https://203.0.113.10/removeDeviceId")
                                            .ignoreContentType(true).ignoreHttpErrors(true)
                                            .data(data).post();
                                    // The reply body is only logged. Failures of any kind are
                                    // caught and printed, and no result goes back to the caller.
                                    String reply = doc.body().text();
                                    Log.i(TAG, "doInBackground: " + reply);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        };
                        connection.execute();
                    }
                });
    }

    // Returns true when the perceived brightness of the color is high
    public static boolean isColorLight(int color) {
        // Perceived brightness uses the 0.299, 0.587 and 0.114 weights for red, green and blue,
        // scaled to 0..1, and darkness is its complement. White gives darkness 0, which is light.
        // Yellow (255,255,0) gives 1 - 226.7/255 ≈ 0.111, which is not light.
        double darkness = 1 - ((0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255);
        // Only colors with a weighted brightness above about 229.5 out of 255 count as light.
        return darkness < 0.1; // It's a light color
    }

    //Add days to date given from params and returns date in YYYY-MM-DD format
    public static String addDays(Date date, int numberOfDays) {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Negative counts move back. Calendar carries across month and year boundaries, and
        // Locale.US keeps the digits ASCII.
        calendar.add(Calendar.DATE, numberOfDays);
        return simpleDateFormat.format(calendar.getTime());
    }

    //Add months to date given from params and returns date in YYYY-MM-DD format
    public static String addMonth(Date date, int numberOfMonths) {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar clamps the day to the target month's length. Going back one month from the 31st
        // into a 30-day month gives the 30th.
        calendar.add(Calendar.MONTH, numberOfMonths);
        return simpleDateFormat.format(calendar.getTime());
    }

    //Request WRITE_EXTERNAL_STORAGE permission from user
    public static void requestStoragePermission(Context mContext) {
        // Runtime permission requests exist only from API 23. Older versions grant the permission
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // mContext must be an Activity. The answer arrives in its
                // onRequestPermissionsResult with request code 1.
                ActivityCompat.requestPermissions(((Activity) mContext), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    //Fetch and saves new FCM Token for Server
    public static void fetchAndSetToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        String newToken = task.getResult().getToken();
                        // The fetched token goes through setNewToken, which saves it locally and
                        // uploads it.
                        setNewToken(newToken);
                    }
                });
    }

    public static void startParkingService() {
        Intent serviceIntent = new Intent(Application.getApp(), ForegroundService.class);
        serviceIntent.putExtra("inputExtra", "");
        // On API 26 and later this starts a foreground service, which must call startForeground
        // within a few seconds or the system stops it. Older versions use a plain startService.
        ContextCompat.startForegroundService(Application.getApp(), serviceIntent);
    }

    public static void stopParkingService() {
        Intent serviceIntent = new Intent(Application.getApp(), ForegroundService.class);
        // Stops the same service regardless of how many start calls were made.
        Application.getApp().stopService(serviceIntent);
    }

    // Initializing NotificationChannel Instance with channel name.
    // Separate channel for each notification
    public static void createNotificationChannel() {
        // Notification channels exist only from API 26. Earlier versions post notifications
        // without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager;
            manager = Application.getApp().getSystemService(NotificationManager.class);
            //Low importance channel for the parking service updates
            NotificationChannel serviceChannel = new NotificationChannel(
                    UPDATE_SERVICE_CHANNEL_ID,
                    "Updates Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance with no vibration keeps the ongoing service notification quiet.
            serviceChannel.enableVibration(false);
            // Creating a channel that already exists keeps its importance and sound, so later
            // changes to these settings need a new channel ID.
            Objects.requireNonNull(manager).createNotificationChannel(serviceChannel);

            //Channel for parking violation alarms
            NotificationChannel parkingAlarmChannel = new NotificationChannel(
                    PARKING_ALARM_CHANNEL_ID,
                    "Parking Violation",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // Default importance with vibration is used for parking violation alarms, which are
            // posted under PARKING_ALARM_CHANNEL_ID.
            parkingAlarmChannel.enableVibration(true);
            Objects.requireNonNull(manager).createNotificationChannel(parkingAlarmChannel);

            //Common channel for all the events from the device
            NotificationChannel eventNotificationChannel = new NotificationChannel(
                    EVENT_NOTIFICATION_CHANNEL_ID,
                    "Event Notification",
                    NotificationManager.IMPORTANCE_HIGH
            );
            //Custom sound
            Uri sound = Uri.parse("android.resource://" + Application.getApp().getPackageName() + "/" + R.raw.notif);
            //Set audio attributes for the notification sound
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            eventNotificationChannel.enableVibration(true);
            // The sound must be set before the channel is created, because the system ignores
            // sound changes to an existing channel. The URI points at the app's bundled raw notif
            // resource.
            eventNotificationChannel.setSound(sound, audioAttributes);
            // High importance lets event notifications appear as heads-up alerts with the custom
            // sound.
            Objects.requireNonNull(manager).createNotificationChannel(eventNotificationChannel);
        }
    }
}
