/*
 * Base list fragment that shows items of type T in a RecyclerView and binds each row through an
 * ItemRenderer supplied by the subclass. It supports long-press multi-selection and one swiped row
 * at a time. ItemAdapter holds the list, the multi-selected positions and the swiped position, and
 * it is also the ItemCallbacks for SwipeCallback, so touch-helper events come back to the adapter
 * to move row layers and rebind rows. Selection changes run through onActionModeBack. Swiping a
 * second row removes the row swiped before it, and removeSelectedItems removes both kinds of
 * marked rows.
 */
package com.norvovio.core.ui;

import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvovio.core.R;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.stations.ui.StationListItem;
import com.norvovio.core.util.ViewUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * T is the item type and V the type of a row's root view; the adapter casts itemView to V before
 * handing it to the renderer.
 */
public abstract class RecyclerFragment<T, V extends View> extends StateFragment<HomeActivity<StationListItem>, StationListItem>
        implements BackKeyListener {

    protected RecyclerView recyclerView;
    protected ItemAdapter adapter;
    protected ItemTouchHelper itemTouchHelper;

    /**
     * True while at least one row is multi-selected; onActionModeBack keeps it current and
     * onBackKeyPressed reads it.
     */
    protected boolean selectionActive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        View view = inflater.inflate(R.layout.swipe_recycler_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));

        // A fresh adapter starts with no list and an empty selection, and gets its contents from
        // setItems or setSelectionState.
        ItemRenderer<T, V> renderer = createRenderer();
        adapter = new ItemAdapter(renderer);
        recyclerView.setAdapter(adapter);

        // The adapter itself supplies the swipe callbacks, so swipes, drawing and releases feed
        // back into its position bookkeeping.
        @SuppressWarnings("unchecked")
        SwipeCallback callback = new SwipeCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);

        itemTouchHelper.attachToRecyclerView(recyclerView);

        return view;
    }


    public boolean onBackKeyPressed() {

        // If the adapter has selections, stop selecting and return true
        // to indicate the event was handled
        if (selectionActive) {
            adapter.clearSelection();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Un-swipes the swiped row, if there is one. A row on screen slides back through
     * resetSwipedItem, which also clears selectedPosition. A row off screen only has its position
     * cleared and is rebound when it is next shown.
     */
    public void refreshSelection() {

        int position = adapter.getSelectedPosition();
        if (position == -1) {
            return;
        }
        adapter.getItem(position);
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder != null) {
            adapter.resetSwipedItem(viewHolder);
        } else {
            adapter.selectedPosition = -1;
            adapter.notifyItemChanged(position);
        }
    }



    protected abstract ItemRenderer<T, V> createRenderer();
    protected abstract void onItemClicked(T item);
    protected abstract void onItemSwiped(T item);

    // Helper functions


    private void onActionModeBack() {

        // If this is the first selection or last selection, call
        // invalidateOptionsMenu to show/hide action menu
        int selectionSize = adapter.getSelectedItems().size();
        boolean previousActive = selectionActive;

        selectionActive = (selectionSize > 0);

        if (previousActive != selectionActive) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Snapshot of the adapter's list, multi-selection and swiped position for use with
     * setSelectionState. It keeps the same list and array objects rather than copies, so later
     * changes the adapter makes to them show through.
     */
    public static class SelectionState<T> {

        private final List<T> items;
        private final SparseBooleanArray selectedItems;
        private final int selectedPosition;

        public SelectionState(List<T> items, SparseBooleanArray selectedItems, int selectedPosition) {

            this.items = items;
            this.selectedItems = selectedItems;
            this.selectedPosition = selectedPosition;
        }
    }


    /**
     * Draws one row. Every V argument is the row's root view, not a RecyclerView.ViewHolder. In
     * bindItem, swiped marks the adapter's single swiped row and selected marks a long-press
     * selection. bindSwipeState gets the direction as -1, 0 or 1.
     */
    public interface ItemRenderer<T, V extends View> {

        int getItemLayoutId();

        View getBackView(V viewHolder);
        View getFrontView(V viewHolder);

        void bindItem(V viewHolder, T item, boolean swiped, boolean selected);
        void bindSwipeState(V itemLayout, boolean swiped, int direction);
    }


    /**
     * Hooks that SwipeCallback uses to find a row's layers and to report swipe progress,
     * completion and release back to the adapter.
     */
    protected interface ItemCallbacks<VH extends RecyclerView.ViewHolder> {

        View getBehindView(VH holder);
        View getFrontView(VH holder);

        void onItemSwiped(VH holder);
        void onItemActionChanged(VH holder, int myActionState);
        void onItemCleared(RecyclerView recyclerView, VH holder);
    }


    protected static class SwipeCallback<VH extends RecyclerView.ViewHolder>  extends ItemTouchHelper.SimpleCallback {

        private final ItemCallbacks<VH> itemCallbacks;

        public SwipeCallback(ItemCallbacks<VH> callbacks) {
            // no drag directions, swipe towards start or end
            super(0, 48);
            itemCallbacks = callbacks;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Dragging is disabled, so rows are never reordered.
            return false;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            itemCallbacks.onItemSwiped((VH)viewHolder);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // ItemTouchHelper's idle state is 0, and the helper passes it with a null holder, so
            // this check also keeps the casts below away from null. Any other state reveals the
            // back layer and rebinds the row with direction 0.
            boolean isSwipe = (actionState != 0);
            if (isSwipe) {
                View behind = itemCallbacks.getBehindView((VH)viewHolder);
                ViewUtils.setVisible(behind, true);
                itemCallbacks.onItemActionChanged((VH)viewHolder, 0);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onChildDraw(
                Canvas canvas, RecyclerView recyclerView,
                RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive
        ) {

            // super is not called, so the row itself stays in place and only the front layer
            // follows dX. The sign of dX tells the renderer which side is being revealed; for
            // example dX = -35.5 gives -1.
            View front = itemCallbacks.getFrontView((VH)viewHolder);
            front.setTranslationX(dX);
            int direction = (int)Math.signum(dX);
            itemCallbacks.onItemActionChanged((VH)viewHolder, direction);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            // After release, the back layer is hidden and the front layer returns to offset 0, and
            // then the adapter rebinds the row from its current flags.
            View behind = itemCallbacks.getBehindView((VH)viewHolder);
            View front = itemCallbacks.getFrontView((VH)viewHolder);
            ViewUtils.setVisible(behind, false);
            front.setTranslationX(0);

            itemCallbacks.onItemCleared(recyclerView, (VH)viewHolder);
        }
    }


    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ItemCallbacks<RecyclerView.ViewHolder> {

        private List<T> items;
        private final ItemRenderer<T,V> renderer;

        /**
         * Positions multi-selected by long press. The presence of a key matters, because
         * removeSelectedItems removes every key whatever its value.
         */
        private SparseBooleanArray selectedItems;
        /**
         * Position of the single swiped row, or -1 when there is none; that row is excluded from
         * clicks, long presses and multi-selection.
         */
        private int selectedPosition = -1;

        public ItemAdapter(ItemRenderer<T,V> renderer) {

            this.renderer = renderer;
            selectedItems = new SparseBooleanArray();
        }

        public SelectionState<T> getSelectionState() {

            return new SelectionState<T>(items, selectedItems, selectedPosition);
        }

        @SuppressWarnings("unchecked")
        public void setSelectionState(SelectionState state) {

            // Restores the references as a whole, then redraws every row and recomputes
            // selectionActive so the menu matches the restored selection.
            items = state.items;
            selectedItems = state.selectedItems;
            selectedPosition = state.selectedPosition;

            notifyDataSetChanged();
            onActionModeBack();
        }

        public void setItems(List<T> items) {

            this.items = items;
            // A new list drops both kinds of marking, because old positions would no longer match
            // the items.
            selectedItems.clear();
            selectedPosition = -1;

            notifyDataSetChanged();
            RecyclerFragment.this.onActionModeBack();
        }

        public T getItem(int position) {
            return items.get(position);
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }


        public void resetSwipedItem(RecyclerView.ViewHolder viewHolder) {

            // Acts only on the swiped row. It rebinds the row as plain, moves its front layer one
            // row width to the right and animates it back to 0 so it slides in, then clears the
            // swiped position.
            int position = viewHolder.getAdapterPosition();
            if (position == selectedPosition) {
                View layout = viewHolder.itemView;
                T item = items.get(position);
                renderer.bindItem((V)layout, item, false, false);

                View front = renderer.getFrontView((V) layout);
                front.setTranslationX(layout.getWidth());
                front.animate().translationX(0);
                selectedPosition = -1;
            }
        }

        public SparseBooleanArray getSelectedItems() {
            return selectedItems;
        }

        public void clearSelection() {

            selectedItems.clear();
            notifyDataSetChanged();
            onActionModeBack();
        }


        public Set<T> removeSelectedItems() {

            // A Set is returned, so equal items collapse into one entry.
            Set<T> removed = new HashSet<>();

            if (selectedPosition != -1) {
                removed.add(items.get(selectedPosition));
                // Adding the swiped position as a key, with whatever value it has (false when
                // absent), makes the loop below remove it along with the selected rows.
                selectedItems.put(selectedPosition, selectedItems.get(selectedPosition));
            }

            // Keys are kept in ascending order, so walking backwards removes the highest position
            // first and lower positions stay valid; for example keys {1, 3} remove index 3 and
            // then index 1.
            for (int i = selectedItems.size() - 1; i >= 0; i--) {
                int pos = selectedItems.keyAt(i);
                removed.add(items.get(pos));
                items.remove(pos);
                notifyItemRemoved(pos);
            }
            selectedItems.clear();
            selectedPosition = -1;
            onActionModeBack();
            return removed;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            int layoutId = renderer.getItemLayoutId();
            View view = inflater.inflate(layoutId, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            T item = items.get(position);
            renderer.bindItem((V) viewHolder.itemView, item, position == selectedPosition, selectedItems.get(position));
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public View getBehindView(RecyclerView.ViewHolder viewHolder) {
            // The swiped row has no separate back layer to show or hide, so null is returned for
            // it.
            int position = viewHolder.getAdapterPosition();
            if (position != selectedPosition) {
                View layout = viewHolder.itemView;
                return renderer.getBackView((V)layout);
            } else {
                return null;
            }
        }

        @Override
        public View getFrontView(RecyclerView.ViewHolder viewHolder) {

            int position = viewHolder.getAdapterPosition();
            // For the swiped row the back layer stands in as the front, so a new drag on that row
            // moves the back layer it has already revealed.
            if (position != selectedPosition) {
                View layout = viewHolder.itemView;
                return renderer.getFrontView((V)layout);
            } else {
                View layout = viewHolder.itemView;
                return renderer.getBackView((V)layout);
            }
        }

        @Override
        public void onItemSwiped(RecyclerView.ViewHolder viewHolder) {

            int previousPosition = selectedPosition;
            int newPosition = viewHolder.getAdapterPosition();

            // A second swipe commits the earlier one: that item is removed from the list, and any
            // multi-selected positions above it move down by one.
            if (previousPosition != -1) {
                items.remove(previousPosition);
                notifyItemRemoved(previousPosition);
                shiftSelectionAfterRemoval(previousPosition);
                selectedPosition = -1;

                // Swiping the already swiped row again only removes it.
                if (newPosition == previousPosition) {
                    return;
                }
            }

            // Read again because the removal above can shift the holder's adapter position; for
            // example a new position of 5 with an earlier swipe at 2 becomes 4.
            newPosition = viewHolder.getAdapterPosition();
            selectedPosition = newPosition;

            // A row cannot be both swiped and multi-selected, so its selection entry is dropped
            // before the subclass is told.
            selectedItems.delete(selectedPosition);
            T item = items.get(selectedPosition);
            RecyclerFragment.this.onItemSwiped(item);
            notifyItemChanged(selectedPosition);

            onActionModeBack();
        }

        /**
         * Rebuilds the multi-selection for a list one item shorter. Keys below the removed
         * position keep their index, keys above it drop by one, and the removed key is discarded;
         * for example {1, 4, 6} with 4 removed becomes {1, 5}. A second array keeps the rewrite
         * from disturbing the iteration.
         */
        private void shiftSelectionAfterRemoval(int removedPosition) {
            SparseBooleanArray shifted = new SparseBooleanArray();
            for (int i = 0; i < selectedItems.size(); i++) {
                int key = selectedItems.keyAt(i);
                if (key > removedPosition) {
                    shifted.put(key - 1, selectedItems.valueAt(i));
                } else if (key < removedPosition) {
                    shifted.put(key, selectedItems.valueAt(i));
                }
            }
            selectedItems.clear();
            for (int i = 0; i < shifted.size(); i++) {
                selectedItems.put(shifted.keyAt(i), shifted.valueAt(i));
            }
        }

        @Override
        public void onItemActionChanged(RecyclerView.ViewHolder viewHolder, int myActionState) {

            int position = viewHolder.getAdapterPosition();
            // -1 means the holder no longer has an adapter position, for example while it is being
            // removed, so nothing is bound.
            if (position != -1) {
                View layout = viewHolder.itemView;
                renderer.bindSwipeState((V)layout, position == selectedPosition, myActionState);
            }
        }

        @Override
        public void onItemCleared(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int position = viewHolder.getAdapterPosition();
            if (position != -1) {
                T item = items.get(position);
                renderer.bindItem((V) viewHolder.itemView, item, position == selectedPosition, selectedItems.get(position));
            }
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnLongClickListener {

            public ItemViewHolder(View itemView) {

                super(itemView);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v) {

                int position = getAdapterPosition();
                // Clicks are ignored on rows without a position and on the swiped row.
                if (position != -1 && position != selectedPosition) {
                    T item =  items.get(position);
                    onItemClicked(item);
                }
            }

            @Override
            public boolean onLongClick(View v) {

                boolean active = false;

                int position = getAdapterPosition();
                if (position != -1 && position != selectedPosition) {
                    active = true;
                    T item =  items.get(position);

                    // A long press toggles the row in or out of the multi-selection and rebinds
                    // only that row.
                    boolean selected = !selectedItems.get(position);
                    if (selected) {
                        selectedItems.put(position, true);
                    } else {
                        selectedItems.delete(position);
                    }

                    renderer.bindItem((V)v, item, (position == selectedPosition), selected);

                    onActionModeBack();
                }

               // Returns true, consuming the long press, only when a row was toggled.
               return active;
            }

        }
    }
}
