/**
 * Quadratic ease in and out: 0.25 maps to 0.125, 0.5 to 0.5, 0.75 to 0.875.
 */
public class EaseInOutQuad implements Location.Easing {

	@Override
	public float ease(float percent, long delta) {
		if (percent < 0.50f) {
			float f = percent * 2;
			return f * f / 2;
		} else {
			float f = 2*(1-percent);
			return 1 - (f * f /2);
		}
	}
	
}
