import java.awt.Component;

/**
 * Reads the current text of a text widget.
 */
public class ComponentText {

    /**
     * The text of a CaretTextField2, or of the text field or text area a ComponentWrapper holds;
     * null for widgets without text.
     */
    public static String getComponentText(Widget w) {
        if (w instanceof CaretTextField2)
            return ((CaretTextField2)w).getText();
        if (w instanceof ComponentWrapper) {
            Component c = ((ComponentWrapper)w).getComponent();
            if (c instanceof TextComponent2)
                return ((TextComponent2)c).getText();
            if (c instanceof TextAreaScrollPane)
                return ((TextAreaScrollPane)c).getText();
        }
        return null;
    }
}
