/*
 * Runs the Screen test class through JUnitCore from main and exits with 0 only when it passed.
 * Screen.show starts the local AdbDaemon, sets the system feature and the ShellService binder
 * before building MainActivity, and idles the main looper so queued work has run. It then prints
 * the rows of the GuidedStepSupportFragment and their sub-rows, stopping the daemon in finally
 * even when a step throws.
 */
package com.amazon.tduk.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.amazon.tduk.adblnk.ShellService;
import com.amazon.tduk.main.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import adbd.AdbDaemon;

/**
 * The start: runs MainActivity in Robolectric, the host on this machine, with the stand-in ADB device
 * on localhost:5555 and ShellService bound (Robolectric's bindService creates no service), as a
 * device with the feature amazon.hardware.fire_tv. Prints the rows of the main menu.
 * Not a test: mvn -q test-compile exec:exec
 */
public final class Start {
    public static void main(String[] args) {
        // The class goes through JUnitCore instead of a direct call, because only the Robolectric
        // runner provides the Android classes and applies the @Config qualifiers.
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
    public static final class Screen {
        @Test
        public void show() throws Exception {
            AdbDaemon device = AdbDaemon.start(5555);
            try {
                Application app = RuntimeEnvironment.getApplication();
                // The feature and the bind result are set before setupActivity, so they are in
                // place when the activity's create and resume steps run.
                shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
                ShellService service = Robolectric.setupService(ShellService.class);
                // Robolectric's bindService then delivers the binder of this ShellService to the
                // connection that binds this component name.
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShellService.class), service.onBind(null));
                MainActivity activity = Robolectric.setupActivity(MainActivity.class);
                // Runs everything still queued on the main looper, so work posted during startup
                // is done before the menu is read.
                shadowOf(Looper.getMainLooper()).idle();
                GuidedStepSupportFragment menu = (GuidedStepSupportFragment)
                        activity.getFragmentManager().findFragmentByTag(GuidedStepSupportFragment.TAG);
                System.out.println("Main menu:");
                print(menu.getActions(), "  ");
            } finally {
                device.stop();
            }
        }

        private static void print(java.util.List<GuidedAction> rows, String indent) {
            for (GuidedAction row : rows) {
                // Each line is indent, then a and two spaces when a is non-zero, then c, then "  -
                // " and d when d is set; for example, indent "  ", a = 3, c = "Apps" and d = null
                // print "  3  Apps".
                System.out.println(indent + (row.a != 0 ? row.a + "  " : "") + row.c + (row.d != null ? "  -  " + row.d : ""));
                if (row.n != null) {
                    // Sub-rows in n are printed the same way, four spaces deeper, to any depth.
                    print(row.n, indent + "    ");
                }
            }
        }
    }
}
