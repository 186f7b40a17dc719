package com.norvovio.core.menu.model;

/**
 * One row of the drawer menu: the action it stands for (a MenuAction or app menu type name), its
 * icon, its title and subtitle (each a string resource or a text; 0 or null when absent) and its
 * badge.
 */
public class MenuItem2 {

    public String action;
    public int iconResId;
    public int titleResId;
    public String title;
    public int subtitleResId;
    public String subtitle;
    public boolean needsAttention;
    public int badgeCount;

    public static MenuItem2 create(String action, int iconResId, int titleResId) {
        MenuItem2 item = new MenuItem2();
        item.action = action;
        item.iconResId = iconResId;
        item.titleResId = titleResId;
        return item;
    }

    public static MenuItem2 create(String action, int iconResId, String subtitle, int titleResId) {
        MenuItem2 item = create(action, iconResId, titleResId);
        item.subtitle = subtitle;
        return item;
    }
}
