/*
 * Builds an expandable FAQ list with one group per Faq plus one final extra group, and each group
 * always has exactly one child. For a FAQ group, the header shows the question and the child shows
 * the answer, both chosen by the device's language code. The extra group shows a fixed "more
 * questions" string, and its child is a contact row that is inflated but never bound. Group rows
 * share one layout. Child rows switch between the answer layout and the contact layout, and a
 * recycled view is checked so it is reused only when its layout matches.
 */
package com.branero.metro.app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.branero.metro.app.connections.updates.Faq;
import com.branero.metroapp.R;

import java.util.List;
import java.util.Locale;

public class FaqExpandableAdapter extends BaseExpandableListAdapter {

    private Context                 mContext;
    private List<Faq> mObjectList;

    public FaqExpandableAdapter(Context context, List<Faq> faqs) {
        this.mContext = context;
        this.mObjectList = faqs;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {

        return mObjectList.get(groupPosition).getAnswer();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Group 2 with child 0 gives 2000. The ids stay distinct while childPosition is below
        // 1000, and here it is always 0.
        return 1000 * groupPosition + childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {


        // The tAnswer view tells the two child layouts apart. A recycled answer row for the extra
        // group, or a contact row for a FAQ group, is replaced.
        if (convertView == null || (groupPosition < mObjectList.size() && convertView.findViewById(R.id.tAnswer) == null) || (groupPosition >= mObjectList.size() && convertView.findViewById(R.id.tAnswer) != null)) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (groupPosition >= mObjectList.size()) {
                convertView = inflater.inflate(R.layout.row_contact, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.row_answer, parent, false);
            }
        }

        // The contact row at position size() is left exactly as inflated.
        if (groupPosition < mObjectList.size()) {

            // The answer row itself neither takes clicks nor takes focus.
            convertView.setClickable(false);
            convertView.setFocusable(false);

            ((TextView) convertView.findViewById(R.id.tAnswer)).setText(mObjectList.get(groupPosition).getAnswer(Locale.getDefault().getLanguage()));
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mObjectList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // One extra group beyond the FAQs, holding the "more questions" entry.
        return mObjectList.size()+1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Every group uses the same layout, so any recycled view can be reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_question, parent, false);
        }

        // Positions below size() are FAQs. The one remaining position is the extra group, whose
        // label comes from a string resource.
        String q = groupPosition < mObjectList.size() ? mObjectList.get(groupPosition).getQuestion(Locale.getDefault().getLanguage()) : mContext.getResources().getString(R.string.moreQuestions);

        ((TextView) convertView.findViewById(R.id.tQuestion)).setText(q);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come straight from positions, which the list relies on to keep expanded state when
        // the views are rebuilt.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
