/*
 * Checks every PuzzleLevelType's data without any UI. Each fresh layout must have equal,
 * nonzero-length per-piece arrays and groups in range with no piece repeated. Played in order,
 * every piece's own outline must already be shown. Every id must be of the right resource type,
 * and sessions must not share position objects. Each level must also build its own layout class.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LevelDataTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    private void assertType(String type, int id, String what) {
        assertEquals(what, type, res.getResourceTypeName(id));
    }

    /**
     * For example, identity(3) is {0, 1, 2}, the plain play order used by every level except
     * hide-and-seek.
     */
    private static int[] identity(int n) {
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        return order;
    }

    @Test
    public void everyLevelHasItsOwnLayoutWithArraysThatLineUp() throws Exception {
        // Hide-and-seek plays its pieces in its own order, read from a new fragment's private
        // sequenceOrder.
        int[] hideAndSeekOrder = (int[]) TestApp.field(new HideAndSeekFragment(), "sequenceOrder");
        Set<Class<?>> layouts = new HashSet<>();
        for (PuzzleLevelType level : PuzzleLevelType.values()) {
            PuzzleLayout layout = level.createSession();
            layouts.add(layout.getClass());
            int n = layout.getSmallIds().length;
            String name = level.name();
            assertTrue(name, n > 0);
            assertEquals(name, n, layout.getSmallPositions().length);
            assertEquals(name, n, layout.getMediumIds().length);
            assertEquals(name, n, layout.getMediumPositions().length);
            assertEquals(name, n, layout.getLargeIds().length);
            assertEquals(name, n, layout.getPositions().length);
            assertEquals(name, n, layout.getSoundIds().length);
            assertEquals(name, n, layout.getCenters().length);

            int[][] groups = layout.getGroups();
            assertEquals(name, n, groups.length);
            boolean[] seen = new boolean[n];
            for (int[] group : groups) {
                for (int piece : group) {
                    // An index that is out of range, or that appears in two groups, fails; an
                    // index that appears in no group is not caught by this loop.
                    assertTrue(name + " piece " + piece, piece >= 0 && piece < n && !seen[piece]);
                    seen[piece] = true;
                }
            }
            int[] order = level == PuzzleLevelType.PUZZLE_4 ? hideAndSeekOrder : identity(n);
            Set<Integer> shown = new HashSet<>();
            // Worked example: with order {0, 1} and groups[0] = {0, 1}, playing piece 0 shows
            // outlines 0 and 1, so both pieces pass. If groups[0] were {1}, piece 0 would fail
            // with "has no outline yet".
            for (int piece : order) {
                for (int outline : groups[piece]) {
                    shown.add(outline);
                }
                assertTrue(name + " piece " + piece + " has no outline yet", shown.contains(piece));
            }
            for (int i = 0; i < n; i++) {
                assertType("drawable", layout.getSmallIds()[i], name);
                assertType("drawable", layout.getMediumIds()[i], name);
                assertType("drawable", layout.getLargeIds()[i], name);
                int sound = layout.getSoundIds()[i];
                // -1 marks a piece without a sound and skips the type check.
                if (sound != -1) {
                    assertType("raw", sound, name);
                }
                Point size = layout.getCenters()[i];
                assertTrue(name, size.x > 0 && size.y > 0);
            }
            assertType("drawable", layout.getBackgroundRes(), name);
            assertType("drawable", layout.getBackButtonRes(), name);
            assertType("drawable", level.drawableId, name);

            // The first position is changed in place, and a new session must still return the old
            // value, so each session hands out its own PointF objects.
            PointF moved = layout.getPositions()[0];
            PointF before = new PointF(moved.x, moved.y);
            moved.x *= 2;
            assertEquals(name, before, level.createSession().getPositions()[0]);
        }
        // Distinct classes, one per level, prove that no two levels share a layout type.
        assertEquals(PuzzleLevelType.values().length, layouts.size());
    }
}
