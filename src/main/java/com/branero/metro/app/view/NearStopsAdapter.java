/*
 * Lists stops as rows showing the stop name, up to five colored line badges and the distance from
 * a fixed location. It highlights the part of the name matching a text filter when one is set.
 * Callers change the filter with setTextFilter and then refresh the list for the highlight to
 * apply.
 */
package com.branero.metro.app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.branero.metro.app.util.Util;
import com.branero.metro.interfaces.Line;
import com.branero.metro.interfaces.Stop;
import com.branero.metroapp.R;

import java.util.List;

public class NearStopsAdapter extends ArrayAdapter<Stop> {

    private String mTextFilter;

    /**
     * Five badge slots; a stop on more than five lines shows only its first five, and unused slots
     * are hidden.
     */
    private int[] categoriesIds = new int[]{R.id.vCategory1, R.id.vCategory2, R.id.vCategory3, R.id.vCategory4, R.id.vCategory5};

    /**
     * Distances on every row are measured from this point, captured once at construction.
     */
    private LatLng myLocation;

    public NearStopsAdapter(Context context, List<Stop> stops, LatLng myLocation) {
        super(context, android.R.id.text1, stops);
        this.myLocation = myLocation;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_stop_distance, parent, false);
        }

        Stop s = getItem(position);

        // A null or empty filter shows the plain name.
        if(mTextFilter != null && mTextFilter.length() > 0){
            ((TextView)convertView.findViewById(R.id.tTitle)).setText(Util.spanMatchingText(s.getName(),mTextFilter));
        } else {
            ((TextView)convertView.findViewById(R.id.tTitle)).setText(s.getName());
        }

        // Each slot is set visible or gone on every call, which keeps recycled rows from showing
        // badges of an earlier stop.
        for(int i = 0; i< categoriesIds.length; i++){

            TextView text = (TextView) convertView.findViewById(categoriesIds[i]);

            if(s.getLines().size() > i){
                text.setVisibility(View.VISIBLE);
                Line line = s.getLines().get(i);
                text.setText(line.getTitle());

                // The badge background must be a GradientDrawable for this cast, and its fill is
                // recolored to the line's color.
                GradientDrawable background = (GradientDrawable) text.getBackground();
                background.setColor(Color.parseColor(line.getHtmlColor()));

            } else {
                text.setVisibility(View.GONE);
            }

        }

        ((TextView)convertView.findViewById(R.id.tDistance)).setText(Util.formatDistance(myLocation, Util.convert(s.getGeoPoint()), getContext().getResources()));

        return convertView;
    }

    public void setTextFilter(String charSequence) {
        mTextFilter = charSequence;

    }
}
