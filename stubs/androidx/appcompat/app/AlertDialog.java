package androidx.appcompat.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for appcompat's AlertDialog and its builder: an android.app.Dialog showing the
 * builder's view. Cancelable and the key listener are read when it is shown, as callers set them
 * on the builder after create().
 */
public class AlertDialog extends Dialog {
    final AlertParams params;

    AlertDialog(Context context, int themeId, AlertParams params) {
        super(context, themeId);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (params.mView != null)
            setContentView(params.mView);
    }

    @Override
    public void show() {
        setCancelable(params.mCancelable);
        setOnKeyListener(params.mOnKeyListener);
        super.show();
    }

    /** what the builder collects */
    public static final class AlertParams {
        public boolean mCancelable = true;
        public DialogInterface.OnKeyListener mOnKeyListener;
        public View mView;
    }

    public static class Builder {
        public final AlertParams P = new AlertParams();
        final Context context;
        final int themeId;

        public Builder(Context context, int themeId) {
            this.context = context;
            this.themeId = themeId;
        }

        public AlertDialog create() {
            return new AlertDialog(context, themeId, P);
        }
    }
}
