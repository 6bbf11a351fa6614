/*
 * Shows its text as a long toast on the connector's activity when its type is 0 and does nothing
 * otherwise; Toast needs a Looper thread, so it should run on the main thread.
 */
package connector;

import android.widget.Toast;

import com.amazon.tduk.main.AdbConnector;

/** Type 0 shows a line of shell output to the user. */
public final class UiTask implements Runnable {

    private final int type;
    private final AdbConnector connector;
    private final String text;

    public UiTask(int type, AdbConnector connector, String text) {
        this.type = type;
        this.connector = connector;
        this.text = text;
    }

    @Override
    public void run() {
        if (type == 0) {
            Toast.makeText(connector.activity, text, Toast.LENGTH_LONG).show();
        }
    }
}
