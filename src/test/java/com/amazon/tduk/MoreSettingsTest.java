/*
 * Tests the More settings screen reached from main-menu row 9 and the screens below it: row order
 * and status text, switching keyboards, screen saver and timeout editing, and the language list.
 * openMore() sets the feature, the WRITE_SECURE_SETTINGS grant and two enabled input methods
 * before startMain(), because the screen reads them when it is built. desc() and edit() both work
 * on a row view's second child, which shows the description and becomes an EditText while the row
 * is being edited.
 */
package com.amazon.tduk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;

import com.amazon.tduk.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MoreSettingsTest extends ScreenHarness {
    /**
     * Alpha and Beta are only known to the shadow InputMethodManager; their getId() values are
     * what the tests expect to find in the secure input-method settings.
     */
    private final InputMethodInfo alpha = new InputMethodInfo("com.alpha", "com.alpha.Ime", "Alpha", null);
    private final InputMethodInfo beta = new InputMethodInfo("com.beta", "com.beta.Ime", "Beta", null);

    /** The main menu of a device with two keyboards (Alpha the default), More settings opened. */
    private MainActivity openMore() {
        shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        List<InputMethodInfo> imes = Arrays.asList(alpha, beta);
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setInputMethodInfoList(imes);
        shadowOf(imm).setEnabledInputMethodInfoList(imes);
        // Making Alpha the default is what makes the keyboard row read "Active keyboard : Alpha".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, alpha.getId());
        MainActivity activity = startMain();
        click(top(activity), 9);
        return activity;
    }

    private static String desc(GuidedStepSupportFragment screen, long id) {
        // Reads the description from the row view's second child.
        return ((TextView) ((ViewGroup) row(screen, id)).getChildAt(1)).getText().toString();
    }

    /**
     * The click turns the row into edit mode, after which the second child is an EditText.
     * IME_ACTION_DONE commits the text, and idle() runs the posted save before the caller asserts.
     */
    private static void edit(GuidedStepSupportFragment screen, long id, String text) {
        row(screen, id).performClick();
        EditText et = (EditText) ((ViewGroup) row(screen, id)).getChildAt(1);
        et.setText(text);
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void moreSettingsRows() {
        // All three update packages are installed and disabled, which row 4 reports as Blocked.
        // Later, enabling just one of them is enough to make it read Not blocked.
        for (String pkg : new String[]{"com.amazon.tv.forcedotaupdater.v2", "com.amazon.device.software.ota", "com.amazon.device.software.ota.override"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
            app.getPackageManager().setApplicationEnabledSetting(pkg, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        }
        GuidedStepSupportFragment screen = top(openMore());
        assertTrue(screen instanceof MainActivity.MoreSettingsFragment);
        assertArrayEquals(new long[]{3, 1, 2, 4, 6, 5}, screen.getActions().stream().mapToLong(action -> action.a).toArray());
        assertEquals("Active language : " + Locale.getDefault().getDisplayName(), desc(screen, 3));
        assertEquals("Active keyboard : Alpha", desc(screen, 1));
        assertEquals("Status : Blocked", desc(screen, 4));

        app.getPackageManager().setApplicationEnabledSetting("com.amazon.device.software.ota", PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        click(screen, 6);
        // The new status only shows after row 6's screen is opened and then closed with Back; the
        // description is refreshed on return, not when the package changes.
        screen.getActivity().onBackPressed();
        idle();
        assertEquals("Status : Not blocked", desc(screen, 4));
    }

    @Test
    public void keyboard() {
        MainActivity activity = openMore();
        click(top(activity), 1);
        // Row 1 writes every known input method into ENABLED_INPUT_METHODS joined by ':', here
        // Alpha then Beta.
        assertEquals(alpha.getId() + ":" + beta.getId(), Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS));
        click(top(activity), 51);
        // Row 51 on the keyboard screen makes Beta the default.
        assertEquals(beta.getId(), Settings.Secure.getString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
        activity.onBackPressed();
        idle();
        assertEquals("Active keyboard : Beta", desc(top(activity), 1));
    }

    @Test
    public void screenSaverAndTimeouts() {
        ContentResolver cr = app.getContentResolver();
        // Initial values: a screen-off timeout of 600000 ms, which is 10 minutes, a sleep timeout
        // of 1800000 ms, and the saver off. The dream service carries the DreamService filter so
        // the picker can list it.
        Settings.System.putString(cr, "screen_off_timeout", "600000");
        Settings.Secure.putString(cr, "sleep_timeout", "1800000");
        Settings.Secure.putString(cr, "screensaver_enabled", "0");
        ComponentName dream = new ComponentName("com.dream", "com.dream.Dream");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(dream);
        shadowOf(app.getPackageManager()).addIntentFilterForService(dream, new IntentFilter("android.service.dreams.DreamService"));
        MainActivity activity = openMore();
        click(top(activity), 2);
        GuidedStepSupportFragment screen = top(activity);
        assertTrue(screen instanceof MainActivity.ScreenTimeoutFragment);
        row(screen, 1).requestFocus();
        // Row 1 flips screensaver_enabled between "1" and "0" on each click.
        click(screen, 1);
        assertEquals("1", Settings.Secure.getString(cr, "screensaver_enabled"));
        click(screen, 1);
        assertEquals("0", Settings.Secure.getString(cr, "screensaver_enabled"));

        // The timeout rows take minutes, so "10" is stored as 10 × 60000 = 600000 ms and shown as
        // 10. An empty entry stores a default: 300000 ms for screen off, 1800000 ms for sleep.
        edit(screen, 2, "10");
        assertEquals("600000", Settings.System.getString(cr, "screen_off_timeout"));
        assertEquals("10", desc(screen, 2));
        edit(screen, 2, "");
        assertEquals("300000", Settings.System.getString(cr, "screen_off_timeout"));
        edit(screen, 2, "ten");
        assertEquals("null", Settings.System.getString(cr, "screen_off_timeout"));
        edit(screen, 3, "10");
        assertEquals("600000", Settings.Secure.getString(cr, "sleep_timeout"));
        edit(screen, 3, "");
        assertEquals("1800000", Settings.Secure.getString(cr, "sleep_timeout"));
        edit(screen, 3, "1 0");
        assertEquals("null", Settings.Secure.getString(cr, "sleep_timeout"));

        click(screen, 4);
        GuidedStepSupportFragment picker = top(activity);
        assertTrue(picker instanceof MainActivity.ScreensaverPickerFragment);
        // Picking row 50 stores the dream as "package/class" in screensaver_components and
        // switches the saver on.
        click(picker, 50);
        assertEquals("com.dream/com.dream.Dream", Settings.Secure.getString(cr, "screensaver_components"));
        assertEquals("1", Settings.Secure.getString(cr, "screensaver_enabled"));
    }

    @Test
    @Config(qualifiers = "nl-rNL")
    public void language() throws Exception {
        MainActivity activity = openMore();
        // Without CHANGE_CONFIGURATION, row 3 asks the device to run a pm grant for the app over
        // ADB and stays on More settings; the wait ends once exit has been sent.
        click(top(activity), 3);
        waitFor(() -> device.commands().contains("exit"));
        assertTrue(device.commands().contains("pm grant com.amazon.tduk android.permission.CHANGE_CONFIGURATION"));
        assertTrue(top(activity) instanceof MainActivity.MoreSettingsFragment);

        shadowOf(app).grantPermissions("android.permission.CHANGE_CONFIGURATION");
        click(top(activity), 3);
        GuidedStepSupportFragment screen = top(activity);
        // header, rows 1 and 2, 20 locales and the default nl-NL
        assertEquals(24, screen.getActions().size());
        click(screen, 2);
        // Row 2 toggles between the short list and every available locale, plus the same three
        // fixed rows.
        assertEquals(3 + Locale.getAvailableLocales().length, screen.getActions().size());
        click(screen, 2);
        assertEquals(24, screen.getActions().size());
        click(screen, 1);
        // Row 1 stores LM_SET_LOCALE_ON_BOOT in the "settings" preferences.
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("LM_SET_LOCALE_ON_BOOT", false));

        // Choosing row 102 saves "en-GB", finishes the activity and starts Retainer with
        // Locale.UK. The Retainer then starts MainActivity again and finishes itself.
        click(screen, 102);
        assertEquals("en-GB", app.getSharedPreferences("settings", 0).getString("language", null));
        assertTrue(activity.isFinishing());
        Intent retain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.Retainer.class.getName(), retain.getComponent().getClassName());
        assertEquals(Locale.UK, retain.getSerializableExtra("locale"));
        MainActivity.Retainer retainer = Robolectric.buildActivity(MainActivity.Retainer.class, retain).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(retainer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(retainer.isFinishing());
    }
}
