/*
 * Feeds an ExpandableListView from two parallel lists: question strings for the groups and, at the
 * same index, a list of answer strings for each group's children. setData swaps both lists in and
 * notifies the view, which then calls the count methods and the two view methods for each visible
 * row. Row views are inflated once and reused when the list passes one back. Answer rows report
 * themselves as not selectable.
 */
package com.ralsadex.settings.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.settings.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Questions as groups, each with its answers as children.
 */
public class ExpandableListViewAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    /**
     * Both lists start empty, so every count is 0 before setData. For each group index, mChildren
     * must hold a list at the same index, or getChildrenCount and getChildView throw.
     */
    private List<String> mGroups = new ArrayList<String>();
    private List<List<String>> mChildren = new ArrayList<List<String>>();

    public ExpandableListViewAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<String> groups, List<List<String>> children) {
        // Keeps the caller's lists themselves, not copies, so changes made to them later are only
        // seen once notifyDataSetChanged runs again.
        mGroups = groups;
        mChildren = children;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildren.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildren.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Unique only within its group; since hasStableIds is false, ids are not kept stable
        // across setData.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The text and the arrow are set on every call, because a reused view still shows the row
        // it held before.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.expand_listview, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_question)).setText(mGroups.get(groupPosition));
        ((ImageView) convertView.findViewById(R.id.img_expand)).setImageResource(isExpanded ? R.drawable.ic_arrow_open : R.drawable.ic_arrow);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.expand_listview_child, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.expand_item_tv)).setText(mChildren.get(groupPosition).get(childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
