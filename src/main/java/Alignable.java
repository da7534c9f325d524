import java.awt.AWTEvent;

/**
 * A component that handles the events a {@link ComponentWrapper} forwards to it itself.
 */
public interface Alignable {

    void processEvent(AWTEvent e);
}
