// Stand-in for the material date-range picker's
// com.borax12.materialdaterangepicker.date.DatePickerDialog (the library cannot be had here),
// written from the calls of HistoryActivity, TripInfoActivity, ReportsActivity and
// KmSummaryActivity: a DialogFragment (android.app, the callers pass getFragmentManager()) whose
// view holds two android.widget.DatePicker widgets, start ("From") and end ("To"), both preset to
// the date given to newInstance; OK hands both dates to the OnDateSetListener (months zero-based,
// as DatePicker and Calendar give them).
package com.borax12.materialdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener callBack;
    private int year;
    private int monthOfYear;
    private int dayOfMonth;

    public DatePickerDialog() {
    }

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.callBack = callBack;
        dialog.year = year;
        dialog.monthOfYear = monthOfYear;
        dialog.dayOfMonth = dayOfMonth;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView startLabel = new TextView(context);
        startLabel.setText("From");
        layout.addView(startLabel);
        final DatePicker startPicker = new DatePicker(context);
        startPicker.updateDate(year, monthOfYear, dayOfMonth);
        layout.addView(startPicker);

        TextView endLabel = new TextView(context);
        endLabel.setText("To");
        layout.addView(endLabel);
        final DatePicker endPicker = new DatePicker(context);
        endPicker.updateDate(year, monthOfYear, dayOfMonth);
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
                        callBack.onDateSet(DatePickerDialog.this,
                                startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth(),
                                endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
