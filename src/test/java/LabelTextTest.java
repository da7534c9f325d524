/*
 * Paints WrappedLabel and OutlinedLabel in scenes and checks their size, placement and pixels.
 * WrappedLabel breaks lines at '#' and newline, and can shrink its font or wrap to fit a width. It
 * can also draw an outline or a shadow, and reveal its text a character at a time. OutlinedLabel
 * counts between two numbers over time and lays out '#' lines the same way.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** WrappedLabel and OutlinedLabel painted in a scene. */
class LabelTextTest extends LabelTest {

    static WrappedLabel label(String name, String text, Color outline, int wrapWidth) {
        // Arguments in order: name, depth 0, text, size 14, style 0, black text, an optional
        // outline colour and the wrap width.
        return new WrappedLabel(name, 0, text, 14, 0, BLACK, outline, wrapWidth);
    }

    @Test
    void lineSplitting() {
        // '#' and newline both break lines, giving "ab", "wide line", "c" and an empty last line.
        // The label is four line heights tall and as wide as its widest line.
        WrappedLabel l = add(scene(200, 100), label("a", "ab#wide line\nc#", null, -1), 100, 50);
        assertEquals(new Dimension(fm(14).stringWidth("wide line"), 4 * fm(14).getHeight()), new Dimension(l.getWidth(), l.getHeight()));
        assertEquals(100, box(paint(l.getSceneView()), BLACK).getCenterX(), 2);
    }

    @Test
    void wrapAndShrinkLoop() {
        String t = "one two three four";
        WrappedLabel l = label("a", t, null, 60);
        // With a width of 60, the font shrinks to the largest size at which the whole text fits on
        // one line within 60. A width of 0 keeps size 14.
        int size = WrappedLabel.createFont(t, 14, 0, 60, null).getSize();
        assertTrue(fm(size).stringWidth(t) <= 60 && fm(size + 1).stringWidth(t) > 60);
        assertEquals(14, WrappedLabel.createFont(t, 14, 0, 0, null).getSize());
        assertEquals(fm(size).getHeight(), l.getHeight());
        // Wrapping keeps size 14 and instead splits the text into three lines no wider than 60.
        l.setWrap(true, 60);
        assertTrue(l.getWidth() <= 60 && l.getHeight() == 3 * fm(14).getHeight());
    }

    @Test
    void outlineAndShadowAlsoOnRelaidLines() {
        SceneView s = scene(100, 40);
        WrappedLabel l = add(s, label("a", "HH", YELLOW, -1), 50, 20);
        Rectangle text = box(paint(s), BLACK), outline = box(paint(s), YELLOW);
        assertTrue(new Rectangle(50 - l.getWidth() / 2, 20 - l.getHeight() / 2, l.getWidth(), l.getHeight()).contains(text));
        // The outline spreads to the left of and above the black text.
        assertTrue(outline.x < text.x && outline.y < text.y);
        l.setShadow(true);
        BufferedImage img = paint(s);
        // With the shadow on, the yellow copy starts at the same x and ends one row lower.
        assertEquals(box(img, BLACK).x, box(img, YELLOW).x);
        assertEquals(box(img, BLACK).getMaxY() + 1, box(img, YELLOW).getMaxY());
        // the lines of a multi-line label keep the shadow when it lays out again
        s = scene(100, 60);
        WrappedLabel m = add(s, label("b", "HH#HH", YELLOW, -1), 50, 30);
        m.setShadow(true);
        // changeFontName(null) makes the label lay out again, and the shadow must still be drawn
        // on every line afterwards.
        m.changeFontName(null);
        img = paint(s);
        assertEquals(box(img, BLACK).x, box(img, YELLOW).x);
    }

    @Test
    void revealModes() {
        SceneView s = scene(200, 40);
        WrappedLabel left = add(s, label("l", "MMMMMMMM", null, -1), 100, 10), mid = add(s, label("m", "MMMMMMMM", null, -1), 100, 30);
        // Mode 1 reveals from the left edge and mode 2 around the centre.
        left.setScrollMode(1);
        mid.setScrollMode(2);
        // Before the timer runs, nothing is drawn and the label is not displayable.
        assertNull(box(paint(s), BLACK));
        assertFalse(left.isDisplayable());
        // Moving the start back by two and a half character delays shows two characters. The left
        // label's ink starts at its left edge and is two M widths wide; the middle label's ink is
        // centred on x 100.
        left.startTime = mid.startTime = System.currentTimeMillis() - 5 * left.charDelay / 2;
        BufferedImage img = paint(s);
        Rectangle a = box(img.getSubimage(0, 0, 200, 20), BLACK), b = box(img.getSubimage(0, 20, 200, 20), BLACK);
        assertEquals(100 - left.getWidth() / 2, a.x, 2);
        assertEquals(2 * fm(14).stringWidth("M"), a.width, 2);
        assertEquals(100, b.getCenterX(), 2);
        // Expiring the timer reveals the whole text and makes the label displayable.
        left.expireTimer();
        assertEquals(left.getWidth(), box(paint(s), BLACK).width, 2);
        assertTrue(left.isDisplayable());
    }

    @Test
    void drawLabelUnderline() {
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_ARGB);
        PaintContext pc = new PaintContext(img.createGraphics(), null, 0, 0, false, 0L, null, false);
        // The text is drawn centred on x 60 with its top at y 30, and the returned rectangle is
        // its box.
        Rectangle r = WrappedLabel.drawLabelStyled(pc, "Under", 60, 30, 1, 12, false, true, BLACK, YELLOW);
        assertEquals(new Rectangle(60 - r.width / 2, 30, r.width, r.height), r);
        // Across all but the last two columns, row 31 is black and row 32 is yellow; the second
        // row is forced opaque before the difference is taken.
        for (int x = r.x; x < r.x + r.width - 2; x++)
            assertEquals(BLACK.getRGB() - YELLOW.getRGB(), img.getRGB(x, 31) - (img.getRGB(x, 32) | 0xFF000000));
    }

    static OutlinedLabel counter(String name, int from, int to) {
        return new OutlinedLabel(name, 0, from, to, 14, Font.BOLD, BLACK, YELLOW, -1);
    }

    @Test
    void counterDirectionAndStop() throws Exception {
        SceneView s = scene(100, 40);
        // The up counter goes from 8 to 9 and the down counter from 9 to 8; each is compared with
        // a counter fixed at a single value.
        OutlinedLabel up = add(s, counter("up", 8, 9), 30, 20), down = add(s, counter("down", 9, 8), 70, 20);
        paint(s);
        assertArrayEquals(draw(counter("r", 8, 8)), draw(up));
        // Two rounds a little over a second apart: after the first, both counters show their end
        // value, and the second shows they stay there.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(1010);
            paint(s);
            assertArrayEquals(draw(counter("r", 9, 9)), draw(up));
            assertArrayEquals(draw(counter("r", 8, 8)), draw(down));
        }
    }

    @Test
    void counterLinesCentred() {
        OutlinedLabel l = add(scene(100, 60), counter("c", 1, 1), 50, 30);
        // '#' splits the counter's text into two lines, and the ink of the top line is centred on
        // x 50.
        l.setText("i#wide line");
        assertEquals(2 * fm(14).getHeight(), l.getHeight());
        Rectangle top = box(paint(l.getSceneView()).getSubimage(0, 0, 100, 30), BLACK);
        assertEquals(50, top.getCenterX(), 2);
    }
}
