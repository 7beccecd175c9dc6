/*
 * Builds the same alphabetical section index as the album version, but over artist names from the
 * artist adapter's cursor. Artists with an empty or null name fall under a space character, so
 * they form their own section whose header reads (null). rebuildIndex must run again after the
 * data changes, and the section lookups rely on the lists it fills.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.sectionlist.SectionListAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class CursorAlphaArtistAdapter extends CursorArtistAdapter implements
		SectionIndexer, IndexedAdapter, SectionListAdapter {
	private final SparseIntArray positionFromSection = new SparseIntArray();
	private final ArrayList<Character> alphabet = new ArrayList<Character>();
	/**
	 * Kept here for inflating section headers.
	 */
	private final LayoutInflater mInflater;

	public CursorAlphaArtistAdapter(final Context context) {
		this(context, null);
	}

	public CursorAlphaArtistAdapter(final Context context, final Cursor data) {
		super(context, data);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rebuildIndex();
	}

	@Override
	public void rebuildIndex() {
		// Does nothing on an empty or closed cursor, so the old index stays.
		if (getCount() > 0 && !((Cursor) getItem(0)).isClosed()) {
			positionFromSection.clear();
			alphabet.clear();
			Artist artist = Artist.get((Cursor) getItem(0), getItemId(0));
			// Blank names map to a space, the same key getSectionForPosition uses, so the lookup
			// finds their section.
			char ch = ' ';
			if (!TextUtils.isEmpty(artist.name)) {
				ch = artist.name.toUpperCase(Locale.getDefault()).charAt(0);
			}
			positionFromSection.append(0, 0);
			alphabet.add(ch);
			int currentSection = 1;
			// A section starts where the first letter differs from the previous row's, so rows
			// must be sorted by name. Example: names Alpha, Atlas, blank, Bravo give alphabet [A,
			// space, B] and sections {0 to row 0, 1 to row 2, 2 to row 3}.
			for (int i = 1; i < getCount(); i++) {
				Artist newArtist = Artist.get((Cursor) getItem(i), getItemId(i));
				char newch = ' ';
				if (!TextUtils.isEmpty(newArtist.name)) {
					newch = newArtist.name.toUpperCase(Locale.getDefault())
							.charAt(0);
				}
				if (ch != newch) {
					positionFromSection.put(currentSection++, i);
					alphabet.add(newch);
				}
				ch = newch;
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public Object[] getSections() {
		return alphabet.toArray();
	}

	@Override
	public int getPositionForSection(final int section) {
		// A section that was never recorded returns 0.
		return positionFromSection.get(section);
	}

	@Override
	public int getSectionForPosition(final int position) {
		Artist artist = Artist.get((Cursor) getItem(position), getItemId(position));
		char ch = ' ';
		if (!TextUtils.isEmpty(artist.name)) {
			ch = artist.name.toUpperCase(Locale.getDefault()).charAt(0);
		}
		// indexOf finds the first section with this letter, or -1.
		return alphabet.indexOf(ch);
	}

	@Override
	public View getSectionView(final int position, final View convertView,
			final ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.cell_section_header, null);
		}

		Artist artist = Artist.get((Cursor) getItem(position), getItemId(position));

		// Only the first letter is shown, uppercased in the default locale.
		if (!TextUtils.isEmpty(artist.name)) {
			((TextView) v.findViewById(R.id.textView_header))
					.setText(artist.name.substring(0, 1).toUpperCase(
							Locale.getDefault()));
		} else {
			((TextView) v.findViewById(R.id.textView_header)).setText("(null)");
		}

		return v;
	}

	@Override
	public long getSectionId(final int position) {
		return getSectionForPosition(position);
	}
}
