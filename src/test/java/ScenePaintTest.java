/*
 * Paints a SceneView into an ARGB image and reads pixels to check layer order, scaling of the
 * scene to the component, grouping and expiry, alpha handling, timed moves and effects, and row
 * layout. Each test builds a scene with scene(), adds boxes through box(), and reads the result
 * from paint(). Timed tests read the clock on both sides of each sample and accept the whole range
 * between, so scheduling delays do not fail them.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** SceneView painting and motion of real widgets, painted into a BufferedImage. */
class ScenePaintTest {

    /**
     * The scene is made 100 by 100 and then sized to w by h; when the two differ, painting is
     * scaled, as scalesSceneToFitComponent checks.
     */
    static SceneView scene(int w, int h) {
        SceneView s = new SceneView(null, 100, 100);
        s.setSize(w, h);
        return s;
    }

    static BufferedImage paint(SceneView s) {
        // A fresh transparent image, so any pixel that no widget covers reads as 0.
        BufferedImage img = new BufferedImage(s.getWidth(), s.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        s.paint(g);
        g.dispose();
        return img;
    }

    /**
     * The subclass fixes the isTopLayer answer, so boxes of equal depth can be put in either
     * layer; the location sets the 10 by 10 box's centre.
     */
    static ColorBox box(SceneView s, int depth, String name, Color c, int x, int y, boolean top) {
        ColorBox b = new ColorBox(depth, name, c, 10, 10) {
            public boolean isTopLayer() {
                return top;
            }
        };
        b.setLocation(new Location(x, y));
        s.addTop(b);
        return b;
    }

    @Test
    void paintsLayersInDepthOrderAtCentreWithScaleAndAlpha() {
        SceneView s = scene(100, 100);
        box(s, 1, "top", Color.BLUE, 50, 50, true);
        box(s, 1, "base", Color.RED, 50, 50, false);
        box(s, 0, "low", Color.GREEN, 50, 50, false);
        // This location puts the box's centre at 20,20 with scale 2 and alpha 128, as the checks
        // below rely on.
        box(s, 2, "half", Color.RED, 20, 20, false).setLocation(new Location(0, 20, 20, 2f, 0f, 128, false));
        BufferedImage img = paint(s);
        // equal depth: base first, top over it; depth 0 paints below both
        assertEquals(Color.BLUE.getRGB(), img.getRGB(50, 50));
        // The 10 by 10 box centred at 50,50 covers 45..54, so 46 is inside and 44 is just outside.
        assertEquals(Color.BLUE.getRGB(), img.getRGB(46, 46));
        assertEquals(0, img.getRGB(44, 50));
        // scale 2 doubles the box round its centre, alpha 128 blends it
        assertEquals(128, img.getRGB(11, 11) >>> 24, 1);
        assertEquals(0, img.getRGB(9, 20));
    }

    @Test
    void scalesSceneToFitComponent() {
        SceneView s = scene(300, 200);
        box(s, 0, "b", Color.RED, 20, 20, false);
        BufferedImage img = paint(s);
        // The factors are 300/100 = 3 and 200/100 = 2. The box covers 15..24 in the scene, which
        // doubles to 30..49, so 31 is inside and 29 and 51 are outside.
        assertEquals(Color.RED.getRGB(), img.getRGB(31, 31)); // factor 2, the smaller one
        assertEquals(0, img.getRGB(29, 29));
        assertEquals(0, img.getRGB(51, 20));
    }

    @Test
    void groupedWidgetFollowsGroupAndGoesWithItAndExpiredIsRemoved() {
        SceneView s = scene(100, 100);
        ColorBox g = box(s, 0, "g", Color.RED, 30, 30, false);
        ColorBox c = new ColorBox(1, "c", Color.BLUE, 10, 10);
        c.setGroup("g");
        // With a group set, this offset is taken from the group widget's centre.
        c.setLocation(new Location(25, 5));
        s.addTop(c);
        BufferedImage img = paint(s);
        assertEquals(Color.BLUE.getRGB(), img.getRGB(57, 38)); // group centre (30,30) + (25,5)
        // After the group widget is removed and a frame is painted, the member has no scene and
        // cannot be found by name.
        s.removeElement(g);
        paint(s);
        assertNull(c.getSceneView());
        assertNull(s.getElement("c"));

        ColorBox e = box(s, 0, "e", Color.RED, 50, 50, false);
        // A zero-length effect with its last flag set marks the box as expired before any paint;
        // the next paint leaves its pixels empty and drops its name.
        e.addEffect(new PaddedShape(0, 0, true));
        assertTrue(e.isExpired());
        assertEquals(0, paint(s).getRGB(50, 50));
        assertNull(s.getElement("e"));
    }

    @Test
    void alphaIsKeptUnlessGivenAndMinusOneMeans255() {
        SceneView s = scene(100, 100);
        ColorBox b = box(s, 0, "b", Color.RED, 50, 50, false);
        b.addEffect(new PaddedShape(0, 0, false));
        // A two-argument Location gives no alpha, so the 0 set by the effect stays and nothing
        // shows at 40,40.
        b.setLocation(new Location(40, 40));
        assertEquals(0, paint(s).getRGB(40, 40));
        // A row of one widget puts it at 60,60, and full red shows there, so the location from
        // layoutRow brings the alpha back to 255.
        s.layoutRow(Arrays.asList(new Widget[] { b }), 60, 60, 0, 0);
        assertEquals(Color.RED.getRGB(), paint(s).getRGB(60, 60));
    }

    @Test
    void setLocationMovesOverItsTimeWithEasing() throws Exception {
        SceneView s = scene(100, 100);
        ColorBox b = box(s, 0, "b", Color.RED, 0, 0, false);
        // Expected x is the eased fraction of a 1 s span times the 100 px target.
        Location to = new Location(1000, 100, 0, 1f, 0f, -1, false);
        EaseInOutQuad ease = new EaseInOutQuad();
        to.setEasing(ease);
        long t0 = System.nanoTime();
        b.setLocation(to);
        long t1 = System.nanoTime();
        Thread.sleep(300);
        long t2 = System.nanoTime();
        int x = b.getLocation().x;
        long t3 = System.nanoTime();
        assertTrue(b.needsRepaint());
        // The shortest possible elapsed time (t1 to t2) gives the lower bound and the longest (t0
        // to t3) the upper bound, each clamped to 1; one pixel of rounding is allowed either way.
        float lo = ease.ease(Math.min(1f, (t2 - t1) / 1e9f), 0), hi = ease.ease(Math.min(1f, (t3 - t0) / 1e9f), 0);
        assertTrue(x >= 100 * lo - 1 && x <= 100 * hi + 1, x + " not in " + lo + ".." + hi);
        // 1.1 s in all is past the 1 s move, so x has reached 100 and the box asks for no more
        // repaints.
        Thread.sleep(800);
        assertEquals(100, b.getLocation().x);
        assertFalse(b.needsRepaint());
    }

    /** Expected alpha of the fade-in, hold, fade-out frames at t ms. */
    static int fade(long t) {
        // For example, 200 ms gives 255*200/400 = 127, 400..799 holds 255, 1000 ms gives
        // 255*200/400 = 127 again, and from 1200 the value is 0.
        return t < 400 ? (int)(255 * t / 400) : t < 800 ? 255 : t < 1200 ? (int)(255 * (1200 - t) / 400) : 0;
    }

    @Test
    void effectsRunInOrderAndStopMotionFreezes() throws Exception {
        SceneView s = scene(100, 100);
        ColorBox b = box(s, 0, "b", Color.RED, 50, 50, false);
        // Drops the alpha to 0 at once; the three effects queued after it fade in, hold and fade
        // out, each over 400 ms.
        b.addEffect(new PaddedShape(0, 0, false));
        long t0 = System.nanoTime();
        b.addEffect(new PaddedShape(400, 255, false));
        b.addEffect(new PaddedShape(400, 255, false));
        b.addEffect(new PaddedShape(400, 0, true));
        for (int sample : new int[] { 200, 600, 1000 }) {
            Thread.sleep(Math.max(0, sample - (System.nanoTime() - t0) / 1000000));
            // The paint lies somewhere between a and z, so the alpha must fall between the lowest
            // and highest fade value in that window, give or take 2.
            long a = (System.nanoTime() - t0) / 1000000;
            int alpha = paint(s).getRGB(50, 50) >>> 24;
            long z = (System.nanoTime() - t0) / 1000000 + 1;
            int min = 255, max = 0;
            for (long t = a; t <= z; t++) {
                min = Math.min(min, fade(t));
                max = Math.max(max, fade(t));
            }
            assertTrue(alpha >= min - 2 && alpha <= max + 2, alpha + " at " + a + ".." + z);
        }
        // After the last sample at about 1000 ms, this sleep takes the clock past 1200, where the
        // final effect ends and the next paint removes the box.
        Thread.sleep(400);
        paint(s);
        assertNull(b.getSceneView());

        ColorBox c = box(s, 0, "c", Color.RED, 50, 50, false);
        c.addEffect(new PaddedShape(2000, 0, false));
        Thread.sleep(100);
        c.stopMotion();
        int alpha = paint(s).getRGB(50, 50) >>> 24;
        assertFalse(c.needsRepaint());
        Thread.sleep(100);
        assertEquals(alpha, paint(s).getRGB(50, 50) >>> 24);
        // Only about 100 ms of the 2 s fade has run, so the frozen alpha is above 200 but below
        // 255, and a paint 100 ms later returns the same value.
        assertTrue(alpha > 200 && alpha < 255);
    }

    @Test
    void layoutRowPlacesInFourDirectionsAndReflowMovesGroupBelow() {
        SceneView s = scene(100, 100);
        ColorBox a = box(s, 0, "a", Color.RED, 0, 0, false);
        ShapeElement b = new ShapeElement(0, "b", Color.RED, new java.awt.Rectangle(21, 31));
        java.util.List row = Arrays.asList(new Widget[] { a, b });
        // a is 10 wide with a centre at 50, so its edges are 45 and 55; b is 21 by 31 with its
        // centre 10 from its left edge. Right: 55+5 = 60, plus 10 gives 70. Left: 45-5 = 40 is b's
        // right edge, and 40-21+10 = 29. Up: 45-5 = 40 is b's bottom edge, and 40-31+15 = 24.
        // Down: 55+5 = 60, plus 15 gives 75.
        int[][] want = { { 70, 50 }, { 29, 50 }, { 50, 24 }, { 50, 75 } };
        for (int d = 0; d < 4; d++) {
            s.layoutRow(row, 50, 50, d, 5);
            assertEquals(new Location(50, 50), a.getLocation());
            assertEquals(new Location(want[d][0], want[d][1]), b.getLocation(), "direction " + d);
        }

        s.createNamed("g", null);
        ColorBox[] m = new ColorBox[3];
        for (int i = 0; i < 3; i++) {
            m[i] = new ColorBox(0, "m" + i, Color.RED, 10, 10);
            m[i].setGroup("g");
            m[i].setLocation(new Location(0, 10 + 30 * i));
            s.addTop(m[i]);
        }
        // Reflowing from m0 by 15 leaves m0 at y 10 and moves each member below it down 15: 40 to
        // 55 and 70 to 85.
        s.reflow(m[0], 15, false, false);
        assertEquals(10, m[0].getLocation().y);
        assertEquals(55, m[1].getLocation().y);
        assertEquals(85, m[2].getLocation().y);
    }
}
