/*
 * Extends ListAdapter so a grid can group items under headers, each with its own header view and
 * item count.
 */
package com.zalnorex.widget.sectionlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface SectionGridBaseAdapter extends ListAdapter {
	public View getHeaderView(int position, View convertView, ViewGroup parent);
	public int getNumHeaders();
	public int getCountForHeader(int header);
}
