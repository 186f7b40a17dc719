/*
 * Subclass of DirectionsSearch that binds its child views and click handlers once the layout has
 * been inflated. The constructor registers this instance as a listener on its own notifier. On the
 * first onFinishInflate that notifier calls onViewChanged, which looks up each child by id, wires
 * every child found to the matching fire method, and finally applies the theme.
 */
package com.norvovio.core.map.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvovio.core.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DirectionsSearch_
    extends DirectionsSearch
    implements OnViewChangedListener
{

    /**
     * Guards against binding twice if onFinishInflate is called more than once on the same
     * instance.
     */
    private boolean injected = false;
    /**
     * Per-instance notifier; only this view's onViewChanged is registered on it.
     */
    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    public DirectionsSearch_(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registration must happen in the constructor so the notifier already holds this listener
        // when inflation later finishes.
        initInjection();
    }

    @Override
    public void onFinishInflate() {
        // Binding happens before super.onFinishInflate, so the fields are already set when the
        // superclass callback runs.
        if (!(injected)) {
            injected = true;
            // View.findViewById is final and generic, so a View cannot implement HasViews itself: the
            // lookups go through this adapter.
            injectionHelper.notifyViewChanged(new HasViews() {
                @Override
                public View findViewById(int id) {
                    return DirectionsSearch_.this.findViewById(id);
                }
            });
        }
        super.onFinishInflate();
    }

    private void initInjection() {
        // registerOnViewChangedListener attaches to whichever notifier is current, so this
        // instance's helper is made current for the call. The previous notifier is then put back,
        // which keeps any enclosing component's registration on its own notifier.
        OnViewChangedNotifier previousValue = OnViewChangedNotifier.replaceNotifier(injectionHelper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousValue);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id yields null. The click wiring below checks for that, but applyTheme at the
        // end needs switch_btn, from_to_divider, from_txt and to_txt to be present.
        toWarningImage = ((ImageView) hasViews.findViewById(R.id.to_warning_img));
        divider = ((TextView) hasViews.findViewById(R.id.from_to_divider));
        fromWarningImage = ((ImageView) hasViews.findViewById(R.id.from_warning_img));
        toText = ((TextView) hasViews.findViewById(R.id.to_txt));
        toSuggestedImage = ((ImageView) hasViews.findViewById(R.id.to_suggested_img));
        fromSuggestedImage = ((ImageView) hasViews.findViewById(R.id.from_suggested_img));
        switchButton = ((ImageView) hasViews.findViewById(R.id.switch_btn));
        fromText = ((TextView) hasViews.findViewById(R.id.from_txt));
        // Each child click goes to the matching fire method, which forwards to the owner's
        // listener if one is set.
        if (fromSuggestedImage!= null) {
            fromSuggestedImage.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    fireFromSuggestedClick();
                }

            }
            );
        }
        if (toSuggestedImage!= null) {
            toSuggestedImage.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    fireToSuggestedClick();
                }

            }
            );
        }
        if (switchButton!= null) {
            switchButton.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    fireSwitchClick();
                }

            }
            );
        }
        if (fromText!= null) {
            fromText.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    fireFromClick();
                }

            }
            );
        }
        if (fromWarningImage!= null) {
            fromWarningImage.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    fireFromWarningClick();
                }

            }
            );
        }
        if (toText!= null) {
            toText.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    fireToClick();
                }

            }
            );
        }
        if (toWarningImage!= null) {
            toWarningImage.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    fireToWarningClick();
                }

            }
            );
        }
        // The theme is applied last because it needs the text views, divider and switch button
        // assigned above.
        applyTheme();
    }

}
