/*
 * Dialog fragment base that records whether its view has been destroyed and creates a
 * TaggedTaskRunner on first use, tagged with the concrete class name. isDestroyed reports only the
 * view's state, which is reset when a new view is created. Every task on that runner is cancelled
 * in onDestroyView.
 */
package com.norvovio.core.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

public class BaseUiFragment extends DialogFragment implements Destroyable {

    private boolean mIsViewDestroyed;
    private TaggedTaskRunner mUiTaskManager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        mIsViewDestroyed = false;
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
    public boolean isDestroyed() {
        return mIsViewDestroyed;
    }



    protected TaggedTaskRunner getUiTaskManager() {

        if (mUiTaskManager == null) {
            mUiTaskManager = new TaggedTaskRunner(this.getClass().getName());
        }
        return  mUiTaskManager;
    }


}
