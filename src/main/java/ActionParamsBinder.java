/*
 * Wires a reaction onto a checkbox when the element's name changes. The listener put on the
 * checkbox's action source looks up a target element by name in the scene. If that target is a
 * drop-down list, it selects the index taken from the parsed parameters, as long as the index is
 * below the list's item count.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

public class ActionParamsBinder
extends FilterParserBase {

  private Map params = null;

  public void onNameChange(final Widget element, final String paramStr) {
    params = FilterParserBase.parseParams(paramStr);
    if(element instanceof ComponentWrapper) {
      final ComponentWrapper componentWrapper = (ComponentWrapper)element;
      if(componentWrapper.getComponent() instanceof CheckBox) {
        final CheckBox cb = (CheckBox)componentWrapper.getComponent();
        if(cb.getActionSource() != null) {
          cb.getActionSource().addActionListener(new ActionListener() {
            private final Widget source = element;
            // Captures the map parsed for this call, so a later name change that reassigns params
            // leaves this listener's arguments unchanged.
            private final Map args = params;
            public void actionPerformed(final ActionEvent e) {
              // Only events whose action command is null are handled.
              if(e.getActionCommand() != null) return;
              final Widget target = source.getSceneView().getElement((String)args.get(StringTable.get(21928)));
              if(target instanceof DropDownList) {
                final DropDownList list = (DropDownList)target;
                final Integer val = args.containsKey(StringTable.get(23916)) ? Integer.valueOf((String)args.get(StringTable.get(23916))) : null;
                if(val != null && val.intValue() < list.getItems().length)
                  list.selectIndex(val.intValue());
              }
            }
          });
        }
      }
    }
  }
}
