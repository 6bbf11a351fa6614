package androidx.core.content;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for the core ContextCompat helper: the permission check of this process.
 */
public final class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // No null check on permission here; the real ContextCompat rejects a null permission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
