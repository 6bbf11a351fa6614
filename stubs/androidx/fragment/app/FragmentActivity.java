package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for the fragment library's FragmentActivity: an android.app.Activity whose
 * getSupportFragmentManager() is the FragmentManager over its framework FragmentManager.
 */
public class FragmentActivity extends Activity {
    final FragmentManager fragmentManager = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }
}
