/*
 * Builds ButtonLabel and FramedLabel widgets from solid-colour images made in the test, places
 * them in scenes, and reads painted pixels and action commands. Button frames are three slices,
 * two caps and a middle, with a different colour set for each state, so one sampled pixel tells
 * which state was drawn. FramedLabel frames come from a static resource loader installed by
 * framed, and every FramedLabel built after it uses that loader.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** ButtonLabel and FramedLabel: frames from images made here, hover, press and click in a scene. */
class LabelFrameTest extends LabelTest {

    /**
     * Left cap 6 wide, middle 4 wide and right cap 6 wide, all 20 high.
     */
    static CachedImage[] three(Color cap, Color middle) {
        return new CachedImage[] { ci(6, 20, cap), ci(4, 20, middle), ci(6, 20, cap) };
    }

    static ButtonLabel button(String name, boolean selected) {
        // Frame sets in order: normal is red and pink, selected is blue and cyan, hover is all
        // green. The button is the bold text width plus 20 wide and 20 high.
        return new ButtonLabel(0, name, "Go", 20, 12, selected, 20, BLACK, null, three(RED, Color.PINK),
                three(BLUE, Color.CYAN), three(GREEN, GREEN), null);
    }

    static int textWidth(String s, int size) {
        // Measures the bold font with antialiasing on and fractional metrics off.
        return (int)FontFactory2.getFont(true, false, size).getStringBounds(s, new FontRenderContext(null, true, false)).getWidth();
    }

    static int at(SceneView s, int x, int y) {
        return paint(s).getRGB(x, y);
    }

    static Vector clicks(SceneView s, int x, int y) {
        // Each call adds another listener to the scene, so earlier listeners keep collecting, but
        // only this call's vector is returned.
        Vector got = new Vector();
        s.addActionListener(e -> got.add(e.getActionCommand()));
        s.mousePressed(ev(s, x, y));
        s.mouseReleased(ev(s, x, y));
        return got;
    }

    @Test
    void buttonFrameTextAndClick() {
        SceneView s = scene(100, 40);
        ButtonLabel b = add(s, button("b", false), 50, 20);
        assertEquals(new Dimension(textWidth("Go", 12) + 20, 20), new Dimension(b.getWidth(), b.getHeight()));
        int x = 50 - b.getWidth() / 2;
        // The sum compares three pixels at once: the left cap at x+1, the middle at x+7 (just past
        // the 6 pixel cap), and the right cap at the last column.
        assertEquals(RED.getRGB() * 2 + Color.PINK.getRGB(), at(s, x + 1, 11) + at(s, x + 7, 11) + at(s, x + b.getWidth() - 1, 11));
        assertEquals("[b]", clicks(s, 50, 20).toString());
        b.setLinked(false);
        // With linking off, the press and release send no action command.
        assertTrue(clicks(s, 50, 20).isEmpty());
    }

    @Test
    void buttonHoverSelectedAndParent() {
        SceneView s = scene(100, 40);
        ButtonLabel b = add(s, button("b", false), 50, 20);
        int x = 50 - b.getWidth() / 2 + 1;
        s.mouseMoved(ev(s, 50, 20));
        assertEquals(GREEN.getRGB(), at(s, x, 11));
        // While the button is hovered, no pixel in the black text colour is painted.
        assertNull(box(paint(s), BLACK));
        b.setSelected(true);
        assertEquals(BLUE.getRGB(), at(s, x, 11));
        b.setSelected(false);
        // A selected child makes its unselected parent paint the selected frame.
        b.addChild(button("c", true));
        assertEquals(BLUE.getRGB(), at(s, x, 11));
    }

    /** Frame parts: centre light grey, the rest dark; the "alt" ones orange, magenta. */
    static FramedLabel framed(Color outline) {
        FramedLabel.setResourceLoader(new DefaultImages() {
            public CachedImage loadImage(String n) {
                // Names containing "alt" get the alternate colours, and names ending in
                // StringTable entry 3729 count as the centre.
                boolean alt = n.contains("alt"), centre = n.endsWith(StringTable.get(3729));
                return ci(8, 8, centre ? (alt ? Color.ORANGE : Color.LIGHT_GRAY) : (alt ? MAGENTA : DARK));
            }
        });
        return new FramedLabel(0, "f", "main", "alt", 30, 4, "Frame", 14, WHITE, outline, "tag");
    }

    @Test
    void nineFrameSizedFromLabel() {
        SceneView s = scene(120, 50);
        FramedLabel f = add(s, framed(BLUE), 60, 25);
        assertEquals(textWidth("Frame", 14) + 16 + 8, f.getWidth());
        BufferedImage img = paint(s);
        Rectangle r = box(img, DARK);
        // The dark frame's width plus height equals the label width plus 30, within one pixel. The
        // centre slice starts past the 8 pixel corner, so the pixel at x+9, y+9 is light grey.
        assertEquals(f.getWidth() + 30, r.width + r.height, 1);
        assertEquals(Color.LIGHT_GRAY.getRGB(), img.getRGB(r.x + 9, r.y + 9));
        assertTrue(r.contains(box(img, WHITE)) && r.contains(box(img, BLUE)));
    }

    @Test
    void frameHoverPressAndClick() {
        SceneView s = scene(120, 50);
        FramedLabel f = add(s, framed(null), 60, 25);
        int x = 60 - f.getWidth() / 2 + 1;
        s.mouseMoved(ev(s, 60, 25));
        // Hovering switches to the alt parts, which shows as magenta on the edge.
        assertEquals(MAGENTA.getRGB(), at(s, x, 10));
        s.mousePressed(ev(s, 60, 25));
        // While pressed, the frame is drawn lower: row 10 is empty and row 12 is magenta.
        assertEquals(0, at(s, x, 10));
        assertEquals(MAGENTA.getRGB(), at(s, x, 12));
        assertEquals("[tag]", clicks(s, 60, 25).toString());
        // With no tag, the click sends no command.
        f.setTag(null);
        assertTrue(clicks(s, 60, 25).isEmpty());
    }
}
