/*
 * Shows a dialog listing support contacts for the current city and for the app, then dismisses
 * itself after a contact is chosen. onCreateDialog builds an empty list dialog, and onResume fills
 * it or dismisses at once when no current city is found. The entries mix headers, descriptions and
 * actionable rows, and SupportListAdapter picks a layout from each entry's ItemType. A tap on an
 * actionable row hands the activity to the matching SupportMailer call.
 */
package com.norvovio.core.support.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.SupportMailer;

import java.util.ArrayList;
import java.util.List;

public class SupportDialogFragment extends DialogFragment
		implements
			AdapterView.OnItemClickListener {

	private SupportListAdapter adapter;

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only the dialog shell and the inflated list layout are built here; the list is filled in
		// onResume through getDialog().
		return new android.support.v7.app.AlertDialog.Builder(getActivity(), DialogStyles.defaultStyle.getThemeResId()).setTitle(R.string.scheme_support_title)
											.setPositiveButton(R.string.close_btn, null)
											.setView(LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_view_dialog, null))
											.create();
	}

	@Override public void onResume() {
		super.onResume();
		final Activity activity = getActivity();
		final Resources res = activity.getResources();
		final City currentCity = CoreUtils.getCurrentCity(activity);
		if (currentCity == null) {
			dismiss();
		} else {
			// Rebuilt on every resume in a fixed order: city header, description, city email,
			// optional phone, optional web, app header, description, app email. For example, a
			// city with a phone but no URL gives 7 entries.
			List<ListEntry> items = new ArrayList<>();
			items.add(new ListEntry(ActionType.NIL, res.getString(
					R.string.scheme_support_section_title), true));
			items.add(new ListEntry(ActionType.NIL, res.getString(
					R.string.scheme_email_item_description), false));
			items.add(new ListEntry(ActionType.MAIL, currentCity.getSupportEmail(),
					R.drawable.support_mail));
			if (currentCity.hasSupportPhone()) {
				items.add(new ListEntry(ActionType.PHONE, currentCity.getSupportPhone(),
						R.drawable.support_phone));
			}
			if (currentCity.hasSupportUrl()) {
				items.add(new ListEntry(ActionType.WEB, currentCity.getSupportUrl(),
						R.drawable.support_web));
			}
			items.add(new ListEntry(ActionType.NIL, res.getString(
					R.string.application_support_section_title), true));
			items.add(new ListEntry(ActionType.NIL, res.getString(
					R.string.app_email_item_description), false));
			items.add(new ListEntry(ActionType.APP_MAIL, res.getString(
					R.string.app_support_email), R.drawable.support_mail));
			adapter = new SupportListAdapter(activity, R.layout.support_list_item, items);
			final ListView list = (ListView) getDialog().findViewById(android.R.id.list);
			list.setOnItemClickListener(this);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setClickable(true);
			list.setAdapter(adapter);
		}
	}

	/**
	 * Only TYPE_ITEM rows are enabled, so the NIL entries should not reach this method; if one
	 * did, no case matches and the dialog still dismisses.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final FragmentActivity activity = getActivity();
		ListEntry listItem = adapter.getItem(position);
		final ActionType action = listItem.actionType;
		switch (action) {
			case MAIL:
				// The entry text is not passed on; each SupportMailer call receives only the
				// activity.
				SupportMailer.emailCitySupport(activity);
				break;
			case PHONE:
				SupportMailer.callSupport(activity);
				break;
			case WEB:
				SupportMailer.openSupportUrl(activity);
				break;
			case APP_MAIL:
				SupportMailer.emailAppSupport(activity);
				break;
		}
		dismiss();
	}

	/**
	 * One list row: the boolean constructor makes a header or description entry with iconRes left
	 * 0, and the icon constructor makes a TYPE_ITEM entry.
	 */
	private static class ListEntry {

		public final ActionType actionType;
		public String text;
		public final ItemType itemType;
		public int iconRes;

		public ListEntry(ActionType actionType, String text, boolean header) {
			this.actionType = actionType;
			this.text = text;
			this.itemType = header ? ItemType.TYPE_HEADER
						   : ItemType.TYPE_SECTION_DESCRIPTION;
		}

		public ListEntry(ActionType actionType, String text, int iconRes) {
			this.actionType = actionType;
			this.text = text;
			this.iconRes = iconRes;
			this.itemType = ItemType.TYPE_ITEM;
		}
	}

	public enum ItemType {
		TYPE_HEADER(0), TYPE_SECTION_DESCRIPTION(1), TYPE_ITEM(2);

		/**
		 * Returned as the view type, so the codes 0 to 2 must stay below getViewTypeCount().
		 */
		private final int typeCode;

		private ItemType(int typeCode) {
			this.typeCode = typeCode;
		}
	}

	private enum ActionType {
		NIL,
		MAIL,
		PHONE,
		WEB,
		APP_MAIL
	}

	private class SupportListAdapter extends ArrayAdapter<ListEntry> {

		public SupportListAdapter(Context context, int resId, List<ListEntry> items) {
			super(context, resId, items);
		}

		/**
		 * Reuses the recycled view if it is a SupportListItem, else inflates one, then sets the
		 * text, the link color and the decoded icon as a left drawable.
		 */
		private View createItemView(ListEntry entry, View view) {
			View retval;
			SupportListItem item;
			if (view instanceof SupportListItem) {
				item = (SupportListItem) view;
			} else {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				item = (SupportListItem) inflater.inflate(R.layout.support_list_item,
											 null);
				item.setTag(ItemType.TYPE_ITEM);

			}
			final Resources res = getResources();
			Bitmap icon = BitmapFactory.decodeResource(res, entry.iconRes);
			item.getDescription().setText(entry.text);
			item.getDescription().setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(res, icon), null, null, null);
			item.getDescription().setTextColor(getResources().getColor(R.color.link_normal_text_color));
			item.requestLayout();
			retval = item;
			return retval;
		}

		/**
		 * Inflates the description layout unless the recycled view passes the LinearLayout and tag
		 * check, then sets the entry text.
		 */
		private View createSectionView(ListEntry entry, View view) {
			final ViewGroup c;
			TextView tv;
			if (view instanceof LinearLayout && view.getTag() == ItemType.TYPE_SECTION_DESCRIPTION) {
				tv = (TextView) view.findViewById(R.id.description);
			} else {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				c = (ViewGroup) inflater.inflate(R.layout.support_section_description_list_item, null);
				tv = (TextView) c.findViewById(R.id.description);
				tv.setTag(ItemType.TYPE_SECTION_DESCRIPTION);
				view = c;
			}
			tv.setText(entry.text);
			return view;
		}

		/**
		 * Reuses a recycled TextView tagged TYPE_HEADER, else inflates and tags a new header, then
		 * applies text and the primary color.
		 */
		private View createHeaderView(ListEntry entry, View view) {
			TextView tv;
			if (view instanceof TextView && view.getTag() == ItemType.TYPE_HEADER) {
				tv = (TextView) view;
			} else {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				tv = (TextView) inflater.inflate(R.layout.list_header_item,
						null);
				tv.setTag(ItemType.TYPE_HEADER);
			}
			tv.setText(entry.text);
			tv.setTextColor(getResources().getColor(R.color.primary_color));
			return tv;
		}

		/**
		 * Dispatches on the entry's ItemType, so each of the three row kinds gets its own builder.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View retval = null;
			ListEntry item = getItem(position);
			switch (item.itemType) {
				case TYPE_ITEM:
					retval = createItemView(item, view);
					break;
				case TYPE_SECTION_DESCRIPTION:
					retval = createSectionView(item, view);
					break;
				case TYPE_HEADER:
					retval = createHeaderView(item, view);
					break;
			}
			return retval;
		}

		@Override public int getViewTypeCount() {
			return 3;
		}

		@Override public boolean hasStableIds() {
			return true;
		}

		@Override public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Only contact rows respond to taps; headers and descriptions are shown as inert text.
		 */
		@Override public boolean isEnabled(int position) {
			return getItem(position).itemType == ItemType.TYPE_ITEM;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).itemType.typeCode;
		}
	}
}
