/*
 * Keeps one process-wide search state, created lazily on the first getInstance call and returned
 * unchanged by every later call.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UnifiedSearchStateHolder extends UnifiedSearchState {

	private Context appContext;

	private void init() {
	}

	private UnifiedSearchStateHolder(Context context) {
		appContext = context;
	}

	private static UnifiedSearchStateHolder instance;

	public static UnifiedSearchStateHolder getInstance(Context ctx) {
		if (instance == null) {
			// Detach any active view notifier while the singleton is created.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			// The application context is stored rather than the caller's context; later calls
			// ignore their argument.
			instance = new UnifiedSearchStateHolder(ctx.getApplicationContext());
			instance.init();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance;
	}
}
