package androidx.appcompat.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for the shrunk appcompat alert dialog and its builder: an android.app.Dialog showing
 * the builder's content view. Cancelable and the key listener are read when it is shown, as
 * callers set them on the builder after a().
 */
public class b_2 extends Dialog {
    final Params params;

    b_2(Context context, int themeId, Params params) {
        super(context, themeId);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (params.j != null)
            setContentView(params.j);
    }

    @Override
    public void show() {
        setCancelable(params.f);
        setOnKeyListener(params.g);
        super.show();
    }

    /** what the builder collects */
    public static final class Params {
        /** cancelable */
        public boolean f = true;
        /** key listener */
        public DialogInterface.OnKeyListener g;
        /** content view */
        public View j;
    }

    /** the builder */
    public static class a_2 {
        public final Params a = new Params();
        final Context context;
        final int themeId;

        public a_2(Context context, int themeId) {
            this.context = context;
            this.themeId = themeId;
        }

        /** creates the dialog */
        public b_2 a() {
            return new b_2(context, themeId, a);
        }
    }
}
