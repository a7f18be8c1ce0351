/*
 * Robolectric tests follow cards across screens: adding one from the launcher menu, attaching a
 * cut photo, and opening or prefilling a card from an NFC tag. Activities are built with
 * Robolectric controllers. Intents an activity starts are caught with shadowOf and handed on to
 * the next activity by hand. The main looper is idled, or text awaited through LauncherDriver,
 * because adding a card finishes asynchronously.
 */
package com.branero.metro.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.branero.metro.app.fragments.AddCardFragment;
import com.branero.metro.app.fragments.CardsPagerDialog;
import com.branero.metro.app.util.CardManager;
import com.branero.metro.app.view.MenuItemsExpandableAdapter.MenuItem;
import com.branero.metro.app.StubServerRule;
import com.branero.metroapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class MyCardsActivityTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    /** Fills the open add form and waits until the cards list shows the card. */
    private static void fillAndAccept(MyCardsActivity cards, String name, String id) throws Exception {
        ((EditText) cards.findViewById(R.id.eName)).setText(name);
        ((EditText) cards.findViewById(R.id.eCardId)).setText(id);
        // Accepting starts the add, and the card's name only shows in the list once it is done, so
        // awaitText polls for it.
        cards.findViewById(R.id.bAccept).performClick();
        LauncherDriver.awaitText(cards.findViewById(R.id.lList), name);
    }

    /**
     * Opens the add form on the cards screen, then fills and accepts it.
     */
    private static void addCard(MyCardsActivity cards, String name, String id) throws Exception {
        cards.findViewById(R.id.bAdd).performClick();
        // The keyboard that opens with the form resizes the window, laying the list out again.
        cards.findViewById(R.id.lList).requestLayout();
        // Idling runs the layout pass and any work posted by opening the form before the fields
        // are filled.
        shadowOf(Looper.getMainLooper()).idle();
        fillAndAccept(cards, name, id);
    }

    @Test
    public void aCardAddedFromTheMenuIsListedThereWithItsTravels() throws Exception {
        // Clicking ADD_CARDS makes the launcher start MyCardsActivity, whose intent is taken from
        // the shadow below.
        ActivityController<MainActivity> controller = LauncherDriver.start();
        MainActivity main = controller.get();
        LauncherDriver.clickMenu(main, MenuItem.ADD_CARDS);
        // The launcher is paused while the cards screen runs and resumed afterwards, as in a real
        // switch, so the menu is checked only after the resume.
        controller.pause();
        addCard(Robolectric.buildActivity(MyCardsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get(), "Work", "1234567890");
        controller.resume();

        // The menu row starts with the card's name and a colon and ends with the travel count,
        // which is 10 for this id from the server.
        TextView row = LauncherDriver.awaitText(LauncherDriver.menu(main), "Work: ");
        assertTrue(row.getText().toString(), row.getText().toString().endsWith("( 10 travels )"));
        // Once a card is stored, the CARD menu entry opens MyCardsActivity.
        LauncherDriver.clickMenu(main, MenuItem.CARD);
        assertEquals(MyCardsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPhotoCutForTheCardIsStoredWithIt() throws Exception {
        MyCardsActivity cards = Robolectric.setupActivity(MyCardsActivity.class);
        cards.findViewById(R.id.bAdd).performClick();
        AddCardFragment form = (AddCardFragment) cards.getSupportFragmentManager().findFragmentById(R.id.fAddCard);
        // Hands the form a 400x250 bitmap in the "data" extra as a successful result for request
        // code 3; the form then starts CutImageActivity for a result.
        form.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888)));
        StubServerRule.await(() -> shadowOf(cards).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult cut = shadowOf(cards).getNextStartedActivityForResult();
        // The cutter runs with the very intent the form sent. After accept, its result code and
        // intent go back to the cards screen as the answer to that request.
        CutImageActivity cutter = Robolectric.buildActivity(CutImageActivity.class, cut.intent).setup().get();
        cutter.findViewById(R.id.bAccept).performClick();
        shadowOf(cards).receiveResult(cut.intent, shadowOf(cutter).getResultCode(), shadowOf(cutter).getResultIntent());
        // The card background switching to FIT_XY is the sign that the cut image was applied to
        // the form.
        StubServerRule.await(() -> ((ImageView) cards.findViewById(R.id.iCardBackground)).getScaleType() == ImageView.ScaleType.FIT_XY);
        fillAndAccept(cards, "Work", "1234567890");

        // After a reload, a bitmap is still found for the stored card, so the photo was saved
        // together with it.
        CardManager.init(RuntimeEnvironment.getApplication());
        assertNotNull(CardManager.getInstance().getCardBitmap(CardManager.getInstance().getCards().get(0)));
    }

    @Test
    public void anNfcTagOpensAKnownCardOrFillsTheAddFormWithANewOne() throws Exception {
        // The manifest must route ACTION_TAG_DISCOVERED to this activity.
        assertEquals(MyCardsActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED), 0).activityInfo.name);
        ActivityController<MyCardsActivity> controller = Robolectric.buildActivity(MyCardsActivity.class).setup();
        MyCardsActivity cards = controller.get();
        addCard(cards, "Home", "1234567890");
        addCard(cards, "Work", "2345678901");

        // The tag id is the card number as four little-endian bytes. 2345678901 is above
        // Integer.MAX_VALUE, so the cast gives a negative int, but it is below 2^32 and keeps all
        // its bits.
        byte[] tagId = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) 2345678901L).array();
        // Builds a Tag through its hidden static createMockTag factory by reflection, with no
        // techs, no extras and a handle of 0.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, tagId),
                ClassParameter.from(int[].class, new int[0]), ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
        // The tag reaches the running activity as a new intent, as a tag read while the screen is
        // open would.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        shadowOf(Looper.getMainLooper()).idle();
        CardsPagerDialog pager = (CardsPagerDialog) cards.getSupportFragmentManager().findFragmentByTag("dialog");
        // The known card opens the pager at page 1, the second card added ("Work"), whose number
        // matches the tag.
        assertEquals(1, ((ViewPager) pager.getView().findViewById(R.id.pDate)).getCurrentItem());
        pager.dismiss();

        // An intent carrying an unknown number in "NfcFromActivity" instead fills the add form
        // with it and locks the id field.
        controller.newIntent(new Intent().putExtra("NfcFromActivity", "999999"));
        EditText id = (EditText) cards.findViewById(R.id.eCardId);
        assertEquals("999999", id.getText().toString());
        assertFalse(id.isEnabled());
    }
}
