/*
 * Shows titled sections of mixed rows in an expandable list. Each group is a pair of a section
 * title and its child objects, and a child can be a Stop, a ListActions entry or a Pair of two
 * Stops for a route. getChildView picks the row builder by the child's type, then sets a top,
 * middle, bottom or single background from the child's place in its group. Each row kind has its
 * own layout and tag, and a recycled view carrying another kind's tag is inflated afresh. Groups
 * are expanded whenever they are drawn, and the text filter from setTextFilter highlights matches
 * in stop names.
 */
package com.branero.metro.app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.branero.metro.app.util.BookmarkManager;
import com.branero.metro.app.util.Util;
import com.branero.metro.interfaces.Line;
import com.branero.metro.interfaces.Stop;
import com.branero.metroapp.R;

import java.util.List;

public class StopsExpandableAdapter extends BaseExpandableListAdapter {

    private enum ItemBackground {
        FIRST, MIDDLE, LAST, SINGLE
    }

    public enum ListActions {
        NEAR_ME, FIND_IN_MAP
    }

    /**
     * Tags recording which layout a recycled view was inflated from; each getItemView compares
     * them with equals before reusing a view.
     */
    private static final Object TAG_ITEM = "TagItem";
    private static final Object TAG_ACTION = "TagAction";
    private static final Object TAG_ROUTE = "TagRoute";
    /**
     * Sections in display order; a pair's index in this list is its group position.
     */
    private List<Pair<String, List<Object>>> mObjectList;
    private String mTextFilter;
    /**
     * Badge views for a stop's lines, at most five; any lines past the fifth are not shown.
     */
    private int[] categoriesIds = new int[]{
            R.id.vCategory1,
            R.id.vCategory2,
            R.id.vCategory3,
            R.id.vCategory4,
            R.id.vCategory5
    };

    public StopsExpandableAdapter(Context context, List<Pair<String, List<Object>>> objectList) {
        mObjectList = objectList;
    }

