import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 * Paints the face of a closed drop-down list inside its border: a two-part gradient, the icon of
 * the selected item, its text and the arrow button.
 */
public class DropDownRenderer {

    private DropDownRenderer() {
    }

    /**
     * @param icon the selected item's icon, or null
     * @param view observer of the icon, may be null
     * @param ascent the text height the text is centred by
     * @param shadowColor shadow line between the text and the arrow
     * @param highlightColor light line beside it
     * @param borderWidth width of the border already drawn around the face
     * @param gradient top and bottom colour of the upper half, then of the lower half
     * @param arrowColor colour of the arrow
     */
    public static void draw(Graphics g, int width, int height, CachedImage icon, SceneView view,
            Color textColor, Font font, int ascent, String text, Color shadowColor,
            Color highlightColor, int borderWidth, Color[] gradient, Color arrowColor) {
        Graphics2D g2 = (Graphics2D)g.create();
        try {
            int x = borderWidth, y = borderWidth;
            int w = width - 2 * borderWidth, h = height - 2 * borderWidth;
            g2.setPaint(new GradientPaint(0, y, gradient[0], 0, y + h / 2, gradient[1]));
            g2.fillRect(x, y, w, h / 2);
            g2.setPaint(new GradientPaint(0, y + h / 2, gradient[2], 0, y + h, gradient[3]));
            g2.fillRect(x, y + h / 2, w, h - h / 2);
            int arrowX = width - borderWidth - h;
            g2.setColor(shadowColor);
            g2.drawLine(arrowX, y + 2, arrowX, y + h - 3);
            g2.setColor(highlightColor);
            g2.drawLine(arrowX + 1, y + 2, arrowX + 1, y + h - 3);
            g2.setColor(arrowColor);
            int cx = arrowX + h / 2, cy = y + h / 2, s = Math.max(2, h / 6);
            g2.fillPolygon(new Polygon(new int[] {cx - s, cx + s, cx}, new int[] {cy - s / 2, cy - s / 2, cy + s}, 3));
            int textX = x + 4;
            if (icon != null && icon.getImage() != null) {
                g2.drawImage(icon.getImage(), textX, y + 2, h - 4, h - 4, view);
                textX += h;
            }
            g2.clipRect(x, y, arrowX - x, h);
            g2.setColor(textColor);
            g2.setFont(font);
            g2.drawString(text, textX, y + (h - ascent) / 2 + g2.getFontMetrics().getAscent());
        } finally {
            g2.dispose();
        }
    }
}
