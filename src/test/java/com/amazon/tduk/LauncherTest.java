/*
 * Robolectric tests of the custom launcher and home hook screens, and of the hooks they set up.
 * Choices are made by clicking rows and sub-rows, then checked both in the in-memory Preferences
 * and in the stored shared preferences. The hook tests simulate boot, append trigger lines to the
 * file named by LOGCAT_FILE, and wait for an activity start, a shell command or an overlay.
 */
package com.amazon.tduk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;

import com.amazon.tduk.launcher.LMUHandler;
import com.amazon.tduk.main.MainActivity;
import com.amazon.tduk.utils.BaseClass.LauncherSettings;
import com.amazon.tduk.utils.BaseClass.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.function.BooleanSupplier;

public class LauncherTest extends ScreenHarness {
    /**
     * Two launcher components registered before each test; their positions in getLaunchers fix the
     * sub-row ids used below.
     */
    private static final ComponentName A = new ComponentName("org.a", "org.a.Home");
    private static final ComponentName B = new ComponentName("org.b", "org.b.Home");
    private PackageManager pm;
    private SharedPreferences stored;

    @Before
    public void launchers() {
        pm = app.getPackageManager();
        // A MAIN filter with the LEANBACK_LAUNCHER category on both components is what lets
        // indexOf find them in getLaunchers.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        for (ComponentName c : new ComponentName[]{A, B}) {
            shadowOf(pm).addActivityIfNotPresent(c);
            shadowOf(pm).addIntentFilterForActivity(c, filter);
        }
        // The preferences the app writes to, read back to check what was persisted.
        stored = Preferences.getInstance().sharedPreferences;
    }

    private static int indexOf(ComponentName c) {
        // Sub-row ids are a base plus the launcher's index in this list, e.g. index 1 gives
        // sub-row 101 under row 1; a component that is not found fails the test.
        List<?> list = LauncherSettings.getInstance().getLaunchers();
        for (int i = 0; i < list.size(); i++)
            if (((model.LauncherEntry) list.get(i)).getComponent().equals(c))
                return i;
        throw new AssertionError(c);
    }

    private static String text(View row, int child) {
        return ((TextView) ((ViewGroup) row).getChildAt(child)).getText().toString();
    }

    private static GuidedStepSupportFragment open(long subRow) {
        MainActivity activity = startMain();
        // Sub-row 103 of row 51 opens the custom launcher screen, and 104 opens the home hook
        // screen.
        clickSub(top(activity), 51, subRow);
        return top(activity);
    }

    @Test
    public void customLauncherScreen() {
        GuidedStepSupportFragment screen = open(103);
        ComponentName handler = new ComponentName(app, LMUHandler.class);
        // Row 0 flips the LMUHandler component between enabled and disabled on each click.
        click(screen, 0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(handler));
        click(screen, 0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(handler));
        // Choosing B writes its flattened name, sets chosenLauncher, and shows its class name in
        // row 1.
        clickSub(screen, 1, 100 + indexOf(B));
        assertEquals(B.flattenToString(), stored.getString("LM_CHOSEN_LAUNCHER", null));
        assertEquals(B, Preferences.getInstance().chosenLauncher);
        assertEquals("org.b.Home", text(row(screen, 1), 1));
    }

    @Test
    public void homeHookScreen() {
        // With both permissions and overlay rights present, clicking rows 1 to 4 is expected to
        // switch on all four flags and their stored keys.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS, Manifest.permission.READ_LOGS);
        ShadowSettings.setCanDrawOverlays(true);
        GuidedStepSupportFragment screen = open(104);
        for (long id : new long[]{1, 2, 3, 4})
            click(screen, id);
        Preferences p = Preferences.getInstance();
        assertTrue(p.homeHookEnabled && p.adbHomeHook && p.shortcutHookEnabled && p.overlayOnHome);
        for (String key : new String[]{"LM_LOGCAT_HOME_HOOK", "LM_USE_ADB_HOME_HOOK", "LM_USE_LOGCAT_SHORTCUT_HOOK", "LM_USE_OVERLAY_ON_HOME"})
            assertTrue(key, stored.getBoolean(key, false));
        // A second click on row 1 turns the home hook off again, both in memory and in storage.
        click(screen, 1);
        assertFalse(p.homeHookEnabled || stored.getBoolean("LM_LOGCAT_HOME_HOOK", true));
        // Sub-row 102 stores trigger method 2 and selects the value mapped to TRIGGER_HOME_INTENT,
        // which row 100 also shows.
        clickSub(screen, 100, 102);
        assertEquals(2, stored.getInt("LM_TRIGGER_METHOD", 0));
        assertEquals(Preferences.triggerMap.get(Preferences.TRIGGER_HOME_INTENT), Preferences.selectedTriggerValue);
        assertEquals("Selected Trigger : " + Preferences.TRIGGER_HOME_INTENT, text(row(screen, 100), 1));
    }

    @Test
    public void shortcutIdBands() {
        GuidedStepSupportFragment screen = open(104);
        ComponentName[] apps = {A, B, B, A};
        for (int n = 0; n < 4; n++) {
            // Shortcut n, counted from 0, uses row 10000 + 2000n and sub-rows from that base plus
            // the launcher index. For example, n = 2 is row 14000 and stores
            // LM_LOGCAT_SHORTCUT3_APP.
            clickSub(screen, 10000 + 2000 * n, 10000 + 2000 * n + indexOf(apps[n]));
            assertEquals(apps[n].flattenToString(), stored.getString("LM_LOGCAT_SHORTCUT" + (n + 1) + "_APP", null));
        }
        Preferences p = Preferences.getInstance();
        assertEquals(B, p.shortcut3App);
        // Row 16000 is shortcut 4, which was set to A.
        assertEquals("Selected App: org.a.Home", text(row(screen, 16000), 1));
    }

    @Test
    public void hookPermissionGates() throws Exception {
        GuidedStepSupportFragment screen = open(104);
        // Without the permissions, row 4 first sends the appops overlay grant and then exit over
        // the shell.
        click(screen, 4);
        waitFor(() -> device.commands().contains("exit"));
        assertEquals("appops set com.amazon.tduk SYSTEM_ALERT_WINDOW allow", device.commands().get(0));
        // Waits until that shell closes, so the next click opens a fresh one.
        waitFor(service.connections::isEmpty);
        // SETUP_LM_HOOK restarts the app (System.exit) when its shell closes: step the main looper only until
        // the connection is open, then mark it closed so that cleanup returns early.
        row(screen, 1).performClick();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Takes at most 500 steps, sleeping 20 ms whenever the looper has nothing queued, until a
        // connection appears.
        for (int i = 0; i < 500 && service.connections.isEmpty(); i++)
            if (main.isIdle())
                Thread.sleep(20);
            else
                main.runOneTask();
        service.connections.get("localhost:5555").closed = true;
        // Commands 2 to 4 must be the two pm grants followed by exit.
        waitFor(() -> device.commands().size() == 5);
        String grant = "pm grant com.amazon.tduk android.permission.";
        assertEquals(List.of(grant + "WRITE_SECURE_SETTINGS", grant + "READ_LOGS", "exit"), device.commands().subList(2, 5));
        // Neither flag is switched on by these clicks while the permissions are absent.
        assertFalse(Preferences.getInstance().homeHookEnabled || Preferences.getInstance().overlayOnHome);
    }

    /** Boots with the hook on, then appends line to the stand-in log until done holds. */
    private void hook(String line, BooleanSupplier done) throws Exception {
        // The flag is set before the boot broadcast reaches Observer.
        Preferences.getInstance().homeHookEnabled = true;
        new MainActivity.Observer().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Makes up to 15 appends, each followed by up to 50 polls 20 ms apart, so the wait lasts
        // roughly 15 seconds before the test fails.
        for (int i = 0; i < 15 && !done.getAsBoolean(); i++) {
            // APPEND places the line after any earlier ones and CREATE makes the file if it is
            // missing.
            Files.write(Paths.get(System.getenv("LOGCAT_FILE")), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            for (int j = 0; j < 50 && !done.getAsBoolean(); j++)
                Thread.sleep(20);
        }
        assertTrue("hook did not act", done.getAsBoolean());
    }

    @Test
    public void homeHookOpensLauncher() throws Exception {
        Preferences.getInstance().chosenLauncher = A;
        // The trigger line is the selected trigger value, and the hook counts as done once any
        // activity start is queued.
        hook(Preferences.selectedTriggerValue, () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(A, shadowOf(app).getNextStartedActivity().getComponent());
    }

    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void homeHookRoutes() throws Exception {
        Preferences p = Preferences.getInstance();
        p.chosenLauncher = A;
        p.overlayOnHome = true;
        // With overlayOnHome set, the launcher is started first and the overlay is added only
        // after one more main-looper task.
        hook(Preferences.selectedTriggerValue, () -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(overlays().isEmpty());
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The overlay is added as TYPE_APPLICATION_OVERLAY and is later removed without further
        // action from the test.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).type);
        waitFor(() -> overlays().isEmpty());
        // Queued starts are cleared so the adb path can be shown to start nothing directly.
        shadowOf(app).clearNextStartedActivities();
        p.overlayOnHome = false;
        p.adbHomeHook = true;
        // The adb path sends am start with the package/class component and starts no activity
        // itself; idle runs queued work on each poll.
        hook(Preferences.selectedTriggerValue, () -> {
            idle();
            return device.commands().contains("am start -n org.a/org.a.Home");
        });
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shortcutHookOpensApp() throws Exception {
        Preferences p = Preferences.getInstance();
        p.shortcutHookEnabled = true;
        // Shortcut slot 2 holds B, matching the second marker line.
        p.shortcut2App = B;
        // button 1 is this app's own component (disabled): its line, read first, opens nothing
        hook(LauncherSettings.SHORTCUT_MARKERS[0] + "\n" + LauncherSettings.SHORTCUT_MARKERS[1],
                () -> shadowOf(app).peekNextStartedActivity() != null);
        // The following null shows that exactly one activity was started.
        assertEquals(B, shadowOf(app).getNextStartedActivity().getComponent());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void handlerOpensLauncherAndFinishes() {
        Preferences.getInstance().chosenLauncher = B;
        // Only create is needed: the handler starts chosenLauncher and finishes within it.
        ActivityController<LMUHandler> handler = Robolectric.buildActivity(LMUHandler.class).create();
        assertEquals(B, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(handler.get().isFinishing());
    }
}
