// Stand-in for the colour picker's com.flask.colorpicker.builder.ColorPickerDialogBuilder (the
// library cannot be had here), written from SettingsFragment's calls: builds an
// android.app.AlertDialog whose view is a ColorPickerView; the positive button hands the view's
// selected colour to the ColorPickerClickListener.
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.flask.colorpicker.ColorPickerView;

public class ColorPickerDialogBuilder {

    private final AlertDialog.Builder builder;
    private final Context context;
    private boolean showColorPreview = false;
    private int density = 12;
    private ColorPickerView colorPickerView;

    private ColorPickerDialogBuilder(Context context) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public ColorPickerDialogBuilder showColorPreview(boolean showPreview) {
        this.showColorPreview = showPreview;
        return this;
    }

    /**
     * The stand-in has a single swatch layout, so the wheel type changes nothing.
     */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        return this;
    }

    /**
     * Number of hues offered, besides white and black.
     */
    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(CharSequence text, final ColorPickerClickListener onClickListener) {
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int selectedColor = colorPickerView.getSelectedColor();
                onClickListener.onClick(dialog, selectedColor, new Integer[]{selectedColor});
            }
        });
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener onClickListener) {
        builder.setNegativeButton(textId, onClickListener);
        return this;
    }

    public AlertDialog build() {
        colorPickerView = new ColorPickerView(context, density, showColorPreview);
        builder.setView(colorPickerView);
        return builder.create();
    }
}
