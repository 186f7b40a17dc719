/*
 * Base fragment that, while attached, holds the core application, the host activity cast to A and
 * the state object that activity returns, and clears all three on detach. It turns on its options
 * menu, invalidates it on each resume and calls prepareOptionsMenu only while attached. It also
 * records whether its view is destroyed, and creates a TaggedTaskRunner named after the concrete
 * class on first use; every task on that runner is cancelled when the view is destroyed.
 */
package com.norvovio.core.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.util.CoreUtils;

public class StateFragment<A extends AbstractActivity<S>, S extends NewInstanceState> extends Fragment
        implements Destroyable {

    protected CoreApplication mApp;
    protected A mActivity;
    protected S mState;

    private boolean mIsViewDestroyed;
    private TaggedTaskRunner mUiTaskManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        mIsViewDestroyed = false;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        mApp = CoreUtils.getCoreApplication(activity);
        // Unchecked cast: with erasure it checks only for AbstractActivity, so a host of the wrong
        // subtype fails later, where A's members are used.
        mActivity = (A)activity;
        mState = mActivity.getState();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // mActivity is null before attach and after detach, so prepareOptionsMenu can rely on the
        // cached fields.
        if (mActivity != null) {
            prepareOptionsMenu(menu);
        }
    }


// Override if needed

    protected void prepareOptionsMenu(Menu menu) {}


    @Override
    public void onResume() {
        super.onResume();

        getBaseActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        mIsViewDestroyed = true;

        if (mUiTaskManager != null) {
            mUiTaskManager.cancelAll();
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
        mApp = null;
        mActivity = null;
        mState = null;
    }

    @Override
    public boolean isDestroyed() {
        // Follows the view's lifecycle, not the fragment's: true after onDestroyView, false again
        // once a new view is created.
        return mIsViewDestroyed;
    }


    protected TaggedTaskRunner getUiTaskManager() {

        if (mUiTaskManager == null) {
            mUiTaskManager = new TaggedTaskRunner(this.getClass().getName());
        }
        return  mUiTaskManager;
    }


    protected CoreApplication getCoreApplication() {
        // Uses mActivity, which is null outside the span from onAttach to onDetach.
        return CoreUtils.getCoreApplication(mActivity);
    }


    @Deprecated
    protected A getBaseActivity() {

        return (A) getActivity();
    }
}
