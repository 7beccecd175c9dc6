/*
 * A dialog that adds a given list of track ids to a playlist. It embeds ChoosePlaylistFragment as
 * a child and registers itself as that fragment's click listener. Picking a row shows a wait
 * layout and sends AddTracksToPlaylistRequest, and the dialog dismisses itself with a toast on
 * either success or failure. The add-playlist button passes the ids to QobuzUtils.addPlaylist
 * instead, and cancel only dismisses. Use newInstance so the ids are set.
 */
package com.zalnorex.qobuz.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalnorex.qobuz.data.entities.Playlist;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.AddTracksToPlaylistRequest;
import com.zalnorex.qobuz.web.responses.AddTracksToPlaylistResponse;
import com.zalnorex.qobuz2.R;

import java.util.ArrayList;

public class ChoosePlaylistDialogFragment extends DialogFragment implements ChoosePlaylistFragment.OnItemClickListener {

	ArrayList<Long> mTrackIds = new ArrayList<Long>();

	public ChoosePlaylistDialogFragment() {
		mTrackIds = new ArrayList<Long>();
	}

	/**
	 * The ids are stored with a setter rather than in the fragment arguments, so only this
	 * instance's field holds them.
	 */
	public static ChoosePlaylistDialogFragment newInstance(ArrayList<Long> trackIds) {
		ChoosePlaylistDialogFragment fragment = new ChoosePlaylistDialogFragment();
		fragment.setTrackIds(trackIds);
		return fragment;
	}

	private void setTrackIds(ArrayList<Long> trackIds) {
		mTrackIds = trackIds;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_dialog_choose_playlist, container, false);

		// getDialog() is only available while the fragment is shown as a dialog, which this title
		// call relies on.
		getDialog().setTitle(R.string.playlist_choose_a_playlist);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ChoosePlaylistFragment choosePlaylistFragment = new ChoosePlaylistFragment();
		choosePlaylistFragment.setmOnItemClickListener(this);

		// A fresh child list is added into R.id.fragment_choose_playlist each time the view is
		// created.
		getChildFragmentManager().beginTransaction().add(R.id.fragment_choose_playlist, choosePlaylistFragment)
				.commit();

		Button addPlaylistButton = (Button) view.findViewById(R.id.button_add_playlist);
		addPlaylistButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				QobuzUtils.addPlaylist(getActivity(), mTrackIds);
				ChoosePlaylistDialogFragment.this.dismiss();
			}
		});

		Button cancelButton = (Button) view.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChoosePlaylistDialogFragment.this.dismiss();
			}
		});

	}

	@Override
	public void onItemClick(final Long playlistId) {

		// Clicks that arrive after detachment, or before a view exists, are ignored because both
		// the wait layout and a context are needed.
		if (getActivity() == null || getView() == null)
			return;

		View waitLayout = getView().findViewById(R.id.linearLayout_wait);
		waitLayout.setVisibility(View.VISIBLE);

		// The application context is used because the callbacks and toasts may run after the
		// dialog has been dismissed.
		final Context ctx = getActivity().getApplicationContext();

		AddTracksToPlaylistRequest request = new AddTracksToPlaylistRequest(ctx, new QobuzRequest.QobuzRequestListener<AddTracksToPlaylistResponse>() {

			@Override
			public boolean onRequestNotification(QobuzRequest<AddTracksToPlaylistResponse> request,
					QobuzRequest.RequestNotification notification) {
				return false;
			}

			@Override
			public void onRequestFailed(QobuzRequest<AddTracksToPlaylistResponse> request) {
				QobuzUtils.showToast(request.getException().getMessage(), ctx, 0);
				ChoosePlaylistDialogFragment.this.dismiss();
			}

			@Override
			public void onRequestCompleted(QobuzRequest<AddTracksToPlaylistResponse> request, boolean newLoader) {
				// Reads the playlist back by id so its name can appear in the confirmation text.
				Playlist p = Playlist.get(ctx, playlistId);
				QobuzUtils.showToast(ctx.getString(R.string.track_has_been_added_to_playlist, p.name), ctx, 0);
				ChoosePlaylistDialogFragment.this.dismiss();
			}

		}, playlistId, mTrackIds);
		request.execute();
	}

}
