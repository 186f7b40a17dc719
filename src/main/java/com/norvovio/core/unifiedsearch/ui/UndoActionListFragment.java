/*
 * Provides an abstract base for a recycler list whose rows can be swiped away and brought back
 * through an undo Snackbar. Subclasses supply the pending-removal check, the message, the undo and
 * restore actions, the list refresh and the swipe toggle. The fragment is its own item renderer,
 * so it binds each row's front item and its leave-behind layout from the undo state. Listeners are
 * built once in onCreate: onPause detaches the snackbar's action and callback, and onResume
 * reattaches them, shows a new snackbar for a still-pending removal, or reports a dismissal that
 * happened while paused.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.norvovio.core.R;
import com.norvovio.core.ui.RecyclerFragment;
import com.norvovio.core.util.ViewUtils;

/**
 * List fragment that implements undo action.
 */
public abstract class UndoActionListFragment<T> extends RecyclerFragment<T, UnifiedSearchActionListItem>
        implements RecyclerFragment.ItemRenderer<T, UnifiedSearchActionListItem> {

    /**
     * Shared by every bound row's leave-behind layout; a click restores the adapter's currently
     * selected item.
     */
    View.OnClickListener undoClickListener;

    /**
     * Last snackbar shown, or null when none is pending; kept so the pause and resume steps can
     * detach and reattach its listeners.
     */
    Snackbar undoSnackbar;

    View.OnClickListener snackbarActionListener;

    /**
     * Routes every dismissal to onSnackbarDismissed, but only while attached; onPause removes it.
     */
    Snackbar.Callback snackbarCallback;

    /**
     * Cleared only by a back press the superclass leaves unhandled; the next onPause then
     * dismisses the snackbar and turns swipe-to-dismiss off.
     */
    protected boolean undoEnabled = true;

    @Override
    protected void onItemSwiped(T item) {
        // A new swipe ends the previous undo offer, and the dismissal is reported through the
        // attached callback.
        if (undoSnackbar != null) {
            undoSnackbar.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per instance, so the same objects can be handed back to the snackbar after
        // a pause.
        undoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionModeBack();
            }
        };

        snackbarActionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUndoClicked();
            }
        };

        snackbarCallback = new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                onSnackbarDismissed();
            }
        };
    }

    @Override
    public void onResume() {

        super.onResume();
        // reattach undo snackbar
        if (undoSnackbar == null && hasItemToRemove()) {
            // No snackbar is held, but the subclass still has a removal waiting, so a fresh offer
            // is shown.
            showUndoSnackbar();
        } else if (undoSnackbar != null && undoSnackbar.isShownOrQueued()) {
            // onPause cleared the action and callback, so they are attached again here. The action
            // text here is the same undo label used in showUndoSnackbar.
            undoSnackbar.setAction(R.string.ADR_UNDO_ACTION_SNACKBAR_LBL_UNDO, snackbarActionListener);
            undoSnackbar.setCallback(snackbarCallback);
        } else if (undoSnackbar != null && !undoSnackbar.isShownOrQueued()) {
            onSnackbarDismissed();
            undoSnackbar = null;
        }
        // Runs in every case, so the list matches the subclass's state after any of the branches
        // above.
        updateList();
    }

    protected abstract boolean hasItemToRemove();

    protected abstract String getUndoMessage();

    protected abstract void onUndoClicked();

    protected abstract void updateList();

    @Override
    public void onPause() {
        super.onPause();
        if (undoSnackbar != null) {
            // A paused fragment then gets no undo clicks or dismissal calls until onResume
            // attaches them again.
            undoSnackbar.setAction(null, null);
            undoSnackbar.setCallback((Snackbar.Callback) null);
        }

        if (!undoEnabled && undoSnackbar != null) {
            // undo state button is only active when the screen is visible.
            // auto dismiss undo snackbar when screen is not in active state.
            undoSnackbar.dismiss();
        }

        // Swiping stays on normally and is turned off once undo was disabled by leaving with back.
        setSwipeToDismiss(undoEnabled);
    }

    @Override
    public boolean onBackKeyPressed() {
        boolean keyHandled = super.onBackKeyPressed();
        // Undo is switched off only when no other handler took the key, so the screen is being
        // left.
        if (!keyHandled) {
            undoEnabled = false;
        }
        return keyHandled;
    }

    @Override
    protected final RecyclerFragment.ItemRenderer<T, UnifiedSearchActionListItem> createRenderer() {
        // All row binding therefore goes through the final renderer methods below, which
        // subclasses cannot override.
        return this;
    }

    @Override
    public final int getItemLayoutId() {
        return R.layout.unified_search_action_list_item;
    }

    @Override
    public final View getBackView(UnifiedSearchActionListItem view) {
        return view.leaveBehindLayout;
    }

    @Override
    public final View getFrontView(UnifiedSearchActionListItem view) {
        return view.listItem;
    }

    @Override
    public final void bindSwipeState(UnifiedSearchActionListItem view, boolean undoState, int undoType) {
        // In undo state the front item is hidden and the leave-behind shows the undo view of the
        // given type.
        ViewUtils.setVisible(view.listItem, !undoState);
        view.leaveBehindLayout.setUndoState(undoState, undoType);
    }

    @Override
    public final void bindItem(UnifiedSearchActionListItem view, T item, boolean undoState, boolean isSelected) {
        view.setItem(item);
        ViewUtils.setVisible(view.listItem, !undoState);

        // A row out of undo state is reset to zero horizontal offset, so a front view shifted by a
        // swipe is drawn in place again.
        if(!undoState) {
            view.listItem.setTranslationX(0);
        }

        // Selected rows take the app background colour; all others use white.
        int colorId = isSelected ? R.color.app_background_color
                : R.color.white_background_color;
        view.listItem.setBackgroundColor(getResources().getColor(colorId));

        // Undo type 0 is passed here; bindSwipeState is the path that passes a real type.
        view.leaveBehindLayout.setUndoState(undoState, 0);
        view.leaveBehindLayout.setUndoClickListener(undoClickListener);
    }

    private void onActionModeBack() {
        // Restores the item at the adapter's selected position, so it relies on a selection having
        // been made, then refreshes the selection.
        int position = adapter.getSelectedPosition();
        restoreItem(adapter.getItem(position));
        refreshSelection();
    }

    protected abstract void restoreItem(T item);

    protected void showUndoSnackbar() {
        // Needs a non-null fragment view, so this works only while the view exists, as in
        // onResume.
        undoSnackbar = Snackbar.make(getView(), getUndoMessage(), Snackbar.LENGTH_LONG);
        undoSnackbar.setAction(R.string.ADR_UNDO_ACTION_SNACKBAR_LBL_UNDO,
                snackbarActionListener);
        undoSnackbar.setCallback(snackbarCallback);
        undoSnackbar.show();
    }

    protected abstract void onSnackbarDismissed();

    protected abstract void setSwipeToDismiss(boolean enable);
}
