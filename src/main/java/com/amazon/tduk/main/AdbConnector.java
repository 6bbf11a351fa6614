/*
 * Connects the app to the device's own ADB shell through the bound ShellService, sends it one
 * command and tidies up afterwards. The constructor resolves the owner into an activity and starts
 * the service. It then either binds to the service through a ShellServiceConnection or, when a
 * shellHandle is already held, takes its listener off the old connection and calls openConnection.
 * Registered as a ConnectionListener in the service's ListenerRegistry, it reacts to connection
 * events: the connect, failure and busy handlers first post progressDialog, then onConnected sends
 * the command, while failure, busy, exception and close lead to dialogs or cleanup. cleanup either
 * schedules a restart and ends the process, or dismisses dialogs and calls the DoneListener, then
 * closes the connection.
 */
package com.amazon.tduk.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.leanback.app.GuidedStepSupportFragment;

import com.amazon.tduk.R;
import com.amazon.tduk.adblnk.ShellService;
import com.amazon.tduk.utils.BaseClass;

import adb.AdbKeys;
import adb.AdbTask;
import adb.ConnectionListener;
import adb.ShellConnection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Random;

import common.DialogTask;
import common.ListenerRegistry;

import connector.ShellServiceConnection;
import connector.UiTask;

public final class AdbConnector implements ConnectionListener {

    /**
     * Set only for a GuidedStepSupportFragment owner; cleanup calls onDone on it after a normal
     * finish.
     */
    public DoneListener listener;
    public DialogTask progressDialog;
    /**
     * Either a String, written raw to the shell, or a ShellCommand; it is never null once a
     * constructor with a non-null owner has run.
     */
    public Object command;
    public Activity activity;

    public AdbKeys manager;
    /**
     * The shell this connector listens to; openConnection supplies it, and cleanup and
     * writeCommand need it set.
     */
    public ShellConnection connection;
    public Intent serviceIntent;
    /**
     * Binder of the running ShellService; openConnection and cleanup reach the service's registry
     * and connection map through it, so both need it non-null.
     */
    public ShellService.ShellBinder shellHandle;

    /**
     * cleanup reads this to choose an app restart over the normal finish.
     */
    public boolean restartPending = false;

    public final String getText(int resId) {
        return activity.getString(resId);
    }

    /**
     * A null owner returns at once and leaves every field unset.
     */
    public AdbConnector(Object owner, Object command) {
        if(owner == null) {
            return;
        }

        if(owner instanceof GuidedStepSupportFragment) {
            // Only the GuidedStepSupportFragment owner is also told through onDone when work ends.
            this.listener = (DoneListener) owner;
            activity = ((GuidedStepSupportFragment) owner).O();
        }else if(owner instanceof Activity) {
            activity = (Activity) owner;
        }

        // A missing command becomes ShellCommand.NULL, so onConnected still takes the ShellCommand
        // branch.
        if(command == null) {
            this.command = ShellCommand.NULL;
        }else {
            this.command = command;
        }

        // A fresh instance never has manager set at this point, so every construction with a
        // non-null owner fetches the keys singleton and starts the service; startShellService
        // needs activity to be set already.
        if(manager == null) {
            manager = AdbKeys.getInstance();
            startShellService();
        }

        // Closes any dialogs left from an earlier run before a new connection attempt.
        DialogTask.dismissAll();
        ShellServiceConnection conn = new ShellServiceConnection(this);
        // Without a binder the constructor ends after bindService; the ShellServiceConnection is
        // handed this connector, and BIND_AUTO_CREATE creates the service if it is not running.
        if(this.shellHandle == null) {
            activity.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
        } else {
            if(this.connection != null) {
                // Stop listening to the previous connection
                ListenerRegistry registry = this.shellHandle.service.registry;
                // The registry is shared with the service, so its listener lists are only changed
                // under its lock; requireNonNull throws if the old connection has no list.
                synchronized (registry) {
                    LinkedList<ConnectionListener> connListeners = registry.listeners.get(this.connection);
                    Objects.requireNonNull(connListeners);
                    connListeners.remove(this);
                }
            }
            this.connection = openConnection();
        }
    }

    @Override
    public final void onConnected(ShellConnection conn) {
        Activity dialogActivity = progressDialog.activity;
        if (dialogActivity != null) {
            dialogActivity.runOnUiThread(progressDialog);
        }
        // A String is written with root set to true, so exit follows it and the shell ends after
        // that command; a ShellCommand is handed to an AdbTask on the UI thread.
        if (this.command instanceof String) {
            writeCommand((String) this.command, true);
        } else if (this.command instanceof ShellCommand) {
            activity.runOnUiThread(new AdbTask(2, this));
        }
    }

