// Stand-in for the material date-range picker's
// com.borax12.materialdaterangepicker.time.TimePickerDialog (the library cannot be had here),
// written from the calls of HistoryActivity, TripInfoActivity, ReportsActivity and
// KmSummaryActivity: a DialogFragment (android.app, the callers pass getFragmentManager()) whose
// view (a RadialPickerLayout) holds two android.widget.TimePicker widgets, start ("From") and end
// ("To"), both preset to the time given to newInstance, in 24-hour mode or not as asked; OK hands
// both times (hours 0-23) to the OnTimeSetListener.
package com.borax12.materialdaterangepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd);
    }

    private OnTimeSetListener callBack;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    public TimePickerDialog() {
    }

    public static TimePickerDialog newInstance(OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.callBack = callBack;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        final RadialPickerLayout layout = new RadialPickerLayout(context);

        TextView startLabel = new TextView(context);
        startLabel.setText("From");
        layout.addView(startLabel);
        final TimePicker startPicker = new TimePicker(context);
        startPicker.setIs24HourView(is24HourMode);
        startPicker.setHour(hourOfDay);
        startPicker.setMinute(minute);
        layout.addView(startPicker);

        TextView endLabel = new TextView(context);
        endLabel.setText("To");
        layout.addView(endLabel);
        final TimePicker endPicker = new TimePicker(context);
        endPicker.setIs24HourView(is24HourMode);
        endPicker.setHour(hourOfDay);
        endPicker.setMinute(minute);
        layout.addView(endPicker);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);

        return new AlertDialog.Builder(context)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Commits any value still being typed into a spinner field.
                        startPicker.clearFocus();
                        endPicker.clearFocus();
                        callBack.onTimeSet(layout,
                                startPicker.getHour(), startPicker.getMinute(),
                                endPicker.getHour(), endPicker.getMinute());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
