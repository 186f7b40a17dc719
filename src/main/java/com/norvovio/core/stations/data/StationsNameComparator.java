/*
 * Orders stations by name with a Collator for the default locale at construction, so order follows
 * that locale's rules instead of raw character codes.
 */
package com.norvovio.core.stations.data;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class StationsNameComparator implements Comparator<Station> {

    private final Collator mCol;


    public StationsNameComparator() {
        mCol = Collator.getInstance(Locale.getDefault());
    }

    /* (non-Javadoc)
     * @see Comparator#compare(Object, Object)
     */
    @Override
    public int compare(Station object1, Station object2) {
        return mCol.compare(object1.getName(), object2.getName());
    }


}
