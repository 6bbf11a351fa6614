/*
 * Robolectric tests of the display-and-sounds screen and OverscanActivity. They check the values
 * that row and sub-row ids write to secure, global and system settings, and the activities the
 * rows start. They also check how overscan keys and buttons change, keep or restore the
 * overscan_values setting. The overscan tests seed the setting, build the activity, send D-pad
 * keys or click buttons, and compare the stored string.
 */
package com.amazon.tduk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;

import com.amazon.tduk.main.MainActivity;
import com.amazon.tduk.main.OverscanActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DisplayTest extends ScreenHarness {
    /**
     * Without this permission, opening the screen sends a pm grant command over the shell instead.
     */
    private static final String SECURE = "android.permission.WRITE_SECURE_SETTINGS";

    @Before
    public void fireTv() {
        // Every test runs with this device feature flagged, set before any activity is built.
        shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
    }

    private int secure(String name) {
        // Returns -99 when the setting is absent, so a stored -1 or 0 can be told apart from an
        // unset value.
        return Settings.Secure.getInt(app.getContentResolver(), name, -99);
    }

    private static String overscan(String step) {
        // Repeats one value four times, e.g. "0.005000" becomes "0.005000 0.005000 0.005000
        // 0.005000", the form the tests write and expect.
        return step + " " + step + " " + step + " " + step;
    }

    private String overscanValues() {
        return Settings.Global.getString(app.getContentResolver(), "overscan_values");
    }

    private ActivityController<OverscanActivity> overscanAt(String step) {
        // The value is written before the activity is built, so the activity starts from it.
        Settings.Global.putString(app.getContentResolver(), "overscan_values", overscan(step));
        return Robolectric.buildActivity(OverscanActivity.class).setup();
    }

    private static void key(OverscanActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static void button(OverscanActivity activity, int index) {
        // The buttons are the children of the content view's first child, and index picks one of
        // them in order.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(index).performClick();
    }

    @Test
    public void displayAndSounds() throws Exception {
        ComponentName avSync = new ComponentName("com.amazon.avsyncslider", "com.amazon.avsyncslider.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(avSync);
        MainActivity activity = startMain();
        click(top(activity), 8);
        // Without the permission, row 8 only sends the grant command, and the main menu stays on
        // top.
        waitFor(() -> device.commands().contains("exit"));
        assertTrue(device.commands().contains("pm grant com.amazon.tduk " + SECURE));
        assertTrue(top(activity) instanceof MainActivity.MainMenuFragment);

        shadowOf(app).grantPermissions(SECURE);
        click(top(activity), 8);
        GuidedStepSupportFragment screen = top(activity);
        assertTrue(screen instanceof MainActivity.DisplayAndSoundsFragment);
        // Sub-row 103 of row 100 is expected to store resolution id 16, with the row's second
        // child showing 1080p 60Hz.
        clickSub(screen, 100, 103);
        assertEquals(16, secure("amazon_settings_hdmi_resid"));
        assertEquals("Current resolution : 1080p 60Hz", ((TextView) ((ViewGroup) row(screen, 100)).getChildAt(1)).getText().toString());
        // Sub-row 201 of row 200 is expected to store 0 in the compressed audio setting.
        clickSub(screen, 200, 201);
        assertEquals(0, secure("amazon_settings_audio_format_compressed_pref"));

        Settings.Global.putInt(app.getContentResolver(), "hdmi_control_enabled", 1);
        // Rows 0 and 1 each invert their setting: hdmi control goes from 1 to 0, and sound effects
        // from 0 to 1.
        click(screen, 0);
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "hdmi_control_enabled"));
        Settings.System.putInt(app.getContentResolver(), "sound_effects_enabled", 0);
        click(screen, 1);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "sound_effects_enabled"));

        click(screen, 2);
        assertEquals(OverscanActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(screen, 3);
        assertEquals(avSync, shadowOf(app).getNextStartedActivity().getComponent());
        // No offered action may have a equal to 4.
        assertFalse(screen.getActions().stream().anyMatch(action -> action.a == 4));
    }

    @Test
    public void subRowIdsMapToValues() {
        shadowOf(app).grantPermissions(SECURE);
        Settings.Secure.putInt(app.getContentResolver(), "amazon_settings_hdmi_resid", 16);
        Settings.Secure.putInt(app.getContentResolver(), "amazon_settings_audio_format_compressed_pref", 0);
        MainActivity activity = startMain();
        click(top(activity), 8);
        GuidedStepSupportFragment screen = top(activity);
        // Each case is {row, sub-row, stored value}. Sub-row 100 of row 100 stores -1, 200 of row
        // 200 stores 3, 106 of row 100 stores 19, and 203 of row 200 stores 4. Row 100 writes the
        // resolution setting and row 200 writes the audio one.
        int[][] cases = {{100, 100, -1}, {200, 200, 3}, {100, 106, 19}, {200, 203, 4}};
        for (int[] c : cases) {
            clickSub(screen, c[0], c[1]);
            assertEquals(c[2], secure(c[0] == 100 ? "amazon_settings_hdmi_resid" : "amazon_settings_audio_format_compressed_pref"));
        }
    }

    @Test
    public void calibrateAndReturn() {
        shadowOf(app).grantPermissions(SECURE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        click(top(main.get()), 8);
        GuidedStepSupportFragment screen = top(main.get());
        // Each DOWN adds 0.00125 and each UP subtracts it, and the result is stored on every key.
        // Here 0.005 + 0.00125 + 0.00125 - 0.00125 = 0.00625.
        ActivityController<OverscanActivity> overscan = overscanAt("0.005000");
        key(overscan.get(), KeyEvent.KEYCODE_DPAD_DOWN);
        key(overscan.get(), KeyEvent.KEYCODE_DPAD_DOWN);
        key(overscan.get(), KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(overscan("0.006250"), overscanValues());
        // Button 0 confirms, so destroying the activity keeps 0.006250 instead of restoring the
        // starting value.
        button(overscan.get(), 0);
        overscan.pause().stop().destroy();
        assertEquals(overscan("0.006250"), overscanValues());
        // Pausing and resuming the main activity refreshes row 2, whose text is expected to read
        // 5% for 0.006250.
        main.pause().resume();
        idle();
        assertEquals("Overscan : 5%", ((TextView) ((ViewGroup) row(screen, 2)).getChildAt(1)).getText().toString());
    }

    @Test
    public void overscanRestoresUnlessConfirmed() {
        ActivityController<OverscanActivity> overscan = overscanAt("0.005000");
        // Leaving through button 1, through pause or through userLeaving each puts back the value
        // the activity started with.
        key(overscan.get(), KeyEvent.KEYCODE_DPAD_DOWN);
        button(overscan.get(), 1);
        assertEquals(overscan("0.005000"), overscanValues());

        overscan = overscanAt("0.005000");
        key(overscan.get(), KeyEvent.KEYCODE_DPAD_UP);
        overscan.pause();
        assertEquals(overscan("0.005000"), overscanValues());

        overscan = overscanAt("0.005000");
        key(overscan.get(), KeyEvent.KEYCODE_DPAD_UP);
        overscan.userLeaving();
        assertEquals(overscan("0.005000"), overscanValues());

        overscan = overscanAt("0.005000");
        // Button 2 sets zero and turns overscan_enabled off, and the later pause keeps that result
        // rather than restoring 0.005000.
        button(overscan.get(), 2);
        overscan.pause();
        assertEquals(overscan("0.000000"), overscanValues());
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "overscan_enabled", -1));
    }

    @Test
    public void overscanStaysWithinEnds() {
        ActivityController<OverscanActivity> overscan = overscanAt("0.125000");
        // 0.125000 is the top end, so DOWN leaves it unchanged, and overscan_enabled reads 1
        // there.
        key(overscan.get(), KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(overscan("0.125000"), overscanValues());
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "overscan_enabled", -1));

        overscan = overscanAt("0.000000");
        // 0.000000 is the bottom end, so UP is ignored, and one DOWN then gives 0.001250.
        key(overscan.get(), KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(overscan("0.000000"), overscanValues());
        key(overscan.get(), KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(overscan("0.001250"), overscanValues());
    }
}
