/**
 * Something that can be asked for a new frame.
 */
public interface Drawable {
    public void repaint();
}
