/*
 * An expandable-list adapter whose group rows come from a list of strings and whose child rows are
 * left to subclasses. It also holds a sparse map from an integer index to a cursor for those
 * subclasses to use. Group rows use the platform's single-line expandable item layout and are
 * shown disabled when their group has no children. setChildCursor swaps in a cursor and closes the
 * one it replaced. swapCursor instead hands the old cursor back, so the caller must close it.
 */
package com.zalnorex.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

public abstract class ArrayCursorTreeAdapter extends BaseExpandableListAdapter {

	/**
	 * Set only by the two-argument constructor; getGroup, getGroupCount and getGroupView read
	 * mParentGroups, and getGroupView needs mInflater.
	 */
	Context	mContext;
	List<String> mParentGroups;
	protected LayoutInflater	mInflater;
	
	
	
	public ArrayCursorTreeAdapter() 
	{
		super();
		mCursors = new SparseArray<Cursor>();
	}

	public ArrayCursorTreeAdapter(List<String> parentGroup, Context context)
	{
		// The no-argument constructor must run first so that mCursors exists before any cursor is
		// stored.
		this();
		mContext		= context;
		mParentGroups		= parentGroup;
		mInflater		= LayoutInflater.from(mContext);
	}

	/**
	 * Keyed by the cursorIndex callers pass in; nothing here ties an index to a group position.
	 */
	private SparseArray<Cursor>	mCursors;
	
	@Override
	public abstract Cursor getChild(int groupPosition, int childPosition);

	@Override
	public abstract long getChildId(int groupPosition, int childPosition);

	@Override
	public abstract View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent);

	@Override
	public abstract int getChildrenCount(int groupPosition);

	@Override
	public Object getGroup(int groupPosition) {
		return mParentGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mParentGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) 
	{
		if (convertView == null)
		{
			convertView = mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		// A reused row shows this group's label, not the one it was made for.
		final TextView	tv = (TextView) convertView.findViewById(android.R.id.text1);
		
		tv.setText(mParentGroups.get(groupPosition).toString());
		
		// A group with zero children gets a disabled row, and a recycled row must be enabled
		// again, so both branches are needed.
		if (getChildrenCount(groupPosition) == 0)
		{
			convertView.setEnabled(false);
		}
		else 
		{
			convertView.setEnabled(true);
		}
		
		return convertView;
	}

	@Override
	public abstract boolean isChildSelectable(int groupPosition,
			int childPosition);

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public void setChildCursor(final Cursor cursor, final int cursorIndex) 
	{
		final Cursor oldCursor = swapCursor(cursor, cursorIndex);
		if (oldCursor != null)
		{
			oldCursor.close();
		}
	}
	
	public Cursor getChildCursor(final int cursorIndex) 
	{
		final Cursor cursor = mCursors.get(cursorIndex);
		return cursor;
	}
	
	public Cursor swapCursor(Cursor newCursor, final int cursorIndex) 
	{
		final Cursor oldCursor = mCursors.get(cursorIndex);

		// Swapping in the cursor already stored returns null, so setChildCursor does not close a
		// cursor that is still in use.
		if (newCursor == oldCursor) 
		{
			return null;
		}

		// A null cursor is stored as well, so getChildCursor returns null for that index
		// afterwards.
		mCursors.put(cursorIndex, newCursor);

		if (newCursor != null) 
		{
			notifyDataSetChanged();
		} 
		else 
		{
			notifyDataSetInvalidated();
		}

		return oldCursor;
	}

}
