package com.norvovio.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.rentaltimer.RentalTimerManager;
import com.norvovio.core.rentaltimer.ui.RentalTimerActivity_;
import com.norvovio.core.rentaltimer.ui.TimerTicker;
import com.norvovio.core.ui.AlertDialogFragment;
import com.norvovio.core.ui.AlertDialogFragment2;
import com.norvovio.core.ui.AlertDialogFragment2.ForwardTarget;
import com.norvovio.core.ui.AlertDialogFragment.DismissAction;
import com.norvovio.core.ui.DialogStyles.EditTextStyler;
import com.norvovio.core.ui.ProgressDialogFragment;
import com.norvovio.core.widgets.RentalTimerWidget;

/**
 * <p>General UI helper methods</p>
 * 
 */
public class UiHelper {

    /**
     * Tag under which the app-init progress dialog is looked up; a different tag here leaves that
     * dialog on screen.
     */
    public static void dismissInitAppDialog(FragmentActivity activity) {
        dismissFragmentByTag(activity, "InitAppPgrFrg");
    }
    
    /**
     * Covers each tag this helper shows dialogs under: init progress, ok/cancel, alert and
     * progress. A tag with nothing under it is skipped.
     */
    public static void dismissAllDialogs(FragmentActivity activity) {
        dismissInitAppDialog(activity);
        dismissOkCancelDialog(activity);
        dismissAlertDialog(activity);
        dismissProgressDialog(activity);
        dismissAlertDialog(activity);
    }
    
    /**
     * The tag "okCancelDialogFrg" is what links this dialog to dismissOkCancelDialog, so both must
     * use the same string. The fragment is returned so the caller can keep a handle on it.
     */
    public static AlertDialogFragment2 showOkCancelDialog(FragmentActivity activity, int titleId, String message, int positiveButtonId, int negativeButtonId, boolean showNeutralBtn, int myId) {
        AlertDialogFragment2 result;

        // DialogFragment.show() will take care adding the fragment
    	// in a transaction.  We also want to remove any currently showing
    	// dialog, so make our own transaction and take care of that here.
        FragmentManager fm = activity.getSupportFragmentManager();
        // Any fragment under this tag must be an AlertDialogFragment2, or this cast throws
        // ClassCastException.
        final AlertDialogFragment2 prev = (AlertDialogFragment2) fm.findFragmentByTag("okCancelDialogFrg");

        FragmentTransaction ft = fm.beginTransaction();
        if (prev != null) {
        	// show() commits this same transaction, so this step on the old dialog and the adding
        	// of the new one land in one commit.
        	ft.remove(prev);
        }
        result = AlertDialogFragment2.newInstance(message, titleId, ForwardTarget.ForwardToActivity, myId, positiveButtonId, negativeButtonId, showNeutralBtn);
        result.show(ft, "okCancelDialogFrg");
        
        return result;
    }
    
    public static void dismissOkCancelDialog(FragmentActivity activity) {
        removeFragmentByTag(activity, "okCancelDialogFrg");
    }
        
    @Deprecated
    public static void showProgressDialogSimple(FragmentActivity activity, int titleId, int messageId) {
    	// Not cancelable, with result id 0.
    	showProgressDialogTagged(activity, titleId, messageId, "prgDialogFrg", false, 0);
    }
    
    public static void showProgressDialog(FragmentActivity activity, int titleId, int messageId, boolean cancelable, int dialogResultId) {
        showProgressDialogTagged(activity, titleId, messageId, "prgDialogFrg", cancelable, dialogResultId);
    }
    
    /**
     * The tag is the only link between a shown progress dialog and its later dismissal. A second
     * call with the same tag deals with the dialog already under it before the new one is added.
     */
    private static void showProgressDialogTagged(FragmentActivity activity, int titleId, int messageId, String tag, boolean cancelable, int dialogResultId) {
        // DialogFragment.show() will take care adding the fragment
    	// in a transaction.  We also want to remove any currently showing
    	// dialog, so make our own transaction and take care of that here.
        
    	FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The cast requires that any fragment under this tag is a ProgressDialogFragment.
        ProgressDialogFragment prev = (ProgressDialogFragment) fm.findFragmentByTag(tag);

        if (prev != null) {
        	ft.remove(prev);
        }
        
        // Create and show the dialog.
        ProgressDialogFragment dFrag = ProgressDialogFragment.newInstance(titleId, messageId, cancelable, dialogResultId);
        dFrag.show(ft, tag);
    }
    
