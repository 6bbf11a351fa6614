/*
 * Activity whose getCompatActionBar returns the platform action bar, which is null when the
 * activity has none.
 */
package compat;

import android.app.ActionBar;
import android.app.Activity;

public class CompatActivity extends Activity {
    public ActionBar getCompatActionBar() {
        return getActionBar();
    }
}
