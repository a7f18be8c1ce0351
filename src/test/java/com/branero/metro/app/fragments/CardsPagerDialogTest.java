/*
 * Shows a CardsPagerDialog with one ViewPager page per card and checks three things. The previous
 * and next arrows follow the current page. The pages survive a recreated activity. A card removed
 * from the list the dialog was given leaves once the adapter is told. Each test idles the main
 * looper so that the dialog's fragment transaction and layout have run before its views are read.
 */
package com.branero.metro.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.branero.metro.app.connections.MobilisCardV2;
import com.branero.metro.app.core.objects.Card;
import com.branero.metro.app.util.JsonHelper;
import com.branero.metroapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardsPagerDialogTest {

    private static List<Card> threeCards() {
        List<Card> cards = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // Each card is built from JSON with id "1", "2" or "3", which the tests use to tell
            // the pages apart.
            cards.add(JsonHelper.fromJson("{\"id\":\"" + i + "\",\"name\":\"C\",\"zona\":\"A\",\"saldo\":\"2\"}", MobilisCardV2.class));
        }
        return cards;
    }

    @Test
    public void swipingUpdatesTheArrows() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        CardsPagerDialog dialog = new CardsPagerDialog(threeCards());
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getView();
        ViewPager pager = root.findViewById(R.id.pDate);
        View prev = root.findViewById(R.id.iPrev), next = root.findViewById(R.id.iNext);

        // Rows are indexed by page: the previous arrow is hidden on the first page and the next
        // arrow on the last.
        int[][] arrowsAt = {{View.INVISIBLE, View.VISIBLE}, {View.VISIBLE, View.VISIBLE}, {View.VISIBLE, View.INVISIBLE}};
        // Pages are visited as 1, 2, 0 so that each one is a real change away from the starting
        // page 0.
        for (int page : new int[]{1, 2, 0}) {
            pager.setCurrentItem(page);
            assertEquals(arrowsAt[page][0], prev.getVisibility());
            assertEquals(arrowsAt[page][1], next.getVisibility());
        }
    }

    @Test
    public void thePagerKeepsItsCardsWhenTheActivityIsRecreated() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        new CardsPagerDialog(threeCards()).show(controller.get().getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();

        // Recreation destroys the activity and restores the dialog by its tag. The pager must
        // still have the three cards it was built with.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        CardsPagerDialog dialog = (CardsPagerDialog) controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(3, ((ViewPager) dialog.getView().findViewById(R.id.pDate)).getAdapter().getCount());
    }

    @Test
    public void aRemovedCardsPageGoesOnceTheChangeIsNotified() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        List<Card> cards = threeCards();
        CardsPagerDialog dialog = new CardsPagerDialog(cards);
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = dialog.getView().findViewById(R.id.pDate);

        // The list is the one the dialog was given, so changing it changes the adapter's data, but
        // the pager shows it only after notifyDataSetChanged.
        cards.remove(0);
        pager.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) shown.add(((TextView) pager.getChildAt(i).findViewById(R.id.tCardId)).getText().toString());
        // Child views are not kept in page order, so the ids are sorted before they are compared.
        Collections.sort(shown);
        assertEquals(Arrays.asList("2", "3"), shown);
    }
}
