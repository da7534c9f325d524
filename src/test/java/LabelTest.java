/*
 * Static helpers shared by the label, tooltip and image tests: creating scenes, placing widgets,
 * painting through ScenePaintTest, making solid images, finding a colour's bounding box, building
 * mouse events, getting font metrics and painting a single widget on its own. None of them keeps
 * state between tests.
 */
import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/** Scene and pixel helpers of the label, tooltip and image tests. */
abstract class LabelTest {

    static final Color BLACK = Color.BLACK, WHITE = Color.WHITE, RED = Color.RED, GREEN = Color.GREEN,
            BLUE = Color.BLUE, YELLOW = Color.YELLOW, DARK = Color.DARK_GRAY, MAGENTA = Color.MAGENTA;

    static SceneView scene(int w, int h) {
        SceneView s = new SceneView(null, w, h);
        s.setSize(w, h);
        return s;
    }

    static <T extends Widget> T add(SceneView s, T w, int x, int y) {
        // The tests treat this location as the widget's centre and find edges as x minus half the
        // width.
        w.setLocation(new Location(x, y));
        s.addTop(w);
        return w;
    }

    static BufferedImage paint(SceneView s) {
        return ScenePaintTest.paint(s);
    }

    static BufferedImage img(int w, int h, Color c) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = b.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        return b;
    }

    static CachedImage ci(int w, int h, Color c) {
        return new CachedImage(img(w, h, c));
    }

    /** Bounding box of the pixels of that colour, or null. */
    static Rectangle box(BufferedImage img, Color c) {
        Rectangle r = null;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getRGB(x, y);
                // A pixel matches when it is not fully transparent and its RGB equals the
                // colour's, ignoring alpha; the box grows by one-pixel unions.
                if (p >>> 24 != 0 && ((p ^ c.getRGB()) & 0xFFFFFF) == 0)
                    r = r == null ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
            }
        return r;
    }

    static MouseEvent ev(SceneView s, int x, int y) {
        // Builds a button-1 event with id 0 and time 0, to be passed straight to the scene's mouse
        // handlers.
        return new MouseEvent(s, 0, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
    }

    static FontMetrics fm(int size) {
        // Returns metrics for the plain font, while LabelFrameTest.textWidth measures the bold
        // one.
        return Toolkit.getDefaultToolkit().getFontMetrics(FontFactory2.getFont(false, false, size));
    }

    static int[] draw(Widget w) {
        BufferedImage img = new BufferedImage(w.getWidth(), w.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // Renders the widget alone into an image of its own size and returns its pixels row by
        // row, so that two widgets can be compared with assertArrayEquals.
        w.render(new PaintContext(img.createGraphics(), null, Integer.MIN_VALUE, 0, false, 0L, null, false));
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }
}
