/*
 * Bound Android service that acts as a ConnectionListener. When a shell connection opens, it
 * records the connection under the fixed key localhost:5555 and posts an ongoing notification.
 * When a connection fails, errors or closes, it removes it and cancels the notification once none
 * are left. Clients reach the service object through the ShellBinder returned from onBind.
 */
package com.amazon.tduk.adblnk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.amazon.tduk.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import adb.AdbKeys;
import adb.ConnectionListener;
import adb.ShellConnection;
import common.ListenerRegistry;

/** Keeps the open ADB connection to localhost:5555 and shows a notification while it is open. */
public class ShellService extends Service implements ConnectionListener {

    private static final int NOTIFICATION_ID = -87030762;
    private static final String CHANNEL_ID = "adb";

    public final ListenerRegistry registry = new ListenerRegistry();
    /**
     * Filled by onConnected and emptied by forget, both of which ListenerRegistry calls on the
     * main thread.
     */
    public final Map<String, ShellConnection> connections = new HashMap<>();

    public final class ShellBinder extends Binder {
        public final ShellService service = ShellService.this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ShellBinder();
    }

    @Override
    public void onConnected(ShellConnection conn) {
        connections.put("localhost:5555", conn);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from API 26; the channel is created before the builder names
        // its id, and creating it again with the same id just reuses it.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing, so the user can't swipe it away while the connection lasts.
        manager.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.app_name)).setContentText("localhost:5555").setOngoing(true).build());
    }

    private void forget(ShellConnection conn) {
        // Removes by value, since the connection is stored under a string key; the notification is
        // cancelled only when no connection is left.
        connections.values().remove(conn);
        if (connections.isEmpty()) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
    }

    @Override
    public void onConnectionFailed(ShellConnection conn) {
        forget(conn);
    }

    @Override
    public AdbKeys getKeys() {
        return AdbKeys.getInstance();
    }

    @Override
    public void onException(ShellConnection conn, IOException e) {
        forget(conn);
    }

    @Override
    public void onShellBusy(ShellConnection conn) {
    }

    @Override
    public void onOutput(ShellConnection conn, String line) {
    }

    @Override
    public void onClosed(ShellConnection conn) {
        forget(conn);
    }

    @Override
    public void onSuStateChanged(ShellConnection conn, ShellConnection.SuState state) {
    }
}
