// Replacement for the com.fuzz.android toolkit's PowerExpandableCollectionViewAdapter, written from this app's calls.
package com.fuzz.android.poweradapter.expandable;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.fuzz.android.poweradapter.setter.IPowerChildViewSetter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An expandable list adapter over a map of groups to their children: each key is a group, in the
 * map's iteration order, and its collection holds the group's children. Rows are views of the
 * given classes, made with their (Context) constructor and reused.
 *
 * @param <M>  the map of groups to children
 * @param <C>  a group's collection of children
 * @param <G>  a group (map key)
 * @param <T>  a child
 * @param <GV> the group row view
 * @param <CV> the child row view
 */
public abstract class PowerExpandableCollectionViewAdapter<M extends Map<G, C>, C extends Collection<T>, G, T,
        GV extends View, CV extends View> extends BaseExpandableListAdapter {

    private final Class<GV> mGroupViewClass;
    private final Class<CV> mChildViewClass;
    private final List<G> mGroups = new ArrayList<G>();
    private final List<List<T>> mChildren = new ArrayList<List<T>>();

    public PowerExpandableCollectionViewAdapter(Class<GV> groupViewClass, Class<CV> childViewClass) {
        mGroupViewClass = groupViewClass;
        mChildViewClass = childViewClass;
    }

    /** Replaces the groups and children; call notifyDataSetChanged() to show them. */
    public void setMap(M map) {
        mGroups.clear();
        mChildren.clear();
        if (map != null) {
            for (Map.Entry<G, C> entry : map.entrySet()) {
                mGroups.add(entry.getKey());
                mChildren.add(entry.getValue() == null ? new ArrayList<T>() : new ArrayList<T>(entry.getValue()));
            }
        }
    }

    /** Shows a group in its row view. */
    public abstract void setGroupViewData(int groupPosition, GV view, G data, boolean isExpanded);

    /**
     * Shows a child in its row view. A view that is an {@link IPowerChildViewSetter} is handed the
     * child as expanded, since a child shows only while its group is expanded. getChildView passes
     * false for hideTitle.
     */
    @SuppressWarnings("unchecked")
    public void setChildViewData(int groupPosition, int childPosition, CV view, T data, boolean hideTitle) {
        if (view instanceof IPowerChildViewSetter) {
            ((IPowerChildViewSetter<T>) view).setChildViewData(data, true);
        }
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
    public G getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public T getChild(int groupPosition, int childPosition) {
        return mChildren.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GV view = convertView != null ? (GV) convertView : newView(mGroupViewClass, parent.getContext());
        setGroupViewData(groupPosition, view, getGroup(groupPosition), isExpanded);
        return view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CV view = convertView != null ? (CV) convertView : newView(mChildViewClass, parent.getContext());
        setChildViewData(groupPosition, childPosition, view, getChild(groupPosition, childPosition), false);
        return view;
    }

    private static <V extends View> V newView(Class<V> viewClass, Context context) {
        try {
            return viewClass.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            throw new RuntimeException("Cannot make a " + viewClass.getName(), e);
        }
    }
}
