import java.awt.Color;
import java.awt.Rectangle;

/**
 * A box of one colour and the given size.
 */
public class ColorBox extends ShapeElement {

    public ColorBox(int z, String widgetName, Color color, int width, int height) {
        super(z, widgetName, color, new Rectangle(width, height));
    }
}
