package androidx.appcompat.widget;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

/**
 * Stand-in for the shrunk shortcut helper: asks the launcher to pin a shortcut.
 */
public final class z_2 {
    public static boolean g(ShortcutManager manager, ShortcutInfo shortcut) {
        return manager.requestPinShortcut(shortcut, null);
    }
}
