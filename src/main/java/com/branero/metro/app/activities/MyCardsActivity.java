package com.branero.metro.app.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.branero.metro.app.core.objects.Card;
import com.branero.metro.app.fragments.AddCardFragment;
import com.branero.metro.app.fragments.CardsPagerDialog;
import com.branero.metro.app.fragments.MyCardsFragment;
import com.branero.metro.app.util.CardManager;
import com.branero.metro.app.util.UsageStatisticsManager;
import com.branero.metro.app.util.Util;
import com.branero.metroapp.R;

import java.util.Date;
import java.util.List;

public class MyCardsActivity extends FragmentActivity implements MyCardsFragment.OnMyCardsFragmentListener, AddCardFragment.OnAddCardFragmentListener, CardManager.OnCardUpdatedListener {

	// Fragments
	private MyCardsFragment mMyCardsFragment;
	private AddCardFragment mAddCardFragment;
	
    // Nfc
 	private boolean mComefromNFC = false;
 	private Util.NfcDispatcher mDispatcher;
    
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_cards_frame);
		
        // Get the fragments
        mMyCardsFragment = (MyCardsFragment) getSupportFragmentManager().findFragmentById(R.id.fMyCards);
        mAddCardFragment = (AddCardFragment) getSupportFragmentManager().findFragmentById(R.id.fAddCard);
        
        // Load the cards
        mMyCardsFragment.setCards(CardManager.getInstance().getCards());
		
        // Configure the timestamp String
        String lastUpdateString = getResources().getString(R.string.never);
        Date lastUpdate = CardManager.getInstance().getLastUpdate();
        // With no stored update time the text stays "never"; otherwise it shows the time elapsed
        // from that moment to now.
        if (lastUpdate != null) lastUpdateString = Util.formatTimeElapsed(lastUpdate, new Date(), true, getResources());
        mMyCardsFragment.setLastUpdateText(getResources().getString(R.string.lastUpdate, lastUpdateString));
		
		// If there is an incoming NFC card
		if (getIntent() != null){
			// A non-null value means the launching intent carried an NFC card id. A known id opens
			// the card pager at that card, and an unknown one opens the add form prefilled with
			// it.
			String NfcMetroCard = Util.getNfcCard(getIntent());
			if (NfcMetroCard!=null){
				mComefromNFC = true;
				
				// If the card exists, show it. Else, create a new one with that card id
				if (CardManager.getInstance().hasCard(NfcMetroCard)){
					// The dialog gets the full card list and is then moved to the scanned card, so
					// the user can still page to the others.
					CardsPagerDialog dialog = new CardsPagerDialog(CardManager.getInstance().getCards());
					dialog.setCurrentCard(NfcMetroCard);
				    dialog.show(getSupportFragmentManager(), "dialog");
				}
				else{
					mAddCardFragment.showFragment();
					// The form is shown before the id is set, so the id is filled into the form
					// that is already open.
					mAddCardFragment.setCardId(NfcMetroCard);
				}
			}
		}
		
	    // Configuring NFC
		mDispatcher = Util.configureNfc(this, mDispatcher, CardManager.getInstance().isShowNfcAlert());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
        // If there is an incoming NFC card
		if (intent != null){
			String NfcMetroCard = Util.getNfcCard(intent);
			if (NfcMetroCard!=null){
				mComefromNFC = true;
				// A card scanned while the activity is open turns the NFC alert on, whatever the
				// stored setting says.
				mDispatcher = Util.configureNfc(this, mDispatcher, true);
				
				// If the card exists, show it. Else, create a new one with that card id
				if (CardManager.getInstance().hasCard(NfcMetroCard)){
					CardsPagerDialog dialog = new CardsPagerDialog(CardManager.getInstance().getCards());
					dialog.setCurrentCard(NfcMetroCard);
				    dialog.show(getSupportFragmentManager(), "dialog");
				}
				else{
					mAddCardFragment.showFragment();
					mAddCardFragment.setCardId(NfcMetroCard);
				}
			}
		}
		// The card is handled before the superclass call; the activity's own intent is not
		// replaced, so onCreate's intent stays the one it was started with.
		super.onNewIntent(intent);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		
		// Get NFC
		mDispatcher.onResumeActivity();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stop getting NFC
		mDispatcher.onPauseActivity();
	}

	@Override
	public void onAddClick(MyCardsFragment fragment) {
    	// Show the AddCardFragment with animation
		mAddCardFragment.showFragment();
	}

	@Override
	public void onBackButtonClick(MyCardsFragment fragment) {
		finish();
	}
	
	@Override
	public void onCardAdded(AddCardFragment addCardFragment, String card, String type, Bitmap cardImage) {
    	// Make the activity indicator visible
		mMyCardsFragment.showActivityIndicator(true);
		
		// Add the card
		CardManager.getInstance().getCardData(card, type, this, cardImage);
    }

	// When a card is added
	@Override
	public void onCardGet(Card card, Bitmap cardImage) {
			
		// Register the add
		UsageStatisticsManager.AddCardLabels[] addCardLabels = new UsageStatisticsManager.AddCardLabels[2];
		// The pair holds the label without an image at index 0 and with an image at index 1; the
		// flag stays true for the activity's whole life once any NFC card arrives, so later typed
		// cards are also counted as NFC.
		if (mComefromNFC){
			addCardLabels[0] = UsageStatisticsManager.AddCardLabels.NFC;
			addCardLabels[1] = UsageStatisticsManager.AddCardLabels.NFC_AND_IMAGE;
		}
		else{
			addCardLabels[0] = UsageStatisticsManager.AddCardLabels.TYPING;
			addCardLabels[1] = UsageStatisticsManager.AddCardLabels.TYPING_AND_IMAGE;
		}
		// The card count is read after the card manager reported the card, so it already includes
		// the new card when the manager has stored it by then.
		UsageStatisticsManager.getInstance().addCardEvent(UsageStatisticsManager.CardActions.ADDED_CARD, cardImage!=null?addCardLabels[1]:addCardLabels[0], CardManager.getInstance().getCards().size());
		
		// If user load an image
		if (cardImage!=null){
			// Store the image
			CardManager.getInstance().saveCardBitmap(cardImage, card);
		}
		
		// Reset the UI
		mMyCardsFragment.showActivityIndicator(false);
		// The list is reloaded from the manager rather than patched, so it shows whatever the
		// manager now holds.
		mMyCardsFragment.setCards(CardManager.getInstance().getCards());
	}

	// When there is an error adding a card
	@Override
	public void onCardGetError(String card, CardManager.OnCardUpdatedListener.UpdateError error) {
		
		// Reset the UI
		mMyCardsFragment.showActivityIndicator(false);
		
		// Show a toast with the error
    	switch (error){
    	case ALREADY_STORED:
    		Toast.makeText(this, getResources().getString(R.string.errCardAlreadyStored), Toast.LENGTH_SHORT).show();
    		break;
		case CARD_NOT_FOUND:
			Toast.makeText(this, getResources().getString(R.string.errCardNotFound), Toast.LENGTH_SHORT).show();
			break;
		case NO_INTERNET:
			Toast.makeText(this, getResources().getString(R.string.errNoInternet), Toast.LENGTH_SHORT).show();
			break;
		case SERVER_ERROR:
			Toast.makeText(this, getResources().getString(R.string.errMetroValenciaServer), Toast.LENGTH_SHORT).show();
			break;
		// Other errors only hide the indicator and show no message.
		default:
			break;
    	}
	}

	@Override
	public void onAllCardsUpdated(List<Card> cards) {
		
		// Reset the UI
		mMyCardsFragment.showActivityIndicator(false);
		
		// Update the timestamp String
		String lastUpdateString = Util.formatTimeElapsed(CardManager.getInstance().getLastUpdate(), new Date(), true, getResources());
		mMyCardsFragment.setLastUpdateText(getResources().getString(R.string.lastUpdate, lastUpdateString));
		
		// Update the UI
		mMyCardsFragment.setCards(CardManager.getInstance().getCards());
	}

	@Override
	public void onAllCardsUpdatedError(CardManager.OnCardUpdatedListener.UpdateError error, String card, String type) {
		
		// Reset the UI
		mMyCardsFragment.showActivityIndicator(false);
		
    	// Show a toast with the error
    	switch (error){
		case CARD_NOT_FOUND:
			// The message includes the failing card and its type, because a refresh of all cards
			// may fail on any one of them.
			Toast.makeText(this, getResources().getString(R.string.errCardNotFound_WithCard, card, type), Toast.LENGTH_SHORT).show();
			break;
		case NO_INTERNET:
			Toast.makeText(this, getResources().getString(R.string.errNoInternet_WithCard, card, type), Toast.LENGTH_SHORT).show();
			break;
		case SERVER_ERROR:
			Toast.makeText(this, getResources().getString(R.string.errMetroValenciaServer_WithCard, card, type), Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
    	}
	}

	// User wants to edit a card
	@Override
	public void onCardEditClick(MyCardsFragment fragment, Card card) {

		// Edit
		mAddCardFragment.showFragment();
		mAddCardFragment.setCard(card);
	}

	// User wants to delete a card
	@Override
	public void onCardDeleteClick(MyCardsFragment fragment, Card card) {
		
		// Delete the card and update the UI
		CardManager.getInstance().deleteCard(card);
		mMyCardsFragment.setCards(CardManager.getInstance().getCards());
	}

	// After editing a card
	@Override
	public void onCardEdited(AddCardFragment addCardFragment, Card card, Bitmap cardImage) {
		
		// Register the edit
		UsageStatisticsManager.getInstance().addCardEvent(UsageStatisticsManager.CardActions.EDITED_CARD, cardImage!=null?UsageStatisticsManager.AddCardLabels.EDIT_IMAGE:UsageStatisticsManager.AddCardLabels.EDIT_NO_IMAGE, CardManager.getInstance().getCards().size());
		
		// Update the card, the image and the UI
		CardManager.getInstance().editCard(card);
		
		// If user has loaded an image
		if (cardImage!=null)
			CardManager.getInstance().saveCardBitmap(cardImage, card);
		
		mMyCardsFragment.setCards(CardManager.getInstance().getCards());
	}
	
	@Override
	public void onBackPressed() {
		
		// If add card is expanded, leave it as Cancel does: drop the edit target and collapse it
		if (mAddCardFragment.isExpanded()) {
			mAddCardFragment.clearCard();
			mAddCardFragment.hideFragment();
		} else
			super.onBackPressed();
	}

	// When the AddCard fragment is collapsed
	@Override
	public void onFragmentCollapsed(AddCardFragment addCardFragment) {
		// The add button is shown only while the form is closed, so there are never two entry
		// points to it at once.
		mMyCardsFragment.showAddButton();
		
	}

	// When the AddCard fragment is expanded
	@Override
	public void onFragmentExpanded(AddCardFragment addCardFragment) {
		mMyCardsFragment.hideAddButton();
	}

	// When user want to refresh all cards
	@Override
	public void onAllCardsRefresh(MyCardsFragment fragment) {
		
		// Update all cards
		CardManager.getInstance().updateAllCards(this);
	}
}
