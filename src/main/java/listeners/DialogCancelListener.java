/*
 * Click handler that dismisses the one AlertDialog it was built with; it keeps no other state and
 * can be attached to any view.
 */
package listeners;

import android.view.View;

/**
 * Closes the dialog.
 */
public final class DialogCancelListener implements View.OnClickListener {
    public final androidx.appcompat.app.AlertDialog dialog;

    public DialogCancelListener(androidx.appcompat.app.AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
