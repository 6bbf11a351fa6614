package e;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Stand-in for the shrunk appcompat activity: an android.app.Activity whose q() gives its action
 * bar.
 */
public class d extends Activity {
    /** the action bar, or null when the window has none */
    public a_2 q() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a_2(bar);
    }
}
