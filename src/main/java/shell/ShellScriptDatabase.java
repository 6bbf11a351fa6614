/*
 * SQLite store for ShellScript rows at schema version 1. getScripts reads every row into new
 * objects. addScript inserts a row and writes the generated id back into the object. updateScript
 * rewrites the row that matches the object's id.
 */
package shell;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Stores the shell commands of the script list in the table shell_data.
 */
public final class ShellScriptDatabase extends SQLiteOpenHelper {
    public static final String TABLE = "shell_data";

    public ShellScriptDatabase(Context context) {
        super(context, "shell_scripts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, command TEXT, run_on_boot INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** All scripts in id order. */
    public ArrayList<ShellScript> getScripts() {
        ArrayList<ShellScript> scripts = new ArrayList<>();
        // The projection order fixes the column indexes read below, from 0 for id to 3 for
        // run_on_boot; try-with-resources closes the cursor even if reading throws.
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"id", "name", "command", "run_on_boot"}, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                ShellScript s = new ShellScript();
                s.id = c.getLong(0);
                s.name = c.getString(1);
                s.command = c.getString(2);
                // run_on_boot is stored as an integer, so any nonzero value reads as true.
                s.runOnBoot = c.getInt(3) != 0;
                scripts.add(s);
            }
        }
        return scripts;
    }

    public void addScript(ShellScript s) {
        // insert returns the new row id, or -1 if the insert fails, and that value is stored in
        // s.id either way.
        s.id = getWritableDatabase().insert(TABLE, null, values(s));
    }

    public void updateScript(ShellScript s) {
        getWritableDatabase().update(TABLE, values(s), "id = ?", new String[]{String.valueOf(s.id)});
    }

    private static ContentValues values(ShellScript s) {
        ContentValues v = new ContentValues();
        v.put("name", s.name);
        v.put("command", s.command);
        // id is never put, so insert lets AUTOINCREMENT assign it and update cannot change it.
        v.put("run_on_boot", s.runOnBoot ? 1 : 0);
        return v;
    }
}
