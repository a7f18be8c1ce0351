/*
 * Builds an expandable list of a route's itinerary. There is one group per step, showing the stop
 * where that step is boarded, plus a final group for the arrival stop, so there is one more group
 * than steps. A step group's children are the intermediate stops of that step, taken from its
 * links' destinations except the last one, which reappears as the next group's stop. Each group
 * row is drawn by a chain of draw helpers that colour the track lines and stop rings with the
 * step's line colour, or grey for what the rider has already passed. Progress comes from
 * setResultProgress, which stores the current step index in mFirstColoredIndex and redraws the
 * list; until it is first called that index is -1 and nothing is grey.
 */
package com.branero.metro.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branero.metro.app.util.Util;
import com.branero.metro.interfaces.RouteProgress;
import com.branero.metro.interfaces.RouteStep;
import com.branero.metro.util.TimeFormat;
import com.branero.metroapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapta los pasos de una ruta para mostrarlos en una lista expandible.
 */
public class StepsExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Tipos de fila del ExpandableList
     */
    private enum Position {
        /**
         * FIRST is group 0, LAST is the extra arrival group at index mSteps.size(), and every
         * group between them is MIDDLE; getGroupView picks the value from the index.
         */
        FIRST, MIDDLE, LAST
    }

    /**
     * drawItem multiplies this by 60 and compares it with the difference of two time ints, so a
     * wait gap under 120 turns the wait text red.
     */
    private static final int MIN_MINUTES_TRANSFER = 2;
    private List<RouteStep> mSteps;
    private RouteProgress mResultProgress = null;
    /**
     * Index of the step the rider is on, copied from the progress in setResultProgress; -1 before
     * that call, 0 if the progress is set to null. Groups and lines with a lower index are drawn
     * grey.
     */
    private int mFirstColoredIndex = -1;
    /**
     * Set when the adapter is created; the first group's wait time runs from this moment to the
     * first step's start.
     */
    private Date mStartDate = new Date();

    public StepsExpandableAdapter(Context context, List<RouteStep> steps) {
        // Keeps the given list itself, not a copy, so later changes to it appear once the adapter
        // is notified.
        mSteps = steps;
    }

    public Object getChild(int index, int childPosition) {
        // Returns the destination stop of link childPosition; children only cover the links before
        // the last, see getChildrenCount.
        return mSteps.get(index).getLinks().get(childPosition).getDestination();
    }

    public long getChildId(int index, int childPosition) {
        // Packs group and child into one id, e.g. group 2, child 5 gives 2005; ids stay distinct
        // only while a group has fewer than 1000 children.
        return index * 1000 + childPosition;
    }

    public View getChildView(int index, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_step_child, parent, false);
        }

        RouteStep step = mSteps.get(index);
        TextView tTitle = (TextView) convertView.findViewById(R.id.tItem);
        tTitle.setText(step.getLinks().get(childPosition).getDestination().getName());

        View vLine = convertView.findViewById(R.id.vLine);
        View vRing = convertView.findViewById(R.id.vStopRing);

        Resources res = parent.getContext().getResources();
        // Starts from the step's line colour and greys the stop when the rider is on a later step,
        // or on this step past this link; e.g. current step 1, link 3 greys children 0 to 2 of
        // group 1.
        int color = Color.parseColor(step.getLine().getHtmlColor());
        if (mResultProgress != null) {
            if (mResultProgress.getCurentStepIndex() > index) {
                color = res.getColor(com.branero.aboutus.R.color.grayMedium);
            } else if (mResultProgress.getCurentStepIndex() == index &&
                    childPosition < mResultProgress.getCurrentLinkindex()) {
                color = res.getColor(com.branero.aboutus.R.color.grayMedium);
            }
        }
        // MULTIPLY tints this row's own copy of the ring drawable without replacing it.
        vRing.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        vLine.setBackgroundColor(color);

        return convertView;
    }

    public int getChildrenCount(int index) {
        if (index >= mSteps.size()) return 0;
        // A step with n links has n - 1 intermediate stops, because the last link ends at the stop
        // drawn by the next group; no links gives 0, and the arrival group gets 0 from the check
        // above.
        return (mSteps.get(index).getLinks().size() != 0 ?
                (mSteps.get(index).getLinks().size() - 1) :
                0);
    }

    public Object getGroup(int index) {
        // The extra arrival group has no step behind it.
        return index < mSteps.size() ? mSteps.get(index) : null;
    }

    public int getGroupCount() {
        // One group per step plus the arrival group.
        return mSteps.size() + 1;
    }

    public long getGroupId(int position) {
        return position;
    }

    public View getGroupView(final int index, final boolean isExpanded,
                             View convertView, ViewGroup parent) {

        Resources res = parent.getContext().getResources();

        // With one step, index 0 is FIRST and index 1 is LAST; a step group is never LAST, because
        // LAST is only the index just past the last step.
        Position position = Position.MIDDLE;
        if (index == 0) {
            position = Position.FIRST;
        } else if (index == mSteps.size()) {
            position = Position.LAST;
        }

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_step_group, parent, false);
        }

        // Each helper fills one part of the row and sets its visibility each time, because a
        // recycled row still holds what another group set.
        drawLines(index, convertView.findViewById(R.id.vLine),
                convertView.findViewById(R.id.vPrevLine), isExpanded, position, res);

        drawStops((TextView) convertView.findViewById(R.id.tStops),
                convertView.findViewById(R.id.lStops), index, position, res);

        drawExpandIcon((ImageView) convertView.findViewById(R.id.iExpand), index, isExpanded,
                position, res);

        drawHeader((TextView) convertView.findViewById(R.id.tStep), index, position, res);

        drawItem((TextView) convertView.findViewById(R.id.tItem), index, position, res);

        drawRing(convertView.findViewById(R.id.vStopRing), index, isExpanded, position, res);

        TextView tArrival = (TextView) convertView.findViewById(R.id.tArrival);
        TextView tDeparture = (TextView) convertView.findViewById(R.id.tDeparture);
        // HH:mm gives 24-hour times such as 08:05.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

        // The left time is when the rider reaches this group's stop and the right one when they
        // leave it: the first stop has only the route's start, the arrival has only the last
        // step's end, and a transfer shows the previous step's end and this step's start.
        if (index == 0) {
            tDeparture.setVisibility(View.INVISIBLE);
            tArrival.setText(formatter.format(TimeFormat.dateFromInt(mSteps.get(0).getStartTime())));
        } else if (index == mSteps.size()) {
            tDeparture.setVisibility(View.INVISIBLE);
            tArrival.setText(formatter.format(TimeFormat.dateFromInt(mSteps.get(index - 1).getEndTIme())));
        } else {
            tDeparture.setVisibility(View.VISIBLE);
            tArrival.setText(formatter.format(TimeFormat.dateFromInt(mSteps.get(index - 1).getEndTIme())));
            tDeparture.setText(formatter.format(TimeFormat.dateFromInt(mSteps.get(index).getStartTime())));
        }

        return convertView;
    }

    /**
     * Pinta el icono que indica si están expandidos o no los datos.
     */
    private void drawExpandIcon(ImageView iExpand, int index, boolean isExpanded, Position position, Resources res) {
        // The arrival group has no step and no children, so it gets no icon; a step group shows it
        // only with more than one link, which means at least one child.
        if (position == Position.LAST) {
            iExpand.setVisibility(View.INVISIBLE);
            return;
        }
        iExpand.setVisibility((mSteps.get(index).getLinks().size() > 1 ? View.VISIBLE : View.INVISIBLE));
        iExpand.setImageDrawable(res.getDrawable(isExpanded ? R.drawable.ic_up : R.drawable.ic_down));
    }

    /**
     * Colours the ring of a group's stop through a multiply filter on its own mutated background.
     * A transfer ring is black until passed, and the start and arrival rings use the line colour
     * of the step they touch.
     */
    private void drawRing(View vRing, int index, boolean isExpanded, Position position, Resources res) {
        int color = 0;
        switch (position) {
            case MIDDLE:
                // A transfer ring turns grey once the rider is on a later step, or is still on
                // this step with its progress above 0.99.
                if (mFirstColoredIndex > index || (mFirstColoredIndex == index && mResultProgress != null && mResultProgress.getCurrentStepProgress() > 0.99)) {
                    color = res.getColor(com.branero.aboutus.R.color.grayMedium);
                } else {
                    color = res.getColor(com.branero.aboutus.R.color.black);
                }

                break;
            case LAST:
                // index - 1 is the last step, so this greys the arrival ring only when the rider
                // is on that step and has covered more than 0.99 of it.
                if (mFirstColoredIndex >= index - 1 && mResultProgress != null && mResultProgress.getCurrentStepProgress() > 0.99) {
                    color = res.getColor(com.branero.aboutus.R.color.grayMedium);
                } else {
                    color = Color.parseColor(mSteps.get(index - 1).getLine().getHtmlColor());
                }

                break;
            case FIRST:
                // Any current step past 0 means the start stop is behind. If the rider is on step
                // 0 and this group is expanded, the ring greys once the link index passes 0.
                if (mFirstColoredIndex > 0) {
                    color = res.getColor(com.branero.aboutus.R.color.grayMedium);
                } else {
                    if (hasProgress() && isExpanded && mFirstColoredIndex == index) {
                        color = (mResultProgress != null && mResultProgress.getCurrentLinkindex() > 0 ?
                                res.getColor(com.branero.aboutus.R.color.grayMedium) : Color.parseColor(mSteps.get(index).getLine().getHtmlColor()));
                    } else {
                        color = Color.parseColor(mSteps.get(index).getLine().getHtmlColor());
                    }
                }
                break;
        }
        vRing.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Rellena los datos del paso actual; si es el primer item, el tiempo de espera se cuenta
     * desde la creación del adaptador.
     * <p/>
     * El tiempo de espera aparece en rojo si hay menos de 2 min de trasbordo, o en gris si
     * está dentro del margen.
     */
    private void drawItem(TextView tItem, int index, Position position, Resources res) {

        // The arrival group shows only the last step's end stop, with no wait.
        if (position == Position.LAST) {
            tItem.setText(mSteps.get(index - 1).getEnd().getName());
            return;
        }

        int waitStartTime = 0;
        int startTime = 0;

        // The wait runs to this step's start, from adapter creation for the first stop or from the
        // previous step's end for a transfer.
        if (position == Position.FIRST) {
            waitStartTime = TimeFormat.dateToTimeInt(mStartDate);
            startTime = mSteps.get(0).getStartTime();
        } else {
            waitStartTime = mSteps.get(index - 1).getEndTIme();
            startTime = mSteps.get(index).getStartTime();
        }

        String sData = Util.formatTimeElapsed(waitStartTime, startTime, res);

        int color = com.branero.aboutus.R.color.grayMedium;
        // Example: the previous step ends at 1000 and this one starts at 1090, a gap of 90, which
        // is under 120, so the text gets '!' and turns red; with a gap of 150 it stays grey. Only
        // a non-empty wait text is marked.
        if (!sData.equals("") && (startTime - waitStartTime) < (60 * MIN_MINUTES_TRANSFER)) {
            sData += "!";
            color = com.branero.aboutus.R.color.red;
        }
        // The formatted wait is placed into the waitTime string resource before it is located in
        // the item text.
        if (!sData.equals("")) sData = res.getString(R.string.waitTime, sData);

        String item = mSteps.get(index).getStart().getName() + " " + sData;
        SpannableStringBuilder sb = new SpannableStringBuilder(item);
        final ForegroundColorSpan fcs = new ForegroundColorSpan(res.getColor(color));
        final RelativeSizeSpan rss = new RelativeSizeSpan(0.7f);

        // indexOf finds the first occurrence of the wait text in the name-plus-wait string; both
        // spans then make that range 70% size in the chosen colour.
        int start = item.indexOf(sData);
        int end = start + sData.length();
        sb.setSpan(fcs, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(rss, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tItem.setText(sb);
    }

    /**
     * Indica en qué dirección viaja el tren, resaltando en negro el nombre del vehículo.
     */
    private void drawHeader(TextView tStep, int index, Position position, Resources res) {
        // Hidden for the arrival group and for steps with no links. Otherwise the vehicle header
        // inside the trainDirection string is coloured black, located by its first occurrence.
        if (position == Position.LAST || mSteps.get(index).getLinks().size() == 0) {
            tStep.setVisibility(View.INVISIBLE);
        } else {
            tStep.setVisibility(View.VISIBLE);
            String train = mSteps.get(index).getVehicleHeader();

            String sRes = res.getString(R.string.trainDirection, train);

            SpannableStringBuilder sb = new SpannableStringBuilder(sRes);
            final ForegroundColorSpan fcs = new ForegroundColorSpan(res.getColor(com.branero.aboutus.R.color.black));

            int start = sRes.indexOf(train);
            int end = start + train.length();
            sb.setSpan(fcs, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tStep.setText(sb);
        }
    }

    /**
     * Muestra el número de paradas del paso y su duración; el último grupo no muestra nada.
     */
    private void drawStops(TextView tStops, View lStops, int index, Position position, Resources res) {

        // The arrival group has no step, so its stops block is hidden.
        if (position == Position.LAST) {
            lStops.setVisibility(View.INVISIBLE);
        } else {
            lStops.setVisibility(View.VISIBLE);
            RouteStep step = mSteps.get(index);
            // The plural form and the count both use the number of intermediate stops, which is
            // links minus 1, and 0 for a step with no links.
            int stops = Math.max(step.getLinks().size() - 1, 0);

            // The count picks the plural form and, as text, is the first format argument, followed
            // by the step's duration.
            tStops.setText(res.getQuantityString(R.plurals.nStops, stops,
                    stops + "",
                    Util.formatTimeElapsed(step.getStartTime(), step.getEndTIme(), res))
            );
        }
    }

    /**
     * Pinta la linea del tren/andén dependiendo de si ya ha pasado o no.
     * <p/>
     * Las dos líneas que componen cada item, una para la parte de arriba y otra para
     * la de abajo, permiten poner en distinto color las diferentes secciones de un
     * trayecto.
     */
    private void drawLines(int index, View vLine, View vPrevLine,
                           boolean expanded, Position position, Resources res) {
        // vPrevLine is the track above the stop, belonging to the previous step, and vLine the
        // track below it, for this step; the first group has nothing above and the arrival group
        // nothing below.
        switch (position) {
            case MIDDLE:
                vPrevLine.setVisibility(View.VISIBLE);
                vLine.setVisibility(View.VISIBLE);

                // The lower track greys when the rider is past this step. On the current step,
                // when expanded, it greys once the link index passes 0, since the first child is
                // then behind.
                if (mFirstColoredIndex > index) {
                    vLine.setBackgroundColor(res.getColor(com.branero.aboutus.R.color.grayMedium));
                } else {
                    if (expanded && mFirstColoredIndex == index) {
                        vLine.setBackgroundColor(mResultProgress != null && mResultProgress.getCurrentLinkindex() > 0 ?
                                res.getColor(com.branero.aboutus.R.color.grayMedium) : Color.parseColor(mSteps.get(index).getLine().getHtmlColor()));
                    } else {
                        vLine.setBackgroundColor(Color.parseColor(mSteps.get(index).getLine().getHtmlColor()));
                    }
                }
                // mFirstColoredIndex > index - 1 means the rider is on this step or a later one,
                // so the previous step is done and the upper track is grey.
                if (mFirstColoredIndex > index - 1) {
                    vPrevLine.setBackgroundColor(res.getColor(com.branero.aboutus.R.color.grayMedium));
                } else {
                    vPrevLine.setBackgroundColor(Color.parseColor(mSteps.get(index - 1).getLine().getHtmlColor()));
                }
                break;
            case LAST:
                vPrevLine.setVisibility(View.VISIBLE);
                vLine.setVisibility(View.INVISIBLE);

                // Same rule as the arrival ring in drawRing: grey only when the rider is on the
                // last step with progress above 0.99.
                if (mResultProgress != null && mFirstColoredIndex >= index - 1 && mResultProgress.getCurrentStepProgress() > 0.99) {
                    vPrevLine.setBackgroundColor(res.getColor(com.branero.aboutus.R.color.grayMedium));
                } else {
                    vPrevLine.setBackgroundColor(Color.parseColor(mSteps.get(index - 1).getLine().getHtmlColor()));
                }
                break;
            case FIRST:
                vPrevLine.setVisibility(View.INVISIBLE);
                vLine.setVisibility(View.VISIBLE);
                // Uses the same rule as the FIRST ring in drawRing, so the start ring and the
                // track below it match.
                if (mFirstColoredIndex > 0) {
                    vLine.setBackgroundColor(res.getColor(com.branero.aboutus.R.color.grayMedium));
                } else {
                    if (hasProgress() && expanded && mFirstColoredIndex == index) {
                        vLine.setBackgroundColor(mResultProgress != null && mResultProgress.getCurrentLinkindex() > 0 ?
                                res.getColor(com.branero.aboutus.R.color.grayMedium) : Color.parseColor(mSteps.get(index).getLine().getHtmlColor()));
                    } else {
                        vLine.setBackgroundColor(Color.parseColor(mSteps.get(index).getLine().getHtmlColor()));
                    }
                }
                break;
        }
    }

    /**
     * Ids come from positions only, as built in getChildId and getGroupId.
     */
    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int arg0, int arg1) {
        return false;
    }

    private boolean hasProgress() {
        return (mResultProgress != null);
    }

    /**
     * Call this on each progress update. It stores the progress, sets the current step index (0
     * for null) and redraws the visible rows through notifyDataSetChanged.
     */
    public void setResultProgress(RouteProgress progress) {
        mResultProgress = progress;
        if (mResultProgress != null) {
            mFirstColoredIndex = mResultProgress.getCurentStepIndex();
        } else {
            mFirstColoredIndex = 0;
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

}
