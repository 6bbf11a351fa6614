/*
 * Checks a PIN as it is typed into a PinView inside a dialog: once four characters are in,
 * LauncherSettings checks them, a match dismisses the dialog, and a miss shows a toast and clears
 * the field for another try.
 */
package com.amazon.tduk.main;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.amazon.tduk.utils.BaseClass;
import com.chaos.view.PinView;

import java.util.Objects;

public final class PinTextWatcher implements TextWatcher {
    public final MainActivity.MainMenuFragment fragment;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final PinView pinView;


    public PinTextWatcher(MainActivity.MainMenuFragment fragment, PinView editText, androidx.appcompat.app.AlertDialog dialog) {
        this.fragment = fragment;
        this.pinView = editText;
        this.dialog = dialog;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public final void onTextChanged(CharSequence pin, int start, int before, int count) {
        // Check the PIN once all four digits are entered
        if(pin.length() == 4) {
            if (BaseClass.LauncherSettings.getInstance().checkPin(pin.toString())) {
                dialog.dismiss();
            } else {
                Toast.makeText(fragment.P(), "Try Again...", Toast.LENGTH_SHORT).show();
                // Clearing fires onTextChanged again with length 0, which the length check passes
                // over.
                Objects.requireNonNull(pinView.getText()).clear();
            }
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
