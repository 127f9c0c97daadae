package app.model;

/**
 * One row of a PFL option list: its title, the value text shown beside it, the value id sent to
 * the recorder and whether it is the chosen entry.
 */
public class ListItem {
    public String title;
    public String value = "";
    public int valueId;
    public boolean selected;

    public ListItem(String title) {
        this.title = title;
    }

    public ListItem(String title, int valueId) {
        this.title = title;
        this.valueId = valueId;
    }

    public ListItem(String title, String value) {
        this.title = title;
        this.value = value;
    }
}