    public static void dismissProgressDialog(FragmentActivity activity) {
        dismissFragmentByTag(activity, "prgDialogFrg");
    }
    
    /**
     * Alias with the same behavior as dismissFragmentTag.
     */
    public static void dismissFragmentByTag(FragmentActivity activity, String tag) {
    	removeFragmentByTag(activity, tag);
    }
    
    /**
     * Alias with the same behavior as dismissFragmentByTag.
     */
    public static void dismissFragmentTag(FragmentActivity activity, String tag) {
    	removeFragmentByTag(activity, tag);
    }
    
    /**
     * titleId and messageId are taken as text (CharSequence), not as resource ids.
     */
    public static void showAlertDialog(FragmentActivity activity, CharSequence titleId, CharSequence messageId, DismissAction dismissAction, int dialogResultId) {
        // DialogFragment.show() will take care adding the fragment
    	// in a transaction.  We also want to remove any currently showing
    	// dialog, so make our own transaction and take care of that here.
    	FragmentManager fm = activity.getSupportFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();
    	// Any fragment under "alertDialogFrg" must be an AlertDialogFragment, or this cast throws.
    	AlertDialogFragment prev = (AlertDialogFragment) fm.findFragmentByTag("alertDialogFrg");
    	if (prev != null) {
    		ft.remove(prev);
    	}

    	// Create and show the dialog.
    	AlertDialogFragment dFrag = AlertDialogFragment.newInstance(titleId, messageId, dismissAction, dialogResultId);
    	dFrag.show(ft, "alertDialogFrg");    	
    }
    
    public static void dismissAlertDialog(FragmentActivity activity) {
        removeFragmentByTag(activity, "alertDialogFrg");
    }
    
    /**
     * A null activity, or no fragment under the tag, makes this a no-op. No transaction is begun
     * in either case.
     */
    private static void removeFragmentByTag(FragmentActivity activity, String tag) {
        if (activity != null) {
        	FragmentManager fm = activity.getSupportFragmentManager();
            Fragment prev = fm.findFragmentByTag(tag);
            
            if (prev != null) {
            	FragmentTransaction ft = fm.beginTransaction();
                ft.remove(prev);
                ft.commit();
            }
        }
    }
    
