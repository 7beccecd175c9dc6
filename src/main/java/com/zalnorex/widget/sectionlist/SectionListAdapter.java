/*
 * Extends ListAdapter with an id and a view for each section, so a list can show section headers.
 */
package com.zalnorex.widget.sectionlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface SectionListAdapter extends ListAdapter {
	public long getSectionId(int section);
	public View getSectionView(int section, View convertView, ViewGroup parent);
}
