/*
 * Immutable value that pairs an installed activity's display label and icon with its
 * ComponentName. The component is what identifies the entry: lookups in the launcher list match on
 * getComponent.
 */
package model;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/** An installed activity that can be opened as launcher or shortcut app. */
public class LauncherEntry {
    private final String label;
    private final Drawable icon;
    private final ComponentName component;

    public LauncherEntry(String label, Drawable icon, ComponentName component) {
        this.label = label;
        this.icon = icon;
        this.component = component;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public ComponentName getComponent() {
        return component;
    }
}
