/*
 * Shows POI types in a list dialog. A tap on a row or a checkbox toggles that type through
 * poiManager, unless the type is being fetched. The dialog registers as the manager's type
 * listener when the dialog is built, and hands null to the manager on dismiss. Each change
 * notification rebinds the list, or closes the dialog when fewer than two types remain.
 */
package com.norvovio.core.poi.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norvovio.core.R;
import com.norvovio.core.poi.PoiManager;
import com.norvovio.core.poi.cache.model.PoiType;
import com.norvovio.core.ui.BaseUiFragment;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.util.OnChangeListener;

import java.util.List;

public class PoiDialog extends BaseUiFragment implements AdapterView.OnItemClickListener, PoiListAdapter.PoiToggleListener, OnChangeListener<PoiManager> {
	
	@Override
	public void onChange(PoiManager source) {
		refreshPois(source);
	}

	public static void showDialog(FragmentManager manager) {
		final String TAG = "PoiDialogFragment";
		// Any dialog already shown under the tag is removed in the same transaction, so only one
		// instance stays on screen.
		FragmentTransaction ft = manager.beginTransaction();
		{
			PoiDialog poiDialog = (PoiDialog)manager.findFragmentByTag(TAG);
			if (poiDialog != null)
				ft.remove(poiDialog);
		}

		// The binding subclass is the one shown because it sets poiManager in its onCreate, and
		// the code below relies on that field.
		new PoiDialogBinding().show(ft, TAG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Registers here rather than in onCreate, pairing with releaseResources on dismiss.
		poiManager.addTypeListener(this, 0);

		adapter = new PoiListAdapter(getActivity().getApplicationContext());
		adapter.setListener(this);
		adapter.setItems(poiManager.getPois());
		
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), DialogStyles.defaultStyle.getThemeResId());

		b.setTitle(R.string.pois_title);
		ListView listView = (ListView)getActivity().getLayoutInflater().inflate(R.layout.poi_dialog_fragment, null);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		b.setView(listView);
		b.setCancelable(true);
		return b.create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		releaseResources();
	}
	
	private void releaseResources() {
		// adapter is still null if the dialog is dismissed before onCreateDialog ran.
		if (adapter != null)
			adapter.clearListener();

		// Hands null to addTypeListener in place of this dialog, the counterpart of the
		// registration in onCreateDialog.
		poiManager.addTypeListener(null, 0);
	}
	
	public void refreshPois(PoiManager manager) {
		// Reads the field poiManager; the manager parameter is not used.
		List<PoiType> pois = poiManager.getPois();
		
		if(pois.size() < 2) {
			// fewer than two types leave nothing to choose from
			dismiss();
			
		} else if (adapter != null)
			adapter.setItems(pois);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PoiType poi = adapter.getItem(position);
		toggleFavorite(poi);
	}

	private void toggleFavorite(PoiType poi) {
		// No modification is allowed while the type is being fetched.
		if(!poiManager.isPoiFetching(poi.getTypeId())) {

			// Inverts the current state: a supported type is deselected, and an unsupported one is
			// selected.
			boolean turnOn = !poiManager.isTypeSupported(poi.getTypeId());

			poiManager.setTypeSelected(poi.getTypeId(), turnOn);
		}
	}

	@Override
	public void onPoiToggled(PoiType poi) {
		toggleFavorite(poi);
	}

	private PoiListAdapter adapter;
	
	PoiManager poiManager;
}
