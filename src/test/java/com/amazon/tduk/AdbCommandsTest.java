/*
 * Robolectric tests of commands sent over the ADB shell. They cover the update rows' disable and
 * enable commands and the status text that follows, which lines of command output become a toast,
 * and a second command issued while a first shell is still open. Each test waits on the harness's
 * recorded device commands and connections rather than assuming the work finishes synchronously.
 */
package com.amazon.tduk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;

import com.amazon.tduk.main.AdbConnector;
import com.amazon.tduk.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class AdbCommandsTest extends ScreenHarness {
    private static final String[] OTA = {"com.amazon.tv.forcedotaupdater.v2", "com.amazon.device.software.ota",
            "com.amazon.device.software.ota.override"};

    private String status(int state) {
        // Builds the expected guidance text: the status label, a space, then the blocked or
        // unblocked string.
        return app.getString(R.string.system_update_status) + " " + app.getString(state);
    }

    private void clickAndWait(GuidedStepSupportFragment screen, long id, int lines) throws Exception {
        click(screen, id);
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        // Waits until exactly lines commands have been recorded and no notification remains
        // posted, so the status text is read only after the run has finished.
        waitFor(() -> device.commands().size() == lines && shadowOf(notes).size() == 0);
    }

    @Test
    public void osUpdatesRows() throws Exception {
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        MainActivity activity = startMain();
        // Row 9 of the main menu, then row 4 of the screen it opens, is expected to lead to
        // SystemUpdateFragment.
        click(top(activity), 9);
        click(top(activity), 4);
        GuidedStepSupportFragment updates = top(activity);
        assertEquals(MainActivity.SystemUpdateFragment.class, updates.getClass());
        TextView guidance = activity.findViewById(R.id.guidance_opt_des);
        assertEquals(status(R.string.unblocked), guidance.getText().toString());

        // The packages are installed only after the unblocked check, so that status is read with
        // none of them present.
        for (String name : OTA) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = false;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Row 102 is expected to send three disable-user commands plus exit (4 lines) and switch
        // the text to blocked. Row 101 then adds three enable commands plus exit, for 8 lines in
        // total.
        clickAndWait(updates, 102, 4);
        assertEquals(status(R.string.blocked), guidance.getText().toString());
        clickAndWait(updates, 101, 8);
        List<String> expected = new ArrayList<>();
        for (String prefix : new String[]{"pm disable-user --user 0 ", "pm enable --user 0 "}) {
            for (String name : OTA)
                expected.add(prefix + name);
            expected.add("exit");
        }
        assertEquals(expected, device.commands());
    }

    @Test
    public void onlyOutputWithExceptionIsShown() throws Exception {
        MainActivity activity = startMain();
        // The command prints two lines; only the line containing the exception text is expected as
        // a toast.
        new AdbConnector(activity, "echo fine; echo java.lang.SomeException: x");
        idle();
        waitFor(() -> ShadowToast.showedToast("java.lang.SomeException: x"));
        assertFalse(ShadowToast.showedToast("fine"));
    }

    @Test
    public void secondCommandReusesTheOpenShell() throws Exception {
        MainActivity activity = startMain();
        new AdbConnector(activity, "sleep 1");
        // Waits until the first shell's connection is registered under localhost:5555, so the
        // second command is issued while that shell is still open.
        waitFor(() -> service.connections.containsKey("localhost:5555"));
        new AdbConnector(activity, "echo second");
        // The second command must reach the device, and every connection must be closed
        // afterwards.
        waitFor(() -> device.commands().contains("echo second") && service.connections.isEmpty());
    }
}
