/*
 * Handles the OK button of a PIN dialog. For action 3 it checks the typed PIN against the stored
 * one. On a match it removes the PIN, closes the dialog and refreshes the fragment's PIN status;
 * otherwise it shows an error toast.
 */
package listeners;

import android.view.View;
import android.widget.Toast;

import com.amazon.tduk.R;
import com.amazon.tduk.main.MainActivity;
import com.amazon.tduk.utils.BaseClass;
import com.chaos.view.PinView;

/**
 * OK button of the PIN dialog for one action; action 3 removes the PIN when the current one is right.
 */
public final class PinActionListener implements View.OnClickListener {
    public final MainActivity.PinLockFragment fragment;
    public final PinView currentPin;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final int action;

    public PinActionListener(MainActivity.PinLockFragment fragment, PinView currentPin, androidx.appcompat.app.AlertDialog dialog, int action) {
        this.fragment = fragment;
        this.currentPin = currentPin;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        // Any other action value makes the click do nothing, so the dialog stays open.
        if (action != 3)
            return;
        BaseClass.LauncherSettings settings = BaseClass.LauncherSettings.getInstance();
        if (settings.checkPin(currentPin.getText().toString())) {
            settings.removePin();
            // Dismiss and refresh run only after removePin, so the refreshed status already
            // reflects the removal.
            dialog.dismiss();
            fragment.refreshPinStatus();
        } else {
            // A wrong PIN leaves the dialog open, so the user can try again.
            Toast.makeText(fragment.P(), fragment.getString(R.string.str_incorrect_pin), Toast.LENGTH_SHORT).show();
        }
    }
}
