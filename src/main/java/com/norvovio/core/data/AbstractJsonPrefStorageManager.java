/*
 * Keeps an in-memory sorted list of items mirrored as JSON under a preference key that subclasses
 * set with setPrefKey. Every change builds a new list under the instance lock and swaps it into
 * mItems. It then stores that list through a fresh JsonPrefStorage outside the lock and notifies
 * change listeners, so no list that has been handed out is changed later. load reads the key in
 * the background and delivers the result through LoadCallback to loaded. With no key set, every
 * load and every change does nothing.
 */
package com.norvovio.core.data;

import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.OnChangeListener;
import com.norvovio.core.util.VersionedValue;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Manager for concurrent read and write access to a sorted list of items stored as GSON-parseable
 * json in a shared-preference key.
 */
public abstract class AbstractJsonPrefStorageManager<T, U> {

  private static final int MOST_RECENT_ITEMS_SIZE = 3;

  private final VersionedValue mOnChangeSingletonSupport;

  /**
   * This callback is replaced on each key change, and the current one goes into every
   * JsonPrefStorage this manager creates.
   */
  private volatile LoadCallback<T, U> mLoadCallback;

  private final Comparator<T> mComparator;

  private final Type mType;
  private final Object mPrefLock;

  /**
   * Volatile so that isLoaded can read it without taking the lock.
   */
  private @LoadStatus
  volatile int mLoadStatus = LoadStatus.LOAD_STATUS_TODO;

  private volatile String mPrefKey;
  private List<T> mItems = Collections.emptyList();


  public AbstractJsonPrefStorageManager(Comparator<T> comparator, Type type, Object prefLock) {
    mComparator = comparator;
    mType = type;
    mPrefLock = prefLock;
    mLoadCallback = new LoadCallback<>(this);
    mOnChangeSingletonSupport = new VersionedValue<>(this);
  }

  public boolean isEnabled() {
    return !CoreUtils.isNullOrEmpty(mPrefKey);
  }

  public boolean isLoaded() {
    return mLoadStatus == LoadStatus.LOAD_STATUS_DONE;
  }

  public void load() {
    final JsonPrefStorage<List<T>> jsonPrefStorage;

    synchronized (this) {
      if (mLoadStatus == LoadStatus.LOAD_STATUS_DONE) {
        return;
      }
      jsonPrefStorage = newJsonPrefStorage();
      if (jsonPrefStorage == null) {
        return;
      }
      mLoadStatus = LoadStatus.LOAD_STATUS_LOADING;
    }
    // The background read runs outside the lock, and its result arrives later through loaded.
    jsonPrefStorage.load();
  }

  public int getChangeCount() {
    return mOnChangeSingletonSupport.getVersion();
  }

  protected void setOnChangeListenerImpl(OnChangeListener<?> listener, int version) {
    mOnChangeSingletonSupport.setListenerIfChanged(listener, version);
  }

  protected synchronized List<T> getMostRecentItems() {
    return getItemsImpl(MOST_RECENT_ITEMS_SIZE);
  }

  protected void setPrefKey(String prefKey) {
    synchronized (this) {
      mPrefKey = prefKey;
      // A load for a key that is no longer current is dropped.
      mLoadCallback = new LoadCallback<>(this, prefKey);
      // Items from the previous key are cleared at once, and isLoaded stays false until load runs
      // again for the new key.
      mLoadStatus = LoadStatus.LOAD_STATUS_TODO;
      mItems = Collections.emptyList();
    }
    mOnChangeSingletonSupport.notifyChangeSafely();
  }

  protected synchronized List<T> getItems() {
    return getItemsImpl(CoreUtils.nullToEmptyList(mItems).size());
  }

  protected void addItem(T item, int maxSavedItemCount) {
    // Created before the lock is taken, so it captures the key and callback current at the time of
    // the call.
    final JsonPrefStorage<List<T>> jsonPrefStorage = newJsonPrefStorage();
    if (jsonPrefStorage == null) {
      return;
    }

    final List<T> newItems;
    synchronized (this) {
      newItems = new ArrayList<>(mItems);

      // Even though we do a binary search to find where to insert the new item into the list,
      // we still need to first find out if an equal item already exists to remove it.

      int oldIndex = -1;
      int i = 0;
      for (int size = newItems.size(); i < size; ++i) {
        // equalItemData decides identity, which can differ from the comparator's order, so an
        // equal item is removed wherever it sits before the new one is inserted.
        if (equalItemData(item, newItems.get(i))) {
          oldIndex = i;
          break;
        }
      }
      if (oldIndex >= 0) {
        newItems.remove(oldIndex);
      }

      // When no item compares equal, binarySearch returns -(insertionPoint) - 1. For sorted [a, c]
      // and a new b it returns -2, so b goes to index 1. When an item does compare equal, b goes
      // at that item's index, in front of it.
      final int location = Collections.binarySearch(newItems, item, mComparator);
      newItems.add(location >= 0 ? location : -location - 1, item);

      final int itemsSize = newItems.size();
      // Cuts the tail beyond maxSavedItemCount: with 5 items and a maximum of 3 it clears indices
      // 3 and 4. When the maximum is at least the size, the range is empty.
      newItems.subList(Math.min(maxSavedItemCount, itemsSize), itemsSize).clear();

      mItems = newItems;
    }

    // The write and the notification happen outside the lock, and the stored list is the same
    // instance that is now in mItems.
    jsonPrefStorage.store(newItems);
    mOnChangeSingletonSupport.notifyChangeSafely();
  }

