import java.util.Hashtable;

/**
 * Binds a widget so that its action (Widget.activate, which a click on a checkbox reaches) activates
 * the field named by the parameter that names the target widget.
 */
public class FieldActionHandler extends FilterParserBase implements ItemActionListener {

    /** widget -> name of the field its action activates */
    private final Hashtable targets = new Hashtable();

    public void onNameChange(Widget element, String params) {
        targets.put(element, parseParams(params).get(StringTable.get(21928)));
        element.setActionListener(this);
    }

    public void onAction(Widget item) {
        Widget field = item.getSceneView().getElement((String)targets.get(item));
        if (field != null)
            field.activate();
    }
}
