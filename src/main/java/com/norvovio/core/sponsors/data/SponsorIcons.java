/*
 * Holds three final bitmap references, one each for the normal, selected and disabled appearance
 * of an icon.
 */
package com.norvovio.core.sponsors.data;

import android.graphics.Bitmap;

public class SponsorIcons {
    public final Bitmap normalIcon;
    public final Bitmap selectedIcon;
    public final Bitmap disabledIcon;

    public SponsorIcons(Bitmap normal, Bitmap selected, Bitmap disabled) {
        normalIcon = normal;
        selectedIcon = selected;
        disabledIcon = disabled;
    }
}
