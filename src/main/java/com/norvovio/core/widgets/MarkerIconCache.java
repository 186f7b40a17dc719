/*
 * Holds a normal and a selected marker style, both made by the subclass's createIcon and rebuilt
 * together on demand. Readers take each one under the object's lock. The version count rises on
 * every rebuild, so callers can tell when icons they hold are stale.
 */
package com.norvovio.core.widgets;

import android.content.Context;

public abstract class MarkerIconCache {

    protected Context context;

    private int version = 0;

    private MarkerStyle normalIcon;

    private MarkerStyle selectedIcon;

    public MarkerIconCache(final Context context) {
        this.context = context;
        // The first rebuild sets version to 1 and fills both icons.
        rebuild();
    }

    public void rebuild() {
        synchronized (this) {
            MarkerStyle normalIcon = createIcon();
            MarkerStyle selectedIcon = createIcon();
            synchronized (this) {
                this.normalIcon = normalIcon;
                this.selectedIcon = selectedIcon;
                version++;
            }
        }
    }

    public abstract int getIconWidth();

    public abstract int getIconHeight();

    public synchronized int getVersion() {
        return version;
    }

    public synchronized MarkerStyle getNormalIcon() {
        return normalIcon;
    }

    public synchronized MarkerStyle getSelectedIcon() {
        return selectedIcon;
    }

    protected abstract MarkerStyle createIcon();

}
