/*
 * Key handler for the PIN editor dialog: BACK dismisses the dialog, and every other key is left to
 * the dialog's normal handling.
 */
package listeners;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.amazon.tduk.main.MainActivity;
import com.chaos.view.PinView;

/**
 * Key listener of the PIN editor: BACK closes it.
 */
public final class PinEditorListener implements DialogInterface.OnKeyListener {
    public final MainActivity.PinLockFragment fragment;
    public final PinView pv1;
    public final PinView pv2;
    public final PinView pv3;

    public PinEditorListener(MainActivity.PinLockFragment fragment, PinView pv1, PinView pv2, PinView pv3) {
        this.fragment = fragment;
        this.pv1 = pv1;
        this.pv2 = pv2;
        this.pv3 = pv3;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return false;
        dialog.dismiss();
        // Returning true consumes BACK so the dialog does not also run its default back handling,
        // while the false above lets other keys through.
        return true;
    }
}