  protected void removeItems(Set<U> idsToRemove) {
    idsToRemove = CoreUtils.nullToEmptySet(idsToRemove);
    if (idsToRemove.isEmpty()) {
      return;
    }
    final JsonPrefStorage<List<T>> jsonPrefStorage = newJsonPrefStorage();
    if (jsonPrefStorage == null) {
      return;
    }

    final List<T> newItems;
    synchronized (this) {
      if (CoreUtils.nullToEmptyList(mItems).isEmpty()) {
        return;
      }
      newItems = new ArrayList<T>(mItems.size());
      for (int i = 0, size = mItems.size(); i < size; ++i) {
        final T item = mItems.get(i);
        if (!containsItemData(idsToRemove, item)) {
          newItems.add(item);
        }
      }
      mItems = newItems;
    }

    jsonPrefStorage.store(newItems);
    mOnChangeSingletonSupport.notifyChangeSafely();
  }

  protected void replaceItem(int index, T item) {
    // A negative index is rejected before any work. An index past the end is checked under the
    // lock against the current list.
    if (index < 0) {
      return;
    }
    final JsonPrefStorage<List<T>> jsonPrefStorage = newJsonPrefStorage();
    if (jsonPrefStorage == null) {
      return;
    }

    final List<T> newItems;
    synchronized (this) {
      if (index >= mItems.size()) {
        return;
      }
      newItems = new ArrayList<T>(mItems);
      newItems.set(index, item);
      mItems = newItems;
    }

    jsonPrefStorage.store(newItems);
    mOnChangeSingletonSupport.notifyChangeSafely();
  }

  protected abstract boolean containsItemData(Set<U> idsToRemove, T item);

  protected abstract boolean equalItemData(T item1, T item2);

  private synchronized List<T> getItemsImpl(int maxReturnCount) {
    final List<T> result;
    if (CoreUtils.nullToEmptyList(mItems).isEmpty()) {
      result = Collections.emptyList();
    } else {
      final int max = Math.min(mItems.size(), maxReturnCount);
      result = new ArrayList<T>(max);
      for (int i = 0; i < max; ++i) {
        result.add(mItems.get(i));
      }
    }
    return result;
  }

  private void loaded(List<T> items, String prefKey) {
    synchronized (this) {
      // The first callback carries a null key and is accepted whatever the current key is. A keyed
      // callback whose key no longer matches is ignored.
      if (prefKey != null && !prefKey.equals(mPrefKey)) {
        return;
      }
      mLoadStatus = LoadStatus.LOAD_STATUS_DONE;
      mItems = items;
    }
    mOnChangeSingletonSupport.notifyChangeSafely();
  }

  private JsonPrefStorage<List<T>> newJsonPrefStorage() {
    // The default [] makes a missing preference load as an empty list.
    return CoreUtils.isNullOrEmpty(mPrefKey) ? null : new JsonPrefStorage<>(mPrefKey, "[]", mType, mPrefLock, mLoadCallback);
  }

  private static class LoadCallback<T, U> implements JsonPrefStorage.LoadCallback<List<T>> {

    /**
     * Held weakly so that a pending background load does not keep the manager alive. If the
     * manager has been collected, the result is dropped.
     */
    private final WeakReference<AbstractJsonPrefStorageManager<T, U>> mWeakReference;
    private final String mPrefKey;

    public LoadCallback(AbstractJsonPrefStorageManager<T, U> delegate) {
      this(delegate, null);
    }

    public LoadCallback(AbstractJsonPrefStorageManager<T, U> delegate, String prefKey) {
      mWeakReference = new WeakReference<>(delegate);
      mPrefKey = prefKey;
    }

    @Override
    public void onLoaded(List<T> loadedList) {
      final AbstractJsonPrefStorageManager<T, U> delegate = mWeakReference.get();
      if (delegate != null) {
        delegate.loaded(loadedList, mPrefKey);
      }
    }
  }
}
