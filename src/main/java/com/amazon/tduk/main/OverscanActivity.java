/*
 * Full-screen screen for adjusting display overscan with the DPAD, writing each step straight to
 * the global settings overscan_values and overscan_enabled. onCreate records the starting value,
 * applyOverscan computes and writes a new one, and confirmed decides whether leaving keeps it:
 * Accept and Reset set it, while Cancel, or pausing or leaving via home without it, writes the
 * original value back.
 */
package com.amazon.tduk.main;

import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.amazon.tduk.R;
import com.amazon.tduk.utils.BaseClass;

import compat.CompatActivity;

import java.util.Objects;

public class OverscanActivity extends CompatActivity {
    /**
     * Value read when the screen opens; CANCEL writes it back.
     */
    public int originalOverscan;
    public boolean confirmed = false;

    /**
     * Sets confirmed before leaving, so onPause keeps the current value.
     */
    public void Accept(View v) {
        confirmed = true;
        onBackPressed();
    }

    public void Cancel(View v) {
        confirmed = false;
        applyOverscan("CANCEL");
        onBackPressed();
    }

    /**
     * Writes zero and marks it as kept, but stays on screen.
     */
    public void Reset(View v) {
        applyOverscan("RESET");
        confirmed = true;
    }

    /***
     * Called on onCreate method
     * 1. Enable Fullscreen mode.
     * 2. Hide actionbar.
     * 3. Get original overscan settings.
     *
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overcan);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Objects.requireNonNull(getCompatActionBar()).hide();
        originalOverscan = BaseClass.LauncherSettings.getInstance().getOverscanValue();
        confirmed = false;
    }

    /***
     * Called on key down
     * 1. DPAD up decreases the overscan.
     * 2. DPAD down increases the overscan.
     *
     * @param keyCode Pressed Key.
     * @param event   Key Event.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            applyOverscan("DECREASE");
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            applyOverscan("INCREASE");
        }
        // Passing every key to super keeps default handling, so back still leaves the screen.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onPause() {
        if (!confirmed) {
            applyOverscan("CANCEL");
        }
        super.onPause();
    }

    @Override
    public final void onUserLeaveHint() {
        if (!confirmed) {
            applyOverscan("CANCEL");
        }
        super.onUserLeaveHint();
    }

    /**
     * Each call starts from the value LauncherSettings reports, kept within 0 to 100: INCREASE
     * below 100 adds one, DECREASE above 0 subtracts one, and any other case or unknown action
     * rewrites the current value.
     */
    public final void applyOverscan(String action) {
        int current = BaseClass.LauncherSettings.getInstance().getOverscanValue();
        int overscan;
        if (action.equals("INCREASE") && (current >= 0 && current < 100)) {
            overscan = current + 1;
        } else if (action.equals("DECREASE") && (current > 0 && current <= 100)) {
            overscan = current - 1;
        } else if (action.equals("RESET")) {
            overscan = 0;
        } else if (action.equals("CANCEL")) {
            overscan = originalOverscan;
        } else {
            overscan = current;
        }
        // Scales to the written fraction: 8 becomes 10000 and "0.010000", 100 becomes 125000 and
        // "0.125000"; the same number fills all four fields.
        overscan *= 1250;
        String overscanString;
        String number = String.format("0.%06d", overscan);
        overscanString = number + " " + number + " " + number + " " + number;
        Settings.Global.putString(getContentResolver(), "overscan_values", overscanString);
        // Zero turns overscan off; any other value turns it on.
        if (overscan == 0) {
            Settings.Global.putInt(getContentResolver(), "overscan_enabled", 0);
        } else {
            Settings.Global.putInt(getContentResolver(), "overscan_enabled", 1);
        }
    }
}
