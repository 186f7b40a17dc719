/*
 * Renders one MenuItem2 row as an icon, a title, a subtitle and a badge, with colors from the
 * default dialog style's resources. setItem uses the two-line height only when both a title and a
 * subtitle exist. It hides each part that has no content. It shows the badge for an attention flag
 * or for a positive count. The view fields are filled by the MenuItemListItem_ subclass after
 * inflation, so setItem depends on that binding.
 */
package com.norvovio.core.menu.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.menu.model.MenuItem2;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.ui.view2.ItemView;
import com.norvovio.core.util.ViewUtils;

public class MenuItemListItem extends LinearLayout implements ItemView<MenuItem2> {

    ImageView iconView;
    TextView titleView;
    TextView subtitleView;
    BadgeView badgeView;


    public MenuItemListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setItem(MenuItem2 item) {

        // A text counts as present when either its resource id is non-zero or its literal string
        // is non-null; isC tests the title, isE the subtitle.
        boolean isC = item.titleResId != 0 || item.title != null;
        boolean isE = item.subtitleResId != 0 || item.subtitle != null;

        final Resources res = DialogStyles.defaultStyle.getResources(getContext());

        int iconColor = res.getColor(com.norvovio.core.R.color.drawer_icon_tint);
        // This repeats the isE test. The title takes the primary color only when a subtitle is
        // present; otherwise it shares the subtitle's color.
        int titleColor = res.getColor((item.subtitleResId != 0 || item.subtitle != null) ?
                com.norvovio.core.R.color.drawer_primary_text : com.norvovio.core.R.color.drawer_text);
        int subColor = res.getColor(com.norvovio.core.R.color.drawer_text);

        //dynamically set drawer item height based on item content
        int height = (isC && isE) ? res.getDimensionPixelSize(com.norvovio.core.R.dimen.two_line_list_item_layout_height) :
                res.getDimensionPixelSize(com.norvovio.core.R.dimen.single_line_list_item_layout_height);
        ViewUtils.setHeight(this, height);

        //Apply "tint" to icon and hide if no icon is set
        iconView.setImageResource(item.iconResId);
        // SRC_IN repaints the icon in iconColor and keeps its shape; an iconResId of 0 hides the
        // view on the next line.
        iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ViewUtils.setVisible(iconView, item.iconResId != 0);


        //set title text
        ViewUtils.setText(titleView, item.titleResId, item.title);
        titleView.setTextColor(titleColor);

        //hide if no title was set
        ViewUtils.setVisible(titleView, isC);

        //set sub-title text
        ViewUtils.setText(subtitleView, item.subtitleResId, item.subtitle);
        subtitleView.setTextColor(subColor);

        //hide if no sub-title was set
        ViewUtils.setVisible(subtitleView, isE);
        // The attention string takes the place of the number. For example, badgeCount 3 without
        // attention shows "3", and badgeCount 0 without attention hides the badge.
        if (item.needsAttention) {
            badgeView.setCount(res.getString(com.norvovio.core.R.string.badge_attention_count));
        } else {
            badgeView.setCount(item.badgeCount);
        }

        ViewUtils.setVisible(badgeView, item.needsAttention || item.badgeCount > 0);
    }
}
