import javax.swing.ButtonGroup;

/**
 * Check boxes of which at most one is checked: checking one unchecks the others.
 */
public class ToggleGroup extends ButtonGroup {

    public void add(ToggleItem item) {
        add(item.box);
    }
}
