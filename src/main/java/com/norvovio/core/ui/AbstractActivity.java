/*
 * Base activity for screens that show one fragment container under a toolbar, with a progress
 * layout and an optional bottom flow button. A typed state object is kept across configuration
 * changes through the non-configuration instance and dropped in onDestroy. Dialog, date, touch,
 * network and flow-button callbacks are forwarded to whatever fragment sits in the container when
 * that fragment implements the matching interface. Back presses go first to the fragment, then to
 * onBack(), then to finish or the default handling, and the activity finishes once the fragment
 * back stack empties.
 */
package com.norvovio.core.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.ui.hint.HintDialogFragment;
import com.norvovio.core.ui.view.ProxyDrawView;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.NetworkUtils;
import com.norvovio.core.util.SupportMailer;
import com.norvovio.core.util.UiHelper;
import com.norvovio.core.util.ViewUtils;

import java.util.Date;

/**
 * S is the per-screen state type; the same instance is handed back after a configuration change
 * because onRetainCustomNonConfigurationInstance returns it before onDestroy clears the field.
 */
abstract public class AbstractActivity<S extends NewInstanceState> extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener,
        View.OnClickListener,
        DatePickerFragment.DatePickerCallbacks,
        ListDialogFragment.ItemSelectedListener,
        AlertDialogFragment.AlertDismissListener,
        TextInputDialogFragment.InputListener,
        AlertDialogFragment2.AlertDialogListener,
        ProgressDialogFragment.ProgressDialogListener,
        HintDialogFragment.HintDialogListener,
        NetworkUtils.NetworkListener {

    /**
     * Picks the home indicator icon in displayHomeAsUp; only UP and CLOSE make onHomePressed act,
     * and NONE hides the home button.
     */
    public enum HomeButtonMode {
        UP,
        CLOSE,
        MENU,
        NONE
    }

    public static final String TAG = "AbstractActivity";
    /**
     * Bundle key set to true on every save; onCreate reads it to tell a start from saved state
     * from a fresh start.
     */
    public static final String SAVED_INSTANCE_STATE = "SAVED_INSTANCE_STATE";

    /**
     * Dialog id that onOkCancelDialog checks in order to start HomeActivity and, on the positive
     * button, call rateApp.
     */
    public static final int APP_OUT_OF_DATE_DIALOG_ID = 100;

    private Button mFlowButton;
    protected View mFragmentLayout;
    protected View mProgressLayout;
    protected TextView mLoadingLbl;
    /**
     * Set to the runtime class name in onCreate; every runTask call queues under this group so
     * onDestroy can cancel them together.
     */
    private volatile String mDefaultTaskGroupId;
    protected S mState;
    /**
     * Stays null until displayHomeAsUp runs with an action bar present, and while null every
     * isHomeAs check returns false.
     */
    private HomeButtonMode mHomeMode;

    private boolean mListensToNetworkAvailability;
    private NetworkUtils mNetworkUtils;

    public CoreApplication getCoreApplication() {
        return (CoreApplication) getApplication();
    }

    /**
     * Called from onCreate only when no retained state object was handed back.
     */
    abstract protected S onCreateState();

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return mState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content view is set, so this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Unchecked cast of whatever onRetainCustomNonConfigurationInstance returned last time;
        // null on a first start or when the process was recreated.
        mState = (S) getLastCustomNonConfigurationInstance();
        if (mState == null) {
            mState = onCreateState();
        }
        // mState is assigned before super.onCreate, so fragments restored inside that call already
        // get a non-null getState().
        super.onCreate(savedInstanceState);
        getCoreApplication().loadDataOnce();
        boolean resurrecting = savedInstanceState != null && savedInstanceState.getBoolean(SAVED_INSTANCE_STATE, false);
        // A state that still reports isNewInstance() together with the saved flag means the
        // retained object was lost while the framework restored fragments. onRestoreInstance
        // returning false stops onCreate here, before the content view is built.
        if (mState.isNewInstance() && resurrecting) {
            Logger.logWarning(TAG, "State is a new instance and savedInstanceState was saved before, we are being resurrected");
            if (!onRestoreInstance()) {
                return;
            }
        }
        Logger.logWarning("Theming", "theming activity setTheme");
        DialogStyles.EditTextStyler.apply(this);
        // Marking the state as used keeps a state handed back after a configuration change out of
        // the resurrection branch above.
        mState.setNewInstance(false);
        mDefaultTaskGroupId = this.getClass().getName();
        onCreateContentView();
        // Fragments that the framework restored into the container are kept; the subclass adds its
        // first fragment only when the container is empty.
        if (findFragment() == null) {
            onDisplayFragment();
        }
        // Registered last, so back-stack changes made earlier in onCreate, such as the pop in
        // onRestoreInstance, do not trigger finish().
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Logger.logDebug("Theming", "theming activity attachBaseContext");
        super.attachBaseContext( DialogStyles.EditTextStyler.wrapContext(newBase));
    }

    @Override
    public Resources getResources() {
        // Every lookup, including the flow button height in setFlowButtonText, goes through the
        // themed resources built from the application context.
        Resources r = DialogStyles.EditTextStyler.getThemedResources(getApplicationContext());
        return r;
    }

    public S getState() {
        return mState;
    }

    /**
     * Pops every back-stack entry at once and dismisses all dialogs, then lets onCreate continue
     * by returning true; an override returns false to stop onCreate early.
     */
    protected boolean onRestoreInstance() {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        UiHelper.dismissAllDialogs(this);
        return true;
    }

    /**
     * Hook run from onCreate only when findFragment() finds nothing in the container.
     */
    protected void onDisplayFragment() {

    }

    /**
     * Builds the default toolbar layout and caches its views; setFlowButtonText(0) leaves the flow
     * button hidden until a subclass gives it text.
     */
    protected void onCreateContentView() {
        setContentView(R.layout.toolbar_activity);
        UiHelper.setupToolbar(this, false, false);
        mFragmentLayout = findViewById(R.id.fragment_container);
        mProgressLayout = findViewById(R.id.progress_layout);
        mLoadingLbl = (TextView)findViewById(R.id.loading_lbl);
        mFlowButton = (Button)findViewById(R.id.flow_btn);
        if (mFlowButton != null) {
            mFlowButton.setOnClickListener(this);
        }
        setFlowButtonText(0);
    }

    public void setLoadingMsg(int msgId) {
        mLoadingLbl.setText(msgId);
    }

    /**
     * Override this, for activities who use a fragment layout with fragment_container id,
     * to show or hide it when you need to show a progress indicator when loading data.
     * @param show  True to show the progress, false otherwise.
     */
    public void showProgress(boolean show) {
        ViewUtils.setVisible(mProgressLayout, show);

        ViewUtils.setVisible(mFragmentLayout, !show);

        // The flow button comes back after loading only when it holds text, so a button cleared
        // with setFlowButtonText(0) stays hidden.
        boolean showFlowBtn = (mFlowButton != null) && (mFlowButton.getText().length() > 0);
        ViewUtils.setVisible(mFlowButton, !show && showFlowBtn);
    }

    /**
     * Sets the button text and makes it visible or hidden. If text is 0, hides the button,
     * otherwise, shows the button while the fragment layout is visible.
     * @param  textId  The id of the text to display or 0.
     */
    public void setFlowButtonText(int textId) {
        if (mFlowButton != null) {
            boolean visible = textId != 0;
            // The button is shown only while the fragment layout is visible; a call made during
            // showProgress(true) stays hidden until showProgress(false) reveals it from its text.
            visible = visible && mFragmentLayout.getVisibility() == View.VISIBLE;
            ViewUtils.setVisible(mFlowButton, visible);
            // When visible, the fragment layout gets a bottom margin equal to flow_btn_height so
            // it ends above the button; when hidden the margin goes back to 0.
            int marginBottom = 0;
            if (visible) {
                marginBottom = (int) getResources().getDimension(R.dimen.flow_btn_height);
            }
            ViewUtils.setLayoutGravityAndMargin(mFragmentLayout, Gravity.BOTTOM, marginBottom);
            // Text 0 clears the text to null, which showProgress then reads as length 0.
            mFlowButton.setText(textId != 0 ? getString(textId) : null);
            // Each text change also re-enables the button.
            setFlowButtonEnable(true);
        }
    }

    public void setFlowButtonEnable(boolean isEnable) {
        if (mFlowButton != null) {
            mFlowButton.setEnabled(isEnable);
        }
    }

    public void setListensToNetworkAvailability(boolean listen) {
        mListensToNetworkAvailability = listen;
    }

    @Override
    public void onBackStackChanged() {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        // Popping the last entry finishes the activity; fragments added with displayFragment count
        // as entries, and those put in with replaceFragment do not.
        if (backStackCount == 0) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.flow_btn) {
            Fragment fragment = findFragment();
            // Clicks on the flow button go to the fragment currently in the container, and only
            // when it implements FlowButtonListener.
            if (fragment != null && fragment instanceof FlowButtonListener) {
                ((FlowButtonListener)fragment).onFlowButtonClick();
            }
        }
    }
    
    public boolean isHomeAsUp() {
        return mHomeMode == HomeButtonMode.UP;
    }

    public boolean isHomeAsClose() {
        return mHomeMode == HomeButtonMode.CLOSE;
    }

    public boolean isHomeAsMenu() {
        return mHomeMode == HomeButtonMode.MENU;
    }

    public void displayHomeAsUp(HomeButtonMode mode) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            mHomeMode = mode;
            // NONE turns off both the home icon and the up affordance; UP, CLOSE and MENU turn
            // them on.
            actionBar.setDisplayShowHomeEnabled(mode != HomeButtonMode.NONE);
            actionBar.setDisplayHomeAsUpEnabled(mode != HomeButtonMode.NONE);
            int resourceId = 0;
            if (mode == HomeButtonMode.UP) {
                resourceId = R.drawable.ic_arrow_back_black_24dp;
            } else if (mode == HomeButtonMode.CLOSE) {
                resourceId = R.drawable.ic_close_white_24dp;
            } else if (mode == HomeButtonMode.MENU)  {
                resourceId = R.drawable.action_bar_menu;
            }
            // In MENU mode the icon becomes the notification variant when a subclass's
            // checkIfNeedNotificationIcon returns true. For NONE, resourceId stays 0 and the
            // indicator is left unchanged.
            if (mode == HomeButtonMode.MENU && checkIfNeedNotificationIcon()) {
                resourceId = R.drawable.ic_menu_notification;
            }
            if (resourceId != 0) {
                Drawable d = ViewUtils.getTintedDrawable(this, resourceId, R.color.actionbar_icon_home_color);
                actionBar.setHomeAsUpIndicator(d);
            }
        }
    }

    protected boolean checkIfNeedNotificationIcon() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed in every mode, even where onHomePressed does nothing.
        if (item.getItemId() == android.R.id.home) {
            onHomePressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Only UP and CLOSE navigate; a subclass that uses MENU overrides this to react.
     */
    protected void onHomePressed() {
        if (isHomeAsUp() || isHomeAsClose()) {
            homeAsUpOrClosePressed();
        }
    }

    private void homeAsUpOrClosePressed() {
        Fragment fragment = findFragment();
        boolean forwardIsWaiting = false;
        // An Activatable fragment that reports itself active blocks home navigation; when it is
        // inactive, onBack(true) runs.
        if (fragment instanceof Activatable) {
            forwardIsWaiting = ((Activatable) fragment).isActive();
        }
        if (!forwardIsWaiting) {
            onBack(true); // will call onBack()

        }
    }

    @Override
    public final void onBackPressed() {
        onBack(false); // will call onBack()
    }

    /**
     * Order: the fragment's BackKeyListener, then onBack(), then finish() in CLOSE mode or the
     * default back handling. A home press on an Activatable fragment skips its BackKeyListener.
     * For example, a back key on a BackKeyListener fragment that returns false, with onBack()
     * false and UP mode, ends in super.onBackPressed, which pops the back stack.
     */
    private final void onBack(boolean fromHome) {
        Fragment fragment = findFragment();
        boolean dontSkipOnBackInFragment = !(fromHome && fragment instanceof Activatable);
        boolean handled = false;
        if (dontSkipOnBackInFragment && (fragment instanceof BackKeyListener)) {
            handled = ((BackKeyListener) fragment).onBackKeyPressed();
        }
        if (!handled) {
            handled = onBack();
        }
        if (!handled) {
            if (isHomeAsClose()) {
                finish();
            } else {
                // An IllegalStateException from the default back handling is logged instead of
                // propagating.
                try {
                    super.onBackPressed();
                } catch (IllegalStateException e) {
                    CoreUtils.logIllegalState("AbstractActivity", e);
                }

            }
        }
    }

    /**
     * This is called from onBack(). You can override this to intercept back key events.
     * @return  True if the request has been handled, false to proceed with default behavior.
     */
    protected boolean onBack() {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after super so the flag lands in the same Bundle the framework saves.
        outState.putBoolean(SAVED_INSTANCE_STATE, true);
    }

    @Override
    public void finish() {
        // The soft keyboard is hidden through the container view before the activity goes away.
        ViewUtils.hideSoftKeyboard(findViewById(getContainerViewId()));
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy, by which point the framework has already asked for the
        // retained instance.
        mState = null;
        // Cancels every task queued through runTask under this activity's group.
        org.androidannotations.api.UiThreadExecutor.cancelAll(mDefaultTaskGroupId);
    }

    @Override
    public void onProgressDialogCanceled(DialogInterface dialog, int id) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = findFragment();
        // A fragment that implements the listener handles the cancel itself; otherwise
        // removeFragment backs out of the current screen.
        if (fragment instanceof ProgressDialogFragment.ProgressDialogListener) {
            ((ProgressDialogFragment.ProgressDialogListener)fragment).onProgressDialogCanceled(dialog, id);
        } else {
            removeFragment();
        }
    }

    /**
     * Lets a fragment that handled the cancel still remove itself through the same back path.
     */
    public void onProgressDialogCanceledHandled() {
        removeFragment();
    }

    @Override
    public void onDateSet(int id, Date date) {
        Fragment fragment = findFragment();
        if (fragment instanceof DatePickerFragment.DatePickerCallbacks) {
            ((DatePickerFragment.DatePickerCallbacks)fragment).onDateSet(id, date);
        }
    }

    @Override
    public void onCancel(int id) {
        Fragment fragment = findFragment();
        if (fragment instanceof DatePickerFragment.DatePickerCallbacks) {
            ((DatePickerFragment.DatePickerCallbacks)fragment).onCancel(id);
        }
    }

    @Override
    public void onAlertDialogDismissed(AlertDialogFragment dialog, int id) {
        Fragment fragment = findFragment();
        if (fragment instanceof AlertDialogFragment.AlertDismissListener) {
            ((AlertDialogFragment.AlertDismissListener)fragment).onAlertDialogDismissed(dialog, id);

        } else {
            removeFragment();
        }
    }

    public void onAppOutOfDate() {
        UiHelper.dismissAllDialogs(this);
        UiHelper.showOkCancelDialog(this, R.string.app_out_of_date_dialog_title,
                getString(R.string.app_out_of_date_dialog_message),
                R.string.app_out_of_date_dialog_positive_btn, R.string.dismiss_btn,
                true, APP_OUT_OF_DATE_DIALOG_ID);

    }

    @Override
    public final void onOkCancelDialogDismissed(AlertDialogFragment2 dialog, int id) {
        // Both dismissal and cancellation reach onOkCancelDialog as the negative button.
        onOkCancelDialog(dialog, DialogInterface.BUTTON_NEGATIVE, id);
    }

    @Override
    public final void onOkCancelDialogCancelled(AlertDialogFragment2 dialog, int id) {
        onOkCancelDialog(dialog, DialogInterface.BUTTON_NEGATIVE, id);
    }

    @Override
    public final void onOkCancelButtonPressed(AlertDialogFragment2 dialog, int which, int id) {
        // Any button other than positive, a neutral press for example, is reported as negative.
        which = which == DialogInterface.BUTTON_POSITIVE ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        onOkCancelDialog(dialog, which, id);
    }

    /**
     * The fragment gets the result first. For the out-of-date dialog, HomeActivity is started
     * whichever button was pressed, and rateApp runs only on positive.
     */
    protected void onOkCancelDialog(AlertDialogFragment2 dialog, int which, int id) {
        Fragment fragment = findFragment();
        if (fragment instanceof OkCancelListener) {
            ((OkCancelListener) fragment).onOkCancelResult(dialog, which, id);
        }
        if (id == APP_OUT_OF_DATE_DIALOG_ID) {
            HomeActivity.start(this);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                SupportMailer.rateApp(this);
            }
        }
    }

    public interface OkCancelListener {
        void onOkCancelResult(AlertDialogFragment2 dialog, int which, int id);
    }

    /**
     * Override this if you want to intercept OnTouchEvent events.
     * @param event  The MotionEvent such as the result of a touch or gesture.
     * @return  True if the current fragment consumed the event.
     */
    protected boolean onInterceptTouchEvent(MotionEvent event) {
        // The event counts as handled only when the container fragment is a TouchInterceptor and
        // its interceptTouch returns true.
        Fragment fragment = findFragment();
        boolean handled = false;
        if (fragment instanceof TouchInterceptor) {
            handled = ((TouchInterceptor)fragment).interceptTouch(event);
        }
        return handled;
    }

    public interface TouchInterceptor {
        boolean interceptTouch(MotionEvent event);
    }


    @Override
    public void onInputDialogInput(String value, int id) {
        Fragment fragment = findFragment();
        if (fragment instanceof TextInputDialogFragment.InputListener) {
            ((TextInputDialogFragment.InputListener)fragment).onInputDialogInput(value, id);
        }
    }

    @Override
    public void styleProxyDrawView(ProxyDrawView v, int viewType) {
        Fragment fragment = findFragment();
        if (fragment instanceof HintDialogFragment.HintDialogListener) {
            ((HintDialogFragment.HintDialogListener)fragment).styleProxyDrawView(v, viewType);
        }
    }

    @Override
    public void onHintDialog(int id, int which) {
        Fragment fragment = findFragment();
        if (fragment instanceof HintDialogFragment.HintDialogListener) {
            ((HintDialogFragment.HintDialogListener)fragment).onHintDialog(id, which);
        }
    }

    @Override
    public void onItem(int id, String text, int which) {
        Fragment fragment = findFragment();
        if (fragment instanceof ListDialogFragment.ItemSelectedListener) {
            ((ListDialogFragment.ItemSelectedListener)fragment).onItem(id, text, which);
        }
    }

    @Override
    public void onNetworkAvailable() {
        Logger.logWarning(TAG, "onNetworkAvailable");
        Fragment fragment = findFragment();
        if (fragment instanceof NetworkUtils.NetworkListener) {
            ((NetworkUtils.NetworkListener)fragment).onNetworkAvailable();
        }
    }

    @Override
    public void onNetworkUnavailable() {
        Logger.logWarning(TAG, "onNetworkUnavailable");
        Fragment fragment = findFragment();
        if (fragment instanceof NetworkUtils.NetworkListener) {
            ((NetworkUtils.NetworkListener)fragment).onNetworkUnavailable();
        }
    }

    public Fragment findFragment() {
        // Every forwarding method dispatches to this lookup, which returns null when the container
        // is empty.
        return getSupportFragmentManager().findFragmentById(getContainerViewId());
    }

    protected void displayFragment(Fragment f) {
        displayFragment(null, f);
    }

    /**
     * Adds on top of the current fragment instead of replacing it and pushes a back-stack entry
     * named tag. Back therefore returns to the previous fragment, and popping the last entry
     * finishes the activity. An IllegalStateException from commit is logged.
     */
    public void displayFragment(String tag, Fragment f) {
        try {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(getContainerViewId(), f)
                    .addToBackStack(tag)
                    .commit();
        } catch (IllegalStateException e) {
            CoreUtils.logIllegalState("AbstractActivity", e);
        }
    }

    protected void replaceFragment(Fragment f) {
        try {
            // Replace without a back-stack entry, so back does not return to the fragment that was
            // replaced.
            getSupportFragmentManager().beginTransaction()
                    .replace(getContainerViewId(), f)
                    .commit();
        } catch (IllegalStateException e) {
            CoreUtils.logIllegalState("AbstractActivity", e);
        }
    }

    /**
     * With a fragment present this goes through the full back path, so a BackKeyListener fragment
     * can still intercept it; with an empty container the activity finishes.
     */
    public void removeFragment() {
        Fragment fragment = findFragment();
        if (fragment != null) {
            onBackPressed();

        } else {
            finish();
        }
    }

    public interface FlowButtonListener {
        void onFlowButtonClick();
    }

    /**
     * Emptying the stack makes onBackStackChanged see a count of 0 and finish the activity.
     */
    protected void clearBackStack() {
        // 1 pops the back stack inclusively
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    protected void clearBackStackBefore(String name) {
        // Flag 0 pops the entries above the one named name and keeps that entry.
        getSupportFragmentManager().popBackStack(name, 0);
    }

    /**
     * One container id is shared by findFragment, displayFragment, replaceFragment and finish;
     * overriding it moves all of them together.
     */
    protected int getContainerViewId() {
        return R.id.fragment_container;
    }

    protected void runTask(SafeFragmentTask<? extends Destroyable> task) {
        runTask(task, 0L);
    }

    protected void runTask(SafeFragmentTask<? extends Destroyable> task, long delay) {
        // Tasks go into this activity's group so that onDestroy cancels any still pending.
        org.androidannotations.api.UiThreadExecutor.runTask(mDefaultTaskGroupId, task, delay);

    }

}
