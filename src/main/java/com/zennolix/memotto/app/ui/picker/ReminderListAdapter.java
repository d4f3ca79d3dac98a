/*
 * Feeds an animated expandable list in which each group is a reminder header with its time and an
 * enabled switch. Each group has exactly one child, a detail row with the repeat mode, a Sunday
 * toggle, a date and a label. Both kinds of row are recycled through view holders kept in the
 * row's tag. Data comes from setGroups or loadSampleReminders and must be set before the list asks
 * for a count.
 */
package com.zennolix.memotto.app.ui.picker;

import com.zennolix.memotto.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zennolix.libs0.p.widget.CCViewUtils;
import com.zennolix.memotto.drawable.IdResources;
import com.idunnololz.widgets.AnimatedExpandableListView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

public class ReminderListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    /**
     * Null until setGroups or loadSampleReminders runs; getGroupCount dereferences it.
     */
    private List<ReminderGroup> groups;
    private LayoutInflater inflater;
    /**
     * A theme color read once and used to tint each newly inflated repeat segment group.
     */
    private int accentColor;

    public ReminderListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.accentColor = CCViewUtils.getThemeTypedColor(context, R.attr.ccColorPrimaryDark);
    }

    public void setGroups(List<ReminderGroup> groups) {
        this.groups = groups;
    }

    /**
     * Builds nine placeholder reminders (i runs from 1 to 9), each disabled at 10:45 with
     * repeatMode IdResources.week and an empty label, so getGroupCount then returns 9.
     */
    public void loadSampleReminders() {
        List<ReminderGroup> groups = new ArrayList<>();
        for (int i = 1; i < 10; i++) {
            ReminderGroup group = new ReminderGroup();
            group.hour = 10;
            group.minute = 45;
            group.enabled = false;
            ReminderDetail detail = new ReminderDetail();
            detail.repeatMode = IdResources.week;
            detail.label = "";
            group.detail = detail;
            groups.add(group);
        }

        setGroups(groups);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public ReminderGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public ReminderDetail getChild(int groupPosition, int childPosition) {
        // Ignores childPosition, since every group has a single detail child.
        return groups.get(groupPosition).detail;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids equal the group position.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Always 0 in practice, because getRealChildrenCount reports one child per group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        ReminderGroup item = getGroup(groupPosition);
        // New header rows look up their views once and store them in a holder; recycled rows reuse
        // that holder, so every field below is rebound each time.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.reminder_header, parent, false);
            holder.timeText = (TextView) convertView.findViewById(IdResources.time);
            holder.summaryText = (TextView) convertView.findViewById(IdResources.summary);
            holder.enabledToggle = (CompoundButton) convertView.findViewById(IdResources.turn_on);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Minutes are zero-padded: 10 and 5 show as "10:05".
        holder.timeText.setText(item.hour + ":" + (item.minute < 10 ? "0" : "") + item.minute);
        holder.summaryText.setText("item.summary");
        holder.enabledToggle.setChecked(item.enabled);

        return convertView;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        DetailViewHolder holder;
        ReminderDetail item = getChild(groupPosition, childPosition);
        if (convertView == null) {
            holder = new DetailViewHolder();
            convertView = inflater.inflate(R.layout.reminder_detail, parent, false);
            holder.repeatGroup = (SegmentedGroup) convertView.findViewById(IdResources.repeat_by);
            // The tint is applied only when the row is inflated; recycled rows already carry it.
            holder.repeatGroup.setTintColor(accentColor);
            holder.sundayToggle = (CompoundButton) convertView.findViewById(IdResources.on_sunday);
            holder.dateText = (TextView) convertView.findViewById(IdResources.date);
            holder.labelEdit = (EditText) convertView.findViewById(IdResources.label);
            convertView.setTag(holder);
        }
        else {
            holder = (DetailViewHolder) convertView.getTag();
        }
        holder.dateText.setText("2015/05/20");
        // repeatMode holds the id of the segment button to check, such as IdResources.week.
        holder.repeatGroup.check(item.repeatMode);
        holder.sundayToggle.setChecked(item.sunday);
        holder.labelEdit.setText(item.label);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Every reminder has exactly one detail child.
        return 1;
    }

    private static class HeaderViewHolder {
        TextView timeText;
        TextView summaryText;
        CompoundButton enabledToggle;
    }

    private static class DetailViewHolder {
        SegmentedGroup repeatGroup;
        CompoundButton sundayToggle;
        TextView dateText;
        EditText labelEdit;
    }

    /**
     * Header data; detail is the group's only child.
     */
    private static class ReminderGroup {
        int hour;
        int minute;
        boolean enabled;
        ReminderDetail detail;
    }

    private static class ReminderDetail {
        int repeatMode;
        boolean sunday;
        String label;
    }
}
