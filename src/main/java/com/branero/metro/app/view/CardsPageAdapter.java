/*
 * Supplies one pager page per card, each showing the card's name, id, a styled line with travels
 * and tariff, and its background image. Pages are inflated fresh on every instantiateItem and
 * removed in destroyItem. The inflated view itself serves as the page key, matched by identity in
 * isViewFromObject. getItemPosition returning POSITION_NONE makes the pager rebuild its pages
 * whenever the data set changes.
 */
package com.branero.metro.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branero.metro.app.core.objects.Card;
import com.branero.metro.app.util.CardManager;
import com.branero.metro.app.util.Util;
import com.branero.metroapp.R;

import java.util.List;

public class CardsPageAdapter extends PagerAdapter {

    private Context mContext;
    /**
     * Held by reference, and its size drives getCount. Callers must call notifyDataSetChanged
     * after changing the list.
     */
    private List<Card> mCards;

    public CardsPageAdapter(Context context, List<Card> cards) {
        mContext = context;
        mCards = cards;
    }

    @Override
    public int getCount() {
        return mCards.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt on notifyDataSetChanged, so edited and removed cards show at once.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added by hand. The returned view is the key object
        // passed later to destroyItem and isViewFromObject.
        View row = inflater.inflate(R.layout.card_page, null);

        collection.addView(row);

        Resources r = collection.getContext().getResources();

        final String tariffName = mCards.get(position).getTariff().getName();
        final String remainingTravels = "" + mCards.get(position).getRemainingTravels();

        // The remaining count selects the plural form, and the same count string is matched below
        // for styling.
        CharSequence html = r.getQuantityString(R.plurals.nTravelsTariff, mCards.get(position).getRemainingTravels(), remainingTravels, tariffName);

        // Each span call takes the previous result: the tariff name is made black and 1.2 times
        // larger, then the count is made black.
        html = Util.spanMatchingText(html, tariffName, new ForegroundColorSpan(r.getColor(com.branero.aboutus.R.color.black)), false);
        html = Util.spanMatchingText(html, tariffName, new RelativeSizeSpan(1.2f), false);
        html = Util.spanMatchingText(html, remainingTravels, new ForegroundColorSpan(r.getColor(com.branero.aboutus.R.color.black)), false);

        ((TextView) row.findViewById(R.id.tCardName)).setText(mCards.get(position).getName());
        ((TextView) row.findViewById(R.id.tCardId)).setText(mCards.get(position).getId());
        ((TextView) row.findViewById(R.id.tCardTariffTravels)).setText(html);

        Bitmap cardBitmap = CardManager.getInstance().getCardBitmap(mCards.get(position));

        // Without a bitmap the layout's own scale type applies. Pages are never reused, so nothing
        // needs resetting.
        if (cardBitmap == null) {
            ((ImageView) row.findViewById(R.id.iCardBackground)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_card_background));
        } else {
            ((ImageView) row.findViewById(R.id.iCardBackground)).setImageBitmap(cardBitmap);
            ((ImageView) row.findViewById(R.id.iCardBackground)).setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        return row;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes exactly the view that instantiateItem added and returned for this page.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }
}
