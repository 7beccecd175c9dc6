/*
 * Marks the playlist list as a dialog list, so only playlists that are collaborative or owned by
 * the current user are enabled.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;

public class CursorDialogPlaylistAdapter extends CursorPlaylistAdapter {
	LayoutInflater inflater;

	public CursorDialogPlaylistAdapter(Context ctx, Cursor cur) {
		super(ctx, cur);
	}

	public CursorDialogPlaylistAdapter(Context ctx) {
		super(ctx);
	}

	@Override
	public boolean isDialogList() {
		return true;
	}
}
