/*
 * List adapter that shows each ShellScript on a two-line platform row, with the name on the first
 * line and the command on the second.
 */
package shell;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the script list: the name above the command.
 */
public final class ShellScriptAdapter extends ArrayAdapter<ShellScript> {

    public ShellScriptAdapter(Activity activity, ArrayList<ShellScript> scripts) {
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, scripts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or recycles the row and writes the item's toString into text1;
        // that text is then overwritten with the name.
        View row = super.getView(position, convertView, parent);
        ShellScript item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.name);
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.command);
        return row;
    }
}
