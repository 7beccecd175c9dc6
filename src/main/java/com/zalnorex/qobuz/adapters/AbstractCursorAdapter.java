package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Base of the cursor adapters whose rows are filled by their own getView rather than by column
 * mapping (they pass EMPTY_FROM and EMPTY_TO), and which highlight the text the list is filtered
 * with.
 */
public abstract class AbstractCursorAdapter extends SimpleCursorAdapter {

	/**
	 * No column is bound by SimpleCursorAdapter itself.
	 */
	protected static final String[] EMPTY_FROM = new String[0];
	protected static final int[] EMPTY_TO = new int[0];

	/**
	 * Text the list is currently filtered with, highlighted in the rows; null or empty when the
	 * list is not filtered.
	 */
	protected String mFilterText;

	public AbstractCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
			int flags) {
		super(context, layout, c, from, to, flags);
	}

	/**
	 * Sets the text to highlight. The rows show it when they are next bound, which the reload
	 * that follows a filter change triggers.
	 */
	public void setFilterText(String filterText) {
		mFilterText = filterText;
	}
}
