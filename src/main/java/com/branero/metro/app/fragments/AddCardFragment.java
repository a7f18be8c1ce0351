/*
 * Slides a card form in and out to add a new card or rename an existing one, with an optional
 * background image. showFragment and hideFragment toggle mIsExpanded, animate the container and
 * manage the keyboard. setCard switches to edit mode by storing mCard and locking the id field.
 * Accept reports through OnAddCardFragmentListener, as onCardAdded or onCardEdited depending on
 * mCard, then clears and collapses. Images from the gallery or camera pass through
 * CutImageActivity into mBackgroundBitmap, and expansion, texts, card and bitmap survive
 * recreation through the saved bundle.
 */
package com.branero.metro.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.branero.metro.app.activities.CutImageActivity;
import com.branero.metro.app.connections.MobilisCardV2;
import com.branero.metro.app.core.objects.Card;
import com.branero.metro.app.util.CardManager;
import com.branero.metro.app.util.ImageUtils;
import com.branero.metro.app.util.JsonHelper;
import com.branero.metro.app.util.Util;
import com.branero.metroapp.R;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;

/**
 * Fragment to add a new card to Mobilis
 */
public class AddCardFragment extends Fragment implements View.OnClickListener {

    // saved instance state keys
    private static final String CARD_STATE = "CardState";
    private static final String EXPANDED_STATE = "ExpandedState";
    private static final String CARD_NAME_STATE = "NameState";
    private static final String CARD_ID_STATE = "IdState";
    private static final String CARD_IMAGE_STATE = "BitmapState";

    /**
     * Background chosen for the card; null means the default drawable is shown and null is passed
     * to the listener.
     */
    protected Bitmap mBackgroundBitmap;
    // container for all the fragment elements
    private View mMainContainer;
    // fragment controls
    private EditText mCardEditName;
    private EditText mCardIdEdit;
    // status control
    private boolean mIsExpanded = false;
    /**
     * Non-null while an existing card is edited; accept then renames it instead of adding one, and
     * clearCard resets it.
     */
    private Card mCard;

    /**
     * Preview of the background: FIT_XY for a chosen bitmap, CENTER_CROP for the default drawable.
     */
    private ImageView mCardImage;

    // Listeners to the activity
    private OnAddCardFragmentListener mListener;

    public AddCardFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up here, so setCard, setCardId, showFragment and clearCard need this to
        // have run first.
        View rootView = inflater.inflate(R.layout.add_card_fragment, container, false);

        // Gathering main controls
        mMainContainer = rootView.findViewById(R.id.vMainContainer);

        // Setting listeners
        rootView.findViewById(R.id.bAccept).setOnClickListener(this);
        rootView.findViewById(R.id.bCancel).setOnClickListener(this);
        rootView.findViewById(R.id.bCamera).setOnClickListener(this);
        rootView.findViewById(R.id.bImage).setOnClickListener(this);
        rootView.findViewById(R.id.bHelp).setOnClickListener(this);

        // Gathering input data
        mCardEditName = (EditText) rootView.findViewById(R.id.eName);
        mCardIdEdit = (EditText) rootView.findViewById(R.id.eCardId);
        mCardImage = (ImageView) rootView.findViewById(R.id.iCardBackground);

        // Check for the fragment current state
        if (savedInstanceState != null) {
            // The top margin puts the container straight into place without animating: 0 when
            // expanded, minus the total height when collapsed.
            mIsExpanded = savedInstanceState.getBoolean(EXPANDED_STATE);
            ViewGroup.LayoutParams layoutParams = mMainContainer.getLayoutParams();
            // Only margin layout params carry a top margin; any other params are set back
            // unchanged.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = (mIsExpanded) ?
                        0 : (int) getResources().getDimension(R.dimen.adc_total_height_negative);
            }
            mMainContainer.setLayoutParams(layoutParams);
            if (savedInstanceState.containsKey(CARD_STATE)) {
                // The card was saved as JSON of MobilisCardV2, so it comes back as that class.
                mCard = JsonHelper.fromJson(savedInstanceState.getString(CARD_STATE),MobilisCardV2.class);
            }
            // Texts come back as they were typed, not from the restored card.
            mCardEditName.setText(savedInstanceState.getString(CARD_NAME_STATE));
            mCardIdEdit.setText(savedInstanceState.getString(CARD_ID_STATE));
            if (savedInstanceState.containsKey(CARD_IMAGE_STATE)) {
                // A restored bitmap is shown stretched, as in setCardBackground.
                mBackgroundBitmap = savedInstanceState.getParcelable(CARD_IMAGE_STATE);
                mCardImage.setImageBitmap(mBackgroundBitmap);
                mCardImage.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }

