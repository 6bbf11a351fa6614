/*
 * Unlike leanback's class, which extends Action and is built with a Builder, this stub is only
 * public fields.
 */
package androidx.leanback.widget;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Stand-in for leanback's GuidedAction: one row of a guided-step screen.
 * GuidedStepSupportFragment draws it and hands it back to the screen's hooks.
 */
public class GuidedAction {
    /** id */
    public long a;
    /** icon */
    public Drawable b;
    /** title */
    public CharSequence c;
    /** description */
    public CharSequence d;
    /** flags: 0x08 info only (no focus, no click), 0x10 enabled, 0x20 focusable */
    public int e;
    /** edit title and edit description */
    public CharSequence f, g;
    /** editable: 2 = the description is edited in place */
    public int h;
    /** input types of title, description, edit title, edit description (2 = number) */
    public int i, j, k, l;
    /** check set: 0 none, rows of one list with the same non-zero value are a radio group */
    public int m;
    /** sub-rows, or null */
    public List<GuidedAction> n;
    /** checked state, shown on rows with a check set */
    public boolean checked;

    /** sets the checked state */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
