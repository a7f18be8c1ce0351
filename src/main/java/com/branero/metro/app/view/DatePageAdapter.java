/*
 * Supplies pager pages of consecutive dates, starting today: page n shows the date n days from
 * now, formatted by Util.getNiceDateText. Every date label shares one click listener. setCount
 * changes how many days are offered and notifies the pager. Existing pages are kept across that
 * change, because getItemPosition is not overridden.
 */
package com.branero.metro.app.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branero.metro.app.util.Util;
import com.branero.metroapp.R;

import java.util.Calendar;

public class DatePageAdapter extends PagerAdapter {

    private View.OnClickListener listener;
    private Context mContext;
    /**
     * Number of pages, and so the number of days offered; it starts at 10, covering today plus
     * nine more days.
     */
    private int mCount = 10;

    public DatePageAdapter(Context context, View.OnClickListener listener) {
        mContext = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.date_page, null);

        collection.addView(row);

        Calendar c = Calendar.getInstance();
        // Position 0 is today and position 3 is three days ahead. Calendar.add rolls over month
        // and year ends.
        c.add(Calendar.DATE, position);

        TextView date = (TextView) row.findViewById(R.id.tDate);
        date.setText(Util.getNiceDateText(mContext.getResources(), c.getTime()));
        // The listener is not told the position, so it has to work out the date from the clicked
        // view or the pager.
        date.setOnClickListener(listener);

        return row;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    /**
     * A count of 0 leaves the pager with no pages.
     */
    public void setCount(int count) {
        mCount = count;
        notifyDataSetChanged();
    }
}
