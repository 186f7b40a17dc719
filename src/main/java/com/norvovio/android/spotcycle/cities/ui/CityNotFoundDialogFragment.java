/*
 * Shows an alert saying the city was not found and, when it is dismissed, reports back to the
 * startup activity that hosts it.
 */
package com.norvovio.android.spotcycle.cities.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.ui.SpotStartupActivity;
import com.norvovio.core.ui.ActivityKeyForwarder;
import com.norvovio.core.ui.DialogStyles;

public class CityNotFoundDialogFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = "cityNotFoundDlgFrg";

    /**
     * Removing any earlier instance under the same tag, in the same transaction that shows the new
     * one, makes repeated calls replace the dialog instead of stacking copies.
     */
    public static void showDialog(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        CityNotFoundDialogFragment prev = (CityNotFoundDialogFragment)fm.findFragmentByTag(FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        CityNotFoundDialogFragment newFragment = new CityNotFoundDialogFragment();
        newFragment.show(ft, FRAGMENT_TAG);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), DialogStyles.defaultStyle.getThemeResId());

        builder.setMessage(R.string.error_city_not_found);

        // listen to back key presses
        builder.setOnKeyListener(new ActivityKeyForwarder(getActivity(), isCancelable()));

        // The OK button only dismisses; the follow-up work happens in onDismiss, which also runs
        // when the dialog is closed in other ways.
        builder.setNeutralButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The host must be a SpotStartupActivity or this cast fails; the null check covers a
        // dismissal after the fragment has detached, when there is no activity to notify.
        SpotStartupActivity startupActivity = (SpotStartupActivity)getActivity();
        if (startupActivity != null) {
            startupActivity.onCityNotFoundDialogDismissed();
        }
    }


}
