package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for the shrunk fragment activity: an android.app.Activity whose field i.a.e is the
 * y_2 over its framework FragmentManager.
 */
public class q_2 extends Activity {
    public final Host i = new Host(new y_2(this));

    /** holder of the fragment controller */
    public static final class Host {
        public final Controller a;

        Host(y_2 manager) {
            a = new Controller(manager);
        }
    }

    /** holder of the fragment manager */
    public static final class Controller {
        public final y_2 e;

        Controller(y_2 manager) {
            e = manager;
        }
    }
}
