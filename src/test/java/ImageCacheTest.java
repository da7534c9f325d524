/*
 * Checks CachedImage behaviour that depends on its property table. It covers a colour property
 * that fills the image's translucent runs, a text property drawn over the image, size resolution
 * against a default and a maximum, and duplication. Properties are keyed by StringTable strings
 * and are built by the with helper from pairs of id and value.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** CachedImage properties, fill mask, label overlay, sizes, copies. */
class ImageCacheTest extends LabelTest {

    /** The image with properties as StringTable id, value pairs. */
    static CachedImage with(BufferedImage img, Object... kv) {
        CachedImage c = new CachedImage(img);
        Hashtable p = new Hashtable();
        // Arguments are read two at a time, so an odd-length list fails with an index error, and
        // every id must be an Integer.
        for (int i = 0; i < kv.length; i += 2)
            p.put(StringTable.get(((Integer)kv[i]).intValue()), kv[i + 1]);
        c.setProperties(p);
        return c;
    }

    @Test
    void maskRunsFilled() {
        BufferedImage img = new BufferedImage(12, 4, BufferedImage.TYPE_INT_ARGB);
        // Every column outside the band where x / HitTester.CELL == 1 gets half-transparent white.
        // That band stays fully transparent and splits the image into two runs.
        for (int x = 0; x < 12; x++)
            for (int y = 0; y < 4 && x / HitTester.CELL != 1; y++)
                img.setRGB(x, y, 0x80FFFFFF);
        CachedImage c = with(img, 549, "0000FF");
        // With property 549 set, drawing at double size gives both runs the same opaque colour,
        // with blue 255 and low red. The band's scaled pixel at x 12 stays 0.
        c.init();
        BufferedImage out = new BufferedImage(24, 8, BufferedImage.TYPE_INT_ARGB);
        c.drawScaled(out.getGraphics(), 0, 0, 24, 8, null);
        int p = out.getRGB(3, 3);
        assertTrue(p == out.getRGB(20, 3) && p >>> 24 == 255 && (p & 255) == 255 && (p >> 16 & 255) < 140);
        assertEquals(0, out.getRGB(12, 3));
        out = new BufferedImage(24, 8, BufferedImage.TYPE_INT_ARGB);
        // Without the property, drawAt keeps the original translucent pixel unchanged.
        new CachedImage(img).drawAt(out.getGraphics(), 0, 0, null);
        assertEquals(0x80FFFFFF, out.getRGB(3, 1));
    }

    @Test
    void labelOverlay() {
        BufferedImage out = img(60, 30, Color.GRAY);
        with(out, 494, "Hi").drawAt(out.getGraphics(), 0, 0, null);
        assertEquals(30, box(out, WHITE).getCenterX(), 2);
    }

    @Test
    void sizeResolution() {
        BufferedImage img = img(2, 2, RED);
        // For resolveSize(5, 100): "-30" counts back from 100 to 70, "-300" stops at 0, the
        // Integer 40 is used as is, and no property gives the default 5. The sum is 115.
        assertEquals(70 + 0 + 40 + 5, with(img, 489, "-30").resolveSize(5, 100) + with(img, 489, "-300").resolveSize(5, 100)
                + with(img, 489, Integer.valueOf(40)).resolveSize(5, 100) + with(img).resolveSize(5, 100));
    }

    @Test
    void duplicateAndSameImage() {
        BufferedImage img = img(2, 2, RED);
        // Property 489 is stored as a string, yet getInt reads 3 from the duplicate. The Boolean
        // 567 is not true on the copy, and the copy wraps a different image object.
        CachedImage c = with(img, 489, "3", 567, Boolean.TRUE), d = c.duplicate();
        assertEquals(3, d.getInt(StringTable.get(489)));
        assertTrue(c.getBoolean(StringTable.get(567)) && !d.getBoolean(StringTable.get(567)));
        assertNotSame(img, d.getImage());
        // isSameImage accepts a CachedImage or a raw image on either side, and two wrappers of one
        // image count as the same.
        assertTrue(CachedImage.isSameImage(c, img) && CachedImage.isSameImage(img, c));
        assertTrue(CachedImage.isSameImage(c, new CachedImage(img)) && !CachedImage.isSameImage(c, null));
    }
}
