/*
 * Builds the side menu as an expandable list with three groups. The first is the user's cards, one
 * entry per card from `CardManager` followed by an add-cards entry. The second holds map and help;
 * an untitled third group holds settings and the two about screens. Child clicks are forwarded to
 * an activity that implements `OnSlidingMenuFragmentListener`, and a click on the first group's
 * header is reported as `ADD_CARDS`. Calling `buildMenu` again rebuilds the list from the current
 * cards.
 */
package com.branero.metro.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;

import com.branero.metro.app.core.objects.Card;
import com.branero.metro.app.util.CardManager;
import com.branero.metro.app.view.MenuItemsExpandableAdapter;
import com.branero.metro.app.view.MenuItemsExpandableAdapter.MenuItem;
import com.branero.metroapp.R;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenuFragment extends Fragment implements OnChildClickListener, OnGroupClickListener {

	private OnSlidingMenuFragmentListener mListener;

	private ExpandableListView mExpandableList;

	private MenuItemsExpandableAdapter mAdapter;

	public static interface OnSlidingMenuFragmentListener {
		public void onMenuItemClick(SlidingMenuFragment fragment, MenuItem item);
	}

	/**
	 * Each group is a title paired with its entries. Each entry pairs a `MenuItem` with a payload:
	 * the `Card` for card entries, null for all others.
	 */
	private List<Pair<String, List<Pair<MenuItem, Object>>>> mMenuItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.sliding_menu_fragment, null);

		mExpandableList = (ExpandableListView) view.findViewById(R.id.eList);

		buildMenu();

		return view;
	}

	public void buildMenu() {
		// Needs `mExpandableList` from `onCreateView`, so it can only run after the view exists.
		mMenuItems = new ArrayList<Pair<String, List<Pair<MenuItem, Object>>>>();
		
		List<Pair<MenuItem, Object>> myCardsMenu = new ArrayList<Pair<MenuItem, Object>>();
		for (Card card : CardManager.getInstance().getCards()) {
			myCardsMenu.add(new Pair<MenuItem, Object>(MenuItem.CARD, card));
		}

		// Add-cards always comes after the cards; with no cards it is the group's only child.
		myCardsMenu.add(new Pair<MenuItem, Object>(MenuItem.ADD_CARDS, null));
		mMenuItems.add(new Pair<String, List<Pair<MenuItem, Object>>>(getResources().getString(R.string.myCards), myCardsMenu));

		List<Pair<MenuItem, Object>> appMenu = new ArrayList<Pair<MenuItem, Object>>();

		appMenu.add(new Pair<MenuItem, Object>(MenuItem.MAP, null));
		appMenu.add(new Pair<MenuItem, Object>(MenuItem.HELP, null));

		mMenuItems.add(new Pair<String, List<Pair<MenuItem, Object>>>(getResources().getString(R.string.application), appMenu));

		List<Pair<MenuItem, Object>> aboutMenu = new ArrayList<Pair<MenuItem, Object>>();
		aboutMenu.add(new Pair<MenuItem, Object>(MenuItem.SETTINGS, null));
		aboutMenu.add(new Pair<MenuItem, Object>(MenuItem.ABOUT_APP, null));
		aboutMenu.add(new Pair<MenuItem, Object>(MenuItem.ABOUT_US, null));

		// The third group has an empty title.
		mMenuItems.add(new Pair<String, List<Pair<MenuItem, Object>>>("", aboutMenu));
		
		mAdapter = new MenuItemsExpandableAdapter(getActivity(), mMenuItems);
		mExpandableList.setAdapter(mAdapter);
		mExpandableList.setOnChildClickListener(this);
		mExpandableList.setOnGroupClickListener(this);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnSlidingMenuFragmentListener) {
			mListener = (OnSlidingMenuFragmentListener) activity;
		}

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		if (mListener != null) {
			// Only the `MenuItem` kind reaches the listener; the `Card` payload of a card entry is
			// not passed on.
			Pair<MenuItem, Object> child = (Pair<MenuItem, Object>) mAdapter.getChild(groupPosition, childPosition);
			mListener.onMenuItemClick(this, child.first);
		}
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

		// Returning true consumes every group click, so the list never expands or collapses groups
		// on tap. Only the first group's header triggers an action, add-cards.
		if(groupPosition == 0 ) {
			if(mListener != null){
				mListener.onMenuItemClick(this, MenuItem.ADD_CARDS);
			}
		}
		
		return true;
	}

}
