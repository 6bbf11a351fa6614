/*
 * Runs ADB work on a background thread. Type 0 runs a ShellConnection's blocking connect loop, and
 * type 2 turns an AdbConnector's ShellCommand into one or more shell lines and hands them to
 * writeCommand; any other type does nothing.
 */
package adb;

import com.amazon.tduk.main.AdbConnector;

/** Type 0 connects the ShellConnection given; type 2 writes the shell line of an AdbConnector's ShellCommand. */
public final class AdbTask implements Runnable {

    private static final String[] OTA_PACKAGES = {"com.amazon.tv.forcedotaupdater.v2",
            "com.amazon.device.software.ota", "com.amazon.device.software.ota.override"};

    private final int type;
    private final Object arg;

    public AdbTask(int type, Object arg) {
        this.type = type;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (type == 0) {
            ((ShellConnection) arg).connect();
        } else if (type == 2) {
            AdbConnector connector = (AdbConnector) arg;
            connector.writeCommand(commandLine(connector), true);
        }
    }

    /**
     * Maps the connector's command to shell text; a command with several steps joins them with
     * newlines, so they run one after another in the same shell.
     */
    private static String commandLine(AdbConnector connector) {
        String pkg = connector.activity.getPackageName();
        // A prefix ending in the permission namespace, so appending a name gives e.g. "pm grant
        // <package> android.permission.READ_LOGS".
        String grant = "pm grant " + pkg + " android.permission.";
        switch ((AdbConnector.ShellCommand) connector.command) {
            case ENABLE_LAUNCHER:
                return "pm enable --user 0 com.amazon.tv.launcher";
            case DISABLE_LAUNCHER:
                return "pm disable-user --user 0 com.amazon.tv.launcher";
            case GET_SECURE_PERM:
                return grant + "WRITE_SECURE_SETTINGS";
            case GET_CONFIG_PERM:
                return grant + "CHANGE_CONFIGURATION";
            case SETUP_LM_HOOK:
                // READ_LOGS takes effect only after the app restarts
                connector.restartPending = true;
                return grant + "WRITE_SECURE_SETTINGS\n" + grant + "READ_LOGS";
            case GET_OVERLAY_PERM:
                return "appops set " + pkg + " SYSTEM_ALERT_WINDOW allow";
            case ENABLE_OS_UPDATES:
                return forOtaPackages("pm enable --user 0 ");
            case DISABLE_OS_UPDATES:
                return forOtaPackages("pm disable-user --user 0 ");
            default:
                // NULL only opens and closes the shell
                return "";
        }
    }

    /**
     * String.join puts the prefix only between the items, so it is also prepended once; for the
     * three OTA packages this gives three pm lines, one per package.
     */
    private static String forOtaPackages(String prefix) {
        return prefix + String.join("\n" + prefix, OTA_PACKAGES);
    }
}
