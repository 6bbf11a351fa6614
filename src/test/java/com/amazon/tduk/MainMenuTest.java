/*
 * Tests the main menu of MainActivity under Robolectric. It checks which rows appear with and
 * without the amazon.hardware.fire_tv feature and its target activities, and how focusing a row
 * fills the guidance title, description and icon. It also covers the PIN prompt shown at start
 * when a PIN is stored, the launcher sub-rows that send shell commands to the AdbDaemon, and the
 * shortcut rows that start other activities. fireTv() must run before startMain(), since each
 * check compares against a menu built when the activity starts.
 */
package com.amazon.tduk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.amazon.tduk.main.MainActivity;
import com.amazon.tduk.utils.BaseClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainMenuTest extends ScreenHarness {
    /**
     * Lists each row's a value in display order, leaving out rows whose e is 88, the same rows
     * that find in ScreenHarness skips, so the order can be compared as a plain list of longs.
     */
    private static List<Long> ids(List<GuidedAction> rows) {
        List<Long> ids = new ArrayList<>();
        for (GuidedAction row : rows)
            if (row.e != 88)
                ids.add(row.a);
        return ids;
    }

    /** A Fire TV with every shortcut screen installed. */
    private void fireTv() {
        // Registers the feature and every component the shortcut intents name, so the extra rows
        // appear in the next startMain().
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature("amazon.hardware.fire_tv", true);
        for (Intent intent : new Intent[]{MainActivity.networkSettingsIntent, MainActivity.appStoreIntent,
                MainActivity.mirroringIntent, MainActivity.myFireTvIntent, MainActivity.deviceControlIntent,
                MainActivity.controllersIntent})
            pm.addActivityIfNotPresent(intent.getComponent());
        // These two are implicit Settings actions, so a component alone is not enough:
        // startActivity adds CATEGORY_DEFAULT to implicit intents, and only a filter with that
        // action and category lets them resolve.
        for (String action : new String[]{Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS,
                Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS}) {
            ComponentName screen = new ComponentName("com.android.settings", action);
            pm.addActivityIfNotPresent(screen);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(screen, filter);
        }
    }

    @Test
    public void menuRowsAndGuidance() throws Exception {
        // With nothing registered, only row 51 shows, and its tag's n list holds the sub-rows 102,
        // 101, 104, 103 in that order.
        GuidedStepSupportFragment bare = top(startMain());
        assertEquals(Arrays.asList(51L), ids(bare.getActions()));
        assertEquals(Arrays.asList(102L, 101L, 104L, 103L), ids(((GuidedAction) row(bare, 51).getTag()).n));
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The expected text is built from the installed versionName rather than a literal, so the
        // check holds whatever version the build carries.
        assertEquals("Version : " + version, bare.getActions().get(bare.getActions().size() - 1).c);

        // A second activity is started after fireTv(), because the first one's menu was built
        // before the feature existed; with it, eleven rows appear in the order 51, 0, 7, 8, 4, 2,
        // 1, 6, 3, 9, 5.
        fireTv();
        MainActivity activity = startMain();
        GuidedStepSupportFragment menu = top(activity);
        assertEquals(Arrays.asList(51L, 0L, 7L, 8L, 4L, 2L, 1L, 6L, 3L, 9L, 5L), ids(menu.getActions()));
        TextView title = activity.findViewById(R.id.guidance_opt_info);
        TextView description = activity.findViewById(R.id.guidance_opt_des);
        ImageView icon = activity.findViewById(R.id.guidance_opt_icon);
        GuidedAction display = (GuidedAction) row(menu, 8).getTag();
        // Focusing row 8 copies its c, d and b into the guidance views; assertSame checks the icon
        // is the very drawable object, not an equal copy.
        assertTrue(row(menu, 8).requestFocus());
        assertEquals(display.c, title.getText().toString());
        assertEquals(display.d, description.getText().toString());
        assertSame(display.b, icon.getDrawable());
        // Row 51 fills the guidance from other sources: the current-launcher label and the name
        // held by the LauncherSettings singleton.
        row(menu, 51).requestFocus();
        assertEquals(app.getString(R.string.lm_current_launcher), title.getText().toString());
        assertEquals(BaseClass.LauncherSettings.getInstance().getLauncherName(), description.getText().toString());
    }

    @Test
    public void pinPrompt() {
        BaseClass.LauncherSettings.getInstance().setPin("1234");
        MainActivity activity = startMain();
        Dialog prompt = ShadowDialog.getLatestDialog();
        EditText pin = prompt.findViewById(R.id.PinViewPrompt);
        assertTrue(prompt.isShowing());
        assertFalse(shadowOf(prompt).isCancelable());
        pin.setText("1243");
        // No button is pressed: four typed digits are checked on the text change itself, and a
        // wrong PIN toasts and clears the field for another try.
        assertEquals("Try Again...", ShadowToast.getTextOfLatestToast());
        assertEquals("", pin.getText().toString());
        prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back finishes the activity but leaves the non-cancelable prompt showing, so the right
        // PIN typed afterwards still closes it.
        assertTrue(activity.isFinishing());
        assertTrue(prompt.isShowing());
        pin.setText("1234");
        assertFalse(prompt.isShowing());
    }

    /** Clicks a launcher sub-row and waits until its shell has closed. */
    private Dialog launcherRow(GuidedStepSupportFragment menu, long id, int lines) throws Exception {
        // The first dialog after the click is a ProgressDialog. The wait ends when the device has
        // logged lines commands in total and no notification is left, since the shell runs on
        // other threads. lines counts from the start of the test, so a second call passes the
        // running total.
        clickSub(menu, 51, id);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        waitFor(() -> device.commands().size() == lines && shadowOf(notes).size() == 0);
        return progress;
    }

    @Test
    public void stockLauncherOffAndOn() throws Exception {
        GuidedStepSupportFragment menu = top(startMain());
        // Sub-row 102 sends a disable command then exit, so the count reaches 2; 101 then adds an
        // enable command and exit, reaching 4.
        assertFalse(launcherRow(menu, 102, 2).isShowing());
        assertFalse(launcherRow(menu, 101, 4).isShowing());
        assertEquals(Arrays.asList("pm disable-user --user 0 com.amazon.tv.launcher", "exit",
                "pm enable --user 0 com.amazon.tv.launcher", "exit"), device.commands());
    }

    @Test
    public void noDeviceShowsConnectionFailed() throws Exception {
        // With the daemon stopped before the activity starts, the shell cannot connect. The alert
        // is raised from the connection thread, hence waitFor rather than a single idle, and its
        // positive button opens developer settings.
        device.stop();
        MainActivity activity = startMain();
        clickSub(top(activity), 51, 102);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sh_connection_failed), shadowOf(failed).getTitle().toString());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void shortcutsStartSettingsScreens() {
        fireTv();
        GuidedStepSupportFragment menu = top(startMain());
        String[] expected = {"com.amazon.tv.settings.v2.tv.network.NetworkActivity",
                "com.amazon.tv.settings.v2.tv.controllers_bluetooth_devices.ControllersAndBluetoothActivity",
                "com.amazon.cast.sink.DisplayMirroringSinkActivity", "com.amazon.tv.settings.v2.tv.device.DeviceActivity",
                Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                "com.amazon.tv.devicecontrolsettings.screens.main_menu.OzOobeSettingsActivity",
                "com.amazon.venezia.ade.ADEHomeActivity"};
        // Rows 0 to 7 line up with expected by index: an explicit intent is checked by its
        // component class name, an implicit one with no component by its action.
        for (int id = 0; id < 8; id++) {
            click(menu, id);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(expected[id], started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
        }
        // the store was removed after the menu was built
        shadowOf(app.getPackageManager()).removeActivity(MainActivity.appStoreIntent.getComponent());
        // checkActivities(true) makes startActivity throw when no activity resolves. The app
        // catches that for row 7 and shows the err_opening_activity toast instead of crashing.
        shadowOf(app).checkActivities(true);
        click(menu, 7);
        assertEquals(app.getString(R.string.err_opening_activity), ShadowToast.getTextOfLatestToast());
    }
}
