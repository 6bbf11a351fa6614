/*
 * Holds the application context in a static field and groups three lazily built singletons.
 * Preferences reads the stored settings; LauncherSettings opens the chosen launcher, directly or
 * through an ADB shell, and watches the device log for the Home and shortcut buttons;
 * PackageHelper wraps package-manager look-ups. Every singleton reads appContext, so none may be
 * built before onCreate has run. The log-watching thread fetches Preferences for each line, so
 * later settings take effect without restarting it.
 */
package com.amazon.tduk.utils;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.amazon.tduk.launcher.LMUHandler;
import com.amazon.tduk.main.MainActivity;

import adb.AdbKeys;
import adb.AdbTask;
import adb.ConnectionListener;
import adb.ShellConnection;
import common.ListenerRegistry;
import model.LauncherEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The application: keeps its context for the settings singletons below.
 */
public class BaseClass extends Application {
    /**
     * Set in onCreate and read by every singleton below and by AdbKeys; null until the application
     * is created.
     */
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // A new application starts from the stored settings again.
        Preferences.instance = null;
        LauncherSettings.instance = null;
        PackageHelper.instance = null;
    }

    /** The stored settings, loaded on first use. */
    public static final class Preferences {
        private static Preferences instance;
        /** Trigger name -> the log text that tells the Home button was pressed. */
        public static final String TRIGGER_HOME_KEY = "Home Key";
        public static final String TRIGGER_HOME_LONG_PRESS = "Home Long Press";
        public static final String TRIGGER_HOME_INTENT = "Home Intent";
        /**
         * Insertion order is the trigger order, so the stored index 0, 1 or 2 picks Home Key, Home
         * Long Press or Home Intent through getTriggerName.
         */
        public static LinkedHashMap<String, String> triggerMap = new LinkedHashMap<>();
        /**
         * Static, so every build of Preferences overwrites them; selectedTriggerValue is the text
         * readLog looks for in each log line.
         */
        public static String selectedTrigger, selectedTriggerValue;

        static {
            triggerMap.put(TRIGGER_HOME_KEY, "Home key pressed");
            triggerMap.put(TRIGGER_HOME_LONG_PRESS, "Home key long pressed");
            triggerMap.put(TRIGGER_HOME_INTENT, "cat=[android.intent.category.HOME]");
        }

        public SharedPreferences sharedPreferences;
        public boolean homeHookEnabled, adbHomeHook, overlayOnHome, shortcutHookEnabled, setLocaleOnBoot;
        public ComponentName chosenLauncher, shortcut1App, shortcut2App, shortcut3App, shortcut4App;

        private Preferences() {
            // The fields below are read only here; putString and putBoolean write the file alone,
            // so a field shows a write only after Preferences is built again.
            sharedPreferences = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
            homeHookEnabled = sharedPreferences.getBoolean("LM_LOGCAT_HOME_HOOK", false);
            adbHomeHook = sharedPreferences.getBoolean("LM_USE_ADB_HOME_HOOK", false);
            overlayOnHome = sharedPreferences.getBoolean("LM_USE_OVERLAY_ON_HOME", false);
            shortcutHookEnabled = sharedPreferences.getBoolean("LM_USE_LOGCAT_SHORTCUT_HOOK", false);
            setLocaleOnBoot = sharedPreferences.getBoolean("LM_SET_LOCALE_ON_BOOT", false);
            // Null when no launcher was chosen; startLauncher then does nothing and
            // getActiveLauncher falls back to the default Home.
            chosenLauncher = component("LM_CHOSEN_LAUNCHER", null);
            // This app's own component marks a shortcut button as disabled.
            ComponentName none = new ComponentName(appContext, LauncherStub.class);
            shortcut1App = component("LM_LOGCAT_SHORTCUT1_APP", none);
            shortcut2App = component("LM_LOGCAT_SHORTCUT2_APP", none);
            shortcut3App = component("LM_LOGCAT_SHORTCUT3_APP", none);
            shortcut4App = component("LM_LOGCAT_SHORTCUT4_APP", none);
            // Stored as an index into triggerMap's order; the default 0 is Home Key.
            selectedTrigger = getTriggerName(sharedPreferences.getInt("LM_TRIGGER_METHOD", 0));
            selectedTriggerValue = triggerMap.get(selectedTrigger);
        }

        public static synchronized Preferences getInstance() {
            if (instance == null) {
                instance = new Preferences();
            }
            return instance;
        }

        public static String getTriggerName(int index) {
            // Copies the key set into a list to index it, which relies on triggerMap keeping
            // insertion order; e.g. 2 gives Home Intent.
            return new ArrayList<>(triggerMap.keySet()).get(index);
        }

        /**
         * Stored as ComponentName.flattenToString text; a missing key gives fallback, and text
         * without a "/" gives null from unflattenFromString.
         */
        private ComponentName component(String key, ComponentName fallback) {
            String flat = sharedPreferences.getString(key, null);
            return flat == null ? fallback : ComponentName.unflattenFromString(flat);
        }

        public void putString(String key, String value) {
            // apply writes to disk in the background and returns at once, but later reads of
            // sharedPreferences see the change right away.
            sharedPreferences.edit().putString(key, value).apply();
        }

        public void putBoolean(String key, boolean value) {
            sharedPreferences.edit().putBoolean(key, value).apply();
        }
    }

    /** Launcher, PIN, overscan and the Home button hook. */
    public static final class LauncherSettings {
        private static LauncherSettings instance;
        private static final String PIN_KEY = "LM_PIN";
        /** Log texts that tell shortcut button 1 to 4 was pressed. */
        public static final String[] SHORTCUT_MARKERS = {
                "Shortcut button 1 pressed", "Shortcut button 2 pressed",
                "Shortcut button 3 pressed", "Shortcut button 4 pressed"};
        /** The log reader; one per process, it reads the current settings for each line. */
        private static Thread hookThread;
        public boolean initialized;

        public static synchronized LauncherSettings getInstance() {
            if (instance == null) {
                instance = new LauncherSettings();
            }
            return instance;
        }

        /** Applies the stored language again when set-on-boot is on, as LanguageFragment does. */
        public void init() {
            // Sets initialized even when no language is applied. The locale goes to Retainer as a
            // Serializable extra, and NEW_TASK is needed because the start comes from the
            // application context, not an activity.
            initialized = true;
            Preferences prefs = Preferences.getInstance();
            String language = prefs.sharedPreferences.getString("language", null);
            if (prefs.setLocaleOnBoot && language != null) {
                appContext.startActivity(new Intent(appContext, MainActivity.Retainer.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("locale", Locale.forLanguageTag(language)));
            }
        }

        /** The activities for MAIN + LEANBACK_LAUNCHER, by label, then component. */
        public ArrayList<LauncherEntry> getLaunchers() {
            PackageManager pm = PackageHelper.getInstance().getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            ArrayList<LauncherEntry> launchers = new ArrayList<>();
            for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                launchers.add(new LauncherEntry(info.loadLabel(pm).toString(), info.loadIcon(pm),
                        new ComponentName(info.activityInfo.packageName, info.activityInfo.name)));
            }
            // Sorts by label, and by component (package, then class) for equal labels, so two
            // entries with the same label keep a stable order.
            Collections.sort(launchers, (a, b) -> a.getLabel().equals(b.getLabel())
                    ? a.getComponent().compareTo(b.getComponent()) : a.getLabel().compareTo(b.getLabel()));
            return launchers;
        }

        public boolean isHandlerEnabled() {
            // True only for an explicitly enabled state; the manifest default
            // (COMPONENT_ENABLED_STATE_DEFAULT) counts as not enabled.
            return PackageHelper.getInstance().getPackageManager().getComponentEnabledSetting(
                    new ComponentName(appContext, LMUHandler.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }

        public Drawable getLauncherIcon() {
            return PackageHelper.getInstance().getActiveLauncher().getIcon();
        }

        public String getLauncherName() {
            return PackageHelper.getInstance().getActiveLauncher().getLabel();
        }

        public boolean isPinEnabled() {
            // The PIN counts as set whenever its key is stored, whatever the value.
            return Preferences.getInstance().sharedPreferences.contains(PIN_KEY);
        }

        public boolean checkPin(String pin) {
            // Returns false when no PIN is stored, since equals(null) is false.
            return pin.equals(Preferences.getInstance().sharedPreferences.getString(PIN_KEY, null));
        }

        public void setPin(String pin) {
            Preferences.getInstance().putString(PIN_KEY, pin);
        }

        public void removePin() {
            Preferences.getInstance().sharedPreferences.edit().remove(PIN_KEY).apply();
        }

        /** The step 0..100 that OverscanActivity wrote as "0.%06d" of step * 1250; 0 when unset. */
        public int getOverscanValue() {
            String values = Settings.Global.getString(appContext.getContentResolver(), "overscan_values");
            // Only the first space-separated number is used; e.g. "0.050000" gives 0.05 * 1000000
            // / 1250 = 40, and round absorbs floating-point error in the product.
            return values == null ? 0 : (int) Math.round(Double.parseDouble(values.split(" ")[0]) * 1000000 / 1250);
        }

        /** Hands its argument back unchanged: nothing is decoded. */
        public String decodeString(String s) {
            return s;
        }

        /** Opens the chosen launcher, behind a full-screen overlay and over ADB when set. */
        public void startLauncher() {
            Preferences prefs = Preferences.getInstance();
            final ComponentName launcher = prefs.chosenLauncher;
            if (launcher == null) {
                return;
            }
            final Handler main = new Handler(Looper.getMainLooper());
            final WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            // The black overlay is built only when overlayOnHome is set; hide then removes it, and
            // otherwise does nothing.
            final View overlay = prefs.overlayOnHome ? new View(appContext) : null;
            if (overlay != null) {
                overlay.setBackgroundColor(Color.BLACK);
                // addView is posted to the main thread, and hide always runs there after it,
                // posted or from a main-thread listener event, so removeView never comes before
                // addView.
                main.post(() -> wm.addView(overlay, new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)));
            }
            final Runnable hide = () -> {
                if (overlay != null) {
                    wm.removeView(overlay);
                }
            };
            // Without the ADB hook the launcher is started directly, and hide is posted right
            // behind the add, so the overlay goes at once.
            if (!prefs.adbHomeHook) {
                appContext.startActivity(new Intent(Intent.ACTION_MAIN).setComponent(launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                main.post(hide);
                return;
            }
            // A fresh registry and connection for each call, separate from ShellService; this
            // anonymous listener is the first and only one, so its getKeys supplies the key pair.
            ListenerRegistry registry = new ListenerRegistry();
            ShellConnection connection = new ShellConnection(registry);
            // Events arrive on the main thread, each session ends with one of the four events calling end;
            // the shell closes after "exit".
            registry.addListener(connection, new ConnectionListener() {
                // conn.close marks the connection closed and closes the ADB link; hide needs the
                // main thread, where these callbacks arrive.
                void end(ShellConnection conn) {
                    conn.close();
                    hide.run();
                }

                public void onConnected(ShellConnection conn) {
                    // The trailing exit makes the shell close its stream after am start, so the
                    // reader ends and onClosed calls end; e.g. package p with class c gives "am
                    // start -n p/c".
                    String line = "am start -n " + launcher.flattenToString() + "\nexit\n";
                    // The writer thread started by connect picks these bytes up within about 100
                    // ms.
                    conn.commandQueue.add(line.getBytes(StandardCharsets.UTF_8));
                }

                public void onConnectionFailed(ShellConnection conn) {
                    end(conn);
                }

                public AdbKeys getKeys() {
                    return AdbKeys.getInstance();
                }

                public void onException(ShellConnection conn, IOException e) {
                    end(conn);
                }

                public void onShellBusy(ShellConnection conn) {
                    end(conn);
                }

                public void onOutput(ShellConnection conn, String line) {
                }

                public void onClosed(ShellConnection conn) {
                    end(conn);
                }

                public void onSuStateChanged(ShellConnection conn, ShellConnection.SuState state) {
                }
            });
            // connect blocks until the shell ends, so it runs on its own thread and startLauncher
            // returns at once.
            new Thread(new AdbTask(0, connection)).start();
        }

        /** Starts, once, the thread that watches the device log for the Home and shortcut buttons. */
        public void startHomeHook(Object unused) {
            // The class lock makes the null check and the assignment one step, so concurrent calls
            // start a single thread; hookThread stays set for the life of the process.
            synchronized (LauncherSettings.class) {
                if (hookThread != null) {
                    return;
                }
                hookThread = new Thread(LauncherSettings::readLog);
            }
            // Daemon, so the endless log read doesn't keep the process's VM from exiting.
            hookThread.setDaemon(true);
            hookThread.start();
        }

        private static void readLog() {
            // Reads the output of a logcat process started by this app, line by line; readLine
            // blocks until logcat prints and returns null only when that output ends.
            try (BufferedReader log = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("logcat").getInputStream()))) {
                for (String line; (line = log.readLine()) != null; ) {
                    // Fetched for each line, so a rebuilt Preferences and its static
                    // selectedTriggerValue apply from the next line on.
                    Preferences prefs = Preferences.getInstance();
                    if (prefs.homeHookEnabled && line.contains(Preferences.selectedTriggerValue)) {
                        new LooperThread().start();
                    }
                    if (!prefs.shortcutHookEnabled) {
                        continue;
                    }
                    // Index i pairs with SHORTCUT_MARKERS[i]; e.g. a line containing "Shortcut
                    // button 3 pressed" starts shortcut3App.
                    ComponentName[] apps = {prefs.shortcut1App, prefs.shortcut2App, prefs.shortcut3App, prefs.shortcut4App};
                    for (int i = 0; i < apps.length; i++) {
                        // This app's own component means the button is disabled.
                        if (line.contains(SHORTCUT_MARKERS[i]) && !apps[i].getPackageName().equals(appContext.getPackageName())) {
                            appContext.startActivity(new Intent(Intent.ACTION_MAIN).setComponent(apps[i]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                }
            } catch (IOException e) {
                // Reached when logcat can't be started or read; the thread then ends, and because
                // hookThread stays set, startHomeHook starts no other.
                Log.w("LM_HOOK", e);
            }
        }
    }

    /** Package manager look-ups, strings and toasts. */
    public static final class PackageHelper {
        private static PackageHelper instance;

        public static synchronized PackageHelper getInstance() {
            if (instance == null) {
                instance = new PackageHelper();
            }
            return instance;
        }

        public String getString(int resId) {
            return appContext.getString(resId);
        }

        public PackageManager getPackageManager() {
            return appContext.getPackageManager();
        }

        /** What HOME resolves to now; the chooser (package "android") when nothing is the default. */
        public ComponentName getDefaultHome() {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            // When several Home activities match and none is the default, resolveActivity returns
            // the system chooser itself; a null result is mapped to the same chooser component.
            ResolveInfo info = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null) {
                return new ComponentName("android", "com.android.internal.app.ResolverActivity");
            }
            return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }

        public LauncherEntry getLauncherEntry(ComponentName component) {
            PackageManager pm = getPackageManager();
            try {
                ActivityInfo info = pm.getActivityInfo(component, 0);
                return new LauncherEntry(info.loadLabel(pm).toString(), info.loadIcon(pm), component);
            } catch (PackageManager.NameNotFoundException e) {
                // The chooser or an uninstalled app: its package name and the default icon.
                return new LauncherEntry(component.getPackageName(), pm.getDefaultActivityIcon(), component);
            }
        }

        public LauncherEntry getActiveLauncher() {
            ComponentName chosen = Preferences.getInstance().chosenLauncher;
            // The chosen launcher wins; otherwise whatever HOME resolves to now.
            return getLauncherEntry(chosen != null ? chosen : getDefaultHome());
        }

        public void showToast(String text) {
            // Posted to the main thread, so it can be called from the log reader or ADB threads.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show());
        }
    }
}
