/*
 * Gives access to the PropertyChangeSupport that carries an object's property-change
 * notifications.
 */
import java.beans.PropertyChangeSupport;

public interface ChangeSource {
	public PropertyChangeSupport getChangeSupport();
}
