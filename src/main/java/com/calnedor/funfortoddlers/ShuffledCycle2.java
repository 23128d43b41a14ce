package com.calnedor.funfortoddlers;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands out indices 0 to size-1, one per next() call. Once all have been returned, the list is
 * reshuffled and the cycle starts again.
 */
public class ShuffledCycle2 {

    private final int size;
    private Integer currentIndex = -1;
    private int position;
    public List<Integer> indices;

    /**
     * Create a set of indices in order, shuffled only when requested
     * @param size size of the list
     * @param shuffle whether to shuffle the indices
     */
    public ShuffledCycle2(int size, boolean shuffle) {
        indices = new ArrayList<Integer>(size);
        position = 0;
        this.size = size;
        for (int ii = 0; ii < size; ii++) {
            indices.add(ii);
        }
        if (shuffle) {
            reshuffle();
        }
    }

    /**
     * Create a set of shuffled indices that will start with firstNumber
     * @param size size of the shuffled list
     * @param firstNumber number to move to first index
     */
    public ShuffledCycle2(int size, int firstNumber) {
        indices = new ArrayList<Integer>(size);
        position = 0;
        this.size = size;
        for (int ii = 0; ii < size; ii++) {
            indices.add(ii);
        }
        reshuffle();

        // This local shadows the field. If firstNumber is not in 0..size-1 it stays 0, so the
        // shuffled first entry stays first.
        int position=0;
        for (int ii=0; ii<size; ii++){
             if (indices.get(ii) == firstNumber){
                 position = ii;
                 break;
             }
        }
        int startIndex = indices.remove(position);
        indices.add(0, startIndex);
    }

    private void moveFirstIfCurrent(){
        int currentLocation = indices.get(0);
        String message;
        if (currentLocation == this.currentIndex.intValue()){
            // Computed before the removal. With 6 entries, the first entry moves to index 3.
            int newLocationIndex = indices.size() / 2;
            int startIndex = indices.remove(0);
            indices.add(newLocationIndex, startIndex);
            message = "moveFirstIndexIfIsTheSameAsCurrentObject: was the first index moved it to index " + newLocationIndex;
        }
        else{
            message = "moveFirstIndexIfIsTheSameAsCurrentObject: not the same index";
        }
        Log.d("dd",message);
    }


    private void reshuffle() {
        Collections.shuffle(indices);
        moveFirstIfCurrent();

    }

    public int next() {
        // The reshuffle only happens on the call after the last index was returned.
        if (position == size) {
            reshuffle();
            position = 0;
        }
        currentIndex = indices.get(position++);
        return currentIndex;
    }
}
