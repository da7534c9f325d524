/**
 * Handler bound to a widget by name; onNameChange gets the widget and the handler's parameters.
 */
public interface NameChangeListener {
	public void onNameChange(Widget item, String params);
}
