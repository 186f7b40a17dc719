/*
 * Flattens the current position, recent searches, favorite places and categorized search results
 * into one mixed list of objects for an Android ListView, with String section headers and marker
 * objects between the sections. Callers push data through the setters, updateResults or
 * setItemsForCategory, and each of these except setSearchMode rebuilds the list and notifies
 * observers. getItemKind maps each entry back to an ItemType by its runtime class, and getView and
 * getItemViewType use that kind to pick and fill a row layout. The hasQuery flag chooses between
 * the stored recent and favorite lists and the ones from the latest results.
 */
package com.norvovio.core.unifiedsearch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.data.WLAddress;
import com.norvovio.core.favoriteplaces.FavoritePlace;
import com.norvovio.core.map.CurrentPosition;
import com.norvovio.core.places.data.Place;
import com.norvovio.core.places.data.PlaceHtmlAttribution;
import com.norvovio.core.poi.model.Poi;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.ui.PlaceHtmlAttributionListItem;
import com.norvovio.core.unifiedsearch.data.RecentSearch;
import com.norvovio.core.unifiedsearch.data.UnifiedSearchResults;
import com.norvovio.core.unifiedsearch.search.SearchController;
import com.norvovio.core.util.CoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnifiedSearchAdapter extends BaseAdapter {

	private final Context context;

	/**
	 * Used for inflating items.
	 */
	private LayoutInflater inflater;

	/**
	 * All items displayed to user.
	 */
	private List<Object> items;

	/** Used to handle current position */
	private final CurrentPosition currentPosition;

	/** Recent searches shown when there is no query. */
	private List<RecentSearch> recentSearches;

	/** Favorite places shown when there is no query. */
	private List<FavoritePlace> favoritePlaces;

	// Items shown after the user searches.
	private List<RecentSearch> recentSearchItems;
	private List<FavoritePlace> favoritePlaceItems;
	private List<Station> stationItems;
	private List<Place> placeItems;
	private List<Poi> poiItems;
	private List<WLAddress> addressItems;

	/** Result attributions */
	private List<PlaceHtmlAttribution> attributions;

	/**
	 * Whether the current presentation has a search query. Selects the
	 * search results instead of the stored recent searches and favorite places.
	 */
	private boolean hasQuery;

	/**
	 * Only DIRECTION_FROM and DIRECTION_TO allow the current-position row; it is read when the
	 * list is rebuilt.
	 */
	private UnifiedSearchFragment.SearchMode searchMode;

	/**
	 * Marker entry placed after a non-empty recent-search section; getItemKind recognises it by
	 * its class, and a new instance is created on every rebuild.
	 */
	private static class MoreRecentSearchesItem {
	}

	private static class MoreFavoritePlacesItem {
	}

	/**
	 * getItemViewType returns these constants' ordinals and getViewTypeCount their count, so
	 * adding, removing or reordering constants changes the view-type numbers ListView uses when
	 * recycling rows.
	 */
	public enum ItemType {
		HEADER, RECENT_SEARCH, MORE_RECENT_SEARCHES, FAVORITE_PLACE, MORE_FAVORITE_PLACES, STATION, PLACE, ADDRESS, POI, ATTRIBUTION_GOOGLE, ATTRIBUTION_THIRD_PARTY, CURRENT_POSITION
	}

	/**
	 * Construct.
	 * @param context
	 * @param currentPosition
	 */
	public UnifiedSearchAdapter(Context context, CurrentPosition currentPosition) {
		this.context = context;
		this.currentPosition = currentPosition;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = new ArrayList<Object>();

		// Result lists start empty rather than null because rebuildItems calls size() on the
		// station, address, POI and place lists.
		recentSearchItems = Collections.emptyList();
		favoritePlaceItems = Collections.emptyList();
		stationItems = Collections.emptyList();
		placeItems = Collections.emptyList();
		poiItems = Collections.emptyList();
		addressItems = Collections.emptyList();

		// searchMode is still null and the stored recent and favorite lists are null, so this
		// first rebuild leaves the list empty.
		rebuildItems();
	}

	/**
	 * Does not rebuild, so the current-position row appears or disappears only at the next call
	 * that rebuilds the list.
	 */
	public void setSearchMode(UnifiedSearchFragment.SearchMode searchMode) {
		this.searchMode = searchMode;
	}

	public void setRecentSearches(List<RecentSearch> recentSearches) {
		// Shown only while hasQuery is false; null is accepted and yields no section.
		this.recentSearches = recentSearches;
		rebuildItems();
	}

	public void setFavoritePlaces(List<FavoritePlace> favoritePlaces) {
		this.favoritePlaces = favoritePlaces;
		rebuildItems();
	}

	/**
	 * Set items for search results.
	 * @param query
	 * @param results
	 *            results to presents
	 */
	public void updateResults(String query, UnifiedSearchResults results) {
		// A null query counts as empty, so "a" sets hasQuery and selects the result lists, while
		// null or "" shows the stored recent searches and favorite places.
		this.hasQuery = CoreUtils.emptyIfNull(query).length() >= 1;
		recentSearchItems = results.getRecentSearches();
		favoritePlaceItems = results.getFavoritePlaces();
		stationItems = results.getStations();
		addressItems = results.getAddresses();
		placeItems = results.getPlaces();
		poiItems = results.getOthers();
		attributions = results.getAttributions();
		rebuildItems();
	}

	/**
	 * Set results for given category.
	 * @param categoryResults
	 *            category results or <code>null</code>
	 * @param resultType
	 *            result category
	 * @param attributions
	 * 			  place attributions, if any or <code>null</code>
	 */
	@SuppressWarnings("unchecked")
	public void setItemsForCategory(List<?> categoryResults,
			SearchController.ResultType resultType,
			List<PlaceHtmlAttribution> attributions) {
		
		// Updates one category and leaves the others and hasQuery untouched, so results from
		// separate category searches can arrive one at a time; any other type only triggers a
		// rebuild.
		switch (resultType) {
		case RECENT_SEARCH:
			// Recent and favorite lists may be stored as null because the section builders pass
			// them through nullToEmptyList.
			this.recentSearchItems = (List<RecentSearch>) categoryResults;
			break;
		case FAVORITE_PLACE:
			this.favoritePlaceItems = (List<FavoritePlace>) categoryResults;
			break;
		case STATION:
			// These categories are wrapped so that rebuildItems can call size() on them.
			this.stationItems = CoreUtils.nullToEmptyList((List<Station>) categoryResults);
			break;
		case ADDRESS:
			this.addressItems = CoreUtils.nullToEmptyList((List<WLAddress>) categoryResults);
			break;
		case PLACE:
			this.placeItems = CoreUtils.nullToEmptyList((List<Place>) categoryResults);
			// Attributions are replaced only together with place results, because they are listed
			// right after the place rows.
			this.attributions = attributions;
			break;
		case POI:
			this.poiItems = CoreUtils.nullToEmptyList((List<Poi>) categoryResults);
			break;
		default: 
			break;
		}
		rebuildItems();
	}

	/* Methods from BaseAdapter. */
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the list is rebuilt.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// An entry of an unmapped class gives a null kind, and convertView is then returned
		// unchanged, possibly null.
		ItemType itemKind = getItemKind(position);
		View v = convertView;
		if (itemKind != null) {
			Object item = items.get(position);
			switch (itemKind) {
			case CURRENT_POSITION:
			case FAVORITE_PLACE:
			case ADDRESS:
			case POI:
			case STATION:
			case PLACE:
				UnifiedSearchListItem searchItem;
				// A recycled view is reused only if it is already a UnifiedSearchListItem; all six
				// kinds share this layout, and setItem fills it for the given object.
				if (convertView != null
						&& convertView instanceof UnifiedSearchListItem) {
					searchItem = (UnifiedSearchListItem) convertView;
				} else {
					searchItem = (UnifiedSearchListItem) inflater.inflate(
							R.layout.unified_search_list_item,
							parent, false);
					v = searchItem;
				}

				searchItem.setItem(item);
				break;
			case RECENT_SEARCH:
				// Any non-null convertView is reused here, relying on ListView recycling views by
				// getItemViewType, so it comes from another recent-search row.
				if (v == null) {
					v = inflater.inflate(
							R.layout.unified_search_list_recent_search_item,
							parent, false);
				}

				TextView textView = (TextView) v
						.findViewById(android.R.id.text1);
				RecentSearch recentSearch = (RecentSearch) 
						item;
				textView.setText(recentSearch.mCriteria);
				break;
			case HEADER:
				LinearLayout headerItem;
				if (convertView != null
						&& convertView instanceof LinearLayout) {
					headerItem = (LinearLayout) convertView;
				} else {
					headerItem = (LinearLayout) inflater.inflate(
							R.layout.unified_search_list_header_item,
							parent, false);
					v = headerItem;
				}

				TextView headerText = (TextView) headerItem
						.findViewById(R.id.header_txt);
				// Header entries are the localized section titles that rebuildItems adds as
				// Strings.
				headerText.setText((String) items.get(position));
				break;
			case MORE_RECENT_SEARCHES:
			case MORE_FAVORITE_PLACES:
				if (v == null) {
					v = inflater
							.inflate(
									R.layout.unified_search_list_more_item,
									parent, false);
				}
				TextView moreRecentTextView = (TextView) v
						.findViewById(android.R.id.text1);
				// Both "more" kinds share one layout and differ only in the label text.
				moreRecentTextView
						.setText(itemKind == ItemType.MORE_RECENT_SEARCHES ? R.string.ADR_SEARCH_VIEW_BTN_MORE_RECENT_SEARCHES
								: R.string.ADR_SEARCH_VIEW_BTN_MORE_FAV_PLACES);
				break;
			case ATTRIBUTION_GOOGLE:
				// The ImageView stored in items is not itself displayed; the row is inflated from
				// a layout, and an existing ImageView convertView is kept as it is.
				if (convertView == null || !(convertView instanceof ImageView)) {
					v = inflater.inflate(R.layout.list_google_attribution_item,
							parent, false);
				}
				break;
			case ATTRIBUTION_THIRD_PARTY:
				PlaceHtmlAttributionListItem attrListItem;
				if (v != null && v instanceof PlaceHtmlAttributionListItem) {
					attrListItem = (PlaceHtmlAttributionListItem) v;
				} else {
					attrListItem = (PlaceHtmlAttributionListItem) inflater
							.inflate(R.layout.attribution_list_item, parent,
									false);
					v = attrListItem;
				}

				attrListItem.setAttribution((PlaceHtmlAttribution) items
						.get(position));

				break;
			default:
				// Unknown.
				break;
			}
		}
		return v;
	}

	/**
	 * Get item kind for given position.
	 * 
	 * @param position
	 * @return item kind for given position or null if unknown
	 */
	public ItemType getItemKind(int position) {
		// Classes are compared with ==, so an entry must be exactly one of these classes to get a
		// kind; only CurrentPosition is matched with instanceof.
		Object item = items.get(position);
		Class<?> itemClass = item.getClass();
		ItemType type = null;
		if (item instanceof CurrentPosition) {
			type = ItemType.CURRENT_POSITION;
		} else if (itemClass == RecentSearch.class) {
			type = ItemType.RECENT_SEARCH;
		} else if (itemClass == MoreRecentSearchesItem.class) {
			type = ItemType.MORE_RECENT_SEARCHES;
		} else if (itemClass == FavoritePlace.class) {
			type = ItemType.FAVORITE_PLACE;
		} else if (itemClass == MoreFavoritePlacesItem.class) {
			type = ItemType.MORE_FAVORITE_PLACES;
		} else if (itemClass == Station.class) {
			type = ItemType.STATION;
		} else if (itemClass == Place.class) {
			type = ItemType.PLACE;
		} else if (itemClass == WLAddress.class) {
			type = ItemType.ADDRESS;
		} else if (itemClass == Poi.class) {
			type = ItemType.POI;
		} else if (itemClass == ImageView.class) {
			// The Google attribution fallback is stored as an ImageView instance, which is why
			// ImageView maps to an attribution kind.
			type = ItemType.ATTRIBUTION_GOOGLE;
		} else if (itemClass == PlaceHtmlAttribution.class) {
			type = ItemType.ATTRIBUTION_THIRD_PARTY;
		} else if (itemClass == String.class) {
			type = ItemType.HEADER;
		}
		return type;
	}

	@Override
	public int getItemViewType(int position) {
		ItemType itemKind = getItemKind(position);
		// Unknown kinds give -1, the value of AdapterView.ITEM_VIEW_TYPE_IGNORE, so such rows are
		// not recycled.
		return itemKind != null ? itemKind.ordinal() : -1;
	}

	@Override
	public int getViewTypeCount() {
		// Twelve kinds, matching the ordinals 0 to 11 returned above.
		return ItemType.values().length;
	}

	private void rebuildItems() {
		// Rebuilds from scratch in a fixed order: current position, recent searches, favorite
		// places, stations, addresses, POIs, then places followed by their attributions. For
		// example, with no query, two stored recent searches and one station, the list holds the
		// recent header, both searches, the "more" marker, the station header and the station, six
		// entries in all.
		items.clear();

		addCurrentPosition();
		addRecentSearchSection(hasQuery ? recentSearchItems : recentSearches);
		addFavoritePlaceSection(hasQuery ? favoritePlaceItems : favoritePlaces);

		if (stationItems.size() > 0) {
			items.add(context.getResources().getString(R.string.search_station));
			items.addAll(stationItems);
		}

		if (addressItems.size() > 0) {
			items.add(context.getResources().getString(R.string.search_address));
			items.addAll(addressItems);
		}

		if (poiItems.size() > 0) {
			items.add(context.getResources().getString(R.string.search_poi));
			items.addAll(poiItems);
		}

		if (placeItems.size() > 0) {
			items.add(context.getResources().getString(R.string.search_place));
			items.addAll(placeItems);
			// Without attributions, one new ImageView showing the Google logo becomes the
			// attribution row; otherwise each attribution gets its own row.
			if (attributions == null || attributions.isEmpty()) {
				// Fallback.
				ImageView image = new ImageView(context);
				image.setImageResource(R.drawable.powered_by_google_dark);
				items.add(image);
			} else {
				items.addAll(attributions);
			}
		}

		// Notifies after every rebuild so that getCount and getView see the new list.
		notifyDataSetChanged();
	}

	/**
	 * Add current position.
	 * <p>
	 * 
	 */
	public void addCurrentPosition() {
		// Appends without notifying; rebuildItems calls this right after clearing and notifies at
		// the end. The row needs both a known position and a direction mode, and its header goes
		// first so that it sits above the entry.
		if (currentPosition.getPosition() != null
				&& (UnifiedSearchFragment.SearchMode.DIRECTION_FROM == searchMode || UnifiedSearchFragment.SearchMode.DIRECTION_TO == searchMode)) {
			items.add(context.getString(R.string.search_current_position));
			items.add(currentPosition);
		}
	}
	/**
	 * Add recent search.
	 * <p>
	 * 
	 * @param recentSearches
	 *            recent searches to show
	 */
	public void addRecentSearchSection(List<RecentSearch> recentSearches) {
		// A null or empty list adds nothing; otherwise the section is a header, the searches and a
		// trailing "more" marker.
		if (!CoreUtils.nullToEmptyList(recentSearches).isEmpty()) {
			items.add(context
					.getString(R.string.SEARCH_VIEW_LBL_SECTION_RECENT_SEARCHES));
			items.addAll(recentSearches);
			items.add(new MoreRecentSearchesItem());
		}
	}

	/**
	 * Add favorite places section.
	 * @param places
	 *            user's favorite places to show
	 */
	public void addFavoritePlaceSection(List<FavoritePlace> places) {
		// Built the same way as the recent section: header, places, then the "more" marker.
		if (!CoreUtils.nullToEmptyList(places).isEmpty()) {
			items.add(context.getString(R.string.SEARCH_VIEW_LBL_SECTION_FAV_PLACES));
			items.addAll(places);
			items.add(new MoreFavoritePlacesItem());
		}
	}
}
