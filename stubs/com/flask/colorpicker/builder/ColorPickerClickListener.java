// Stand-in for the colour picker's com.flask.colorpicker.builder.ColorPickerClickListener (the
// library cannot be had here), with the callback SettingsFragment overrides: the positive button
// of a ColorPickerDialogBuilder dialog hands over the selected colour, and all chosen colours
// (here just that one).
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface d, int lastSelectedColor, Integer[] allColors);
}
