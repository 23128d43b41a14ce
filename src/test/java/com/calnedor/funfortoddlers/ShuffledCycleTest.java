/*
 * Checks two shuffled cycles. ShuffledCycle over four strings must return each item once in every
 * pass of four, and the first item of a pass must not be the same object as the last one returned,
 * also after reset(). ShuffledCycle2 built with false must start at 0 and run in order. Built with
 * a start index, it must return that index first. In both cases every index comes once per cycle.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ShuffledCycleTest {
    private static final String[] ITEMS = {"a", "b", "c", "d"};

    /**
     * Takes one full pass of next() calls, appending each item to out in order and returning the
     * set of distinct items seen.
     */
    private static Set<Object> pass(ShuffledCycle<String> cycle, List<String> out) {
        Set<Object> seen = new HashSet<>();
        for (int i = 0; i < ITEMS.length; i++) {
            String item = cycle.next();
            out.add(item);
            seen.add(item);
        }
        return seen;
    }

    private static Set<Integer> pass(ShuffledCycle2 cycle, int size) {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < size; i++) {
            seen.add(cycle.next());
        }
        return seen;
    }

    private static Set<Integer> range(int size) {
        Set<Integer> all = new HashSet<>();
        for (int i = 0; i < size; i++) {
            all.add(i);
        }
        return all;
    }

    @Test
    public void everyItemOncePerPassAndNoRepeatWhereAPassOrResetBegins() {
        Set<Object> all = new HashSet<>(Arrays.asList(ITEMS));
        ShuffledCycle<String> cycle = new ShuffledCycle<>(ITEMS);
        List<String> out = new ArrayList<>();
        String last = null;
        for (int round = 0; round < 300; round++) {
            // Every third round consumes two items mid-pass and then resets. The pass that follows
            // must still avoid repeating the last item returned before the reset.
            if (round % 3 == 2) {
                cycle.next();
                last = cycle.next();
                cycle.reset();
            }
            out.clear();
            assertEquals(all, pass(cycle, out));
            assertNotSame(last, out.get(0));
            last = out.get(ITEMS.length - 1);
        }
    }

    @Test
    public void indicesComeOncePerCycleStartingInOrderOrAtTheGivenIndex() {
        ShuffledCycle2 ordered = new ShuffledCycle2(5, false);
        for (int i = 0; i < 5; i++) {
            assertEquals(i, ordered.next());
        }
        for (int round = 0; round < 50; round++) {
            assertEquals(range(5), pass(ordered, 5));
            ShuffledCycle2 fromThree = new ShuffledCycle2(7, 3);
            assertEquals(3, fromThree.next());
            Set<Integer> seen = pass(fromThree, 6);
            seen.add(3);
            assertEquals(range(7), seen);
        }
    }
}
