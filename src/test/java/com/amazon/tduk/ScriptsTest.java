/*
 * Tests stored shell scripts and the paths that run them. AdbShellScriptsFragment, built here as
 * an activity, adds, edits, runs, clears and pins scripts, and ShellScriptDatabase is read back to
 * check what was kept. The Retainer restarts MainActivity for a locale extra and opens the list
 * with no extras. For exec_shell it starts a service only when the text matches a stored command
 * or the boot script. The boot and package broadcasts are sent through the app to check what they
 * start or toast.
 */
package com.amazon.tduk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.amazon.tduk.adblnk.ShellService;
import com.amazon.tduk.launcher.LMUHandler;
import com.amazon.tduk.main.MainActivity;
import com.amazon.tduk.utils.BaseClass;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import shell.ShellScript;
import shell.ShellScriptDatabase;

public class ScriptsTest extends ScreenHarness {
    private List<ShellScript> stored() {
        // Each read opens its own database and closes it through try-with-resources, so it sees
        // what the app committed and holds no handle between steps.
        try (ShellScriptDatabase db = new ShellScriptDatabase(app)) {
            return db.getScripts();
        }
    }

    private void store(String name, String command, boolean boot) {
        ShellScript s = new ShellScript();
        s.name = name;
        s.command = command;
        s.runOnBoot = boot;
        try (ShellScriptDatabase db = new ShellScriptDatabase(app)) {
            db.addScript(s);
        }
    }

    /** Fills the open edit dialog and saves it. */
    private static void save(String name, String command, boolean boot) {
        // Fills the most recent dialog, which must be the edit dialog the caller just opened.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.lv_item_name)).setText(name);
        ((EditText) d.findViewById(R.id.lv_item_command)).setText(command);
        ((CheckBox) d.findViewById(R.id.lv_item_exec_cb)).setChecked(boot);
        d.findViewById(R.id.lv_edit_save).performClick();
        assertFalse(d.isShowing());
    }

    private static MainActivity.AdbShellScriptsFragment openList() {
        return Robolectric.buildActivity(MainActivity.AdbShellScriptsFragment.class).setup().get();
    }

    private Activity retain(Intent extras) {
        // The Retainer finishes on create in every case, so the tests read what it started from
        // its shadow after setup.
        Activity retainer = Robolectric.buildActivity(MainActivity.Retainer.class, extras.setClass(app, MainActivity.Retainer.class)).setup().get();
        assertTrue(retainer.isFinishing());
        return retainer;
    }

    private Intent exec(String script) {
        // Returns the service the Retainer started for this script, or null when it started none.
        return shadowOf(retain(new Intent().putExtra("exec_shell", script))).getNextStartedService();
    }

