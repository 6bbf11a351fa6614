/*
 * Item click on the script list: takes the clicked ShellScript from the adapter and hands its
 * command to a new AdbConnector.
 */
package listeners;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.amazon.tduk.main.AdbConnector;

import shell.ShellScript;

/**
 * Runs the clicked script's command over ADB.
 */
public final class ScriptClickListener implements AdapterView.OnItemClickListener {
    public final Activity activity;

    public ScriptClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Constructing the AdbConnector starts the run; the instance itself is not kept.
        new AdbConnector(activity, ((ShellScript) parent.getItemAtPosition(position)).command);
    }
}
