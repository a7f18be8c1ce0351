/*
 * Builds the pages of a swipeable welcome flow, one inflated layout per entry in the given list of
 * page kinds, and collects the user's choices from them. instantiateItem inflates the layout for
 * the page kind, wires its checkboxes and buttons back to this adapter, and adds the view to the
 * container; destroyItem removes it again. Checkbox changes are written into one shared
 * WelcomeConfiguration that the host reads through getWelcomeConfiguration. The maps button is
 * passed on to a registered listener, while the app button opens a store page.
 */
package com.branero.metro.app.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.branero.metro.app.util.CardManager;
import com.branero.metroapp.R;

import java.security.InvalidParameterException;
import java.util.List;

/**
 * The adapter is itself the click and check listener for every page, so its handlers tell the
 * sources apart by view id.
 */
public class WelcomePageAdapter extends PagerAdapter implements CheckBox.OnCheckedChangeListener, View.OnClickListener{
    private Context mContext;
    private List<PageType> mPages;
    private onDownloadMapsListener mListener;

    /**
     * One configuration per adapter, holding the defaults until a checkbox on some page changes
     * it.
     */
    private WelcomeConfiguration mConfiguration = new WelcomeConfiguration();

    public WelcomePageAdapter(Context context, List<PageType> pages){
        super();
        // The context is needed later for resources and for starting activities; pages is not
        // checked, but getCount reads its size, so it must not be null.
        if(context == null){
            throw new InvalidParameterException("Context must be not null");
        }
        mContext = context;
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Page order follows the list, so the same kind can appear more than once or not at all.
        PageType type = mPages.get(position);

        View layout = null;
        Resources res = mContext.getResources();
        switch (type) {
            case ADD_CARDS:
                layout = inflater.inflate(R.layout.welcome_page_add_cards, null);
                // The NFC hint stays in the layout but is hidden unless CardManager reports NFC
                // support.
                layout.findViewById(R.id.tNfc).setVisibility(CardManager.getInstance().hasNfc()?View.VISIBLE:View.GONE);
                break;
            case ADVERTISMENT:
                layout = inflater.inflate(R.layout.welcome_page_advertisment, null);
                layout.findViewById(R.id.bDownloadApp).setOnClickListener(this);

                TextView tvBike = (TextView)layout.findViewById(R.id.tValenciaBikes);
                // The string resource holds HTML; LinkMovementMethod is what makes the links in it
                // tappable.
                tvBike.setText(Html.fromHtml(res.getString(R.string.valenciaBikesContent)));
                tvBike.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            case DOWNLOAD_MAPS:
                layout = inflater.inflate(R.layout.welcome_page_download_maps, null);
                CheckBox cNoAsk = (CheckBox) layout.findViewById(R.id.cNoAskMaps);
                cNoAsk.setOnCheckedChangeListener(this);
                layout.findViewById(R.id.bDownloadMaps).setOnClickListener(this);

                TextView tvMaps = (TextView) layout.findViewById(R.id.tMapsContent);
                tvMaps.setText(Html.fromHtml(res.getString(R.string.welcomeMapsContent)));
                tvMaps.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            case SEND_USAGE:
                layout = inflater.inflate(R.layout.welcome_page_send_usage, null);
                CheckBox cUsage = (CheckBox) layout.findViewById(R.id.cSendUsage);
                cUsage.setOnCheckedChangeListener(this);

                TextView tvLicense = (TextView) layout.findViewById(R.id.tLicense);
                tvLicense.setText(Html.fromHtml(res.getString(R.string.googleAnalyticsLicense)));
                tvLicense.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            case WELCOME:
                layout = inflater.inflate(R.layout.welcome_page_welcome, null);
                break;
            case ENJOY:
                layout = inflater.inflate(R.layout.welcome_page_enjoy, null);
                TextView tvEnjoy = (TextView) layout.findViewById(R.id.tEnjoyContent);
                tvEnjoy.setText(Html.fromHtml(res.getString(R.string.enjoyContent)));
                tvEnjoy.setMovementMethod(LinkMovementMethod.getInstance());
                break;
        }

        // The same view is added and returned as the page key, which is what lets isViewFromObject
        // match by identity.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }

    public WelcomeConfiguration getWelcomeConfiguration(){
        return mConfiguration;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isSelected) {
        // Only a change is reported, so an untouched checkbox leaves its field at the default;
        // other ids are ignored.
        switch (compoundButton.getId()){
            case R.id.cNoAskMaps:
                mConfiguration.isNotAskMapSelected = isSelected;
                break;
            case R.id.cSendUsage:
                mConfiguration.isSendStatisticsSelected = isSelected;
                break;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    public enum PageType{
        WELCOME, ADD_CARDS, SEND_USAGE, DOWNLOAD_MAPS, ADVERTISMENT, ENJOY
    }

    public class WelcomeConfiguration{
        /**
         * Defaults mean asking about maps stays on and statistics are sent unless the user unticks
         * the box.
         */
        public boolean isNotAskMapSelected          = false;
        public boolean isSendStatisticsSelected     = true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bDownloadMaps:
                // Without a registered listener the maps button does nothing.
                if(mListener != null){
                    mListener.onDownloadMapsRequest(this);
                }
                break;
            case R.id.bDownloadApp:
                try {
                    // Tries the store app's URI scheme first; ActivityNotFoundException means
                    // nothing handles it, so the web page of the same listing is opened instead.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.branero.carrilesbicivalencia")));
                } catch (ActivityNotFoundException anfe) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.branero.carrilesbicivalencia")));
                }
                break;
        }
    }

    /**
     * Holds a single listener; a new call replaces the old one and null clears it.
     */
    public void setOnDownloadMapsListener(onDownloadMapsListener listener){
        mListener = listener;
    }

    public interface onDownloadMapsListener{
        /**
         * The adapter is handed over so the listener can read the collected configuration.
         */
        void onDownloadMapsRequest(WelcomePageAdapter adapter);
    }
}
