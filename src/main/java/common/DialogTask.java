/*
 * Wraps one dialog as a Runnable that toggles it: the first run shows an alert or a progress
 * dialog on the given activity, and a later run dismisses it. Every dialog shown goes into a
 * static list, so dismissAll can close the ones still open.
 */
package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import java.util.ArrayList;

/** Shows its dialog when first run and closes it when run again. */
public final class DialogTask implements Runnable {

    /**
     * Shared by all tasks and not synchronized, so run and dismissAll must be called on the main
     * thread, where dialogs are shown.
     */
    private static final ArrayList<Dialog> shown = new ArrayList<>();

    public Activity activity;

    private final String title;
    private final String message;
    private final boolean cancelable;
    private final boolean progress;
    private final String buttonText;
    private final Intent intent;
    /**
     * Null until the first run shows a dialog; after that, run dismisses.
     */
    private Dialog dialog;

    /** An alert whose button starts intent, or a progress dialog when progress is set. */
    public DialogTask(Activity activity, String title, String message, boolean cancelable, boolean progress,
                      String buttonText, Intent intent) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.cancelable = cancelable;
        this.progress = progress;
        this.buttonText = buttonText;
        this.intent = intent;
    }

    /** Shows a progress dialog now; running the returned task closes it. */
    public static DialogTask showProgress(Activity activity, String title, String message) {
        DialogTask task = new DialogTask(activity, title, message, false, true, null, null);
        task.run();
        return task;
    }

    @Override
    public void run() {
        if (dialog != null) {
            dialog.dismiss();
            shown.remove(dialog);
            return;
        }
        if (progress) {
            // Indeterminate progress; cancelable decides whether Back closes it.
            dialog = ProgressDialog.show(activity, title, message, true, cancelable);
        } else {
            dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
                    .setPositiveButton(buttonText, (d, which) -> activity.startActivity(intent)).show();
        }
        shown.add(dialog);
    }

    /** Closes every dialog still shown. */
    public static void dismissAll() {
        // A dialog already closed by its button is dismissed again, which Dialog allows.
        for (Dialog d : shown) {
            d.dismiss();
        }
        shown.clear();
    }
}
