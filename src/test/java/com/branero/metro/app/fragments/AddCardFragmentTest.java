/*
 * Drives MyCardsActivity and the add-card form, with card lookups answered under the
 * StubServerRule. The tests check that a chosen photo goes only to the card it was chosen for: it
 * is not carried over after a save, a cancel or a back from an edit. A photo still being worked on
 * when the form is removed must still finish its work. Helpers add a card and wait for the spinner
 * to stop, and feed the form a cut photo by calling onActivityResult directly.
 */
package com.branero.metro.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ImageView;

import com.branero.metro.app.StubServerRule;
import com.branero.metro.app.activities.CutImageActivity;
import com.branero.metro.app.activities.MyCardsActivity;
import com.branero.metro.app.core.objects.Card;
import com.branero.metro.app.util.CardManager;
import com.branero.metroapp.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AddCardFragmentTest {

    @Rule
    public StubServerRule local = new StubServerRule();

    /** Adds the card through the form and waits until the screen got it (the spinner stops). */
    private static void addCard(Activity activity, String id) throws InterruptedException {
        activity.findViewById(R.id.bAdd).performClick();
        ((EditText) activity.findViewById(R.id.eCardId)).setText(id);
        activity.findViewById(R.id.bAccept).performClick();
        SwipyRefreshLayout spinner = activity.findViewById(R.id.lSwipy);
        // Checking that the spinner is on first ties the wait below to this add, not to an earlier
        // add that already finished.
        assertTrue(spinner.isRefreshing());
        StubServerRule.await(() -> !spinner.isRefreshing());
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 16 by 10 bitmap is encoded to real PNG bytes, the form the cut screen hands
        // back. PNG ignores the quality value.
        Bitmap.createBitmap(16, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Chooses a photo in the form. */
    private static void choosePhoto(MyCardsActivity activity) throws InterruptedException {
        AddCardFragment form = (AddCardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fAddCard);
        // The cut screen hands back the photo (request code 2 is the form's cut request).
        form.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("BitmapExtra", png()));
        // The photo is decoded off the calling thread, so the helper polls the form's field until
        // the decode lands.
        StubServerRule.await(() -> form.mBackgroundBitmap != null);
    }

    @Test
    public void theNextCardAfterOneWithAPhotoGetsNoPhoto() throws InterruptedException {
        MyCardsActivity activity = Robolectric.setupActivity(MyCardsActivity.class);
        choosePhoto(activity);

        addCard(activity, "1234567890");
        addCard(activity, "2345678901");
        // Index 0 is taken as the card added first and index 1 as the second.
        Card first = CardManager.getInstance().getCards().get(0), second = CardManager.getInstance().getCards().get(1);
        assertNotNull(CardManager.getInstance().getCardBitmap(first));
        assertNull(CardManager.getInstance().getCardBitmap(second));
    }

    @Test
    public void aPhotoLeftByCancelIsNotGivenToTheNextCard() throws InterruptedException {
        MyCardsActivity activity = Robolectric.setupActivity(MyCardsActivity.class);
        // The form is opened before the photo is chosen, so the cancel below closes a form that
        // holds a photo.
        activity.findViewById(R.id.bAdd).performClick();
        choosePhoto(activity);
        activity.findViewById(R.id.bCancel).performClick();

        addCard(activity, "1234567890");
        assertNull(CardManager.getInstance().getCardBitmap(CardManager.getInstance().getCards().get(0)));
    }

    @Test
    public void backFromAnEditLeavesTheNextAddANewCardWithoutItsPhoto() throws InterruptedException {
        MyCardsActivity activity = Robolectric.setupActivity(MyCardsActivity.class);
        addCard(activity, "1234567890");
        // Opens the form on the existing card; the click view argument is passed as null.
        activity.onCardEditClick(null, CardManager.getInstance().getCards().get(0));
        choosePhoto(activity);
        // Back leaves the edit without saving, so the photo must stay neither on the form nor on
        // the card.
        activity.onBackPressed();

        addCard(activity, "2345678901");
        assertEquals(2, CardManager.getInstance().getCards().size());
        assertNull(CardManager.getInstance().getCardBitmap(CardManager.getInstance().getCards().get(1)));
    }

    /** A result whose photo the form's worker gets only once the gate opens, as a slow phone would. */
    private static Intent gated(CountDownLatch gate) {
        // Reads of the extras block on the latch. If the form read them on the thread that calls
        // onActivityResult, the test would hang, because the gate opens only after the form is
        // removed.
        return new Intent() {
            @Override
            public Bundle getExtras() {
                pass(gate);
                return super.getExtras();
            }

            @Override
            public byte[] getByteArrayExtra(String name) {
                pass(gate);
                return super.getByteArrayExtra(name);
            }
        };
    }

    private static void pass(CountDownLatch gate) {
        try {
            gate.await();
        } catch (InterruptedException e) {
            // These overrides cannot throw the checked InterruptedException, so an interrupt fails
            // the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    @Test
    public void photosStillWorkedOnWhenTheFormGoesAwayFinishTheirWork() throws InterruptedException {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        AddCardFragment form = new AddCardFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
        ImageView image = activity.findViewById(R.id.iCardBackground);
        CountDownLatch gate = new CountDownLatch(1);
        // A cut photo (request 2) and a camera shot (request 3) are being worked on.
        form.onActivityResult(2, Activity.RESULT_OK, gated(gate).putExtra("BitmapExtra", png()));
        // The camera result carries a Bitmap under "data" rather than PNG bytes.
        form.onActivityResult(3, Activity.RESULT_OK, gated(gate).putExtra("data", Bitmap.createBitmap(16, 10, Bitmap.Config.ARGB_8888)));
        // The form is removed before the gate opens, so both pieces of work go on after it is
        // gone.
        activity.getSupportFragmentManager().beginTransaction().remove(form).commitNow();
        gate.countDown();

        // FIT_XY on the background shows that the cut photo was applied. The started
        // CutImageActivity shows that the camera shot was passed on for cutting.
        StubServerRule.await(() -> image.getScaleType() == ImageView.ScaleType.FIT_XY);
        StubServerRule.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(CutImageActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
