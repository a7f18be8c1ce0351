/*
 * Shows a list of cards one page at a time in a dialog with no title, with previous and next
 * arrows and an accept button that closes it. The cards come from the constructor or, after the
 * activity is recreated, from JSON in the saved state, and they are handed to a page adapter when
 * the view is built. The arrows follow the current page after every click, swipe or setCurrentCard
 * call: the previous arrow hides on the first page and the next arrow hides on the last.
 * setCurrentCard may be called before or after the view exists; before, it stores the index that
 * onCreateView then applies.
 */
package com.branero.metro.app.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branero.metro.app.connections.MobilisCardV2;
import com.branero.metro.app.core.objects.Card;
import com.branero.metro.app.util.JsonHelper;
import com.branero.metro.app.view.CardsPageAdapter;
import com.branero.metroapp.R;

import java.util.Arrays;
import java.util.List;

public class CardsPagerDialog extends DialogFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    // saved instance state key; the cards are saved as JSON, as AddCardFragment saves its card
    private static final String CARDS_STATE = "CardsState";

    private ViewPager mCardsPager;
    private CardsPageAdapter mPageAdapter;

    private List<Card> mCards;
    private View mPrevButton;
    private View mNextButton;
    /**
     * Page to open on when the view is created; setCurrentCard sets it only while the pager does
     * not exist yet, otherwise it stays 0.
     */
    private int mCurrentItem = 0;

    public CardsPagerDialog(List<Card> cards){
        this.mCards = cards;
    }

    // Used when the activity is recreated; onCreate then restores the cards
    public CardsPagerDialog(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialogBaseTheme);
        if (savedInstanceState != null) {
            // The JSON is read back as an array of MobilisCardV2, so restored cards have that
            // concrete type; Arrays.asList wraps the array in a fixed-size list.
            mCards = Arrays.<Card>asList(JsonHelper.fromJson(savedInstanceState.getString(CARDS_STATE), MobilisCardV2[].class));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole list is written out so that onCreate can rebuild it when the no-argument
        // constructor is used.
        outState.putString(CARDS_STATE, JsonHelper.toJson(mCards));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.cards_pager_dialog, container, false);
        mPageAdapter = new CardsPageAdapter(getActivity(), mCards);

        mCardsPager = (ViewPager) rootView.findViewById(R.id.pDate);
        mCardsPager.setAdapter(mPageAdapter);
        mCardsPager.addOnPageChangeListener(this);

        mNextButton = rootView.findViewById(R.id.iNext);
        mPrevButton = rootView.findViewById(R.id.iPrev);

        mPrevButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        rootView.findViewById(R.id.bAccept).setOnClickListener(this);
        mPrevButton.setVisibility(View.INVISIBLE);

        // Applies any index stored by setCurrentCard before the view existed; with a single card
        // both arrows end up hidden, since index 0 is both the first and the last page.
        mCardsPager.setCurrentItem(mCurrentItem);
        mNextButton.setVisibility(mCardsPager.getCurrentItem() == mPageAdapter.getCount()-1 ? View.INVISIBLE : View.VISIBLE);
        mPrevButton.setVisibility(mCardsPager.getCurrentItem() == 0 ? View.INVISIBLE : View.VISIBLE);

        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case R.id.iNext:
                int count = mPageAdapter.getCount();
                // Moves one page forward; for example, going from index 2 to 3 of 5 pages leaves
                // the next arrow shown, because the last index is 4.
                mCardsPager.setCurrentItem(Math.min(mCardsPager.getCurrentItem()+1, count));
                break;
            case R.id.iPrev:
                mCardsPager.setCurrentItem(Math.max(mCardsPager.getCurrentItem()-1, 0));
                break;
            case R.id.bAccept:
                // Returns at once so that the arrows are not updated on a dialog that is closing.
                dismiss();
                return;
        }

        // With 3 pages, index 0 hides the previous arrow, index 2 hides the next arrow and index 1
        // shows both.
        mNextButton.setVisibility(mCardsPager.getCurrentItem() == mPageAdapter.getCount()-1 ? View.INVISIBLE : View.VISIBLE);
        mPrevButton.setVisibility(mCardsPager.getCurrentItem() == 0 ? View.INVISIBLE : View.VISIBLE);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Swipes reach this through the listener registered in onCreateView.
        mNextButton.setVisibility(mCardsPager.getCurrentItem() == mPageAdapter.getCount()-1 ? View.INVISIBLE : View.VISIBLE);
        mPrevButton.setVisibility(mCardsPager.getCurrentItem() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Searches the cards by id in list order and stops at the first match; an unknown id leaves
     * the position unchanged. mCards must already be set.
     */
    public void setCurrentCard(String cardId){
        for(int i = 0; i < mCards.size();i++){
            if(mCards.get(i).getId().equals(cardId)){
                if(mCardsPager != null){
                    mCardsPager.setCurrentItem(i);
                    mNextButton.setVisibility(mCardsPager.getCurrentItem() == mPageAdapter.getCount()-1 ? View.INVISIBLE : View.VISIBLE);
                    mPrevButton.setVisibility(mCardsPager.getCurrentItem() == 0 ? View.INVISIBLE : View.VISIBLE);
                } else {
                    // the pager is not created yet, it will be positioned in onCreateView
                    mCurrentItem = i;
                }
                break;
            }
        }
    }
}
