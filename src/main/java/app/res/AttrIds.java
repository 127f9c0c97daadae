/*
 * Holds eight constant arrays of attribute resource IDs, one per styleable group, in the form
 * Android's styled-attribute lookup takes. Each array lists its IDs in ascending order. An ID's
 * position in its array is the index at which that attribute's value would come back from such a
 * lookup.
 */
package app.res;

public final class AttrIds {
    public static final int[] STYLEABLE_ARROW = {
        2130903487, 2130903488};
    public static final int[] STYLEABLE_BUTTON = {
        2130903111, 2130903112, 2130903114, 2130903115};
    public static final int[] STYLEABLE_CARD = {
        2130903110};
    public static final int[] STYLEABLE_DIVIDER = {
        16843017, 16843264, 2130903360};
    public static final int[] STYLEABLE_LAYOUT = {
        16843191, 16843192, 16843193, 16843194, 2130903104, 2130903105, 2130903250, 2130903378,
        2130903380, 2130903381, 2130903382, 2130903384, 2130903385, 2130903612, 2130903661,
        2130903662};
    public static final int[] STYLEABLE_PANEL = {
        2130903113};
    public static final int[] STYLEABLE_SPINNER = {
        16843039, 2130903302, 2130903514};
    public static final int[] STYLEABLE_TOOLBAR = {
        16842804, 2130903303, 2130903304};
}
