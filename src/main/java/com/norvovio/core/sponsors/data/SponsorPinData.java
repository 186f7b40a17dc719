/*
 * Pairs a list of SponsorPin objects with a map of SponsorIcons keyed by string, and keeps both
 * references final.
 */
package com.norvovio.core.sponsors.data;

import java.util.List;
import java.util.Map;

public class SponsorPinData {

    public final List<SponsorPin> pins;
    public final Map<String, SponsorIcons> icons;

    public SponsorPinData(List<SponsorPin> pins, Map<String, SponsorIcons> icons) {
        this.pins = pins;
        this.icons = icons;
    }
}
