/*
 * Save button of the script edit dialog. It copies the three fields into a ShellScript, then
 * inserts it or updates its row by id. Finally it reloads the adapter from the database and
 * dismisses the dialog.
 */
package listeners;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.amazon.tduk.main.MainActivity;

import shell.ShellScript;

/**
 * Saves the edit dialog: adds a new script (item null) or updates the edited one, then reloads
 * the list and closes the dialog.
 */
public final class ScriptSaveListener implements View.OnClickListener {
    public final MainActivity.AdbShellScriptsFragment activity;
    public final ShellScript item;
    public final EditText nameField;
    public final EditText commandField;
    public final CheckBox checkBox;
    public final androidx.appcompat.app.AlertDialog dialog;

    public ScriptSaveListener(MainActivity.AdbShellScriptsFragment activity, ShellScript item, EditText nameField,
                              EditText commandField, CheckBox checkBox, androidx.appcompat.app.AlertDialog dialog) {
        this.activity = activity;
        this.item = item;
        this.nameField = nameField;
        this.commandField = commandField;
        this.checkBox = checkBox;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // An existing item is changed in place, so it keeps the id that the update matches on; a
        // new script gets its id from addScript.
        ShellScript script = item != null ? item : new ShellScript();
        script.name = nameField.getText().toString();
        script.command = commandField.getText().toString();
        script.runOnBoot = checkBox.isChecked();
        if (item == null)
            activity.shellDatabase.addScript(script);
        else
            activity.shellDatabase.updateScript(script);
        // Clearing and refilling from getScripts shows the rows in id order, including any id just
        // assigned, instead of patching the list by hand.
        activity.adapter.clear();
        activity.adapter.addAll(activity.shellDatabase.getScripts());
        dialog.dismiss();
    }
}
