package androidx.leanback.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for leanback's GuidanceStylist: makes the guidance pane of a guided-step screen from
 * the layout onProvideLayoutId() names.
 */
public abstract class GuidanceStylist {
    /** inflates the layout of onProvideLayoutId() for the container, without attaching it */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Guidance guidance) {
        // Guidance is ignored here, while leanback's version also fills the title, description,
        // breadcrumb and icon.
        return inflater.inflate(onProvideLayoutId(), container, false);
    }

    /** layout resource of the guidance pane */
    public abstract int onProvideLayoutId();

    /** Stand-in for the guidance data handed to onCreateView; the screens here fill the pane themselves. */
    public static class Guidance {
    }
}
