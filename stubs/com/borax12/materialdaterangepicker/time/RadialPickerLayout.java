// Stand-in for the material date-range picker's
// com.borax12.materialdaterangepicker.time.RadialPickerLayout (the library cannot be had here),
// written from the activities' onTimeSet overrides: the layout of the time-range dialog (see
// TimePickerDialog), a vertical LinearLayout holding the start and end TimePickers; it is the
// view handed to OnTimeSetListener.onTimeSet.
package com.borax12.materialdaterangepicker.time;

import android.content.Context;
import android.widget.LinearLayout;

public class RadialPickerLayout extends LinearLayout {

    public RadialPickerLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
