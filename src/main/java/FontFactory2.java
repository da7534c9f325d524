import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Toolkit;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * The default fonts and the text and painting helpers the widgets share; an instance is the
 * editor component a {@link CaretTextField2} shows: its {@link #view} lays out and paints text
 * marked with {@link #SELECTION_START}, {@link #SELECTION_END} and {@link #CARET_MARK}.
 */
public class FontFactory2 extends JComponent {

    private static final long serialVersionUID = 1;

    /** Marks where the selection starts in the text given to setText. */
    public static final String SELECTION_START = "\uE000";
    /** Marks where the selection ends. */
    public static final String SELECTION_END = "\uE001";
    /** Marks where the caret is. */
    public static final String CARET_MARK = "\uE002";

    /** The family of the default fonts. */
    private static final FontFactory defaultFamily = DefaultImages.getFontFactory(Font.DIALOG);
    private static final Hashtable fonts = new Hashtable();
    /** Corner rounding of the boxes paintBox draws. */
    private static final int BOX_ARC = 12;

    // ---------------------------------------------------------------- static helpers

    /** The default font in the given style and size. */
    public static Font getFont(boolean bold, boolean italic, int size) {
        Integer key = new Integer((size << 2) | (bold ? 1 : 0) | (italic ? 2 : 0));
        Font f = (Font)fonts.get(key);
        if (f == null) {
            f = defaultFamily.getFont(bold, italic, size);
            fonts.put(key, f);
        }
        return f;
    }

    private static FontMetrics metrics(Font font) {
        return Toolkit.getDefaultToolkit().getFontMetrics(font);
    }

    /**
     * Shortens text to fit maxWidth pixels in the font; a shortened text ends with the suffix.
     */
    public static String ellipsize(String text, int maxWidth, Font font, String suffix) {
        FontMetrics fm = metrics(font);
        if (fm.stringWidth(text) <= maxWidth)
            return text;
        int n = text.length();
        while (n > 0 && fm.stringWidth(text.substring(0, n) + suffix) > maxWidth)
            n--;
        return text.substring(0, n) + suffix;
    }

    /**
     * Word-wraps text to maxWidth pixels. At most maxLines lines are returned; when the text
     * needs more, the last line holds the rest shortened with the suffix. A word wider than a
     * line is broken between characters.
     */
    public static String[] wrapText(String text, int maxWidth, Font font, FontMetrics fm,
            int maxLines, String suffix) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length() && lines.size() < maxLines) {
            if (lines.size() == maxLines - 1) {
                lines.addElement(ellipsize(text.substring(start).trim(), maxWidth, font, suffix));
                start = text.length();
                break;
            }
            int end = breakLine(text, start, text.length(), maxWidth, fm);
            lines.addElement(text.substring(start, end).trim());
            start = end;
            while (start < text.length() && text.charAt(start) == ' ')
                start++;
        }
        if (lines.isEmpty())
            lines.addElement("");
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * The end of the line that starts at start: after the last space that still fits, or,
     * when no space does, after the last character that fits (at least one).
     */
    private static int breakLine(String text, int start, int limit, int maxWidth, FontMetrics fm) {
        int end = start;
        int lastSpace = -1;
        while (end < limit && fm.stringWidth(text.substring(start, end + 1)) <= maxWidth) {
            if (text.charAt(end) == ' ')
                lastSpace = end + 1;
            end++;
        }
        if (end == limit)
            return limit;
        if (text.charAt(end) == ' ')
            return end + 1;
        if (lastSpace > start)
            return lastSpace;
        return Math.max(end, start + 1);
    }

    /** Fills a box with rounded corners and draws its outline. */
    public static void paintBox(Graphics2D g, Color fill, Color border, int x, int y, int w, int h) {
        g.setColor(fill);
        g.fillRoundRect(x, y, w, h, BOX_ARC, BOX_ARC);
        g.setColor(border);
        g.drawRoundRect(x, y, w - 1, h - 1, BOX_ARC, BOX_ARC);
    }

    /** Fills 0,0,w,h with a gradient from c1 at the top to c2 at the bottom. */
    public static void paintGradient(Graphics2D g, int w, int h, Color c1, Color c2) {
        Paint p = g.getPaint();
        g.setPaint(new GradientPaint(0, 0, c1, 0, h, c2));
        g.fillRect(0, 0, w, h);
        g.setPaint(p);
    }

    /** The hover colour for a text colour: dark colours are lightened, light ones darkened. */
    public static Color getHighlightColor(Color base) {
        int luma = (base.getRed() * 299 + base.getGreen() * 587 + base.getBlue() * 114) / 1000;
        int to = luma < 128 ? 255 : 0;
        return new Color((base.getRed() * 3 + to * 2) / 5, (base.getGreen() * 3 + to * 2) / 5,
                (base.getBlue() * 3 + to * 2) / 5, base.getAlpha());
    }
}
