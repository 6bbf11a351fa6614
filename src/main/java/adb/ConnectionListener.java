/*
 * Callbacks a ShellConnection sends through ListenerRegistry; getKeys of the first registered
 * listener supplies the authentication key pair, and the rest report progress, output lines and
 * the end.
 */
package adb;

import java.io.IOException;

/** Receives the events of a ShellConnection, on the main thread. */
public interface ConnectionListener {
    void onConnected(ShellConnection conn);

    void onConnectionFailed(ShellConnection conn);

    AdbKeys getKeys();

    void onException(ShellConnection conn, IOException e);

    void onShellBusy(ShellConnection conn);

    void onOutput(ShellConnection conn, String line);

    void onClosed(ShellConnection conn);

    void onSuStateChanged(ShellConnection conn, ShellConnection.SuState state);
}
