/*
 * Runs startLauncher on its own thread with a prepared Looper, then keeps that looper running.
 */
package com.amazon.tduk.utils;

import android.os.Looper;

public final class LooperThread extends Thread {

    @Override
    public final void run() {
        Looper.prepare();
        BaseClass.LauncherSettings.getInstance().startLauncher();
        Looper.loop();
    }
}
