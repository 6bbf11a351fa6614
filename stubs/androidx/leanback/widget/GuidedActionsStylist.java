package androidx.leanback.widget;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Stand-in for leanback's GuidedActionsStylist: makes the view that holds the rows of a
 * guided-step screen.
 */
public class GuidedActionsStylist {
    /** a new vertical LinearLayout the rows go into */
    public ViewGroup onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Ignores container; leanback inflates a VerticalGridView layout instead.
        LinearLayout rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        return rows;
    }
}
