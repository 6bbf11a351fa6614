package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for appcompat's AppCompatActivity: an android.app.Activity whose getSupportActionBar()
 * gives its action bar.
 */
public class AppCompatActivity extends Activity {
    /** the action bar, or null when the window has none */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // A new wrapper on every call, so two calls give different objects, unlike appcompat,
        // which returns the same action bar each time.
        return bar == null ? null : new ActionBar(bar);
    }
}
