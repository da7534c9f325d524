/*
 * Tests Tooltip fading, its arrow, its leader element, timed removal and placement, all painted in
 * a scene through LabelTest helpers. tip reloads the arrow images as solid 12 x 12 squares of four
 * distinct colours, so box can find an arrow by its colour.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Tooltip fade, arrow, leader, timed removal and placement, painted in a scene. */
class TooltipTest extends LabelTest {

    static final Color[] ARROWS = { RED, GREEN, BLUE, MAGENTA };

    static Tooltip tip(int side) {
        // arrowImages is static, so clearing it forces each tip to reload through this loader.
        Tooltip.arrowImages = null;
        Tooltip.loadArrowImages(new DefaultImages() {
            public CachedImage loadImage(String n) {
                // Maps each requested arrow name to one of the four ARROWS colours.
                return ci(12, 12, ARROWS[(Integer.parseInt(n.replaceAll("[<>]", "")) + 32522) / 33]);
            }
        });
        BufferedImage bg = img(30, 30, DARK);
        bg.getGraphics().drawImage(img(24, 24, YELLOW), 3, 3, null);
        return new Tooltip(1, "tip", "Some tip", (byte)side, null, 14, 0, 8, new Rectangle(40, 20), new ImagePiece(bg));
    }

    static Rectangle frame(SceneView s) {
        return box(paint(s), DARK);
    }

    @Test
    void fadeGrowsThenSettles() throws Exception {
        Tooltip t = tip(0);
        long t0 = System.currentTimeMillis();
        t.setFadeTime(1000);
        SceneView s = scene(200, 100);
        add(s, t, 100, 50);
        int h = t.getHeight();
        assertTrue(frame(s).height < h);
        assertNull(box(paint(s), BLACK));
        // The frame should overshoot to h + 10 at h / (h + 10) of the 1000 ms fade; for h = 40
        // that is 800 ms, and by 1050 ms it settles to h.
        Thread.sleep(Math.max(0, t0 + 1000 * h / (h + 10) - System.currentTimeMillis()));
        assertEquals(h + 10, frame(s).height, 3);
        Thread.sleep(Math.max(0, t0 + 1050 - System.currentTimeMillis()));
        assertEquals(h, frame(s).height, 1);
        assertTrue(frame(s).contains(box(paint(s), BLACK)));
    }

    @Test
    void leaderAndTimedRemoval() throws Exception {
        SceneView s = scene(200, 150);
        Tooltip t = tip(2);
        add(s, new ColorBox(0, "a", WHITE, 40, 20), 100, 30);
        t.setGroup("a");
        t.attachTo(s);
        String name = "tip" + StringTable.get(-32538);
        assertSame(t.getLeader(), s.getElement(name));
        assertEquals(name + "a", t.getGroup() + t.getLeader().getGroup());
        // The leader sits below the box, offset by its height 20 plus half the tooltip plus 15.
        assertEquals(new Location(0, 20 + t.getHeight() / 2 + 15), t.getLeader().getLocation());
        Rectangle f = frame(s), arrow = box(paint(s), ARROWS[2]);
        // The arrow ends about 6 pixels below the frame's top and is centred horizontally.
        assertEquals(f.y + 6, arrow.getMaxY(), 1);
        assertEquals(f.getCenterX(), arrow.getCenterX(), 1);
        assertEquals(new Point(100, 30 + 20 + t.getHeight() / 2 + 15), new Point((int)f.getCenterX(), (int)f.getCenterY()));
        t.animate(800);
        Thread.sleep(100);
        assertEquals(DARK.getRGB(), paint(s).getRGB(f.x + 1, f.y + 3));
        Thread.sleep(750);
        paint(s);
        // After 850 ms, past the 800 ms animation, a paint finds the leader removed and the
        // tooltip detached.
        assertTrue(s.getElement(name) == null && t.getSceneView() == null);
        Tooltip u = tip(0);
        u.attachTo(s);
        u.attachTo(null);
        assertTrue(s.getElement(name) == null && u.getSceneView() == null);
    }

    @Test
    void placementPerSideAndValue() {
        Tooltip t = tip(0);
        // Each side is offset by the matching Rectangle dimension plus half the tooltip plus 15:
        // side 0 below, 1 left, 2 above and 3 right.
        int dy = 20 + t.getHeight() / 2 + 15, dx = 40 + t.getWidth() / 2 + 15;
        Point[] want = { new Point(0, dy), new Point(-dx, 0), new Point(0, -dy), new Point(dx, 0) };
        for (int side = 0; side < 4; side++) {
            Point p = new Point();
            tip(side).placeBeside(p);
            assertEquals(want[side], p);
        }
        t.setValue("v");
        assertEquals("v", t.getValue());
        t.setHidden(true);
        // A hidden tooltip reports a null value.
        assertNull(t.getValue());
    }
}
