package androidx.appcompat.app;

/**
 * Stand-in for appcompat's ActionBar, over the framework ActionBar.
 */
public class ActionBar {
    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }
}