    public View getItemView(Stop stop, View convertView, ViewGroup parent) {

        // A view from another row kind is dropped and inflated again; a view without a tag is kept
        // as it is.
        if (convertView != null
                && convertView.getTag() != null
                && !convertView.getTag().equals(TAG_ITEM)) {
            convertView = null;
        }

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_stop, parent, false);
            convertView.setTag(TAG_ITEM);
        }

        // With a non-empty filter the title comes from Util.spanMatchingText with the name and the
        // filter; otherwise it is the plain name.
        if (mTextFilter != null && mTextFilter.length() > 0) {
            ((TextView) convertView.findViewById(R.id.tTitle)).setText(Util.spanMatchingText(stop.getName(), mTextFilter));
        } else {
            ((TextView) convertView.findViewById(R.id.tTitle)).setText(stop.getName());
        }

        // Badge i shows line i when the stop has one; the remaining badges are GONE so they take
        // no space.
        for (int i = 0; i < categoriesIds.length; i++) {
            TextView tvCategory = ((TextView) convertView.findViewById(categoriesIds[i]));

            if (stop.getLines().size() > i) {
                tvCategory.setVisibility(View.VISIBLE);

                // mutate gives this badge its own drawable state, so setting its colour does not
                // change other views sharing the same background; that background must be a
                // GradientDrawable for the cast.
                Line line = stop.getLines().get(i);
                tvCategory.setText(line.getTitle());
                ((GradientDrawable) tvCategory.getBackground().mutate()).setColor(Color.parseColor(line.getHtmlColor()));

            } else {
                tvCategory.setVisibility(View.GONE);
            }
        }
        // The bookmark icon is shown only for a bookmarked stop; GONE frees its space otherwise.
        convertView.findViewById(R.id.iBookmark).setVisibility(
                (BookmarkManager.getInstance().isBookmarked(stop.getId()) ? View.VISIBLE : View.GONE)
        );

        return convertView;
    }

    private View getItemView(Stop from, Stop to, View convertView, ViewGroup parent) {

        if (convertView != null
                && convertView.getTag() != null
                && !convertView.getTag().equals(TAG_ROUTE)) {
            convertView = null;
        }

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_two_stops, parent, false);
            convertView.setTag(TAG_ROUTE);
        }

        ((TextView) convertView.findViewById(R.id.tTitle1)).setText(from.getName());
        ((TextView) convertView.findViewById(R.id.tTitle2)).setText(to.getName());
        // A route is bookmarked as a from-to pair, so both ids are checked together.
        convertView.findViewById(R.id.iBookmark).setVisibility(
                (BookmarkManager.getInstance().isBookmarked(from.getId(), to.getId()) ? View.VISIBLE : View.GONE)
        );

        return convertView;
    }

    public View getItemView(ListActions action, View convertView, ViewGroup parent) {

        if (convertView != null
                && convertView.getTag() != null
                && !convertView.getTag().equals(TAG_ACTION)) {
            convertView = null;
        }

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_list_action, parent, false);
            convertView.setTag(TAG_ACTION);
        }

        // FIND_IN_MAP uses these defaults; only NEAR_ME replaces them.
        int iconRes = R.drawable.ic_pin_gray;
        int textRes = R.string.findInMap;
        switch (action) {
            case NEAR_ME:
                iconRes = R.drawable.ic_compass;
                textRes = R.string.nearMe;
                break;
        }

        ((TextView) convertView.findViewById(R.id.tAction))
                .setText(parent.getContext().getResources().getString(textRes));
        ((ImageView) convertView.findViewById(R.id.iAction))
                .setImageDrawable(parent.getContext().getResources().getDrawable(iconRes));
        return convertView;
    }

    public void setTextFilter(String textFilter) {
        // Only stores the filter; stop rows show it the next time they are bound.
        mTextFilter = textFilter;
    }

    public Object getChild(int index, int childPosition) {
        return mObjectList.get(index).second.get(childPosition);
    }

    public long getChildId(int index, int childPosition) {
        // Same packing as the group-child id elsewhere, e.g. group 1, child 7 gives 1007.
        return index * 1000 + childPosition;
    }

    public View getChildView(int index, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        Object child = mObjectList.get(index).second.get(childPosition);

        ItemBackground background = ItemBackground.MIDDLE;
        // A lone child is SINGLE; otherwise position 0 is FIRST and the last one LAST, e.g. three
        // children give FIRST, MIDDLE, LAST.
        if (childPosition == 0 && mObjectList.get(index).second.size() == 1) {
            background = ItemBackground.SINGLE;
        } else if (childPosition == 0) {
            background = ItemBackground.FIRST;
        } else if (mObjectList.get(index).second.size() == childPosition + 1) {
            background = ItemBackground.LAST;
        }

        View view;

        if (child instanceof Stop) {
            view = getItemView((Stop) child, convertView, parent);
        } else if (child instanceof ListActions) {
            view = getItemView((ListActions) child, convertView, parent);
        } else if (child instanceof Pair) {
            // The Pair branch casts both halves to Stop.
            view = getItemView((Stop) ((Pair) child).first, (Stop) ((Pair) child).second, convertView, parent);
        } else {
            // Any other child, null included, ends in this exception.
            throw new RuntimeException("Child " + childPosition + " from group " + index + " is null");
        }

        switch (background) {
            case FIRST:
                Util.changeBackground(view, parent.getContext().getResources().getDrawable(R.drawable.bg_white_row_top));
                break;
            case LAST:
                Util.changeBackground(view, parent.getContext().getResources().getDrawable(R.drawable.bg_white_row_bottom));
                break;
            case MIDDLE:
                Util.changeBackground(view, parent.getContext().getResources().getDrawable(R.drawable.bg_white_row_middle));
                break;
            case SINGLE:
                Util.changeBackground(view, parent.getContext().getResources().getDrawable(com.branero.aboutus.R.drawable.bg_square_white));
                break;
        }

        return view;
    }

    public int getChildrenCount(int index) {
        return mObjectList.get(index).second.size();
    }

    public Object getGroup(int index) {
        return mObjectList.get(index);
    }

    public int getGroupCount() {
        return mObjectList.size();
    }

    public long getGroupId(int position) {
        return position;
    }

    public View getGroupView(final int index, final boolean isExpanded,
                             View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_group, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.tGroup)).setText(mObjectList.get(index).first);
        ((ExpandableListView) parent).expandGroup(index);
        convertView.findViewById(R.id.tGroup).setVisibility(mObjectList.get(index).first.equals("") ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

}
