package androidx.leanback.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the shrunk leanback guidance stylist: makes the guidance pane of a guided-step
 * screen from the layout b() names.
 */
public abstract class j_2 {
    /** inflates the layout of b() for the container, without attaching it */
    public View a(LayoutInflater inflater, ViewGroup container, a_2 guidance) {
        return inflater.inflate(b(), container, false);
    }

    /** layout resource of the guidance pane */
    public abstract int b();

    /** Stand-in for the guidance data handed to a(); the screens here fill the pane themselves. */
    public static class a_2 {
    }
}
