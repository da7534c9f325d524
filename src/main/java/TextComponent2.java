import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyListener;

/**
 * A single-line text component the scene shows: its text, the Component members its users call,
 * the mask character, the alignment and the pattern typed text must match.
 */
public interface TextComponent2 {

    void setText(String t);

    String getText();

    void setFont(Font f);

    Font getFont();

    void setForeground(Color c);

    Color getForeground();

    void setBackground(Color c);

    void addKeyListener(KeyListener l);

    int getWidth();

    int getHeight();

    void setSize(int width, int height);

    void paint(Graphics g);

    /** Shows each character as echoChar; the NUL char shows the text itself. */
    void setMaskChar(char echoChar);

    void setAlignmentX(float alignmentX);

    /** Text that does not match the regex falls back to the last text that did. */
    void setPattern(String regex);
}