    @Test
    public void scriptListAddsEditsRunsAndPins() throws Exception {
        MainActivity.AdbShellScriptsFragment list = openList();
        shadowOf(list).clickMenuItem(R.id.menu_add);
        save("Files", "ls /sdcard", true);
        ShellScript added = stored().get(0);
        assertEquals("Files", added.name);
        assertEquals("ls /sdcard", added.command);
        assertTrue(added.runOnBoot);
        assertEquals(1, list.adapter.getCount());

        ListView lv = list.findViewById(R.id.adb_listView);
        // A long-click on position 0 opens the edit dialog filled from the stored script; saving
        // updates that script under the same id instead of adding one.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("ls /sdcard", ((EditText) d.findViewById(R.id.lv_item_command)).getText().toString());
        assertTrue(((CheckBox) d.findViewById(R.id.lv_item_exec_cb)).isChecked());
        save("Data", "ls /data", false);
        List<ShellScript> now = stored();
        assertEquals(1, now.size());
        assertEquals(added.id, now.get(0).id);
        assertEquals("ls /data", now.get(0).command);
        assertFalse(now.get(0).runOnBoot);
        assertEquals("Data", list.adapter.getItem(0).name);

        lv.performItemClick(null, 0, 0);
        // A plain click runs the command over ADB; the script line is sent first and exit after
        // it.
        waitFor(() -> device.commands().contains("exit"));
        assertEquals("ls /data", device.commands().get(0));

        shadowOf(list).clickMenuItem(R.id.menu_shortcut);
        assertEquals(list.getString(R.string.creating_shortcut), ShadowToast.getTextOfLatestToast());
        // menu_shortcut toasts and pins a shortcut with the id LM_WOLF_ADB_LIST.
        assertEquals("LM_WOLF_ADB_LIST", app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
    }

    @Test
    public void clearAllEmptiesListAndRestartsIds() {
        store("a", "echo a", false);
        store("b", "echo b", true);
        MainActivity.AdbShellScriptsFragment list = openList();
        assertEquals(2, list.adapter.getCount());
        // menu_remove empties both the list and the table, and the next added script gets id 1
        // again.
        shadowOf(list).clickMenuItem(R.id.menu_remove);
        assertEquals(0, list.adapter.getCount());
        assertTrue(stored().isEmpty());
        shadowOf(list).clickMenuItem(R.id.menu_add);
        save("c", "echo c", false);
        assertEquals(1, stored().get(0).id);
        assertEquals(1, list.adapter.getCount());
    }

    @Test
    public void retainerRestartsMainOrOpensList() {
        // A locale extra makes the Retainer restart MainActivity; an intent with no extras opens
        // the script list.
        Activity retainer = retain(new Intent().putExtra("locale", Locale.FRANCE));
        assertEquals(MainActivity.class.getName(), shadowOf(retainer).getNextStartedActivity().getComponent().getClassName());
        retainer = retain(new Intent());
        assertEquals(MainActivity.AdbShellScriptsFragment.class.getName(), shadowOf(retainer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void retainerRunsOnlyStoredScripts() {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ShellService.class));
        store("A", "echo A", true);
        store("B", "echo B", false);
        store("C", "echo C", true);
        // Accepted: one stored command with or without a single trailing newline, and the boot
        // script built from the runOnBoot scripts in stored order, each line ending in a newline.
        // Refused: unknown text, an extra blank line, the boot lines reordered, a non-boot command
        // added, or a missing final newline.
        String[] run = {"echo B", "echo B\n", "echo A\necho C\n", "echo A\n"};
        String[] dropped = {"echo X", "echo B\n\n", "echo C\necho A\n", "echo A\necho B\necho C\n", "echo A\necho C"};
        for (String s : run)
            assertTrue(s, exec(s) != null);
        for (String s : dropped)
            assertNull(s, exec(s));
        // Clearing every runOnBoot flag leaves no boot commands.
        try (ShellScriptDatabase db = new ShellScriptDatabase(app)) {
            for (ShellScript s : db.getScripts()) {
                s.runOnBoot = false;
                db.updateScript(s);
            }
        }
        // no boot commands: the empty boot script matches nothing
        for (String s : new String[]{"", "echo A\necho C\n"})
            assertNull(s, exec(s));
    }

    @Test
    public void bootRunsInitAndBootScriptThroughRetainer() throws Exception {
        store("A", "echo A", true);
        store("B", "echo B", false);
        store("C", "echo C", true);
        // With locale-on-boot set and "fr-FR" saved, the boot broadcast starts two activities. The
        // first is the Retainer carrying the boot script of A and C in stored order; the second
        // carries Locale.FRANCE.
        BaseClass.Preferences.getInstance().setLocaleOnBoot = true;
        BaseClass.Preferences.getInstance().putString("language", "fr-FR");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent boot = shadowOf(app).getNextStartedActivity();
        assertEquals(Locale.FRANCE, shadowOf(app).getNextStartedActivity().getSerializableExtra("locale"));
        assertEquals(MainActivity.Retainer.class.getName(), boot.getComponent().getClassName());
        assertEquals("echo A\necho C\n", boot.getStringExtra("exec_shell"));
        retain(boot);
        waitFor(() -> device.commands().contains("exit"));
        // Running the Retainer on that intent sends both boot lines over ADB in order before exit.
        assertEquals(List.of("echo A", "echo C"), device.commands().subList(0, 2));
    }

    @Test
    public void packageChangeToastsOnlyWhenHomeFallsToChooser() {
        // Robolectric joins the manifest's filters into one without the "package" scheme: no data Uri here.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED);
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED);
        app.sendBroadcast(added);
        idle();
        assertEquals(app.getString(R.string.toast_custom_launcher_cleared), ShadowToast.getTextOfLatestToast());

        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, LMUHandler.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        home(new ComponentName("android", "com.android.internal.app.ResolverActivity"), 10);
        app.sendBroadcast(removed);
        idle();
        assertEquals(app.getString(R.string.toast_lm_handler_cleared), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A second home activity at priority 20 ranks above the first, and after that neither
        // broadcast toasts.
        home(new ComponentName("com.example.launcher", "com.example.launcher.Home"), 20);
        app.sendBroadcast(added);
        app.sendBroadcast(removed);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * Registers an activity with a MAIN, HOME and DEFAULT filter at the given priority, so it
     * resolves the home intent; a higher priority ranks first.
     */
    private void home(ComponentName component, int priority) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.setPriority(priority);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
