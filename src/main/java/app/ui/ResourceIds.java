/*
 * Holds two public single-element int arrays of fixed attribute values.
 */
package app.ui;

public final class ResourceIds {
    public static final int[] popupStyleAttrs = {2130903396};
    public static final int[] listStyleAttrs = {2130903401};
}
