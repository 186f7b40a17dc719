/*
 * Orders places by ascending index through a shared singleton; plain subtraction is exact for the
 * 1-based indexes that setIndexes assigns.
 */
package com.norvovio.core.places.data;

import java.util.Comparator;

public class NumberComparator implements Comparator<Place> {

    public static final NumberComparator INSTANCE = new NumberComparator();
    
    private NumberComparator() {}

    @Override
    public int compare(Place lhs, Place rhs) {
        return (lhs.getIndex() - rhs.getIndex());
    }
    
}
