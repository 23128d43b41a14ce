/*
 * Hands out items in random order, each once per pass: the array is copied into a list and
 * shuffled, next walks the list, and when a pass is used up the list is reshuffled. After every
 * shuffle, an item equal by identity to the one just returned is moved off the front so it is not
 * handed out twice in a row. An empty array throws from items.get(0) during the first shuffle.
 */
package com.calnedor.funfortoddlers;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShuffledCycle<T> {

    public List<T> items;
    private int index;
    private final int size;
    private T currentItem = null;

    public ShuffledCycle(T[] items) {

        this.size = items.length;
        this.items = new ArrayList<T>(size);
        index = 0;

        for (int i = 0; i < size; i++) {
            this.items.add(items[i]);
        }
        shuffleItems();
    }

    private void avoidRepeatAtStart() {
        String res;
        if (items.get(0) == currentItem) {
            // With four items the first moves to index 2; with one item it goes back to index 0,
            // so a single-item cycle always repeats.
            int newIndex = items.size() / 2;
            T obj = items.remove(0);
            items.add(newIndex, obj);
            res = "moveFirstIndexIfIsTheSameAsCurrentObject: was the first index moved it to index " + newIndex;
        } else {
            res = "moveFirstIndexIfIsTheSameAsCurrentObject: not the same index";
        }
        Log.d("dd", res);
    }

    private void shuffleItems() {
        Collections.shuffle(items);
        avoidRepeatAtStart();
    }

    public synchronized T next() {
        if (index == size) {
            shuffleItems();
            index = 0;
        }
        currentItem = items.get(index++);
        return currentItem;
    }

    public synchronized void reset() {
        shuffleItems();
        index = 0;
    }
}
