package com.chaos.view;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for the PIN entry view: a plain EditText that can hide the digits.
 */
public class PinView extends EditText {
    boolean animationEnable;

    public PinView(Context context) {
        super(context);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationEnable(boolean enable) {
        // Only stored; the real PinView animates typed digits, but this stub never does.
        animationEnable = enable;
    }

    /** true shows dots for the digits */
    public void setPasswordHidden(boolean hidden) {
        setTransformationMethod(hidden ? PasswordTransformationMethod.getInstance() : null);
    }
}
