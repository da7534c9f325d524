import java.awt.Shape;

/**
 * Location with overloads that keep the unset coordinates and alpha (Integer.MAX_VALUE) and the
 * unset scale and rotation (NaN).
 */
public class PaddedShape extends Location {
    
    public PaddedShape(final int time) {
        this(time, Integer.MAX_VALUE, false);
    }
    
    public PaddedShape(final int time, final boolean expire) {
        this(time, Integer.MAX_VALUE, expire);
    }
    
    public PaddedShape(final int time, final int alpha, final boolean expire) {
        this(time, Integer.MAX_VALUE, Integer.MAX_VALUE, java.lang.Float.NaN, java.lang.Float.NaN, alpha, expire);
    }
    
    public PaddedShape(final int x, final int y) {
    	// The position is taken at once, with time 0.
    	this(0, x, y);
    }
    
    public PaddedShape(final int time, final int x, final int y) {
        this(time, x, y, java.lang.Float.NaN, java.lang.Float.NaN, Integer.MAX_VALUE, false);
    }
    
    public PaddedShape(final int time, final int x, final int y, final float scale,
            final float rotation, final int alpha, final boolean expire, final Shape shape) {
        // The one scale is passed twice, so the vertical scale equals the horizontal one.
        this(time, x, y, scale, scale, rotation, alpha, expire, shape);
    }
    
    public PaddedShape(final int time, final int x, final int y, final float scaleX,
            final float scaleY, final float rotation, final int alpha,
            final boolean expire, final Shape shape) {
        super(time, x, y, scaleX, scaleY, rotation, alpha,
                expire, shape);
    }
    
    public PaddedShape(final int time, final int x, final int y, final float scale,
            final float rotation, final int alpha, final boolean expire) {
        // Without a shape argument DEFAULT_SHAPE is used.
        this(time, x, y, scale, rotation, alpha, expire, DEFAULT_SHAPE);
    }

}
