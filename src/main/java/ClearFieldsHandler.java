/*
 * Empties the text of a wrapped AWT text field or TextComponent2 whenever onNameChange fires for a
 * ComponentWrapper; other widgets and components are left alone and the argument is ignored.
 */
import java.awt.Component;
import java.awt.TextComponent;

public class ClearFieldsHandler extends FilterParserBase {
    
    public void onNameChange(final Widget widget, final String arg) {
        if( widget instanceof ComponentWrapper ) {
            this.clearComponent(((ComponentWrapper)widget).getComponent());
        }
    }
    
    private final void clearComponent(final Component c) {
        if( c instanceof TextComponent ) {
            ((TextComponent)c).setText("");
        } else if( c instanceof TextComponent2 ) {
            ((TextComponent2)c).setText("");
        }
    }
}
