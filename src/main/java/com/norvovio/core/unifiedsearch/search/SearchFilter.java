/*
 * Case-insensitive substring matching, used by the search handlers to filter points of interest by
 * name and to filter plain text. A null name, text or query is treated as empty, and an empty
 * query matches everything.
 */
package com.norvovio.core.unifiedsearch.search;

import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.PointOfInterest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SearchFilter {
    public static <T extends PointOfInterest> List<T> filterInterests(List<T> interests, String query){
        List<T> ret;
        // A null or empty input returns Collections.emptyList(), which is immutable, so callers
        // may read it or addAll from it but must not add to it.
        if(CoreUtils.nullToEmptyList(interests).isEmpty())
            ret =  Collections.emptyList();
        else {
            ret = new ArrayList<>();
            for(T interest : interests){
                if(matchesInterest(interest, query))
                    ret.add(interest);
            }
        }

        return ret;
    }

    public static boolean matchesInterest(PointOfInterest interest, String query){
        // toLowerCase uses the default locale, so case folding follows the device's language
        // settings.
        String name = CoreUtils.emptyIfNull(interest.getName()).toLowerCase();
        String lowerQuery = CoreUtils.emptyIfNull(query).toLowerCase();

        return name.contains(lowerQuery);
    }

    public static boolean matchesText(String text, String query){
        // Example: the text "Main Street" with the query "STR" lowercases to "main street" and
        // "str", so it matches.
        String lowerText = CoreUtils.emptyIfNull(text).toLowerCase();
        String lowerQuery = CoreUtils.emptyIfNull(query).toLowerCase();

        return lowerText.contains(lowerQuery);
    }
}
