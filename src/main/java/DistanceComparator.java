/*
 * Orders widgets by the squared distance of their location from a fixed start point, nearest
 * first. Squaring keeps the same order as true distances without a square root; for example,
 * points at (3, 4) and (6, 0) from the start give 25 and 36.
 */
import java.awt.geom.Point2D;
import java.util.Comparator;

public class DistanceComparator implements Comparator {
	
	private final int startX;
	private final int startY;

	public DistanceComparator(final int startX, final int startY) {
		this.startX = startX;
		this.startY = startY;
	}

	public int compare(Object first, Object second) {
	    final Widget o1 = (Widget)first;
	    final Widget o2 = (Widget)second;
	    final double l1 = distanceSquared(o1);
	    final double l2 = distanceSquared(o2);
		return l1<l2?-1:(l1==l2?0:1);
	}

	private final double distanceSquared(final Widget w) {
	    final Point2D c = w.getLocation();
	    final double dx = c.getX() - this.startX;
	    final double dy = c.getY() - this.startY;
	    return dx * dx + dy * dy;
	}

}
