/**
 * Callback run after a widget is renamed, given the name it had before.
 */
public interface NameChangeListener {
	public void onNameChange(Widget item, String oldName);
}