    @Override
    public final void onConnectionFailed(ShellConnection conn) {
        Activity dialogActivity = progressDialog.activity;
        if (dialogActivity != null) {
            dialogActivity.runOnUiThread(progressDialog);
        }
        // With an activity, a dialog offers to open developer settings; without one, cleanup runs
        // straight away.
        if(activity != null) {
            activity.runOnUiThread(new DialogTask(activity, getText(R.string.sh_connection_failed),
                    activity.getResources().getString(R.string.connection_failed), true, false, getText(R.string.sh_open_ADB_Settings),
                    new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)));
        } else {
            cleanup();
        }
    }

    @Override
    public final AdbKeys getKeys() {
        return AdbKeys.getInstance();
    }

    @Override
    public final void onException(ShellConnection conn, IOException e) {
        cleanup();
    }

    @Override
    public final void onShellBusy(ShellConnection conn) {
        Activity dialogActivity = progressDialog.activity;
        if (dialogActivity != null) {
            dialogActivity.runOnUiThread(progressDialog);
        }
        // Without an activity only a toast is shown; neither path calls cleanup here.
        if(activity == null) {
            BaseClass.PackageHelper.getInstance().showToast(getText(R.string.sh_shell_busy));
        } else {
            activity.runOnUiThread(new DialogTask(activity, getText(R.string.sh_shell_busy) ,
                    activity.getResources().getString(R.string.shell_busy), true, false, getText(R.string.sh_open_ADB_Settings),
                    new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)));
        }
    }

    @Override
    public final void onOutput(ShellConnection conn, String line) {
        // Only output lines containing "Exception" reach the UI, through a UiTask; all other
        // output is dropped.
        if(line != null && line.contains("Exception"))
        {
            activity.runOnUiThread(new UiTask(0, this, line));
        }
    }

    @Override
    public final void onClosed(ShellConnection conn) {
        cleanup();
    }

    @Override
    public final void onSuStateChanged(ShellConnection conn, ShellConnection.SuState rootAccess) {
    }

    /**
     * Must run only once connection is set. A connection already flagged closed ends the call
     * here, so a second event on the same connection does nothing.
     */
    public final void cleanup() {
        if (connection.closed) {
            return;
        }
        Activity dialogActivity = progressDialog.activity;
        if (dialogActivity != null) {
            dialogActivity.runOnUiThread(progressDialog);
        }
        if (restartPending) {
            Intent appRestartIntent = new Intent(activity, MainActivity.class);
            // A random request code with FLAG_CANCEL_CURRENT gives a fresh PendingIntent each
            // time; the alarm time is three seconds in the past, so it is already due when set.
            Random r = new Random();
            PendingIntent intent = PendingIntent.getActivity(activity, r.nextInt(), appRestartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).set(1, (System.currentTimeMillis() - 3000), intent);
            // Ends the process here, so nothing after this point in the restart branch runs; the
            // pending alarm then opens MainActivity again.
            System.exit(0);

        } else {
            DialogTask.dismissAll();
            if(activity != null) {
                // When the default home's package name is "android", a toast asks the user to
                // press home to choose the launcher.
                if(BaseClass.PackageHelper.getInstance().getDefaultHome().getPackageName().equals("android")) {
                    BaseClass.PackageHelper.getInstance().showToast(BaseClass.PackageHelper.getInstance().getString(R.string.press_home_for_launcher));
                }
            }
            if(listener != null) {
                listener.onDone();
            }
        }
        if (connection != null) {
            // The service's connection map is read while this connection is still open, before
            // close is called below.
            ShellService service = this.shellHandle.service;
            if (!connection.closed) {
                NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the service notification by its fixed id.
                notificationManager.cancel(-87030762);
            }
            // Stop the service once no connection is left
            if (service.connections.isEmpty()) {
                service.stopSelf();
            }
            connection.close();
        }
    }

    /**
     * Queues text for the shell rather than writing it directly; conn must already be set.
     * Example: " SU\r\n" loses its line breaks and spaces to give "su", so suState moves from
     * NOT_CALLED to CALLED; later su lines leave it unchanged.
     */
    public final void writeCommand(String command, boolean root) {
        ShellConnection conn = this.connection;
        // Remember that su was requested on this shell
        if (command != null && !command.isEmpty() && conn.suState.equals(ShellConnection.SuState.NOT_CALLED)
                && command.replace("\n", "").replace("\r", "").toLowerCase().trim().equals("su")) {
            conn.suState = ShellConnection.SuState.CALLED;
        }
        // With root true, "ls" is queued as "ls\nexit\n"; with false, as "ls\n". The bytes are
        // UTF-8.
        String line = command + (root ? "\nexit\n" : "\n");
        conn.commandQueue.add(line.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Told when cleanup finishes without a restart.
     */
    public interface DoneListener {
        void onDone();
    }

    /**
     * NULL stands for no command given.
     */
    public enum ShellCommand {
        ENABLE_LAUNCHER, DISABLE_LAUNCHER, SETUP_LM_HOOK, GET_SECURE_PERM, GET_CONFIG_PERM, GET_OVERLAY_PERM, ENABLE_OS_UPDATES, DISABLE_OS_UPDATES, NULL
    }

    /** Reuses the local ADB connection or opens a new one. */
    public final ShellConnection openConnection() {
        // The service keeps connections in a map keyed by address, so an existing one for
        // "localhost:5555" is reused.
        ShellConnection connection = this.shellHandle.service.connections.get("localhost:5555");
        if(connection == null) {
            // Only a new connection shows a progress dialog; the connection event handlers post it
            // later.
            progressDialog = DialogTask.showProgress(activity, activity.getResources().getString(R.string.app_name), activity.getString(R.string.connecting));

            connection = new ShellConnection(this.shellHandle.service.registry);

            // The service is registered before this connector, so both hear the new connection's
            // events; the connection is then handed to an AdbTask on a new thread, off the
            // caller's thread.
            this.shellHandle.service.registry.addListener(connection, this.shellHandle.service);
            this.shellHandle.service.registry.addListener(connection, this);

            Thread connThread = new Thread(new AdbTask(0, connection));
            connThread.start();
        } else {
            // A reused connection gets no new progress dialog here: a task with no activity, which the
            // connection event handlers pass over.
            progressDialog = new DialogTask(null, null, null, false, true, null, null);
            // A reused connection only gains this connector as a listener.
            this.shellHandle.service.registry.addListener(connection, this);
        }
        return connection;
    }

    /**
     * A started service keeps running after unbinding until stopSelf, which cleanup calls once the
     * service holds no connections.
     */
    private void startShellService() {
        serviceIntent = new Intent(activity, ShellService.class);
        activity.startService(serviceIntent);
    }
}
