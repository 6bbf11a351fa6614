/*
 * A long click on a script list row opens the fragment's edit dialog for that row's ShellScript.
 */
package listeners;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.amazon.tduk.main.MainActivity;

import shell.ShellScript;

/**
 * Opens the edit dialog for the long-clicked script.
 */
public final class ScriptLongClickListener implements AdapterView.OnItemLongClickListener {
    public final Activity activity;

    public ScriptLongClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ((MainActivity.AdbShellScriptsFragment) activity).showEditDialog((ShellScript) parent.getItemAtPosition(position));
        // Returning true consumes the long press, so no item click follows and the script is not
        // also run.
        return true;
    }
}
