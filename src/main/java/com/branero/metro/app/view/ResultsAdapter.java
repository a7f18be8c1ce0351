/*
 * Lays out route results as rows, each with its departure and arrival, its duration, a colored bar
 * per line, a row of stop icons and the names of intermediate stops. A timeline gap shows where
 * the route sits within the span of all routes. The earliest start and latest end over all routes
 * are computed in the constructor and again in notifyDataSetChanged, and getView uses them for
 * each row's timeline weights. An empty list still yields one row, the no-results layout. After
 * deatach, every row is blank.
 */
package com.branero.metro.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branero.metro.app.util.Util;
import com.branero.metro.interfaces.Route;
import com.branero.metro.interfaces.RouteStep;
import com.branero.metro.util.TimeFormat;
import com.branero.metroapp.R;

import java.util.List;

public class ResultsAdapter extends ArrayAdapter<Route> {

    /**
     * Starts at the extremes so that the first route's times replace both bounds in the min and
     * max scans.
     */
    private int initialTime = Integer.MAX_VALUE;
    private int finalTime = 0;
    private boolean deatached = false;

    public ResultsAdapter(Context context, List<Route> routes) {
        super(context, android.R.id.text1, routes);

        for (Route r : routes) {
            initialTime = Math.min(initialTime,r.getStartTIme());
            finalTime = Math.max(finalTime,r.getEndTime());
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Once detached, a blank view is returned for every position without touching the routes.
        if (deatached)
            return new View(parent.getContext());

        // getCount reports 1 for an empty list, so position 0 with no routes means the no-results
        // row.
        if (position == 0 && super.getCount() == 0) {

            LayoutInflater inflater =
                    (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            return inflater.inflate(R.layout.row_no_results,parent,false);
        }

        // A recycled no-results row lacks tInterval, so it is discarded and a result row is
        // inflated instead.
        if (convertView == null || convertView.findViewById(R.id.tInterval) == null) {
            LayoutInflater inflater =
                    (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_result, parent, false);

        }

        Route route = getItem(position);
        Context context = parent.getContext();
        Resources resources = context.getResources();
        TextView interval = (TextView) convertView.findViewById(R.id.tInterval);
        TextView duration = (TextView) convertView.findViewById(R.id.tDuration);
        LinearLayout steps = (LinearLayout) convertView.findViewById(R.id.lSteps);
        LinearLayout colors = (LinearLayout) convertView.findViewById(R.id.lStepsColors);

        interval.setText(Util.formatDepartureArrival(TimeFormat.dateFromInt(route.getStartTIme()),TimeFormat.dateFromInt(route.getEndTime()),"HH:mm",getContext().getResources(),true));

        duration.setText(Util.formatTimeElapsed(TimeFormat.dateFromInt(route.getStartTIme()), TimeFormat.dateFromInt(route.getEndTime()), resources));

        colors.removeAllViews();

        int stepWd = (int) resources.getDimension(R.dimen.res_stepHeight);
        LinearLayout.LayoutParams pFull = new LinearLayout.LayoutParams(stepWd, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams pHalf = new LinearLayout.LayoutParams(stepWd / 2, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams pVar = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        pVar.weight = 1;


        // The bar starts and ends with a transparent half-width spacer. Each step that has a line
        // adds a stretching segment and a fixed-width segment in that line's color, and steps
        // without a line add nothing.
        View v = new View(context);
        v.setBackgroundColor(resources.getColor(com.branero.aboutus.R.color.transparent));
        colors.addView(v,pHalf);
        for (RouteStep rs :route.getSteps()) {
            if(rs.getLine() == null)
                continue;
          int color = Color.parseColor(rs.getLine().getHtmlColor());
            View v2 = new View(context);
            v2.setBackgroundColor(color);
            colors.addView(v2, pVar);
            v2 = new View(context);
            v2.setBackgroundColor(color);
            colors.addView(v2, pFull);
        }
        v = new View(context);
        v.setBackgroundColor(resources.getColor(com.branero.aboutus.R.color.transparent));
        colors.addView(v,pHalf);




        steps.removeAllViews();

        int h = (int) resources.getDimension(R.dimen.res_stepHeight);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(h, h);

        ImageView img = new ImageView(context);
        img.setImageDrawable(resources.getDrawable(R.drawable.ic_stop));
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        steps.addView(img,p);

        // This row counts every step, so a route with n steps shows n+1 stop icons with flexible
        // spacers between them.
        for(int i=0; i<route.getSteps().size();i++){

            steps.addView(new View(context),pVar);

            img = new ImageView(context);
            img.setImageDrawable(resources.getDrawable(R.drawable.ic_stop));
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            steps.addView(img,p);

        }

        StringBuilder stops = new StringBuilder();

        // Starts at index 1 to list the start of each later step, so steps starting at S0, S1 and
        // S2 give "S1, S2". Null steps are skipped.
        for(int i=1; i<route.getSteps().size();i++){
            if(route.getSteps().get(i) == null)
                continue;
            stops.append( stops.length()>0?", ":"" );
            stops.append(route.getSteps().get(i).getStart().getName());
        }


        if(stops.length() > 0){

            // The plural form is chosen from the step count minus one, which matches the number of
            // listed names when no step was skipped.
            String pref = getContext().getResources().getQuantityString(R.plurals.stops,route.getSteps().size()-1)+": ";

            stops.insert(0, pref);

            SpannableStringBuilder sbuilder = new SpannableStringBuilder(stops.toString());
            ForegroundColorSpan fcs = new ForegroundColorSpan(getContext().getResources().getColor(com.branero.aboutus.R.color.black));
            ForegroundColorSpan gcs = new ForegroundColorSpan(getContext().getResources().getColor(com.branero.aboutus.R.color.grayMedium));
            // The prefix is colored black and the names after it grayMedium.
            sbuilder.setSpan(fcs, 0, pref.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sbuilder.setSpan(gcs, pref.length(), stops.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            convertView.findViewById(R.id.tStops).setVisibility(View.VISIBLE);
            ((TextView)convertView.findViewById(R.id.tStops)).setText(sbuilder);

        } else {
            convertView.findViewById(R.id.tStops).setVisibility(View.GONE);
        }

        // These weights place the route on a shared timeline. With initialTime 600, finalTime 720
        // and a route from 630 to 690, the weights are 30 before, 60 for the route and 30 after.
        int initial = route.getStartTIme()-initialTime;
        int dura = route.getEndTime()-route.getStartTIme();
        int fin = finalTime-route.getEndTime();


        View vInitial = convertView.findViewById(R.id.vInitialGap);
        LinearLayout.LayoutParams parami = (LinearLayout.LayoutParams) vInitial.getLayoutParams();
        parami.weight = initial;
        vInitial.setLayoutParams(parami);

        View vDura = convertView.findViewById(R.id.vGap);
        LinearLayout.LayoutParams paramd = (LinearLayout.LayoutParams) vDura.getLayoutParams();
        paramd.weight = dura;
        vDura.setLayoutParams(paramd);

        View vFin = convertView.findViewById(R.id.vFinalGap);
        LinearLayout.LayoutParams paramf = (LinearLayout.LayoutParams) vFin.getLayoutParams();
        paramf.weight = fin;
        vFin.setLayoutParams(paramf);


        return convertView;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // Never reports zero, which keeps one row for the no-results message.
        return count > 0 ? count : 1;
    }

    @Override
    public void notifyDataSetChanged() {

        // Bounds are recomputed from the current items before super notifies, so redrawn rows use
        // the new span.
        initialTime = Integer.MAX_VALUE;
        finalTime = 0;

        for(int i=0;i< super.getCount();i++){
            initialTime = Math.min(initialTime,getItem(i).getStartTIme());
            finalTime = Math.max(finalTime,getItem(i).getEndTime());
        }

        super.notifyDataSetChanged();
    }

    public void deatach() {
        deatached = true;

    }
}
