package androidx.fragment.app;

import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Stand-in for the shrunk fragment transaction, run on the framework FragmentManager that y_2
 * wraps.
 */
public class a_2 {
    final y_2 manager;
    final FragmentTransaction transaction;

    public a_2(y_2 manager) {
        this.manager = manager;
        transaction = manager.fm().beginTransaction();
    }

    /** adds an operation: op 2 replaces what the container holds, other ops add */
    public void e(int containerId, Fragment fragment, String tag, int op) {
        if (op == 2)
            transaction.replace(containerId, fragment, tag);
        else
            transaction.add(containerId, fragment, tag);
    }

    /** commits and runs the transaction now */
    public void d(boolean allowStateLoss) {
        transaction.commitAllowingStateLoss();
        manager.fm().executePendingTransactions();
    }
}
