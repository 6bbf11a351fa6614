/*
 * Binding callback: on connect it stores the ShellService binder in the connector, then calls
 * openConnection and stores the connection it returns.
 */
package connector;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.amazon.tduk.adblnk.ShellService;
import com.amazon.tduk.main.AdbConnector;

/** Hands the bound ShellService to an AdbConnector, which then opens its connection. */
public final class ShellServiceConnection implements ServiceConnection {

    private final AdbConnector connector;

    public ShellServiceConnection(AdbConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        connector.shellHandle = (ShellService.ShellBinder) binder;
        // Runs on the main thread, as ServiceConnection callbacks do.
        connector.connection = connector.openConnection();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
