/*
 * Checks BezierEvaluator on one cubic segment: both ends and one interior point computed by hand.
 * It runs as a plain JUnit test without the Android runner.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Iterator;

import bezier.animation.BezierEvaluator;
import bezier.animation.BezierPath;
import bezier.curve.BezierPoint;

public class BezierTest {
    @Test
    public void evaluatorRunsAlongTheCubicFromStartToEnd() {
        BezierPath path = new BezierPath();
        path.moveTo(10f, 20f);
        path.cubicTo(40f, 200f, 300f, -60f, 400f, 100f);
        Iterator<BezierPoint> points = path.getPoints().iterator();
        // The path's first two points serve as the segment's start and end for the evaluator.
        BezierPoint start = points.next();
        BezierPoint end = points.next();
        BezierEvaluator evaluator = new BezierEvaluator();

        BezierPoint p = evaluator.evaluate(0f, start, end);
        assertEquals(10f, p.x, 0f);
        assertEquals(20f, p.y, 0f);
        p = evaluator.evaluate(1f, start, end);
        assertEquals(400f, p.x, 0f);
        assertEquals(100f, p.y, 0f);
        // weights 27, 27, 9, 1 (/64) at t = 1/4
        p = evaluator.evaluate(0.25f, start, end);
        assertEquals(4450f / 64, p.x, 1e-3f);
        assertEquals(5500f / 64, p.y, 1e-3f);
    }
}
