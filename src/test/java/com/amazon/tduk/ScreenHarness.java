/*
 * Sets up the pieces every screen test shares and drives guided-step screens. Before each test it
 * starts an AdbDaemon on port 5555, creates ShellService and routes bindService for that component
 * to the service's binder; after each test it stops the daemon. Rows are found by searching a
 * screen's view tree for a view whose tag is a GuidedAction with the wanted a. Each click idles
 * the main looper so the work it posts runs before the caller asserts.
 */
package com.amazon.tduk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.amazon.tduk.adblnk.ShellService;
import com.amazon.tduk.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import adbd.AdbDaemon;

/** What the tests share: the host part of the start (ADB device stand-in, ShellService bound) and screen driving. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenHarness {
    protected Application app;
    protected AdbDaemon device;
    protected ShellService service;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device = AdbDaemon.start(5555);
        service = Robolectric.setupService(ShellService.class);
        // Robolectric does not bind services by itself; this mapping hands the app's bindService
        // call this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShellService.class), service.onBind(null));
    }

    @After
    public void stopHost() {
        // Stopping here releases port 5555 for the next test's start(5555).
        device.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that other threads post (ADB I/O). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 500 rounds of 20 ms, about 10 seconds, idling each round so callbacks
        // that ADB threads post to the main looper run. The final assert turns a timeout into a
        // failure rather than a silent pass.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static MainActivity startMain() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    /** The guided-step screen on top. */
    protected static GuidedStepSupportFragment top(Activity activity) {
        // The top screen is whatever fragment sits in android.R.id.content of the platform
        // fragment manager; the cast fails if it is not a GuidedStepSupportFragment.
        return (GuidedStepSupportFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The view of the shown row or sub-row with that id (headers left out). */
    protected static View row(GuidedStepSupportFragment screen, long id) {
        View found = find(screen.getView(), id);
        assertTrue("no row " + id, found != null);
        return found;
    }

    private static View find(View view, long id) {
        // Depth-first search returning the first view, in child order, whose tag matches id; views
        // whose GuidedAction has e equal to 88 never match.
        if (view.getTag() instanceof GuidedAction && ((GuidedAction) view.getTag()).a == id && ((GuidedAction) view.getTag()).e != 88)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    protected static void click(GuidedStepSupportFragment screen, long id) {
        row(screen, id).performClick();
        idle();
    }

    /** Opens the sub-rows of a row and clicks one of them. */
    protected static void clickSub(GuidedStepSupportFragment screen, long parentId, long subId) {
        click(screen, parentId);
        View parent = row(screen, parentId);
        // Once the parent row is expanded, its sub-row views follow it in the same ViewGroup, so
        // sub-row i sits at the parent's index + 1 + i. For example, with the parent at child 0
        // and subId second in its n list, child 2 is clicked.
        ViewGroup rows = (ViewGroup) parent.getParent();
        rows.getChildAt(rows.indexOfChild(parent) + 1 + indexIn(((GuidedAction) parent.getTag()), subId)).performClick();
        idle();
    }

    private static int indexIn(GuidedAction parent, long subId) {
        // A linear search over the parent's n list; a missing id fails the test with an
        // AssertionError instead of clicking a wrong row.
        for (int i = 0; i < parent.n.size(); i++)
            if (parent.n.get(i).a == subId)
                return i;
        throw new AssertionError("no sub-row " + subId);
    }
}
