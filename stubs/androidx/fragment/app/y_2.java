package androidx.fragment.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import java.util.ArrayList;

/**
 * Stand-in for the shrunk fragment manager: wraps the activity's android.app.FragmentManager and
 * keeps the list of screens pushed on the back stack.
 */
public class y_2 {
    final Activity activity;
    /** screens pushed on the back stack, oldest first; null until the first push */
    public ArrayList<Fragment> d_3;

    public y_2(Activity activity) {
        this.activity = activity;
    }

    FragmentManager fm() {
        return activity.getFragmentManager();
    }

    /** the fragment added with this tag, the newest first */
    public Fragment D(String tag) {
        return fm().findFragmentByTag(tag);
    }

    /** replaces the screen in android.R.id.content with fragment and puts it on the back stack */
    public void push(Fragment fragment, String tag) {
        fm().beginTransaction().replace(android.R.id.content, fragment, tag).addToBackStack(null)
                .commitAllowingStateLoss();
        fm().executePendingTransactions();
        if (d_3 == null)
            d_3 = new ArrayList<>();
        d_3.add(fragment);
    }

    /** runs the pop operation: the top screen leaves and the one below comes back */
    public void w(m_2 operation, boolean allowStateLoss) {
        fm().popBackStack();
        fm().executePendingTransactions();
        d_3.remove(d_3.size() - 1);
    }

    /** a pop of the back stack (id -1: the top entry) */
    public class m_2 {
        public m_2(int id, int flags) {
        }
    }
}
