package com.norvovio.core.favorites.update;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.CoreException;
import com.norvovio.core.async.OobAsyncTask;
import com.norvovio.core.favorites.data.FavoriteGroupsManager;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.util.Logger;

/**
 * The async task for adding/removing a favorite station to/from a favorite group
 */
public class UpdateFavoriteGroupTask extends OobAsyncTask<Void, Void, Void> {

	/**
	 * The station to add/remove
	 */
	private final Station station;
	/**
	 * The action on the favorite group: 1 to add, 2 to remove
	 */
	private final int action;
	/**
	 * The listener to callback when done
	 */
	private UpdateListener listener;
	private boolean done;
	private String errorMessage;
	private CoreApplication application;
	private FavoriteGroupsManager favoriteGroupsManager;
	private boolean success;

	/**
	 * Binds the application and its favorite groups manager
	 *
	 * @param application
	 */
	private void bindApplication(final CoreApplication application) {
		this.application = application;
		favoriteGroupsManager = this.application.getFavoriteGroupsManager();
	}

	/**
	 * The listener interface for when a favorite has been async updated
	 */
	public interface UpdateListener {
		public void onUpdateFinished(final boolean success, final Station station, final UpdateFavoriteGroupTask task, final String errorMessage);
	}

	/**
	 * Constructs a new update task
	 * @param application The core application object
	 * @param listener The update listener
	 * @param station The station to add or delete to favorites
	 * @param isAdd Indicates if it is an add or a delete
	 */
	public UpdateFavoriteGroupTask(final CoreApplication application, final UpdateListener listener, final Station station, boolean isAdd) {
		super();
		bindApplication(application);
		this.listener = listener;
		this.station = station;
		// Maps the flag to the action codes tested in doInBackground2: true gives 1 (add), false
		// gives 2 (remove).
		this.action = isAdd ? 1 : 2;
	}

	@Override
	protected Void doInBackground2(Void... _ignore) {
		try {
			if(action == 1) {
				success = favoriteGroupsManager.addStation(station);
			}
			if(action == 2) {
				success = favoriteGroupsManager.removeStation(station);
			}
		} catch (CoreException e) {
			// The exception supplies its own text, and the fallback below keeps it because
			// errorMessage is then non-null.
			errorMessage = e.getErrorMessage(application);
		} catch (Exception e) {
			Logger.logWarning("Failed to update favorite group", e);
		}
		// This covers a false result and the generic exception branch, which only logs. In both
		// cases the listener still gets a localized message when success is false.
		if(!success && errorMessage == null) {
			errorMessage = application.getResources().getString(
					action == 1 ? R.string.error_adding_favorite :
					(action == 2 ? R.string.error_deleting_favorite : R.string.error_renaming_favorite_group));
		}
		return null;
	}

	/**
	 * Called when the async task has finished
	 */
	@Override
	protected void onPostExecute(final Void _ignore) {
		// The listener is cleared before the callback, so it is notified at most once and the task
		// drops its reference to it.
		UpdateListener l = listener;
		listener = null;
		// A cancelled task notifies no one, but done is still set below.
		if(l != null && !isCancelled()) {
			l.onUpdateFinished(success, station, this, errorMessage);
		}
		done = true;
	}
}
