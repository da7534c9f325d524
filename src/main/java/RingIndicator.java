/*
 * Draws a light gray ring of radius 10 around the widget origin, only while the scene view reports
 * it is busy; it reports zero size and no children.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Set;

/**
 * Draws a light gray ring around its origin while the scene view is busy.
 */
public class RingIndicator extends Widget {

    public RingIndicator(String widgetName) {
        super(-1, widgetName);
    }
    
    protected void render(PaintContext ctx) {
        if (!getSceneView().isBusy()) return;
        
    	Graphics2D g2D = ctx.getGraphics();
        
        g2D.setColor(Color.LIGHT_GRAY);
        
        g2D.setStroke(new BasicStroke(2));
        int spinnerRadius = 10;
        // Shifting 10 left doubles it: a 20-pixel oval from -10 to 10.
        g2D.drawOval(-spinnerRadius, -spinnerRadius, spinnerRadius<<1, spinnerRadius<<1);
    }

    
    public int getHeight() {
    	return 0;
    }

    public int getWidth() {
    	return 0;
    }
    
    public void gatherChildren(Set s) {
        // nothing
    }
}
