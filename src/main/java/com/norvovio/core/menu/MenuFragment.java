/*
 * Menu screen listing an application-supplied header followed by preferences, terms of use and
 * support items. onCreate builds the item adapter, onCreateView asks the app hooks for the header,
 * and onViewCreated adds the header to the list before setting the adapter. onResume reloads the
 * items each time. A click on an item parses its action string back into MenuAction and opens the
 * matching screen. Subclasses can change the items, the header click or the target screens by
 * overriding the protected methods.
 */
package com.norvovio.core.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.menu.model.MenuItem2;
import com.norvovio.core.stations.ui.ItemPagerAdapter;
import com.norvovio.core.support.ui.SupportDialogFragment;
import com.norvovio.core.ui.TermsDialogFragment;
import com.norvovio.core.ui.view2.ItemViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu content fragment
 */
public class MenuFragment extends ItemPagerAdapter implements
        View.OnClickListener {

    /**
     * Predefined actions
     */
    public enum MenuAction {
        /**
         * Constant names serve as each item's action string and are parsed back with valueOf, so
         * renaming a constant changes that mapping.
         */
        PREFERENCES,
        TERMS_OF_USE,
        SUPPORT
    }

    /**
     * Set in onCreate; used for the header hook and the preferences activity class.
     */
    private CoreApplication app;

    protected ItemViewAdapter<MenuItem2> menuAdapter;
    protected View headerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CoreApplication) getActivity().getApplication();
        menuAdapter = new ItemViewAdapter<MenuItem2>(getActivity(), R.layout.menu_item_list_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new header view comes from the app hooks every time the view is created; this fragment
        // listens for its clicks.
        headerView = app.getAppHooks().createHeaderView(inflater);
        headerView.setOnClickListener(this);
        return inflater.inflate(R.layout.menu_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Add menu header and adapter.
        getListView().addHeaderView(headerView, null, false);
        // The header is added before the adapter is set, an order ListView requires on older
        // platform versions.
        setListAdapter(menuAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Items are rebuilt on every resume, replacing whatever the adapter held.
        loadMenuItems();
    }

    @Override
    public void onClick(View v) {
        if (v == headerView) {
            onHeaderClicked();
        }
    }

    /**
     * Add default menu items
     */
    protected void loadMenuItems() {
        List<MenuItem2> items = new ArrayList<MenuItem2>();
        items.add(createPreferencesItem());
        items.add(createTermsItem());
        items.add(createSupportItem());
        menuAdapter.setItems(items);
    }

    protected void onHeaderClicked() {

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Open the screen matching the clicked menu item; position 0 is the header
        MenuAction action = MenuAction.valueOf(menuAdapter.getItem(position - 1).action);
        switch (action) {
            case PREFERENCES:
                openPreferences();
                break;
            case TERMS_OF_USE:
                openTerms();
                break;
            case SUPPORT:
                openSupport();
                break;
            // Every current constant has a case, so this branch does nothing.
            default:
                break;
        }
    }

    /**
     * Each item links an action name with an icon and a title resource.
     */
    protected MenuItem2 createPreferencesItem() {
        return MenuItem2.create(MenuAction.PREFERENCES.name(), R.drawable.menu_item_preferences,
                R.string.MENU_ITEM_PREFERENCE);
    }

    protected MenuItem2 createTermsItem() {
        return MenuItem2.create(MenuAction.TERMS_OF_USE.name(), R.drawable.menu_item_terms_of_use,
                R.string.MENU_ITEM_EULA);
    }

    protected MenuItem2 createSupportItem() {
        return MenuItem2.create(MenuAction.SUPPORT.name(), R.drawable.menu_item_support,
                R.string.MENU_ITEM_SUPPORT);
    }

    protected void openPreferences() {
        startActivity(new Intent(getActivity(), app.getPreferenceActivityClass()));
    }

    protected void openTerms() {
        TermsDialogFragment dialog = TermsDialogFragment.newInstance(true, 0);
        showDialog(dialog);
    }

    protected void openSupport() {
        showDialog(new SupportDialogFragment());
    }

    protected void showDialog(DialogFragment dialog) {
        // All dialogs opened here are shown with the same fragment tag.
        dialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "termsDialogFrg");
    }

    @Override
    public Object getItem() {
        return null;
    }

    @Override
    public void setItem(final Object item) {

    }
}
