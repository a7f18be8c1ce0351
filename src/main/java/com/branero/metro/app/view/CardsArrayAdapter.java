/*
 * Binds a list of cards to list rows, and shows a single placeholder row when the list holds no
 * cards. getCount reports at least one row, so the list still asks getView for position 0 when
 * there are no cards. getView then inflates the placeholder layout and returns it before any card
 * binding. isEmpty still reports the real emptiness from the superclass count. For each card, the
 * row shows its name, its id, a styled line with travels and tariff, and either the card's bitmap
 * or a default background.
 */
package com.branero.metro.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branero.metro.app.core.objects.Card;
import com.branero.metro.app.util.CardManager;
import com.branero.metro.app.util.Util;
import com.branero.metroapp.R;

import java.util.List;

public class CardsArrayAdapter extends ArrayAdapter<Card> {

    public CardsArrayAdapter(Context context, List<Card> cards) {
        // getView inflates its own layouts, so the superclass's own inflating path is bypassed.
        super(context, android.R.id.text1, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view may come from the other layout: when the list is empty, row 0 needs the
        // placeholder (it has tNoCards), and when it has cards every row needs a card row (it has
        // tCardName). Any mismatch forces a fresh inflate.
        if (convertView == null || (position == 0 && super.getCount() == 0 && convertView.findViewById(R.id.tNoCards) == null) || (super.getCount() > 0 && convertView.findViewById(R.id.tCardName) == null)) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (position == 0 && super.getCount() == 0) {
                convertView = inflater.inflate(R.layout.row_no_cards, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.row_card, parent, false);
            }
        }

        // True only for the placeholder at position 0. Returning here keeps getItem(0) from being
        // called on an empty list.
        if (isEmpty()) {
            return convertView;
        }

        Resources r = parent.getContext().getResources();

        final Card card = getItem(position);

        final String tariffName = card.getTariff().getName();
        // The count is turned into text so the same string is both formatted into the plural and
        // matched below for styling.
        final String remainingTravels = "" + card.getRemainingTravels();

        // The quantity picks the plural form, so 1 travel and 5 travels get different phrasings,
        // and both strings fill the placeholders.
        CharSequence html = r.getQuantityString(R.plurals.nTravelsTariff, card.getRemainingTravels(), remainingTravels, tariffName);

        // Each call takes the previous result, so the spans stack: the tariff name is made black
        // and 1.2 times larger, and the count is made black.
        html = Util.spanMatchingText(html, tariffName, new ForegroundColorSpan(r.getColor(com.branero.aboutus.R.color.black)), false);
        html = Util.spanMatchingText(html, tariffName, new RelativeSizeSpan(1.2f), false);
        html = Util.spanMatchingText(html, remainingTravels, new ForegroundColorSpan(r.getColor(com.branero.aboutus.R.color.black)), false);

        ((TextView) convertView.findViewById(R.id.tCardName)).setText(card.getName());
        ((TextView) convertView.findViewById(R.id.tCardId)).setText(card.getId());
        ((TextView) convertView.findViewById(R.id.tCardTariffTravels)).setText(html);

        // Both branches set the scale type, because a recycled row may still carry the other
        // branch's setting.
        Bitmap cardBitmap = CardManager.getInstance().getCardBitmap(card);

        if (cardBitmap == null) {
            ((ImageView) convertView.findViewById(R.id.iCardBackground)).setImageDrawable(r.getDrawable(R.drawable.ic_card_background));
            ((ImageView) convertView.findViewById(R.id.iCardBackground)).setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            ((ImageView) convertView.findViewById(R.id.iCardBackground)).setImageBitmap(cardBitmap);
            ((ImageView) convertView.findViewById(R.id.iCardBackground)).setScaleType(ImageView.ScaleType.FIT_XY);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // Reporting one row for an empty list is what makes the placeholder appear.
        int c = super.getCount();
        if (c == 0) {
            return 1;
        }
        return c;
    }

    @Override
    public boolean isEmpty() {
        // Uses the superclass count, because this class's getCount never returns 0.
        return super.getCount() == 0;
    }
}
