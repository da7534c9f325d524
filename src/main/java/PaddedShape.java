import java.awt.Shape;

/**
 * Location with overloads that fill unset sizes with Integer.MAX_VALUE, multipliers with NaN and
 * priority with Integer.MAX_VALUE.
 */
public class PaddedShape extends Location {
    
    public PaddedShape(final int padding) {
        this(padding, Integer.MAX_VALUE, false);
    }
    
    public PaddedShape(final int padding, final boolean onlySpaceIsHorizontal) {
        this(padding, Integer.MAX_VALUE, onlySpaceIsHorizontal);
    }
    
    public PaddedShape(final int padding, final int priority, final boolean onlySpaceIsHorizontal) {
        this(padding, Integer.MAX_VALUE, Integer.MAX_VALUE, java.lang.Float.NaN, java.lang.Float.NaN, priority, onlySpaceIsHorizontal);
    }
    
    public PaddedShape(final int padding, final int prefferedSize) {
    	// The single padding goes to layoutWidthEx here, with minSize 0.
    	this(0, padding, prefferedSize);
    }
    
    public PaddedShape(final int padding, final int layoutWidthEx, final int prefferedSize) {
        this(padding, layoutWidthEx, prefferedSize, java.lang.Float.NaN, java.lang.Float.NaN, Integer.MAX_VALUE, false);
    }
    
    public PaddedShape(final int minSize, final int layoutWidthEx, final int prefferedSize, final float layoutWidthMulti,
            final float prefferedMulti, final int priority, final boolean onlyInSameRow, final Shape shape) {
        // The one layout multiplier is passed twice, so the UI width multiplier equals it.
        this(minSize, layoutWidthEx, prefferedSize, layoutWidthMulti, layoutWidthMulti, prefferedMulti, priority, onlyInSameRow, shape);
    }
    
    public PaddedShape(final int minSize, final int layoutWidthEx, final int prefferedSize, final float layoutWidthMulti,
            final float uiWidthMulti, final float prefferedMulti, final int priority,
            final boolean onlyInSameRow, final Shape shape) {
        super(minSize, layoutWidthEx, prefferedSize, layoutWidthMulti, uiWidthMulti, prefferedMulti, priority,
                onlyInSameRow, shape);
    }
    
    public PaddedShape(final int minSize, final int layoutWidthEx, final int prefferedSize, final float layoutWidthMulti,
            final float prefferedMulti, final int priority, final boolean onlyInSameRow) {
        // Without a shape argument DEFAULT_SHAPE is used.
        this(minSize, layoutWidthEx, prefferedSize, layoutWidthMulti, prefferedMulti, priority, onlyInSameRow, DEFAULT_SHAPE);
    }

}
