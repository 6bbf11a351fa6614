/*
 * Tests the PIN lock screen, reached through More settings row 6, where row 107 sets a PIN, 106
 * changes it and 105 removes it, each through a dialog saved with pw_save. enter() fills only the
 * fields it is given, and refused() checks that a rejected save leaves the dialog up and the
 * stored PIN as it was. pins() reads the shared LauncherSettings singleton, so the dialogs and the
 * asserts see the same PIN.
 */
package com.amazon.tduk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.leanback.app.GuidedStepSupportFragment;

import com.amazon.tduk.main.MainActivity;
import com.amazon.tduk.utils.BaseClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PinLockTest extends ScreenHarness {
    private GuidedStepSupportFragment openPinLock() {
        // The same setup as MoreSettingsTest.openMore(), without the keyboards, before walking
        // rows 9 then 6.
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        MainActivity main = startMain();
        click(top(main), 9);
        click(top(main), 6);
        assertTrue(top(main) instanceof MainActivity.PinLockFragment);
        return top(main);
    }

    private static Dialog open(GuidedStepSupportFragment screen, long row) {
        click(screen, row);
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the dialog (null: field left alone) and presses pw_save. */
    private static void enter(Dialog d, String current, String pin, String verify) {
        // The toast log is cleared before each save, so refused() can only see a toast raised by
        // this save.
        ShadowToast.reset();
        if (current != null)
            ((EditText) d.findViewById(R.id.PinViewPrompt)).setText(current);
        if (pin != null) {
            ((EditText) d.findViewById(R.id.PinViewPrompt_new)).setText(pin);
            ((EditText) d.findViewById(R.id.PinViewPrompt_verify)).setText(verify);
        }
        d.findViewById(R.id.pw_save).performClick();
    }

    private static BaseClass.LauncherSettings pins() {
        return BaseClass.LauncherSettings.getInstance();
    }

    @Test
    public void setChangeAndRemovePin() {
        GuidedStepSupportFragment screen = openPinLock();
        Dialog d = open(screen, 107);
        // With no PIN stored yet, the set dialog hides the current-PIN field, so enter passes null
        // for it.
        assertEquals(View.GONE, d.findViewById(R.id.PinViewPrompt).getVisibility());
        enter(d, null, "1234", "1234");
        assertFalse(d.isShowing());
        assertTrue(pins().checkPin("1234"));

        d = open(screen, 106);
        enter(d, "1234", "5678", "5678");
        assertFalse(d.isShowing());
        assertTrue(pins().checkPin("5678"));

        d = open(screen, 105);
        // The remove dialog relabels the save button and hides the new-PIN fields; only the
        // current PIN is typed.
        assertEquals(app.getString(R.string.str_remove), ((Button) d.findViewById(R.id.pw_save)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.PinViewPrompt_new).getVisibility());
        enter(d, "5678", null, null);
        assertFalse(d.isShowing());
        assertFalse(pins().isPinEnabled());
        // row() asserts that the set-PIN row 107 is shown again once the PIN is gone.
        row(screen, 107);
    }

    /** The last save was refused with that toast; the dialog stays and the PIN is still pin (null: none). */
    private void refused(Dialog d, int toast, String pin) {
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertTrue(pin == null ? !pins().isPinEnabled() : pins().checkPin(pin));
    }

    @Test
    public void pinRulesRefuseWrongCurrentAndBadNewPins() {
        GuidedStepSupportFragment screen = openPinLock();
        Dialog d = open(screen, 107);
        // A mismatched pair, a three-digit pair and an empty pair are all refused with the same
        // str_pin_mismatch toast, with no PIN stored afterwards.
        for (String[] bad : new String[][]{{"1234", "1243"}, {"123", "123"}, {"", ""}}) {
            enter(d, null, bad[0], bad[1]);
            refused(d, R.string.str_pin_mismatch, null);
        }
        enter(d, null, "1234", "1234");

        d = open(screen, 106);
        // The current PIN is checked first: a wrong one gives str_incorrect_pin even when the new
        // pair matches. A right one with mismatched new entries gives str_pin_mismatch, and "1234"
        // stays in both cases.
        enter(d, "4321", "5678", "5678");
        refused(d, R.string.str_incorrect_pin, "1234");
        enter(d, "1234", "5678", "5679");
        refused(d, R.string.str_pin_mismatch, "1234");

        d = open(screen, 105);
        enter(d, "4321", null, null);
        refused(d, R.string.str_incorrect_pin, "1234");
    }
}
