import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollBar;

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

    // ---------------------------------------------------------------- the editor

    /** Lays out and paints the text. */
    public final View view = new View();
    /** The vertical scroll bar of the view. */
    public final Scroller scroller = new Scroller();
    /** Size and colours the view paints with. */
    public final Style style = new Style();

    /** The text without markers, and the marker offsets in it (-1: not in the text). */
    private String text = "";
    private int selStart = -1, selEnd = -1, caret = -1;
    /** The text as of the last view.commit(); a different text sets the changed flag. */
    private String committed = "";
    private boolean changed;
    /** Depth of beginUpdate calls: while above 0, layout and the changed check wait. */
    private int updates;

    /** The font size and colours of the editor text. */
    public static class Style {
        public int fontSize = 12;
        public Color textColor = Color.black;
        /** Colour of the caret and of the selection behind the text. */
        public Color accentColor = Color.red;
    }

    /**
     * Sets the text. The markers in it place the selection and the caret and are not shown.
     *
     * @param append true adds the text after the current one
     * @param keepScroll true keeps the scroll offset, false scrolls to the top
     */
    public void setText(String marked, boolean append, boolean keepScroll) {
        StringBuffer plain = new StringBuffer(append ? text : "");
        int s = append ? selStart : -1, e = append ? selEnd : -1, c = append ? caret : -1;
        for (int i = 0; i < marked.length(); i++) {
            String ch = marked.substring(i, i + 1);
            if (ch.equals(SELECTION_START))
                s = plain.length();
            else if (ch.equals(SELECTION_END))
                e = plain.length();
            else if (ch.equals(CARET_MARK))
                c = plain.length();
            else
                plain.append(ch);
        }
        text = plain.toString();
        // a selection needs both ends
        selStart = e < 0 ? -1 : s;
        selEnd = s < 0 ? -1 : e;
        caret = c;
        if (!keepScroll)
            view.scrollOffset = 0;
        changedText();
    }

    /** The text without markers. */
    public String getText() {
        return text;
    }

    /** Empties the text and scrolls to the top. */
    public void clearText() {
        text = "";
        selStart = selEnd = caret = -1;
        view.scrollOffset = 0;
        changedText();
    }

    public void beginUpdate() {
        updates++;
    }

    /** Ends a batch of changes begun with beginUpdate; the last one lays out the text. */
    public void endUpdate() {
        if (updates > 0)
            updates--;
        changedText();
    }

    private void changedText() {
        if (updates > 0)
            return;
        if (!text.equals(committed))
            changed = true;
        view.refreshLayout();
    }

    /** True once the text differs from the one last committed with view.commit(). */
    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** Lays the text out again after the view got new bounds. */
    public void relayout() {
        view.refreshLayout();
    }

    /** Sets the scroll bar to the view; it is enabled only while the text overflows the view. */
    public void updateScroller() {
        int content = view.getContentHeight();
        int visible = Math.max(0, view.localHeight());
        scroller.updating = true;
        scroller.bar.setValues(view.scrollOffset, visible, 0, Math.max(content, visible));
        scroller.updating = false;
        scroller.bar.setEnabled(content > visible);
    }

    /** Height of the laid out text in pixels. */
    public int getContentHeight() {
        return view.getContentHeight();
    }

    /**
     * The text offset at a point of the view. Above the first line there is no hit (-1); below
     * the last line it is the end of the text. bias true takes the character boundary left of x,
     * false the nearest one.
     */
    public int getOffsetAt(int x, int y, boolean bias) {
        int line = view.lineAt(y);
        if (line < 0)
            return -1;
        if (line >= view.lineCount())
            return text.length();
        int start = view.lineStart(line), end = view.lineEnd(line);
        FontMetrics fm = view.metrics();
        int px = x - View.PAD;
        for (int i = start; i < end; i++) {
            int left = fm.stringWidth(text.substring(start, i));
            int right = fm.stringWidth(text.substring(start, i + 1));
            if (px < (bias ? right : (left + right) / 2))
                return i;
        }
        return end;
    }

    /** The caret moved to the line above, in view coordinates, or null without a caret. */
    public Point getPreviousLinePoint() {
        return linePoint(-1);
    }

    /** The caret moved to the line below, in view coordinates, or null without a caret. */
    public Point getNextLinePoint() {
        return linePoint(1);
    }

    private Point linePoint(int step) {
        if (caret < 0 || caret > text.length())
            return null;
        int line = view.lineOf(caret);
        FontMetrics fm = view.metrics();
        int x = View.PAD + fm.stringWidth(text.substring(view.lineStart(line), caret));
        int lh = fm.getHeight();
        return new Point(x, View.PAD + (line + step) * lh + lh / 2 - view.scrollOffset);
    }

    /** The scroll bar; moving it scrolls the view. */
    public class Scroller implements AdjustmentListener {
        private final JScrollBar bar = new JScrollBar(JScrollBar.VERTICAL);
        private boolean updating;

        Scroller() {
            bar.addAdjustmentListener(this);
        }

        public JScrollBar getScrollBar() {
            return bar;
        }

        public void adjustmentValueChanged(AdjustmentEvent e) {
            if (!updating)
                view.setScrollOffset(bar.getValue());
        }
    }

    /**
     * The laid out text: the lines wrapped to the view's width, the selection behind them and
     * the caret, scrolled vertically by the scroll offset. Layout, offsets and points are in the
     * editor's own (unscaled) units; a view given bounds larger or smaller than the editor's
     * (in device pixels) paints the text scaled by that ratio.
     */
    public class View extends Component {
        private static final long serialVersionUID = 1;
        /** Inset of the text from the view's edges. */
        static final int PAD = 2;
        private int scrollOffset;
        /** Offset at which each line starts. */
        private int[] starts = new int[] {0};

        FontMetrics metrics() {
            return getFontMetrics(FontFactory2.getFont(false, false, style.fontSize));
        }

        /** The view's height over the editor's: the scale the text is painted at. */
        double scale() {
            int h = FontFactory2.this.getHeight();
            return h > 0 && getHeight() > 0 ? getHeight() / (double)h : 1;
        }

        int localWidth() {
            return (int)Math.round(getWidth() / scale());
        }

        int localHeight() {
            return (int)Math.round(getHeight() / scale());
        }

        int lineCount() {
            return starts.length;
        }

        int lineStart(int line) {
            return starts[line];
        }

        /** The last caret offset of a line: before the space or newline it was broken at. */
        int lineEnd(int line) {
            if (line == starts.length - 1)
                return text.length();
            int end = starts[line + 1];
            char ch = text.charAt(end - 1);
            return ch == ' ' || ch == '\n' ? end - 1 : end;
        }

        int lineOf(int offset) {
            int line = 0;
            while (line + 1 < starts.length && starts[line + 1] <= offset)
                line++;
            return line;
        }

        /** The line at a y of the view; negative above the text. */
        int lineAt(int y) {
            return (int)Math.floor((y + scrollOffset - PAD) / (double)metrics().getHeight());
        }

        int getContentHeight() {
            return starts.length * metrics().getHeight() + 2 * PAD;
        }

        public int getScrollOffset() {
            return scrollOffset;
        }

        /** Scrolls the text, within 0 and the height it overflows the view by. */
        public void setScrollOffset(int offset) {
            scrollOffset = Math.max(0, Math.min(offset, getContentHeight() - localHeight()));
        }

        /** Takes the current text as the unchanged one. */
        public void commit() {
            committed = text;
        }

        /** Wraps the text to the width and scrolls the caret line into view. */
        public void refreshLayout() {
            FontMetrics fm = metrics();
            int width = localWidth() - 2 * PAD;
            Vector v = new Vector();
            int start = 0;
            while (true) {
                v.addElement(new Integer(start));
                int nl = text.indexOf('\n', start);
                int limit = nl < 0 ? text.length() : nl;
                int end = width > 0 && start < limit ? breakLine(text, start, limit, width, fm) : limit;
                if (end < limit)
                    start = end;
                else if (nl < 0)
                    break;
                else
                    start = nl + 1;
            }
            starts = new int[v.size()];
            for (int i = 0; i < starts.length; i++)
                starts[i] = ((Integer)v.elementAt(i)).intValue();
            if (caret >= 0 && caret <= text.length()) {
                int lh = fm.getHeight();
                int top = lineOf(caret) * lh;
                if (top < scrollOffset)
                    scrollOffset = top;
                else if (top + lh + 2 * PAD > scrollOffset + localHeight())
                    scrollOffset = top + lh + 2 * PAD - localHeight();
            }
            setScrollOffset(scrollOffset);
        }

        public void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D)g.create();
            g2.scale(scale(), scale());
            g2.setFont(FontFactory2.getFont(false, false, style.fontSize));
            FontMetrics fm = g2.getFontMetrics();
            int lh = fm.getHeight();
            for (int line = 0; line < starts.length; line++) {
                int top = PAD + line * lh - scrollOffset;
                if (top + lh < 0 || top > localHeight())
                    continue;
                int start = starts[line], end = lineEnd(line);
                String s = text.substring(start, end);
                int from = Math.max(selStart, start), to = Math.min(selEnd, end);
                if (selStart >= 0 && from < to) {
                    int x0 = fm.stringWidth(text.substring(start, from));
                    int x1 = fm.stringWidth(text.substring(start, to));
                    g2.setColor(style.accentColor);
                    g2.fillRect(PAD + x0, top, x1 - x0, lh);
                }
                g2.setColor(style.textColor);
                g2.drawString(s, PAD, top + fm.getAscent());
                if (caret >= 0 && caret <= text.length() && lineOf(caret) == line) {
                    int cx = PAD + fm.stringWidth(text.substring(start, caret));
                    g2.setColor(style.accentColor);
                    g2.drawLine(cx, top, cx, top + lh - 1);
                }
            }
            g2.dispose();
        }
    }
}