        // Return the rootView for this fragment
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXPANDED_STATE, mIsExpanded);
        if (mCard != null) {
            // The cast needs mCard to be a MobilisCardV2; any other Card implementation throws
            // ClassCastException here.
            outState.putString(CARD_STATE,JsonHelper.toJson((MobilisCardV2) mCard));
        }
        outState.putString(CARD_NAME_STATE, mCardEditName.getText().toString());
        outState.putString(CARD_ID_STATE, mCardIdEdit.getText().toString());
        if (mBackgroundBitmap != null) {
            outState.putParcelable(CARD_IMAGE_STATE, mBackgroundBitmap);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * This method expands this fragment with an animation and shows the keyboard.
     * If the fragment is already expanded, there are no effects and the state persists
     * in its current state.
     */
    public void showFragment() {
        // return with no effect if already expanded
        if (mIsExpanded) {
            return;
        }
        mIsExpanded = true;
        // Each expansion resets the form: default name, empty id, and the id field enabled again
        // below. So setCard or setCardId must be called after showFragment, or their values are
        // overwritten.
        mCardEditName.setText(getActivity().getResources().getString(R.string.cardDefaultName));
        mCardIdEdit.setText("");
        // Animate the fragment
        Util.animateVerticallyView(
                -getResources().getDimension(R.dimen.adc_total_height),
                mMainContainer,
                false);
        mCardIdEdit.setEnabled(true);
        mCardIdEdit.setFocusable(true);
        mCardIdEdit.setFocusableInTouchMode(true);
        // showKeyboard focuses the name field and selects all of it, so typing replaces the
        // default name.
        showKeyboard();
        if (mListener != null) {
            // The listener runs after the state change, so isExpanded already returns true inside
            // the callback.
            mListener.onFragmentExpanded(this);
        }
    }

    /**
     * This methods hides this fragment with an animation and hides the keyboard. By the end
     * of this method this fragment is hidden
     */
    public void hideFragment() {
        // return with no effect if already collapsed
        if (!mIsExpanded) {
            return;
        }
        mIsExpanded = false;
        // Moves by the positive total height, undoing the shift made in showFragment.
        Util.animateVerticallyView(
                getResources().getDimension(R.dimen.adc_total_height),
                mMainContainer,
                false);
        // The id field stays enabled but can no longer take focus; showFragment restores that.
        mCardIdEdit.setFocusable(false);
        mCardIdEdit.setFocusableInTouchMode(false);
        // hideKeyboard also empties the name field.
        hideKeyboard();
        if (mListener != null) {
            mListener.onFragmentCollapsed(this);
        }
    }

    /**
     * OnClickListener implementation.
     * Handles the OnClick events for the fragment elements
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bAccept:
                // Retrieve all the values in the fragment
                String name = mCardEditName.getText().toString();
                String cardId = mCardIdEdit.getText().toString();
                // Check if there are valid values
                if (name == null || name.length() == 0 ||
                        cardId == null || cardId.length() == 0) {
                    // With an empty name or id the form stays open, keeping its texts and the
                    // chosen image.
                    showAlert(R.string.errFillCardName);
                    return;
                }
                if (mListener != null) {
                    // In edit mode the typed id is ignored; only the name is applied to the
                    // existing card before the listener gets it.
                    if (mCard != null) {
                        mCard.setName(name);
                        mListener.onCardEdited(this, mCard, mBackgroundBitmap);
                    } else {
                        mListener.onCardAdded(this, name, cardId,mBackgroundBitmap);
                    }
                }
                // Clearing runs even without a listener, so the input is dropped in that case.
                clearCard();
                // collapse this fragment
                hideFragment();
                break;
            case R.id.bCamera:
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Capture starts only when some app can handle the intent; otherwise the tap does
                // nothing.
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, REQ_CODE_CAMERA);
                }
                break;
            case R.id.bCancel:
                clearCard();
                // collapse this fragment
                hideFragment();
                break;
            case R.id.bHelp:
                // The hint layout is shown under the explanation text, with a single OK button
                // that only closes the dialog.
                View messageView = View.inflate(getActivity(), R.layout.mobilis_hint_dialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.cardIdExplanation);
                builder.setView(messageView);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
                break;
            case R.id.bImage:
                Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
                pickImageIntent.setType("image/*");
                // Any image type may be picked; the result comes back under REQ_CODE_PICK_IMAGE in
                // onActivityResult.
                startActivityForResult(pickImageIntent, REQ_CODE_PICK_IMAGE);
                break;
        }
    }

    private void showAlert(int res) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(res);
        dialogBuilder.create().show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the listener is still accepted, and every callback
        // is then skipped.
        if (activity instanceof OnAddCardFragmentListener) {
            mListener = (OnAddCardFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        // Dropping the reference keeps callbacks from reaching a detached activity.
        mListener = null;
        super.onDetach();
    }

    // Display a keyboard on the mCardEditName view
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The name field is made focusable again here because hideKeyboard turned that off.
        mCardEditName.setFocusableInTouchMode(true);
        mCardEditName.setFocusable(true);
        mCardEditName.requestFocus();
        final CharSequence text = mCardEditName.getText();
        mCardEditName.setSelection(0, text.toString().length());
        imm.showSoftInput(mCardEditName, 0);
    }

    // Hides the keyboard and erases the text input
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCardEditName.getWindowToken(), 0);
        mCardEditName.setFocusable(false);
        // Only the name is cleared here; the id text stays until the next showFragment.
        mCardEditName.setText("");
    }

    /**
     * Add an existing card information to this fragment in order to edit it
     */
    public void setCard(Card card) {
        // Fills the form from an existing card and locks the id, since editing changes only the
        // name.
        mCardIdEdit.setText(card.getId());
        mCardEditName.setText(card.getName());
        mCardIdEdit.setEnabled(false);
        mCard = card;
        // The stored background comes from CardManager; without one the default drawable is shown,
        // center-cropped.
        mBackgroundBitmap = CardManager.getInstance().getCardBitmap(card);
        if (mBackgroundBitmap != null) {
            setCardBackground();
        }else{
            mCardImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_card_background));
            mCardImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Presets and locks the id for a new card while mCard stays null, so accept still adds rather
     * than edits.
     */
    public void setCardId(String cardId) {
        mCardIdEdit.setText(cardId);
        mCardIdEdit.setEnabled(false);
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    /**
     * Interface to communicate with the host activity
     */
    public interface OnAddCardFragmentListener {
        public void onFragmentExpanded(AddCardFragment fragment);

        public void onFragmentCollapsed(AddCardFragment fragment);

        public void onCardAdded(AddCardFragment fragment, String name, String cardId, Bitmap background);

        public void onCardEdited(AddCardFragment fragment, Card card,Bitmap background);
    }

    /**
     * Distinct codes route each returned result in onActivityResult: gallery pick, crop and
     * camera.
     */
    private static final int REQ_CODE_PICK_IMAGE = 1;
    private static final int REQ_CODE_CUT_IMAGE = 2;
    private static final int REQ_CODE_CAMERA = 3;

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, leaving the current background as it is.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_PICK_IMAGE:
                    // The picked item is resolved to a file path and handed to CutImageActivity
                    // under ImagePathExtra; the crop returns as REQ_CODE_CUT_IMAGE.
                    String realPath = ImageUtils.getImagePathFromPickIntent(getActivity(), data);
                    Intent i = new Intent(getActivity(), CutImageActivity.class);
                    i.putExtra("ImagePathExtra", realPath);
                    startActivityForResult(i, REQ_CODE_CUT_IMAGE);
                    break;
                case REQ_CODE_CAMERA:
                    // Scaling and compressing run off the main thread, which uses the activity
                    // taken here, since the fragment may detach meanwhile.
                    final FragmentActivity activity = getActivity();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // With no output file requested, the camera returns its picture in the
                            // data extra of the intent.
                            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                            // The bounds are four times the card preview size: for example, a 300
                            // by 190 pixel card gives bounds of 1200 by 760.
                            bitmap = Util.scaleIfNecessary(bitmap,
                                    4 * (int) activity.getResources().getDimension(R.dimen.adc_card_width),
                                    4 * (int) activity.getResources().getDimension(R.dimen.adc_card_height));
                            Intent i = new Intent(activity, CutImageActivity.class);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // The bitmap goes to CutImageActivity as PNG bytes under BitmapExtra,
                            // the same key the crop result is read from.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
                            i.putExtra("BitmapExtra", stream.toByteArray());
                            // Started through the activity on behalf of this fragment, so the crop
                            // result still arrives here with REQ_CODE_CUT_IMAGE.
                            activity.startActivityFromFragment(AddCardFragment.this, i, REQ_CODE_CUT_IMAGE);
                        }
                    }).start();
                    break;
                case REQ_CODE_CUT_IMAGE:
                    // A crop result without BitmapExtra throws InvalidParameterException here on
                    // the main thread, and no background is set.
                    if (!data.hasExtra("BitmapExtra")) {
                        throw new InvalidParameterException("CutImageActivity must return bitmap, key BitmapExtra");
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Decoding runs off the main thread; only the view update is posted to
                            // the main looper, since views may only be touched there.
                            mBackgroundBitmap = BitmapFactory.decodeByteArray(
                                    data.getByteArrayExtra("BitmapExtra"), 0,
                                    data.getByteArrayExtra("BitmapExtra").length);
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setCardBackground();
                                }
                            });
                        }
                    }).start();
                    break;
            }
        }
    }

    /**
     * Leaves edit mode and drops the chosen image, showing the default background; the texts are
     * left as they are.
     */
    public void clearCard() {
        mCard = null;
        mBackgroundBitmap = null;
        mCardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_card_background));
        mCardImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Stretches mBackgroundBitmap to fill the preview.
     */
    private void setCardBackground() {
        mCardImage.setImageBitmap(mBackgroundBitmap);
        mCardImage.setScaleType(ImageView.ScaleType.FIT_XY);
    }

}
