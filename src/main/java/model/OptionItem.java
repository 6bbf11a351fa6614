/*
 * Immutable pair of a display label and the int value it stands for.
 */
package model;

/** A label shown for a settings value. */
public class OptionItem {
    public final String label;
    public final int value;

    public OptionItem(String label, int value) {
        this.label = label;
        this.value = value;
    }
}
