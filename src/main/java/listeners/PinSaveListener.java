/*
 * Save button of the PIN editor. It checks the typed PINs in a fixed order, and only when every
 * check passes does it store the new PIN, close the dialog and refresh the fragment's PIN status.
 * Any failed check shows a toast and leaves the dialog open for another try.
 */
package listeners;

import android.view.View;
import android.widget.Toast;

import com.amazon.tduk.R;
import com.amazon.tduk.main.MainActivity;
import com.amazon.tduk.utils.BaseClass;
import com.chaos.view.PinView;

/**
 * Saves a new PIN typed alike twice (four digits); when changeNew, the current PIN must be right.
 */
public final class PinSaveListener implements View.OnClickListener {
    public final MainActivity.PinLockFragment fragment;
    public final PinView newPin;
    public final PinView verifyPin;
    public final boolean changeNew;
    public final PinView currentPin;
    public final androidx.appcompat.app.AlertDialog dialog;

    public PinSaveListener(MainActivity.PinLockFragment fragment, PinView newPin, PinView verifyPin, boolean changeNew,
                           PinView currentPin, androidx.appcompat.app.AlertDialog dialog) {
        this.fragment = fragment;
        this.newPin = newPin;
        this.verifyPin = verifyPin;
        this.changeNew = changeNew;
        this.currentPin = currentPin;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        BaseClass.LauncherSettings settings = BaseClass.LauncherSettings.getInstance();
        String pin = newPin.getText().toString();
        // The current PIN is checked first, and only when changing an existing PIN, so a wrong
        // current PIN is reported even when the new entries are also invalid.
        if (changeNew && !settings.checkPin(currentPin.getText().toString())) {
            Toast.makeText(fragment.P(), fragment.getString(R.string.str_incorrect_pin), Toast.LENGTH_SHORT).show();
        } else if (!pin.matches("\\d{4}") || !pin.equals(verifyPin.getText().toString())) {
            // Example: "123" fails the four-digit pattern, and "1234" against a verify entry of
            // "1235" fails the equality test; both cases show this same mismatch toast.
            Toast.makeText(fragment.P(), fragment.getString(R.string.str_pin_mismatch), Toast.LENGTH_SHORT).show();
        } else {
            settings.setPin(pin);
            dialog.dismiss();
            fragment.refreshPinStatus();
        }
    }
}
