/*
 * Shows the print options dialog from the print_options layout. It copies the controls into fields
 * only when Print is pressed and then runs the callback, which reads them through the getters.
 * Until then the getters return false and 0.
 */
package com.drararo.omber.android;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.drararo.omber.R;

/**
 * Asks how to print: the selection only, centred, fitted to the page, and extra margins in
 * points. Print keeps the choices and runs the print callback; Cancel prints nothing.
 */
public class PrintOptionsDialogFragment extends DialogFragment {

    /**
     * Optional; without it, Print only stores the choices.
     */
    Runnable onPrintCallback;
    boolean selectedOnly;
    boolean center;
    boolean fit;
    float extraMargins;

    public void setOnPrintCallback(Runnable onPrintCallback) {
        this.onPrintCallback = onPrintCallback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.print_options, null);
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Print")
                .setView(view)
                .setPositiveButton("Print", (dialog, which) -> {
                    selectedOnly = ((CheckBox) view.findViewById(R.id.selected)).isChecked();
                    center = ((CheckBox) view.findViewById(R.id.center)).isChecked();
                    fit = ((CheckBox) view.findViewById(R.id.fit)).isChecked();
                    // The margins text is trimmed, so " 12.5 " gives 12.5; empty or unparsable
                    // text gives 0, and negative numbers are kept as typed.
                    String margins = ((EditText) view.findViewById(R.id.extraMargins)).getText().toString().trim();
                    try {
                        extraMargins = margins.isEmpty() ? 0 : Float.parseFloat(margins);
                    } catch (NumberFormatException e) {
                        extraMargins = 0;
                    }
                    // Runs inside the click handler after every field is set, so the getters
                    // already hold the new choices.
                    if (onPrintCallback != null) onPrintCallback.run();
                })
                .setNegativeButton("Cancel", null)
                .create();
    }

    public boolean isSelectedOnly() {
        return selectedOnly;
    }

    public boolean isCenter() {
        return center;
    }

    public boolean isFit() {
        return fit;
    }

    public float getExtraMargins() {
        return extraMargins;
    }
}
