/*
 * bezier stand-in: a small working replacement written for this project from its one caller
 * (BalloonCityScene's popped-balloon flight).
 */
package bezier.animation;

import bezier.curve.BezierPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A path of points for ObjectAnimator.ofObject with a {@link BezierEvaluator}: moveTo adds a point
 * the path jumps to, cubicTo a point reached along a cubic curve from the point before it.
 */
public class BezierPath {
	private final List<BezierPoint> points = new ArrayList<BezierPoint>();

	public void moveTo(float x, float y) {
		points.add(new BezierPoint(x, y));
	}

	public void cubicTo(float c0x, float c0y, float c1x, float c1y, float x, float y) {
		points.add(new BezierPoint(c0x, c0y, c1x, c1y, x, y));
	}

	public Collection<BezierPoint> getPoints() {
		return points;
	}
}
