/*
 * Extends the album adapter with an alphabetical index built from the first letter of each album
 * title, serving both fast scrolling through SectionIndexer and section headers. rebuildIndex
 * walks the cursor once and must run again whenever the data changes; the section lookups read the
 * two lists it fills.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.sectionlist.SectionListAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class CursorAlphaAlbumAdapter extends CursorAlbumAdapter implements
		SectionIndexer, SectionListAdapter, IndexedAdapter {
	/**
	 * Maps a section number to its first row; alphabet holds each section's letter in the same
	 * order.
	 */
	private final SparseIntArray positionFromSection = new SparseIntArray();
	private final ArrayList<Character> alphabet = new ArrayList<Character>();

	public CursorAlphaAlbumAdapter(final Context context, final Cursor data) {
		super(context, data);
		rebuildIndex();
	}

	@Override
	public void rebuildIndex() {
		// Skipped when the cursor is empty or closed, leaving the previous index in place.
		if (getCount() > 0 && !((Cursor) getItem(0)).isClosed()) {
			positionFromSection.clear();
			alphabet.clear();
			Album album = Album.get((Cursor) getItem(0));
			char ch = album.title.toUpperCase(Locale.getDefault()).charAt(0);
			positionFromSection.append(0, 0);
			alphabet.add(ch);
			int currentSection = 1;
			// Rows are expected to be sorted by title; a new section starts only where the
			// uppercased first letter changes. Example: titles Abbey, Alpha, Blue, Cat give
			// alphabet [A, B, C] and sections {0 to row 0, 1 to row 2, 2 to row 3}.
			for (int i = 1; i < getCount(); i++) {
				Album newAlbum = Album.get((Cursor) getItem(i));
				char newch = newAlbum.title.toUpperCase(Locale.getDefault())
						.charAt(0);
				if (ch != newch) {
					positionFromSection.put(currentSection++, i);
					alphabet.add(newch);
				}
				ch = newch;
			}
			notifyDataSetChanged();
		}
	}

	public CursorAlphaAlbumAdapter(final Context context) {
		this(context, null);
	}

	@Override
	public Object[] getSections() {
		return alphabet.toArray();
	}

	@Override
	public int getPositionForSection(final int section) {
		// A section that was never recorded yields 0, the SparseIntArray default.
		return positionFromSection.get(section);
	}

	@Override
	public int getSectionForPosition(final int position) {
		Album album = Album.get((Cursor) getItem(position));
		char ch = album.title.toUpperCase(Locale.getDefault()).charAt(0);
		// Returns -1 when the letter is not in the index.
		return alphabet.indexOf(ch);
	}

	@Override
	public View getSectionView(final int position, final View convertView,
			final ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.cell_section_header, null);
		}
		Album album = Album.get((Cursor) getItem(position));
		((TextView) v.findViewById(R.id.textView_header)).setText(album.title
				.substring(0, 1).toUpperCase(Locale.getDefault()));
		return v;
	}

	@Override
	public long getSectionId(final int position) {
		// The section number serves as header id, so rows sharing a first letter share one header.
		return getSectionForPosition(position);
	}
}
