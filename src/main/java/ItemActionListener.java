/**
 * Callback run with the widget on which an action occurred.
 */
public interface ItemActionListener {
	public void onAction(Widget item);
}
