/*
 * Shows the user's cards in a list whose adapter reads the same list the fragment fills, and
 * passes add, back, edit, delete and refresh actions to the host activity. The host pushes data in
 * with setCards and also controls the pull-to-refresh spinner, the add button and the last-update
 * text. Tapping a row opens a dialog with edit and delete choices for that card. Only the add
 * button's visibility is kept across recreation.
 */
package com.branero.metro.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.branero.metro.app.core.objects.Card;
import com.branero.metro.app.view.CardsArrayAdapter;
import com.branero.metroapp.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the user's cards in a refreshable list.
 * Activities that contain this fragment may implement the
 * {@link MyCardsFragment.OnMyCardsFragmentListener} interface
 * to handle interaction events.
 */
public class MyCardsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, SwipyRefreshLayout.OnRefreshListener{

    private static final String ADD_VISIBILITY_STATE = "AddVisibilityState";

    /**
     * The adapter is given this same list instance, so setCards changes its contents in place
     * instead of replacing it, and the adapter sees the change.
     */
    private List<Card> mCards = new ArrayList<>();
    private CardsArrayAdapter mAdapter;
    private ListView mList;
    private SwipyRefreshLayout mSwipyView;
    private OnMyCardsFragmentListener mListener;
    private View mAddButton;
    /**
     * Visible by default; a saved bundle holds the last value set by showAddButton or
     * hideAddButton.
     */
    private boolean mAddButtonVisibility = true;
    private Card mSelectedCard;
    private TextView mLastUpdateText;

    public MyCardsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.my_cards_fragment, container, false);

        if(savedInstanceState!=null){
            // onSaveInstanceState always writes this key, so a saved bundle from this fragment
            // always has a value for it.
            mAddButtonVisibility = savedInstanceState.getBoolean(ADD_VISIBILITY_STATE);
        }

        mAddButton = view.findViewById(R.id.bAdd);
        mAddButton.setOnClickListener(this);
        mAddButton.setVisibility(mAddButtonVisibility?View.VISIBLE:View.GONE);
        view.findViewById(R.id.bBack).setOnClickListener(this);
        mLastUpdateText = (TextView) view.findViewById(R.id.tLastUpdate);

        mList = (ListView) view.findViewById(R.id.lList);
        mAdapter = new CardsArrayAdapter(getActivity(),mCards);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);

        mSwipyView = (SwipyRefreshLayout) view.findViewById(R.id.lSwipy);
        mSwipyView.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(ADD_VISIBILITY_STATE,mAddButtonVisibility);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bAdd:
                if(mListener!=null){
                    mListener.onAddClick(this);
                }
                break;
            case R.id.bBack:
                if(mListener!=null) mListener.onBackButtonClick(this);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnMyCardsFragmentListener) {
            mListener = (OnMyCardsFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, clicks, dialog choices and refreshes that arrive after detach
        // reach no one.
        mListener = null;
    }


    /**
     * A null list is treated as empty. mAdapter is created in onCreateView, so this must not be
     * called before the view exists.
     */
    public void setCards(List<Card> cards){
        mCards.clear();
        if(cards!=null) for(Card card : cards) mCards.add(card);
        mAdapter.notifyDataSetChanged();
    }

    public void showActivityIndicator(boolean visible){
        mSwipyView.setRefreshing(visible);
    }

    public void showAddButton(){
        mAddButtonVisibility = true;
        mAddButton.setVisibility(View.VISIBLE);
    }
    public void hideAddButton(){
        mAddButtonVisibility = false;
        mAddButton.setVisibility(View.GONE);
    }

    public void setLastUpdateText(String text){
        mLastUpdateText.setText(text);
    }

    /**
     * The choice dialog is not shown while the list is empty.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if(mAdapter.isEmpty()) return;
        Resources res = getActivity().getResources();
        final CharSequence[] items = {res.getString(R.string.edit),res.getString(R.string.delete)};
        // Stored in a field so the dialog callback acts on the card tapped; a later tap replaces
        // it.
        mSelectedCard = mCards.get(i);

        // Edit / delete options dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The indices match the order of items: 0 is edit and 1 is delete.
                switch(item){
                    case 0: // edit
                        if(mListener!=null) mListener.onCardEditClick(MyCardsFragment.this,mSelectedCard);
                        break;

                    case 1: // delete
                        if(mListener!=null) mListener.onCardDeleteClick(MyCardsFragment.this,mSelectedCard);
                        break;
                }
            }
        });
        builder.show();
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // With no cards the spinner is stopped at once; otherwise the host has to stop it with
        // showActivityIndicator(false). The listener is told in both cases.
        if(mAdapter.isEmpty()) mSwipyView.setRefreshing(false);
        if(mListener!=null) mListener.onAllCardsRefresh(this);
    }

    /**
     * Implemented by the host activity to receive the actions on the cards list.
     */
    public interface OnMyCardsFragmentListener {
        void onBackButtonClick(MyCardsFragment fragment);
        void onAddClick(MyCardsFragment fragment);
        void onCardEditClick(MyCardsFragment fragment, Card card);
        void onCardDeleteClick(MyCardsFragment fragment, Card card);
        void onAllCardsRefresh(MyCardsFragment fragment);
    }
}
