package com.dramevia.gps.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.dramevia.gps.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner whose click opens a dialog with a ticked list of its items, so several can be
 * chosen at once. The spinner itself shows the ticked items joined by commas.
 */
public class MultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

    private static final String TAG = "MultiSelectionSpinner";
    private String[] items = new String[0];
    private boolean[] selection = new boolean[0];
    private ArrayAdapter<String> simpleAdapter;

    public MultiSelectionSpinner(Context context) {
        super(context);
        init(context);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        simpleAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(simpleAdapter);
        showSelection();
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selection[which] = isChecked;
        showSelection();
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.choose_device);
        builder.setMultiChoiceItems(items, selection, this);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
        return true;
    }

    /**
     * Replaces the items; none is ticked.
     */
    public void setItems(String[] items) {
        this.items = items;
        selection = new boolean[items.length];
        showSelection();
    }

    /**
     * The positions of the ticked items, in ascending order; empty when none is ticked.
     */
    public List<Integer> getSelectedIndicies() {
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i]) {
                selected.add(i);
            }
        }
        return selected;
    }

    // The spinner's only entry is the ticked names, or the prompt when none is ticked.
    private void showSelection() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(items[i]);
            }
        }
        simpleAdapter.clear();
        simpleAdapter.add(stringBuilder.length() > 0 ? stringBuilder.toString() : getContext().getString(R.string.choose_device));
    }
}
