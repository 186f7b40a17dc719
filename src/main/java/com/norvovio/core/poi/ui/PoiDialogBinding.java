/*
 * Subclass that supplies poiManager and tracks the root view for the AndroidAnnotations view
 * notifier.
 */
package com.norvovio.core.poi.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvovio.core.poi.PoiManagerImpl;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PoiDialogBinding extends PoiDialog implements HasViews {
	private View rootView;

	private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Its own notifier is active only during onCreate, and the previous one is restored
		// afterwards. poiManager is assigned before super.onCreate, so it is set by the time
		// onCreateDialog uses it.
		OnViewChangedNotifier previousContext = OnViewChangedNotifier.replaceNotifier(injectionHelper);
		initPoiManager(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousContext);
	}

	@Override
	public View findViewById(int id) {
		// Returns null before onCreateView and after onDestroyView, because rootView is only set
		// between the two.
		return (rootView == null ? null : rootView.findViewById(id));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = super.onCreateView(inflater, container, savedInstanceState);
		return this.rootView;
	}

	@Override
	public void onDestroyView() {
		// The view reference is cleared before the superclass tears the view down.
		this.rootView = null;
		super.onDestroyView();
	}

	private void initPoiManager(Bundle savedInstanceState) {
		poiManager = PoiManagerImpl.obtainInstance(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		injectionHelper.notifyViewChanged(this);
	}
}