    public static void startActivityNewTask(final Activity activity, final Class<? extends Activity> activityClass) {
        Intent intent = new Intent(activity, activityClass);
        // Only FLAG_ACTIVITY_REORDER_TO_FRONT is set, with no new-task flag. An instance of
        // activityClass already in the task is brought forward instead of being created a second
        // time.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }
    
    /* Rental Timer Widget */
    public static RentalTimerWidget bindRentalTimerWidget(
        final Activity activity,
        final View contentView
    ) {
        RentalTimerWidget result;
        
        // contentView must hold a RentalTimerWidget under rental_timer_widget. A missing view
        // makes the next line throw NullPointerException.
        result = (RentalTimerWidget) contentView.findViewById(R.id.rental_timer_widget);
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityNewTask(activity, RentalTimerActivity_.class);

            }
        });
        
        return result;
    }

    /**
     * Returns null when no rental timer is running. That null is what stopRentalTimer treats as
     * "nothing to undo", so the pair stays balanced.
     */
    public static TimerTicker startRentalTimer(
        final CoreApplication coreApplication,
        final Activity activity,
        final RentalTimerWidget widget
    ) {
        TimerTicker result;
        RentalTimerManager rentalTimerMgr;
        boolean timerIsRunning;
        
        result = null;
        rentalTimerMgr = coreApplication.getRentalTimer();
        timerIsRunning = rentalTimerMgr.isRunning();
        
        // The widget is shown only while the timer runs and hidden otherwise.
        ViewUtils.setVisible(widget, rentalTimerMgr.isRunning());
        
        if (timerIsRunning) {
            // Attach the global TimerTicker to the widget
            result = TimerTicker.instance;
            // TimerTicker.instance is one shared ticker. Attaching it here binds it to this
            // activity and widget.
            result.attach(activity, widget);
            
            // Update the widget and register for further updates
            widget.updateTimer(rentalTimerMgr.getElapsedTime(), rentalTimerMgr.hasExpired());
            // The widget was filled from the manager's elapsed time and expiry above, so it is
            // current before any listener notification arrives.
            rentalTimerMgr.registerListener(result);    
        }
        
        return result;
    }

    /**
     * Undoes startRentalTimer. A null ticker means nothing was registered, so the manager is not
     * touched.
     */
    public static void stopRentalTimer(
        final CoreApplication coreApplication,
        final TimerTicker timerTicker    
    ) {
        RentalTimerManager rentalTimerMgr;
        
        if (timerTicker != null) {
            rentalTimerMgr = coreApplication.getRentalTimer();            
            // Stop receiving update notifications and detach the ticker
            rentalTimerMgr.unregisterListener(timerTicker);
            timerTicker.detach();
        }
    }
    
    /**
     * Setup toolbar in the activity layout.
     */
    public static void setupToolbar(AppCompatActivity activity, boolean displayHomeAsUpEnabled, boolean displayShowTitleEnabled) {
        // The activity layout must contain a Toolbar under action_bar_toolbar.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar_toolbar);
        Resources resources = activity.getResources();

        // Set the colors of the title and subtitle
        toolbar.setTitleTextColor(resources.getColor(R.color.actionbar_text_color));
        toolbar.setSubtitleTextColor(resources.getColor(R.color.actionbar_text_color));
        
        // Set as the toolbar
        activity.setSupportActionBar(toolbar);
        // Read after setSupportActionBar so it refers to the ActionBar backed by this toolbar.
        ActionBar supportActionBar = activity.getSupportActionBar();
        
        supportActionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled);
        supportActionBar.setDisplayShowTitleEnabled(displayShowTitleEnabled);
        
        // Tint the background of the toolbar and all it's children with the
        // intended background.
        tintToolbar(activity, toolbar);
    }
    
    /**
     * Tint the background of the toolbar and all it's children with the
     * intended background.
     */
    public static void tintToolbar(Context context, Toolbar toolbar) {
        Resources resources = context.getResources();
        int backgroundColor = resources.getColor(R.color.actionbar_background_color);

        // Tint the background
        toolbar.setBackgroundColor(backgroundColor);

        // Tint all child views with the background
        for(int index = 0; index < toolbar.getChildCount(); index++) {
            // Only direct children get the color; views nested deeper keep their own background.
            toolbar.getChildAt(index).setBackgroundColor(backgroundColor);                
        }
    }
    
    public static void tintSearchView(Context context, SearchView searchView) {
        Resources resources = context.getResources();
        int backgroundColor = resources.getColor(R.color.actionbar_background_color);
        int textColor = resources.getColor(R.color.actionbar_text_color);
        // Set the background and text colors of the search field
        searchView.setBackgroundColor(backgroundColor);
        // Each of these ids must exist inside the SearchView layout, or the call on the lookup
        // result throws NullPointerException.
        searchView.findViewById(R.id.search_bar).setBackgroundColor(backgroundColor);
        searchView.findViewById(R.id.search_edit_frame).setBackgroundColor(backgroundColor);
        searchView.findViewById(R.id.search_plate).setBackgroundColor(backgroundColor);
        // The query field must be a SearchView.SearchAutoComplete for this cast to succeed.
        EditText textField = (SearchView.SearchAutoComplete) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        textField.setBackgroundColor(backgroundColor);
        textField.setTextColor(textColor);
        textField.setHintTextColor(textColor);
        EditTextStyler.apply(textField);
        
        ((ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_button)).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        ((ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn)).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        
    }
}
