/*
 * Groups playlist rows into sections keyed by the upper-cased first letter of the name, for fast
 * scrolling and section headers. rebuildIndex fills alphabet with each new letter in order and
 * positionFromSection with the row where each section starts; the SectionIndexer methods read
 * these, while headers and section ids recompute the letter per row. Rows are expected to be
 * grouped by first letter, since a letter that recurs later gets a second section.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalnorex.qobuz.data.entities.Playlist;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.sectionlist.SectionListAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class CursorPlaylistAdapterWithSection extends CursorPlaylistAdapter implements SectionIndexer, SectionListAdapter, IndexedAdapter {

	SparseIntArray positionFromSection = new SparseIntArray();
	ArrayList<Character> alphabet = new ArrayList<Character>();
	private final LayoutInflater mInflater;

	public CursorPlaylistAdapterWithSection(Context context) {
		this(context, null);
	}

	public CursorPlaylistAdapterWithSection(Context context, Cursor cur) {
		super(context, cur);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rebuildIndex();
	}

	@Override
	public void rebuildIndex() {
		// Cleared before the empty check, so an empty cursor leaves no sections behind.
		positionFromSection.clear();
		alphabet.clear();
		if (getCount() <= 0) {
			return;
		}

		Playlist current = null;

		Playlist previous = Playlist.get((Cursor) getItem(0), getItemId(0));

		// Every name must be non-empty, because charAt(0) is read.
		char last = previous.name.toUpperCase(Locale.getDefault()).charAt(0);
		positionFromSection.append(0, 0);
		alphabet.add(last);
		int sectionIndex = 1;

		for (int i = 1; i < getCount(); i++) {
			current = Playlist.get((Cursor) getItem(i), getItemId(i));
			char c = current.name.toUpperCase(Locale.getDefault()).charAt(0);
			if (last != c) {
				// For example, the names Jazz, Jogging, Rock give alphabet [J, R] and
				// positionFromSection {0: 0, 1: 2}.
				positionFromSection.put(sectionIndex++, i);
				alphabet.add(c);
			}
			last = c;
		}
		notifyDataSetChanged();
	}

	@Override
	public Object[] getSections() {
		return alphabet.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		// An unknown section returns SparseIntArray's default of 0, which is the first row.
		return positionFromSection.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		Playlist playlist = Playlist.get((Cursor) getItem(position), getItemId(position));
		char c = playlist.name.toUpperCase(Locale.getDefault()).charAt(0);
		// Gives -1 when the letter is missing from a stale index.
		return alphabet.indexOf(c);
	}

	@Override
	public View getSectionView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Inflate a view template
			v = mInflater.inflate(R.layout.cell_section_header, null);
		}

		Playlist playlist = Playlist.get((Cursor) getItem(position), getItemId(position));
		TextView tvHeaderTitle = (TextView) v.findViewById(R.id.textView_header);
		tvHeaderTitle.setText(playlist.name.substring(0, 1).toUpperCase(Locale.getDefault()));

		return v;
	}

	@Override
	public long getSectionId(int position) {
		// The section index doubles as the header id, so rows with the same letter share one
		// header.
		return getSectionForPosition(position);
	}
}
