import java.awt.Graphics;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * Tests points and areas of images against their visible (not fully transparent) pixels.
 */
public class HitTester {

    /** Side of a mask cell in image pixels. */
    public static final int CELL = 4;

    /**
     * A coarse grid of the image: one cell per CELL x CELL pixels, set when at least half of its
     * pixels are visible. Null while the image has no size yet.
     */
    public static CellGrid createMask(CachedImage image) {
        BufferedImage bi = pixels(image.getImage());
        if (bi == null)
            return null;
        int w = bi.getWidth(), h = bi.getHeight();
        CellGrid grid = new CellGrid((h + CELL - 1) / CELL, (w + CELL - 1) / CELL);
        for (int i = 0; i < grid.getCellCount(); i++) {
            int x0 = i % grid.getColumns() * CELL, y0 = i / grid.getColumns() * CELL;
            int visible = 0, count = 0;
            for (int y = y0; y < Math.min(h, y0 + CELL); y++)
                for (int x = x0; x < Math.min(w, x0 + CELL); x++) {
                    count++;
                    if ((bi.getRGB(x, y) >>> 24) != 0)
                        visible++;
                }
            grid.set(i, visible * 2 >= count);
        }
        return grid;
    }

    /** Whether the point (in image pixels) falls on a visible pixel; false for a null image. */
    public static boolean hits(CachedImage image, Point2D p) {
        if (image == null)
            return false;
        BufferedImage bi = pixels(image.getImage());
        int x = (int)Math.floor(p.getX()), y = (int)Math.floor(p.getY());
        return bi != null && x >= 0 && y >= 0 && x < bi.getWidth() && y < bi.getHeight()
                && (bi.getRGB(x, y) >>> 24) != 0;
    }

    /** The image's pixels: the image itself when it is a BufferedImage, else a copy. */
    private static BufferedImage pixels(Image img) {
        if (img instanceof BufferedImage)
            return (BufferedImage)img;
        int w = img == null ? -1 : img.getWidth(null), h = img == null ? -1 : img.getHeight(null);
        if (w <= 0 || h <= 0)
            return null;
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bi;
    }
}
