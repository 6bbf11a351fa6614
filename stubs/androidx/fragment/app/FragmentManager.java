package androidx.fragment.app;

import android.app.Activity;
import android.app.Fragment;

import java.util.ArrayList;

/**
 * Stand-in for the fragment library's FragmentManager: wraps the activity's
 * android.app.FragmentManager and keeps the list of screens pushed on the back stack.
 */
public class FragmentManager {
    final Activity activity;
    /** screens pushed on the back stack, oldest first; null until the first push */
    public ArrayList<Fragment> mBackStack;

    public FragmentManager(Activity activity) {
        this.activity = activity;
    }

    android.app.FragmentManager fm() {
        return activity.getFragmentManager();
    }

    /** the fragment added with this tag, the newest first */
    public Fragment findFragmentByTag(String tag) {
        return fm().findFragmentByTag(tag);
    }

    /** replaces the screen in android.R.id.content with fragment and puts it on the back stack */
    public void push(Fragment fragment, String tag) {
        fm().beginTransaction().replace(android.R.id.content, fragment, tag).addToBackStack(null)
                .commitAllowingStateLoss();
        fm().executePendingTransactions();
        if (mBackStack == null)
            mBackStack = new ArrayList<>();
        mBackStack.add(fragment);
    }

    /** runs the pop operation: the top screen leaves and the one below comes back */
    public void enqueueAction(PopBackStackState operation, boolean allowStateLoss) {
        // operation and allowStateLoss are ignored: every call pops only the top entry, and does
        // it at once, whatever the PopBackStackState was made with.
        fm().popBackStack();
        fm().executePendingTransactions();
        mBackStack.remove(mBackStack.size() - 1);
    }

    /** a pop of the back stack (id -1: the top entry) */
    public class PopBackStackState {
        /**
         * id and flags are dropped, unlike the fragment library, where they choose which entries
         * are popped.
         */
        public PopBackStackState(int id, int flags) {
        }
    }
}
