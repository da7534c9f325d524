import javax.swing.Icon;

/**
 * Binds a check box to its two states: the image key and the value of each, and the state it
 * starts in.
 */
public class ToggleItem {

    final CheckBox box;
    private final String onValue, offValue;

    /**
     * @param onKey image key of the checked state
     * @param offKey image key of the unchecked state
     * @param onValue value of the checked state
     * @param offValue value of the unchecked state
     * @param selected whether the box starts checked
     */
    public ToggleItem(CheckBox box, String onKey, String offKey, String onValue, String offValue,
            boolean selected) {
        this.box = box;
        this.onValue = onValue;
        this.offValue = offValue;
        Icon on = box.iconFor(onKey), off = box.iconFor(offKey);
        if (off != null)
            box.setIcon(off);
        if (on != null)
            box.setSelectedIcon(on);
        box.setSelected(selected);
    }
}
