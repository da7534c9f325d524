import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * A key frame of a widget: its centre (x, y), reached over {@link #time} milliseconds, with
 * scale, rotation and alpha. Integer.MAX_VALUE and NaN mean "keep the current value"; an alpha of
 * -1 counts as 255. With {@link #expire} the widget is removed when this frame ends.
 */
public class Location extends Point {

    /** Shape used when none is given. */
    public static final Shape DEFAULT_SHAPE = new Rectangle();

    /** Easing of the move to a location: maps progress 0..1 to eased progress. */
    public interface Easing {
        float ease(float percent, long delta);
    }

    public final int time;
    public final float scaleX;
    public final float scaleY;
    public final float rotation;
    public final int alpha;
    public final boolean expire;
    public final Shape shape;
    private Easing easing;

    public Location(int x, int y) {
        this(0, x, y, java.lang.Float.NaN, java.lang.Float.NaN, Integer.MAX_VALUE, false);
    }

    public Location(int time, int x, int y, float scale, float rotation, int alpha, boolean expire) {
        this(time, x, y, scale, scale, rotation, alpha, expire, DEFAULT_SHAPE);
    }

    public Location(int time, int x, int y, float scaleX, float scaleY, float rotation, int alpha,
            boolean expire, Shape shape) {
        super(x, y);
        this.time = time;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotation = rotation;
        this.alpha = alpha;
        this.expire = expire;
        this.shape = shape;
    }

    public void setEasing(Easing easing) {
        this.easing = easing;
    }

    public Easing getEasing() {
        return easing;
    }
}
