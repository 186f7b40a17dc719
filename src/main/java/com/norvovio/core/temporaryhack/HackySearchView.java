/*
 * SearchView whose instance-state save and restore skip SearchView's own logic, so none of its
 * state is saved or restored. Instead, both overrides OR the same bit into the base View's private
 * flags field by reflection through addPrivateFlags. Saving then returns the empty state.
 */
package com.norvovio.core.temporaryhack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.View;

import com.norvovio.core.util.Logger;

import java.lang.reflect.Field;

/**
 * Hack specifically to address https://code.google.com/p/android/issues/detail?id=201836.
 */
public class HackySearchView extends SearchView {
    /**
     * Only this constructor logs the debug note; the two attribute-set constructors, which layout
     * inflation uses, do not.
     */
    public HackySearchView(Context context) {
        super(context);
        Logger.logDebug("HackySearchView", "HackySearchView hacks a fix for support v23.2 but should be fixed in v23.2.1. Ideally does not go in prod. https://code.google.com/p/android/issues/detail?id=201836");
    }

    public HackySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackySearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected Parcelable onSaveInstanceState() {
        // sets View's private flag bit 0x20000 instead of calling super
        addPrivateFlags(131072);
        // With the empty state returned here, a later restore has nothing of this view to apply,
        // and onRestoreInstanceState ignores its argument anyway.
        return BaseSavedState.EMPTY_STATE;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onRestoreInstanceState(Parcelable state) {
        // sets View's private flag bit 0x20000 instead of calling super
        addPrivateFlags(131072);
    }

    /**
     * Reads the int field mPrivateFlags declared on View, ORs in flagsToAdd and writes the result
     * back, so bits already set stay set. If the field is absent or cannot be accessed, the stack
     * trace is printed and the flags stay as they were.
     */
    void addPrivateFlags(int flagsToAdd) {
        try {
            Field privateFlagsField = android.view.View.class.getDeclaredField("mPrivateFlags");
            privateFlagsField.setAccessible(true);
            privateFlagsField.setInt(this, privateFlagsField.getInt(this) | flagsToAdd);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
