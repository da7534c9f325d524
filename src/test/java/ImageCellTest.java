/*
 * Paints ImageCell and ShapeElement widgets in small scenes and samples pixels to tell which image
 * was drawn. Mouse events go straight to the SceneView handlers. Each check paints afresh, twice
 * where hover is involved, because hover state settles only over two frames. The states covered
 * are the normal, hover and pressed images, hover shared through setActiveLabel, circle and scaled
 * sizing, hit testing by opaque pixels, and shape fill, outline and hiding.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** ImageCell states, hover ownership, clipping and hit testing, painted in a scene. */
class ImageCellTest extends LabelTest {

    /**
     * Builds a 20 pixel square cell with a red normal image, centred at x and y 20; a pressed
     * image is added only when a colour is given.
     */
    static ImageCell cell(SceneView s, String key, Color hover, Color pressed, int x) {
        return add(s, new ImageCell(0, key, ci(20, 20, RED), ci(20, 20, hover),
                pressed == null ? null : ci(20, 20, pressed), "l"), x, 20);
    }

    /** A hover is claimed in one frame and owned in the next. */
    static Color at(SceneView s, int x) {
        paint(s);
        return new Color(paint(s).getRGB(x, 20));
    }

    @Test
    void normalHoverPressed() {
        SceneView s = scene(100, 40);
        cell(s, "a", GREEN, BLUE, 50);
        assertEquals(RED, at(s, 50));
        s.mouseMoved(ev(s, 50, 20));
        assertEquals(GREEN, at(s, 50));
        // Pressing shows the pressed image in place of the hover one.
        s.mousePressed(ev(s, 50, 20));
        assertEquals(BLUE, at(s, 50));
    }

    @Test
    void hoverOwnershipAndActiveLabel() {
        SceneView s = scene(100, 40);
        ImageCell a = cell(s, "a", GREEN, null, 30);
        cell(s, "b", BLUE, null, 40);
        // Cell c follows the hover state of cell a through its active label, not its own hover
        // state.
        cell(s, "c", YELLOW, null, 80).setActiveLabel(a.getKey());
        s.mouseMoved(ev(s, 22, 20));
        assertEquals(GREEN, at(s, 22));
        assertEquals(YELLOW, at(s, 80));
        // At x 35, cell a (x 20 to 40) and cell b (x 30 to 50) overlap. Cell b takes the hover, so
        // a returns to red, and so does c, which is tied to a.
        s.mouseMoved(ev(s, 35, 20));
        assertEquals(RED, at(s, 25));
        assertEquals(BLUE, at(s, 35));
        assertEquals(RED, at(s, 80));
    }

    @Test
    void circleAndScaled() {
        SceneView s = scene(100, 40);
        BufferedImage tall = img(20, 40, RED);
        // A blue stripe on rows 2 and 3 marks the top of the tall image.
        tall.getGraphics().drawImage(img(20, 2, BLUE), 0, 2, null);
        add(s, new ImageCell(0, new CachedImage(tall), null, null, "l"), 25, 20).setCircleSize(30);
        add(s, new ImageCell(0, new CachedImage(tall), null, null, "l"), 75, 20).setScaledSize(30);
        BufferedImage img = paint(s);
        // Pixel (11, 6) lies inside the circle cell's 30 pixel square but outside its circle, so
        // it stays transparent.
        assertEquals(0, img.getRGB(11, 6));
        assertEquals(RED.getRGB(), img.getRGB(25, 20));
        assertEquals(RED.getRGB(), img.getRGB(61, 20));
        assertEquals(BLUE.getRGB(), img.getRGB(75, 5));
    }

    @Test
    void hitTestOpaquePixels() {
        SceneView s = scene(100, 40);
        BufferedImage half = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        // Only the left half, x 0 to 9, is opaque, so in the scene the opaque part of the cell
        // covers x 40 to 49.
        half.getGraphics().fillRect(0, 0, 10, 20);
        ImageCell c = add(s, new ImageCell(0, "h", new CachedImage(half), ci(20, 20, GREEN), null, "l"), 50, 20);
        assertTrue(c.contains(55, 20));
        c.setHitTestable(true);
        // Once hit testing is on, contains answers false before any paint and follows the opaque
        // pixels only after one.
        assertFalse(c.contains(45, 20));
        paint(s);
        assertTrue(c.contains(45, 20) && !c.contains(55, 20));
    }

    @Test
    void shapeFilledOutlinedAndHiddenByNullColour() {
        SceneView s = scene(100, 40);
        add(s, new ShapeElement(0, "f", GREEN, new Rectangle(20, 20)), 20, 20);
        add(s, new ShapeElement(0, "o", BLUE, new Rectangle(20, 20), true), 50, 20);
        ShapeElement h = add(s, new ShapeElement(0, "h", null, new Rectangle(20, 20)), 80, 20);
        BufferedImage img = paint(s);
        assertEquals(GREEN.getRGB(), img.getRGB(20, 20));
        assertEquals(BLUE.getRGB(), img.getRGB(40, 20));
        // The outlined square has colour on its edge at x 40 but nothing at its centre.
        assertEquals(0, img.getRGB(50, 20));
        // A shape built with a null colour stays hidden after a colour is set, until
        // setHidden(false) is called.
        h.setFillColor(YELLOW);
        assertEquals(0, paint(s).getRGB(80, 20));
        h.setHidden(false);
        assertEquals(YELLOW.getRGB(), paint(s).getRGB(80, 20));
    }
}
