/*
 * Groups a cursor of tracks into sections keyed by the upper-cased first letter of each title, for
 * fast scrolling and section headers. rebuildIndex walks every row once and fills two parallel
 * structures: alphabet holds each new letter in row order, and positionFromSection maps a section
 * index to the row where that letter starts. The SectionIndexer methods read these structures.
 * Header views and section ids recompute the letter from the row itself. Rows are expected to be
 * grouped by first letter: a letter that reappears after another gets a second section, and
 * indexOf then finds only the first one.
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

import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.sectionlist.SectionListAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class CursorAlphaTrackAdapter extends CursorTrackAdapter implements SectionIndexer, SectionListAdapter, IndexedAdapter {

	private final SparseIntArray positionFromSection = new SparseIntArray();
	private final ArrayList<Character> alphabet = new ArrayList<Character>();

	private final LayoutInflater mInflater;

	public CursorAlphaTrackAdapter(Context context, Cursor data, PlayingListContext playingListContext) {
		super(context, data, playingListContext);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rebuildIndex();
	}


	@Override
	public void rebuildIndex() {
		// Returns before anything is cleared, so an empty or closed cursor keeps the sections from
		// the previous build.
		if (getCount() <= 0 || ((Cursor) getItem(0)).isClosed()) {
			return;
		}
		Track current = null;

		Track previous = Track.get((Cursor) getItem(0), getItemId(0));

		// Every title must be non-empty, because charAt(0) is read for each row.
		char last = previous.title.toUpperCase(Locale.getDefault()).charAt(0);
		alphabet.clear();
		positionFromSection.clear();
		positionFromSection.append(0, 0);
		alphabet.add(last);
		int sectionIndex = 1;

		for (int i = 1; i < getCount(); i++) {
			current = Track.get((Cursor) getItem(i), getItemId(i));
			char c = current.title.toUpperCase(Locale.getDefault()).charAt(0);
			if (last != c) {
				// A new section starts whenever the letter changes from the previous row, e.g.
				// titles Abba, Air, Bach give alphabet [A, B] and positionFromSection {0: 0, 1:
				// 2}.
				positionFromSection.put(sectionIndex++, i);
				alphabet.add(c);
			}
			last = c;
		}
		// Tells the list that the sections changed so that headers and the fast-scroll overlay
		// redraw.
		notifyDataSetChanged();
	}

	@Override
	public Object[] getSections() {
		return alphabet.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		// SparseIntArray returns 0 for a section that was never stored, so an out-of-range section
		// maps to the first row.
		return positionFromSection.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		Track current = Track.get((Cursor) getItem(position), getItemId(position));
		char c = current.title.toUpperCase(Locale.getDefault()).charAt(0);
		// Gives -1 when the row's letter is not in alphabet, for example if the cursor changed
		// without a rebuild.
		return alphabet.indexOf(c);
	}

	@Override
	public View getSectionView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Inflate a view template
			v = mInflater.inflate(R.layout.cell_section_header, null);
		}

		Track current = Track.get((Cursor) getItem(position), getItemId(position));
		TextView tvHeaderTitle = (TextView) v.findViewById(R.id.textView_header);
		tvHeaderTitle.setText(current.title.substring(0, 1).toUpperCase(Locale.getDefault()));

		return v;
	}

	@Override
	public long getSectionId(int position) {
		// The section index is used as the id, so every row with the same letter shares one
		// header.
		return getSectionForPosition(position);
	}
}
