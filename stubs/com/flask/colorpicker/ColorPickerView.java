// Stand-in for the colour picker's com.flask.colorpicker.ColorPickerView (the library cannot be
// had here), written from SettingsFragment's calls and from ColorPickerDialogBuilder: a vertical
// LinearLayout of colour swatches (white, black and `density` hues round the colour circle), with
// an optional preview strip on top; a tap on a swatch makes its colour the selected one. The
// selected colour starts at white.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends LinearLayout {

    public enum WHEEL_TYPE {
        FLOWER
    }

    private static final int SWATCHES_PER_ROW = 7;
    private static final int SWATCH_DP = 40;

    private final View preview;
    private int selectedColor = Color.WHITE;

    public ColorPickerView(Context context, int density, boolean showColorPreview) {
        super(context);
        setOrientation(VERTICAL);
        int size = (int) (SWATCH_DP * getResources().getDisplayMetrics().density);

        if (showColorPreview) {
            preview = new View(context);
            addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, size));
        } else {
            preview = null;
        }

        List<Integer> colors = new ArrayList<>();
        colors.add(Color.WHITE);
        colors.add(Color.BLACK);
        for (int i = 0; i < density; i++)
            colors.add(Color.HSVToColor(new float[]{i * 360f / density, 1f, 0.9f}));

        LinearLayout row = null;
        for (int i = 0; i < colors.size(); i++) {
            if (i % SWATCHES_PER_ROW == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                addView(row);
            }
            final int color = colors.get(i);
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setContentDescription(String.format("#%06X", 0xFFFFFF & color));
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedColor(color);
                }
            });
            row.addView(swatch, new LayoutParams(size, size));
        }

        setSelectedColor(selectedColor);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        if (preview != null)
            preview.setBackgroundColor(color);
    }
}
