/*
 * Paints one Shape in its fill color, stroked when outline is set and filled otherwise. Its size
 * is the width and height of the shape's integer bounding box, taken once in the constructor, and
 * getValue returns the optional name.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Set;

/**
 * Draws a shape, filled or outlined.  A null fill color hides it.
 */
public class ShapeElement extends Widget {

	private final String name;
	private Color fillColor;
	private final int width;
	private final int height;
	private final Shape shape;
	private final boolean outline;

	/**
	 * setFillColor never clears this, so a shape built with a null color stays hidden until
	 * setHidden(false).
	 */
	private boolean hidden = false;
	
	
	public ShapeElement(int z, String widgetName, Color fillColor, Shape shape) {
		this(z, widgetName, fillColor, shape, false);
	}
	
	public ShapeElement(int z, String widgetName, Color fillColor, Shape shape, boolean outline) {
		this(z, widgetName, fillColor, shape, outline, null);
	}
	
	public ShapeElement(int z, String widgetName, Color fillColor, Shape shape, boolean outline, String name) {
		super(z, widgetName);
		this.fillColor = fillColor;
		this.shape = shape;
		// Only the box's size is kept, not its position.
		Rectangle b = shape.getBounds();
		this.width = b.width;
		this.height = b.height;
		this.outline = outline;
		this.name = name;

		if (fillColor == null) {
			this.hidden = true;
		}
	}
	
	public void setHidden(boolean state) {
		this.hidden = state;
	}
	
	protected void render(PaintContext ctx) {
		if (this.hidden) return;
		Graphics2D g2D = ctx.getGraphics();
		
		g2D.setColor(this.fillColor);
		if (this.outline) g2D.draw(this.shape);
		else g2D.fill(this.shape);
	}

	public int getHeight() {
		return this.height;
	}

	public int getWidth() {
		return this.width;
	}
	
	public final Object getValue() {
		return this.name;
	}
    
    public void setFillColor(Color c) {
        this.fillColor = c;
    }
    
    public void gatherChildren(Set children) { }
}
