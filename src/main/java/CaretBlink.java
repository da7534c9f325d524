/**
 * The blink clock of the carets the widgets paint themselves (the scene turns Swing's own caret
 * blink off).
 */
public class CaretBlink {

    /** Length of one on or off phase in milliseconds. */
    private static final long PHASE_MILLIS = 500;

    /** True during the phase in which the caret is drawn. */
    public static boolean isVisible() {
        return (System.currentTimeMillis() / PHASE_MILLIS) % 2 == 0;
    }
}
