/*
 * Renders a two-level navigation menu from a list of (group title, children) pairs, where each
 * child pairs a MenuItem with an optional payload. That payload is a Card for CARD rows.
 * getChildView picks a title and icon for each MenuItem, or builds a styled label from the card's
 * name, tariff and remaining travels. It marks the row equal to mCurrentItem with the selected
 * background and the highlight text color. Callers switch the highlight with setCurrentItem and
 * then redraw the list. getGroupView expands each group as it is drawn, so children are always
 * visible.
 */
package com.branero.metro.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.branero.metro.app.core.objects.Card;
import com.branero.metro.app.util.Util;
import com.branero.metroapp.R;

import java.util.List;

public class MenuItemsExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * The item drawn as selected. It starts on MAP, and every row whose MenuItem equals it is
     * highlighted, so two CARD rows would both highlight together.
     */
    public MenuItem mCurrentItem = MenuItem.MAP;
    /**
     * The outer list gives groups in order; each pair's first is the header text (an empty string
     * hides the header) and second is that group's rows.
     */
    private List<Pair<String, List<Pair<MenuItem,Object>>>> mMenuItems;

    public MenuItemsExpandableAdapter(Context applicationContext, List<Pair<String, List<Pair<MenuItem, Object>>>> menuItems) {
        mMenuItems = menuItems;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mMenuItems.get(groupPosition).second.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Combines both positions into one id, for example group 2 child 3 gives 2003. Ids stay
        // distinct only while each group has fewer than 1000 children, which hasStableIds relies
        // on.
        return groupPosition*1000 + childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        MenuItem item;

        // A recycled row is reused as is, so every field set below must be set on each call to
        // avoid showing a previous row's icon or text.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_menu_item, parent, false);
        }

        Resources resources = parent.getContext().getResources();

        item = mMenuItems.get(groupPosition).second.get(childPosition).first;
        Integer title = null;
        // Text color used only when this row is the current item; other rows fall back to
        // grayMedium at the end.
        Integer color = com.branero.aboutus.R.color.black;
        Integer icon = null;
        // Set only for CARD; when it stays null the string resource in title is shown instead.
        CharSequence text = null;

        switch (item){
            case ABOUT_US:
                title = com.branero.aboutus.R.string.aboutUs;
                icon = R.drawable.ic_action_company;
                break;
            case ABOUT_APP:
                title = com.branero.aboutus.R.string.aboutApp;
                icon = R.drawable.ic_action_about_app;
                break;
            case ADD_CARDS:
                title = R.string.addCards;
                icon = R.drawable.ic_action_add_card;
                break;
            // CARD rows carry their Card as the pair's second value and have no fixed title.
            case CARD:
                icon = R.drawable.ic_action_card;
                Card card = (Card) mMenuItems.get(groupPosition).second.get(childPosition).second;
                // For a card with 3 remaining travels this gives "( 3 " plus the plural form for 3
                // plus " )", and the same string is later searched for in the label to style it.
                String travels = "( "+card.getRemainingTravels()+" "+resources.getQuantityString(R.plurals.nTravels,card.getRemainingTravels())+" )";
                String name = card.getName();
                String tariff = card.getTariff().getName();
                // name and travels in gray, tariff in black, travels shrunk
                text = Util.spanMatchingText(
                        Util.spanMatchingText(
                                Util.spanMatchingText(
                                        Util.spanMatchingText(name+": "+tariff+" "+travels, name, new ForegroundColorSpan(resources.getColor(com.branero.aboutus.R.color.grayMedium)), false),
                                        tariff, new ForegroundColorSpan(resources.getColor(com.branero.aboutus.R.color.black)), false),
                                travels, new ForegroundColorSpan(resources.getColor(com.branero.aboutus.R.color.grayMedium)), false),
                        travels, new RelativeSizeSpan(0.7f), false);
                break;
            case HELP:
                title = R.string.help;
                icon = R.drawable.ic_action_help;
                break;
            case MAP:
                title = R.string.map;
                icon = R.drawable.ic_action_map;
                break;
            case SETTINGS:
                title = R.string.settings;
                icon = R.drawable.ic_action_settings;
                break;
            default:
                break;
        }

        TextView nameView = (TextView) convertView.findViewById(R.id.tName);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iMenu);

        // When icon is null, a recycled row keeps whatever drawable it already had.
        if(icon != null)
            imageView.setImageDrawable(parent.getContext().getResources().getDrawable(icon));

        if(text == null) {
            nameView.setText(parent.getContext().getString(title));
        } else {
            nameView.setText(text);
        }

        // The selected and normal backgrounds differ only by the comparison with mCurrentItem, so
        // a change needs a redraw to show.
        Util.changeBackground(convertView,parent.getContext().getResources().getDrawable(mCurrentItem == item ? R.drawable.bg_white_row_middle_selected : R.drawable.bg_white_row_middle));

        // The base color applies to the whole label, but on CARD rows the color spans built above
        // take precedence over it for the spanned parts.
        nameView.setTextColor(parent.getContext().getResources().getColor(mCurrentItem == item ? color : com.branero.aboutus.R.color.grayMedium));

        return convertView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mMenuItems.get(groupPosition).second.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mMenuItems.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mMenuItems.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_menu_group, parent, false);
        }

        ((TextView)convertView.findViewById(R.id.tGroup)).setText(mMenuItems.get(groupPosition).first);

        ((ExpandableListView) parent).expandGroup(groupPosition);

        // Groups with an empty title keep their row but hide the header text, so their children
        // appear without a heading.
        convertView.findViewById(R.id.tGroup).setVisibility(mMenuItems.get(groupPosition).first.equals("")?View.GONE:View.VISIBLE);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setCurrentItem(MenuItem item) {
        mCurrentItem = item;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    public enum MenuItem {ADD_CARDS, CARD, ABOUT_US, ABOUT_APP, SETTINGS, MAP, HELP}
}
