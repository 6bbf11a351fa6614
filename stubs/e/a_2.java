package e;

import android.app.ActionBar;

/**
 * Stand-in for the shrunk appcompat action bar, over the framework ActionBar.
 */
public class a_2 {
    final ActionBar bar;

    a_2(ActionBar bar) {
        this.bar = bar;
    }

    /** sets the title */
    public void c(CharSequence title) {
        bar.setTitle(title);
    }
}
