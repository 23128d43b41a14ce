/*
 * bezier stand-in: a small working replacement written for this project from its one caller
 * (BalloonCityScene's popped-balloon flight and BalloonFactory.BalloonView.setBezierLocationXy).
 */
package bezier.curve;

/**
 * A point of a {@link bezier.animation.BezierPath}, and the value the path's evaluator hands to a
 * "bezierLocationXy" setter. A point made by cubicTo also carries the two control points of the
 * curve that ends in it. One class for every kind of point: the animator finds the setter by
 * reflection on the values' exact class.
 */
public class BezierPoint {
	public final float x;
	public final float y;
	public final boolean curve;
	public final float c0x;
	public final float c0y;
	public final float c1x;
	public final float c1y;

	public BezierPoint(float x, float y) {
		this.x = x;
		this.y = y;
		this.curve = false;
		this.c0x = x;
		this.c0y = y;
		this.c1x = x;
		this.c1y = y;
	}

	public BezierPoint(float c0x, float c0y, float c1x, float c1y, float x, float y) {
		this.x = x;
		this.y = y;
		this.curve = true;
		this.c0x = c0x;
		this.c0y = c0y;
		this.c1x = c1x;
		this.c1y = c1y;
	}
}
