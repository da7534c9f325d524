import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * An image drawn stretched as a nine-part frame: the source is cut into a 3x3 grid, the corners
 * keep their size, the edges and the middle stretch to fill the box.
 */
public class ImagePiece extends CachedImage {

    /** Images load from the program's image folder. */
    private static ResourceLoader images;

    public ImagePiece(Image image) {
        super(image);
    }

    /** The image of that name; missing art gives the blank placeholder. */
    public static synchronized ImagePiece load(String key) {
        if (images == null)
            images = new DefaultImages();
        return new ImagePiece(images.loadImage(key).getImage());
    }

    /** Draws the frame into the box x, y, w, h, over bg when it is not null. */
    public void draw(Graphics2D g, int x, int y, int w, int h, Color bg, ImageObserver obs) {
        Image img = getImage();
        int sw = img.getWidth(obs), sh = img.getHeight(obs);
        if (sw <= 0 || sh <= 0 || w <= 0 || h <= 0)
            return;
        int cw = Math.min(sw / 3, w / 2), ch = Math.min(sh / 3, h / 2);
        int[] sx = { 0, sw / 3, sw - sw / 3, sw }, sy = { 0, sh / 3, sh - sh / 3, sh };
        int[] dx = { x, x + cw, x + w - cw, x + w }, dy = { y, y + ch, y + h - ch, y + h };
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                if (dx[c + 1] > dx[c] && dy[r + 1] > dy[r])
                    g.drawImage(img, dx[c], dy[r], dx[c + 1], dy[r + 1], sx[c], sy[r], sx[c + 1],
                            sy[r + 1], bg, obs);
    }
}
