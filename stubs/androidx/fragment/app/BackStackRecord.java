package androidx.fragment.app;

import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Stand-in for the fragment library's BackStackRecord, run on the framework FragmentManager that
 * the FragmentManager stand-in wraps.
 */
public class BackStackRecord {
    final FragmentManager manager;
    final FragmentTransaction transaction;

    public BackStackRecord(FragmentManager manager) {
        this.manager = manager;
        transaction = manager.fm().beginTransaction();
    }

    /** adds an operation: op 2 replaces what the container holds, other ops add */
    public void doAddOp(int containerViewId, Fragment fragment, String tag, int op) {
        if (op == 2)
            transaction.replace(containerViewId, fragment, tag);
        else
            transaction.add(containerViewId, fragment, tag);
    }

    /** commits and runs the transaction now */
    public void commitInternal(boolean allowStateLoss) {
        // allowStateLoss is ignored and state loss is always allowed, and the commit runs at once;
        // the fragment library queues the commit and throws after state is saved unless
        // allowStateLoss is true.
        transaction.commitAllowingStateLoss();
        manager.fm().executePendingTransactions();
    }
}
