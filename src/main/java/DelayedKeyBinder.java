/*
 * On a name change, parses the parameter string and stores it, with the stage's session, in fields
 * the listener reads later. It then attaches a DelayedKeyListener, either as delegate of a caret
 * text field or as key listener on the view inside a scrolling text area. Other widgets get no
 * listener.
 */
import java.awt.Component;
import java.util.Map;

/**
 * Attaches a DelayedKeyListener that sends the typed text after a pause; the mode defaults to 4.
 */
public class DelayedKeyBinder
extends FilterParserBase {

  Map params = null;
  String lastValue = null;
  ResourceLoader session = null;

  public void onNameChange(final Widget element, final String paramStr) {
    params = FilterParserBase.parseParams(paramStr);
    session = element.getSceneView().getStage();
    // A mode value that is not a valid short throws NumberFormatException here.
    final short mode = params.containsKey(StringTable.get(23974)) ? Short.valueOf((String)params.get(StringTable.get(23974))).shortValue() : (short)4;
    final DelayedKeyListener listener = new DelayedKeyListener(this, element, mode);
    if(element instanceof CaretTextField2) {
      ((CaretTextField2)element).setDelegate(listener);
    } else if(element instanceof ComponentWrapper) {
      final Component c2 = ((ComponentWrapper)element).getComponent();
      if(c2 instanceof TextAreaScrollPane) {
        final TextAreaScrollPane scrollPane = (TextAreaScrollPane)c2;
        scrollPane.getViewport().getView().addKeyListener(listener);
      }
    }
  }
}
