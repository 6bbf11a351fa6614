/*
 * Routes a ShellConnection's events to the listeners registered for it and posts each delivery to
 * the main thread, so listeners never run on the connection's threads. It also tracks which
 * connections are open, so a listener added late still gets onConnected.
 */
package common;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import adb.AdbKeys;
import adb.ConnectionListener;
import adb.ShellConnection;

/** The listeners of each ShellConnection; events reach them on the main thread. */
public final class ListenerRegistry {

    public final Map<ShellConnection, LinkedList<ConnectionListener>> listeners = new HashMap<>();

    private final Set<ShellConnection> open = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** A listener added to a connection that is already open is told onConnected at once. */
    public synchronized void addListener(ShellConnection conn, ConnectionListener listener) {
        // Listeners stay in registration order; the first one added supplies the keys.
        listeners.computeIfAbsent(conn, c -> new LinkedList<>()).add(listener);
        if (open.contains(conn)) {
            handler.post(() -> listener.onConnected(conn));
        }
    }

    /** The keys of the connection's first listener. */
    public synchronized AdbKeys getKeys(ShellConnection conn) {
        // Called from connect before any event, so a connection needs a listener before it
        // connects.
        return listeners.get(conn).getFirst().getKeys();
    }

    /** Hands an event to the connection's current listeners on the main thread; open: whether it is open after it. */
    public synchronized void report(ShellConnection conn, boolean open, Consumer<ConnectionListener> event) {
        if (open) {
            this.open.add(conn);
        } else {
            this.open.remove(conn);
        }
        // Copied under the lock, so a listener added after this report doesn't get the
        // already-posted event; the open set is updated first, so a concurrent addListener sees
        // the new state.
        List<ConnectionListener> targets = new ArrayList<>(listeners.get(conn));
        handler.post(() -> {
            for (ConnectionListener listener : targets) {
                event.accept(listener);
            }
        });
    }
}
