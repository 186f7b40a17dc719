/*
 * Key listener for a dialog that swallows the search key, and the back key too unless
 * searchKeyOnly is set, before anything else sees them. Other keys go to the owning activity when
 * it implements DialogInterface.OnKeyListener, and returning false lets the dialog handle the key
 * itself.
 */
package com.norvovio.core.ui;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

public class ActivityKeyForwarder implements DialogInterface.OnKeyListener {

    /**
     * Held weakly so a dialog that outlives its activity does not hold on to it; once the
     * reference is cleared, nothing is forwarded.
     */
    private WeakReference<FragmentActivity> activityRef;
    private boolean searchKeyOnly;

    public ActivityKeyForwarder(FragmentActivity activity, boolean searchKeyOnly) {
        this.activityRef = new WeakReference<FragmentActivity>(activity);
        this.searchKeyOnly = searchKeyOnly;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean backKeyConsumed = false;

        if (searchKeyOnly) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                backKeyConsumed = true;
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
                backKeyConsumed = true;
            }
        }

        FragmentActivity a = activityRef.get();
        boolean forwarded = !backKeyConsumed && a instanceof DialogInterface.OnKeyListener && ((DialogInterface.OnKeyListener) a).onKey(dialog, keyCode, event);
        return backKeyConsumed || forwarded;
    }
}
