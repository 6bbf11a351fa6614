/*
 * Key handler for the start-up PIN prompt: BACK ends the app's task through finishAffinity, and
 * every other key is passed on unconsumed.
 */
package listeners;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.amazon.tduk.main.MainActivity;
import com.chaos.view.PinView;

/**
 * Key listener of the start-up PIN prompt: BACK leaves the app instead of closing the prompt,
 * so the lock stays in force.
 */
public final class PinPromptListener implements DialogInterface.OnKeyListener {
    public final MainActivity.MainMenuFragment fragment;
    public final PinView pinView;

    public PinPromptListener(MainActivity.MainMenuFragment fragment, PinView pinView) {
        this.fragment = fragment;
        this.pinView = pinView;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return false;
        // finishAffinity finishes this activity together with the activities below it in the task
        // that share its affinity, rather than only dismissing the dialog.
        fragment.O().finishAffinity();
        return true;
    }
}
