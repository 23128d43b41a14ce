/*
 * bezier stand-in: a small working replacement written for this project from its one caller
 * (BalloonCityScene's popped-balloon flight).
 */
package bezier.animation;

import android.animation.TypeEvaluator;

import bezier.curve.BezierPoint;

/**
 * Between two points of a {@link BezierPath}: on the cubic curve when the end point was made by
 * cubicTo (start = the point before, controls = the end point's), else a jump to the end point.
 */
public class BezierEvaluator implements TypeEvaluator<BezierPoint> {
	@Override
	public BezierPoint evaluate(float t, BezierPoint start, BezierPoint end) {
		if (!end.curve) {
			return new BezierPoint(end.x, end.y);
		}
		final float u = 1f - t;
		final float a = u * u * u;
		final float b = 3f * u * u * t;
		final float c = 3f * u * t * t;
		final float d = t * t * t;
		return new BezierPoint(a * start.x + b * end.c0x + c * end.c1x + d * end.x,
				a * start.y + b * end.c0y + c * end.c1y + d * end.y);
	}
}
