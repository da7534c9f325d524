import java.awt.Font;

/**
 * Fonts of one family in the styles and sizes asked for.
 */
public class FontFactory {

    private final String name;

    public FontFactory(String name) {
        this.name = name;
    }

    public Font getFont(boolean bold, boolean italic, int size) {
        return new Font(name, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), size);
    }
}
