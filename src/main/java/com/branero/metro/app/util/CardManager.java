/*
 * Holds the user's transport cards as a live in-memory list, persisted to default shared
 * preferences as a JSON array and loaded by init. getCardData and updateAllCards query the web
 * service on a new background thread, then post list changes and listener callbacks to the main
 * thread, so the list is changed there. editCard and deleteCard run on the caller's thread and
 * save right away. The class also stores the last update time, each card's bitmap in an image
 * cache keyed by card id, and an NFC alert preference.
 */
package com.branero.metro.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.branero.metro.app.connections.MetroValenciaWS;
import com.branero.metro.app.connections.MobilisCardV2;
import com.branero.metro.app.core.objects.Card;
import com.branero.metro.appUtil.images.ImagesCache;
import com.branero.metro.appUtil.images.ImagesCacheImplementation;

import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CardManager {
	private static final String LAST_UPDATE_FORMAT = "dd.MM.yyyy HH:mm:ss";
	private static final String LAST_UPDATE_KEY = "LastCardsUpdate";
	private static final String KEY_CARD_BITMAP = "Bitmap";
	private static final String CARD_PREFS_KEY="CardPrefs";
	private static final String ENABLE_NFC_ALERT_KEY = "EnableNfcAlert";
	private SharedPreferences mPrefs;
	private List <Card> mCards;
	private ImagesCache mCache;
	
	private static CardManager instance;

	private Context context;

	/**
	 * Each call builds a fresh instance and reloads the cards, replacing any earlier instance.
	 */
	public static void init(Context context){
		instance = new CardManager();
		instance.context = context;
		instance.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		instance.mCards = instance.loadCards();
		instance.mCache = new ImagesCacheImplementation(context);
	}
	
	private CardManager() {
	}

	public static CardManager getInstance(){
		if(instance==null){
			throw new ExceptionInInitializerError("Class must be initialized");
		}
		return instance;
	}
	
	/**
	 * The live list, not a copy: later edits, deletions and background updates show through it.
	 */
	public List <Card> getCards(){
		return mCards;
	}

	private List<Card> loadCards(){
		ArrayList<Card> res = new ArrayList<Card>();
		// Entries that parse to null are dropped; a malformed array stops loading and keeps only
		// the cards read before the fault, or none if the array itself does not parse.
		String rawCards = mPrefs.getString(CARD_PREFS_KEY, "[]");
		try {
			JSONArray array = new JSONArray(rawCards);
			for(int i=0;i<array.length();i++){
				Card c = JsonHelper.fromJson(array.getString(i), MobilisCardV2.class);
				if(c!=null){
					res.add(c);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return res;
	}

	private void saveCards(){
		StringBuilder sb  = new StringBuilder("[");
		for(Card c : mCards){
			// Only MobilisCardV2 cards are written, matching the type loadCards reads back; the
			// length check puts a comma before every entry but the first.
			if(c instanceof MobilisCardV2){
				sb.append(sb.length()>1 ? "," : "").append(JsonHelper.toJson(c));
			}
		}
		sb.append("]");
		mPrefs.edit().putString(CARD_PREFS_KEY, sb.toString()).commit();
	}

	public void getCardData(final String cardName, final String cardId, final OnCardUpdatedListener listener, final Bitmap cardImage){
		
		if(cardName==null){
			throw new InvalidParameterException("cardName is null");
		}
		if(cardId==null){
			throw new InvalidParameterException("cardId is null");
		}
		if(listener==null){
			throw new InvalidParameterException("listener is null");
		}
		
		// A card id already in the list is rejected before any network call.
		for(Card c:getCards()){
			if(c.getId().equals(cardId)){
				notifyError(cardId, OnCardUpdatedListener.UpdateError.ALREADY_STORED, listener);
				return;
			}
		}
		
		Thread update= new Thread(new Runnable() {
			
			@Override
			public void run() {
				MetroValenciaWS.Response res= MetroValenciaWS.getCardData(cardId, cardName);
				
				// Result mapping: 200 with a card adds it; 200 without one is CARD_NOT_FOUND; a
				// negative code is NO_INTERNET; any other code is SERVER_ERROR.
				if(res.code == 200){
					if(res.card == null){
						notifyError(cardId, OnCardUpdatedListener.UpdateError.CARD_NOT_FOUND, listener);
					}else{
						// The list is changed on the main thread, where it is read, before the listener
						// hears of the card.
						new Handler(context.getMainLooper()).post(new Runnable() {

							@Override
							public void run() {
								mCards.add(res.card);
								saveCards();
							}
						});
						// The image passed in is handed back unchanged; it is not stored here.
						notifySuccess(res.card, listener, cardImage);
					}
				}else{
					if(res.code < 0){
						notifyError(cardId, OnCardUpdatedListener.UpdateError.NO_INTERNET, listener);
					}else{
						notifyError(cardId, OnCardUpdatedListener.UpdateError.SERVER_ERROR, listener);
					}
				}
			}
		});
		
		update.start();
	}
	
	private void notifyError(final String cardId, final OnCardUpdatedListener.UpdateError error, final OnCardUpdatedListener listener) {
		if(listener!=null){
			new Handler(context.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					listener.onCardGetError(cardId, error);
				}
			});
		}
	}
	
	/**
	 * Used by updateAllCards; the single-card flow uses the other overload, which reports through
	 * onCardGetError.
	 */
	private void notifyError(final OnCardUpdatedListener.UpdateError error, final OnCardUpdatedListener listener, final String name, final String id) {
		if(listener!=null){
			new Handler(context.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					listener.onAllCardsUpdatedError(error, name, id);
				}
			});
		}
	}

	private void notifySuccess(final OnCardUpdatedListener listener) {
		if(listener!=null){
			new Handler(context.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					listener.onAllCardsUpdated(mCards);
				}
			});
		}
	}

	private void notifySuccess(final Card card, final OnCardUpdatedListener listener, final Bitmap cardImage) {
		if(listener!=null){
			new Handler(context.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					listener.onCardGet(card, cardImage);
				}
			});
		}
	}
	
	/**
	 * Cards are updated one at a time. The first failure stops the loop, so later cards keep their
	 * old data. After each successful card, the list and the update time are saved and listeners
	 * are notified. The worker goes through a copy of the list, as the user may delete or edit
	 * cards meanwhile.
	 */
	public void updateAllCards(final OnCardUpdatedListener listener) {
		final List<Card> cards = new ArrayList<Card>(mCards);
		Thread update= new Thread(new Runnable() {
			
			@Override
			public void run() {
				for(int i=0;i<cards.size();i++){
					final Card c= cards.get(i);
					MetroValenciaWS.Response res= MetroValenciaWS.getCardData(c.getId(), c.getName());
					
					if(res.code != 200){
						if(res.code < 0){
							notifyError(OnCardUpdatedListener.UpdateError.NO_INTERNET, listener, c.getName(), c.getId());
						}else{
							notifyError(OnCardUpdatedListener.UpdateError.SERVER_ERROR, listener, c.getName(), c.getId());
						}
						break;
					}
					
					if(res.card == null){
						notifyError(OnCardUpdatedListener.UpdateError.CARD_NOT_FOUND, listener, c.getName(), c.getId());
						break;
					}
					
					// Replaced on the main thread wherever the card stands then, keeping a name
					// the user gave it meanwhile; a deleted card stays deleted.
					new Handler(context.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							int pos = mCards.indexOf(c);
							res.card.setName(c.getName());
							if(pos >= 0)
								mCards.set(pos, res.card);
							saveCards();
						}
					});
					// Both run on the worker; the success post is queued after the replacement
					// above, so the listener sees the updated list. With three cards and a failure
					// on the second, the first is saved and reported, then one error stops the
					// loop.
					saveLastUpdateTime();
					notifySuccess(listener);
				}
			}
		});
		
		update.start();
	}

	public void editCard(Card card) {
		for(Card c:mCards){
			if(c.getId().equals(card.getId())){
				// Replaces only the first card with the same id; if none matches, the list is
				// unchanged but still saved.
				mCards.set(mCards.indexOf(c), card);
				break;
			}
		}
		saveCards();
	}

	public void deleteCard(Card card) {
		// Clears and refills the same list object, so holders of getCards see the removal; every
		// card with that id is dropped.
		List<Card> temp= new ArrayList<Card>(mCards);
		mCards.clear();
		
		for(Card c:temp){
			if(!c.getId().equals(card.getId())){
				mCards.add(c);
			}
		}
		
		saveCards();
	}

	private void saveLastUpdateTime() {
		// Stored as local time in day.month.year hour:minute:second form, which getLastUpdate
		// parses back.
		String time = new SimpleDateFormat(LAST_UPDATE_FORMAT).format(new Date());
		mPrefs.edit().putString(LAST_UPDATE_KEY, time).commit();
	}

	/**
	 * Null if no update has been saved yet or the stored text does not parse.
	 */
	public Date getLastUpdate() {
		String lastUpdate = mPrefs.getString(LAST_UPDATE_KEY, null);
		Date d=null;
		if(lastUpdate!=null){
			 try {
				 d= new SimpleDateFormat(LAST_UPDATE_FORMAT).parse(lastUpdate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return d;
	}
	
	public List<Card> getCardsOfTariff(String name, int minNumberOfTravels){
		List<Card> cards= new ArrayList<Card>();
		
		for(Card c:mCards){
			// The tariff name must match exactly; with minNumberOfTravels 2, a card with 1 travel
			// left is left out and one with 2 is kept.
			if(c.getTariff().getName().equals(name) && c.getRemainingTravels() >= minNumberOfTravels){
				cards.add(c);
			}
		}

		return cards;
	}
	
	public interface OnCardUpdatedListener {
		public void onCardGet(Card card, Bitmap cardImage);
		public void onCardGetError(String cardId, UpdateError reason);
		public void onAllCardsUpdated(List<Card> cards);
		public void onAllCardsUpdatedError(UpdateError reason, String cardName, String cardId);
		public enum UpdateError{ALREADY_STORED, NO_INTERNET, CARD_NOT_FOUND, SERVER_ERROR}
	}

	public void saveCardBitmap(Bitmap bitmap, Card card) {
		// Keyed by card id, the same key getCardBitmap reads.
		mCache.saveImage(card.getId(), bitmap);
	}

	public Bitmap getCardBitmap(Card card) {
		return mCache.getImage(card.getId());
	}

	@SuppressLint("NewApi")
	public boolean hasNfc(){
		// Below API level 10 (Gingerbread MR1) the NFC adapter lookup is not available, so no NFC
		// is reported.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
			return false;
		}else{
			return NfcAdapter.getDefaultAdapter(context) != null;
		}
	}

	public boolean hasCard(String cardId) {
		for(Card c:mCards){
			if(c.getId().equals(cardId)){
				return true;
			}
		}
		
		return false;
	}

	public boolean isShowNfcAlert() {
		// Defaults to true until setEnableNfcDiialog stores a value.
		return mPrefs.getBoolean(ENABLE_NFC_ALERT_KEY, true);
	}
	
	public void setEnableNfcDiialog(boolean b){
		mPrefs.edit().putBoolean(ENABLE_NFC_ALERT_KEY, b).commit();
	}
}
