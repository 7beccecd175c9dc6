/*
 * Shows the tracks queued by ImportService as a two-section list, with the file being downloaded
 * on top and the waiting tracks below, plus an overall counter, a play/pause toggle and a
 * cancel-all button. onResume registers the fragment as the import service connection listener,
 * and once the service is connected, setupAdapter copies the service's queue into the adapter and
 * subscribes to import events. The ImportListener callbacks post their edits to the UI thread.
 * They update the id list, the adapter and the waiting set together, then call
 * notifyDataSetChanged to refresh counters, buttons and rows. onPause unsubscribes from import
 * events.
 */
package com.zalnorex.qobuz.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnorex.qobuz.AbstractBaseActivity;
import com.zalnorex.qobuz.Constant;
import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.download.ImportListener;
import com.zalnorex.qobuz.download.ImportService;
import com.zalnorex.qobuz.player.ServiceConnectionListener;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzFile;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;
import com.zalnorex.widget.sectionlist.SectionListAdapter;
import com.zalnorex.widget.sectionlist.SectionListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportsFragment extends AbstractListFragment implements
		ImportListener, Constant, RefreshTitle, ServiceConnectionListener {

	/**
	 * Set in setupAdapter from the activity's import service connection; while it is null,
	 * notifyDataSetChanged returns early and rows show no file state.
	 */
	private ImportService importService;

	/**
	 * Last file shown as current; setCurrentFile compares its track id so the quality label
	 * changes only when a different track starts.
	 */
	private QobuzFile mQbFile;

	/**
	 * Track ids still queued, held apart from the adapter's own list; its size drives the
	 * imported/total counter in notifyDataSetChanged.
	 */
	private ArrayList<Long> mTrackList;
	/**
	 * Queued ids not yet seen as running, stopped or done; getView uses its size to place a newly
	 * started track, and the waiting header shows its size.
	 */
	HashSet<Long> mUnimportedTrackList;

	/**
	 * Backed by the list built in setupAdapter, so it holds the same ids as mTrackList, though
	 * getView can reorder it.
	 */
	private ArrayAdapter<Long> mTrackListAdapter;

	private Button mCancelImportBtn;

	private String currentQuality;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_import, container, false);
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Analytics.getInstance(activity.getApplicationContext()).sendView(
				IAnalytics.Screen.IMPORT, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((SectionListView) getListView()).setOnCreateContextMenuListener(this);
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		// The header is added here, before setupAdapter sets the adapter, because older Android
		// versions reject addHeaderView after setAdapter; it shifts list positions by one.
		View v = inflater.inflate(R.layout.header_import_button_cancel_all,
				null);

		((SectionListView) getListView()).addHeaderView(v);
		TextView quality = (TextView) view.findViewById(R.id.textView_quality);

		// Initial label from the download preference; setCurrentFile later shows the format of the
		// file actually being downloaded.
		if (QobuzPreferences.getInstance(getActivity()).getDownloadFileFormat().value == FileFormat.FLAC.value) {
			quality.setText(getString(R.string.flac));
		} else {
			quality.setText(getString(R.string.mp3));
		}

		ProgressBar progress = (ProgressBar) view
				.findViewById(R.id.progressBar);
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
		mCancelImportBtn = (Button) v.findViewById(R.id.button_cancel_all);
		mCancelImportBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the positive button cancels all imports, through the service; the negative
				// one just closes the dialog.
				new AlertDialog.Builder(getActivity())
						.setMessage(R.string.cancel_import_confirm_message)
						.setPositiveButton(
								R.string.cancel_import_confirm_positive_button,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										ImportService
												.cancelAllImport(getActivity()
														.getApplicationContext());
									}
								}).setNegativeButton(
								R.string.cancel_import_confirm_negative_button,
								null).show();
			}
		});
		View playPause = view.findViewById(R.id.btn_play_pause);
		playPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImportService.toggleImport(getActivity()
						.getApplicationContext());
			}
		});
		// Offline, play/pause is disabled and dimmed, and notifyDataSetChanged does not re-enable
		// it; View.setAlpha exists only from Honeycomb, so older devices get no dimming.
		if (QobuzState.getInstance().isOffline(getActivity().getApplicationContext())) {
			playPause.setEnabled(false);
			playPause.setClickable(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				playPause.setAlpha(0.5f);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here lets onServiceConnected, and thus setupAdapter, run once the import
		// service is bound.
		if (getActivity() != null
				&& (getActivity() instanceof AbstractBaseActivity)) {
			AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
			activity.getImportServiceConnection().setServiceConnectionListener(
					this);
		}
		notifyDataSetChanged();
	}

	public void setupAdapter() {
		if (getListView() != null && getActivity() != null
				&& (getActivity() instanceof AbstractBaseActivity)) {
			AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();

			importService = activity.getImportServiceConnection()
					.getImportService();
			// With nothing importing or preparing, the screen switches to the imported music
			// instead of showing an empty queue.
			if (!importService.isImporting() && !importService.isPreparing()) {
				// nothing left to import: show the imported music
				if (getActivity() != null) {
					MainActivity.showImportedMusic(getActivity());
				}
			}

			C4MLog.d("IMPORT", "importService=" + importService);
			if (importService != null) {
				importService.addImportListener(this);

				// The service's id list is copied twice: importList backs the adapter and
				// mTrackList is a separate copy, so adapter inserts and removals change neither
				// the service's list nor mTrackList.
				if (importService.getImportListId() != null) {
					List<Long> importList = new ArrayList<Long>(
							importService.getImportListId());
					mTrackList = new ArrayList<Long>(importList);
					// Every queued id starts as waiting; getView removes ids as their files start
					// or finish.
					mUnimportedTrackList = new HashSet<Long>(mTrackList);
					mTrackListAdapter = new ImportListAdapter(getActivity(),
							importList);
					((SectionListView) getListView())
							.setAdapter(mTrackListAdapter);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// setupAdapter subscribes the fragment again when it runs.
		if (getActivity() != null
				&& (getActivity() instanceof AbstractBaseActivity)) {
			if (importService != null) {
				importService.removeImportListener(this);
			}
		}
	}

	/**
	 * Retourne le titre de la page embarquant le fragment
	 */
	@Override
	public String getTitle(Context ctx) {
		return ctx.getString(R.string.import_onghoing_import_title);
	}

	@Override
	public String getSubtitle(Context ctx) {
		return null;
	}

	@Override
	public void onCreateContextMenu(IconContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu info carries the pressed row's track id, which onContextItemSelected gets back
		// as info.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// -1 because of headerview
		menu.setInfo(mTrackListAdapter.getItem(info.position - 1));
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_import, menu.getMenu());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item, Object info) {
		switch (item.getItemId()) {
		case R.id.remove:
			// Removal is asked of the service only; rows leave the list in the onFilesRemoved
			// callback.
			Long trackId = (Long) info;
			ImportService.removeTrack(getActivity().getApplicationContext(),
					trackId);
			Analytics.getInstance(getActivity().getApplicationContext())
					.sendEvent(IAnalytics.Category.IMPORT,
							IAnalytics.Action.REMOVE, null, null);
			return true;
		default:
			return super.onContextItemSelected(item, info);
		}
	}

	/**
	 * Rows are track ids; getSectionId puts the running or stopped file in section 1 and every
	 * other track in section 0.
	 */
	private final class ImportListAdapter extends ArrayAdapter<Long> implements
			SectionListAdapter {

		private ImportListAdapter(Context context, List<Long> objects) {
			super(context, R.layout.cell_import, R.id.textView_title, objects);
		}

		/**
		 * The track id doubles as the row id, so ids follow tracks when rows move.
		 */
		@Override
		public long getItemId(int position) {
			return getItem(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter inflates cell_import and writes the id's text into textView_title,
			// which is replaced by the track title below.
			View v = super.getView(position, convertView, parent);

			TrackViewHolder holder = (TrackViewHolder) v
					.getTag(R.id.tag_holder);
			// A holder is built once per inflated cell and kept in its tag, so recycled cells skip
			// the view lookups.
			if (holder == null) {
				holder = new TrackViewHolder(v);
			}

			Track track = Track.get(getActivity(), getItem(position));
			holder.title.setText(track.title);

			Album album = track.getAlbum(getActivity().getApplicationContext());

			Artist artist = track
					.getArtist(getActivity().getApplicationContext());
			// Subtitle is album and artist when both are non-empty, otherwise whichever one is
			// set, else an empty string so a recycled cell keeps no old text.
			if (album != null && !TextUtils.isEmpty(album.title)) {
				if (artist != null && !TextUtils.isEmpty(artist.name)) {
					holder.subtitle.setText(getString(
							R.string.album_and_artist, album.title, artist.name));

				} else {
					holder.subtitle.setText(album.title);
				}
			} else if (artist != null && !TextUtils.isEmpty(artist.name)) {
				holder.subtitle.setText(artist.name);
			} else {
				holder.subtitle.setText("");
			}

			if (album != null) {
				ImageLoader.getInstance().displayImage(album.thumbnailUrl,
						holder.cover);
			} else {
				holder.cover.setImageResource(R.drawable.cover_album_empty);
			}
			QobuzFile qbFile = null;
			if (importService != null) {
				qbFile = importService.getQbFile(track.getId());
			}

			// Hidden by default, then shown for a pending file that already has bytes loaded, and
			// for the running or stopped file.
			holder.progress.setVisibility(View.GONE);
			if (qbFile != null) {
				// A finished file no longer counts as waiting.
				if (qbFile.downloadState == QobuzFile.STATE_DONE) {
					mUnimportedTrackList.remove(track.getId());
					holder.progress.setVisibility(View.GONE);
				} else if (qbFile.downloadState == QobuzFile.STATE_PENDING) {
					if (qbFile.loadedBytes > 0) {
						holder.progress.setVisibility(View.VISIBLE);
					} else {
						holder.progress.setVisibility(View.GONE);
					}
				} else if (qbFile.downloadState == QobuzFile.STATE_RUNNING
						|| qbFile.downloadState == QobuzFile.STATE_STOPPED) {
					// A started track still counted as waiting moves just after the rows that are
					// no longer waiting. With five rows all waiting, the third becomes running:
					// after removal the count is 4 and the set size is 4, so it is inserted at 0.
					// Next, the fourth track starts: the count is 4 and the set size is 3, so it
					// goes to index 1.
					if (mUnimportedTrackList.contains(track.getId())) {
						mTrackListAdapter.remove(track.getId());
						mUnimportedTrackList.remove(track.getId());
						mTrackListAdapter.insert(track.getId(),
								(mTrackListAdapter.getCount() - mUnimportedTrackList
										.size()));
					}
					holder.progress.setVisibility(View.VISIBLE);
					// A zero total size means the size is not known yet, so the row shows the
					// preparing text instead of a size.
					if (qbFile.totalBytes > 0) {
						holder.subtitle.setText(getString(
								R.string.import_current_subtitle, Formatter
										.formatShortFileSize(getActivity(),
												qbFile.totalBytes)));
					} else {
						holder.subtitle.setText(R.string.import_prepare);
					}
					setCurrentFile(qbFile);
					// The cancel button is enabled only while the current file is partly
					// downloaded. notifyDataSetChanged sets it again from isPreparing.
					if (qbFile.loadedBytes > 0
							&& qbFile.loadedBytes < qbFile.totalBytes) {
						mCancelImportBtn.setEnabled(true);
					} else {
						mCancelImportBtn.setEnabled(false);
					}
				}
				// Bar bounds come from the file's byte counts in every state, even when the bar
				// stays hidden.
				holder.progress.setMax(qbFile.totalBytes);
				holder.progress.setProgress(qbFile.loadedBytes);

			} else {
				// No file known for this track: reset so a recycled cell shows no stale progress.
				holder.progress.setProgress(0);
				holder.progress.setVisibility(View.GONE);
			}

			return v;
		}

		@Override
		public View getSectionView(int position, View child, ViewGroup parent) {
			long sectionId = getSectionId(position);

			View v = child;
			if (v == null) {
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
				v = inflater.inflate(
						R.layout.cell_generic_section_header, null);
			}

			TextView header = (TextView) v.findViewById(R.id.textView_header);
			// Section 0's header is the plural waiting text for the size of mUnimportedTrackList;
			// with 4 waiting ids, the form for 4 is chosen and 4 is filled in.
			if (sectionId == 1) {
				header.setText(R.string.import_current_import_header);
			} else {
				header.setText(getActivity()
						.getResources()
						.getQuantityString(
								R.plurals.import_wait_header,
								mUnimportedTrackList.size(),
								mUnimportedTrackList.size()));
			}
			return v;
		}

		@Override
		public long getSectionId(int position) {
			// Looks the file up on every call; with no service or no file, the row falls in
			// section 0.
			Track track = Track.get(getActivity(), getItem(position));
			QobuzFile qbFile = null;
			if (importService != null) {
				qbFile = importService.getQbFile(track.getId());
			}
			if (qbFile != null
					&& (qbFile.downloadState == QobuzFile.STATE_RUNNING || qbFile.downloadState == QobuzFile.STATE_STOPPED)) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Called from getView for the running or stopped file; the quality label is rewritten only
	 * when the track id differs from the previous current file, and getView() must be non-null.
	 */
	private void setCurrentFile(QobuzFile qbFile) {
		if (mQbFile == null || mQbFile.trackId != qbFile.trackId) {
			mQbFile = qbFile;
			TextView quality = (TextView) getView().findViewById(
					R.id.textView_quality);
			if (mQbFile.getFormat().value == FileFormat.FLAC.value) {
				quality.setText(getString(R.string.flac));
			} else {
				quality.setText(getString(R.string.mp3));
			}
		}
	}

	/**
	 * Caches a cell's views and stores itself on the cell under tag_holder.
	 */
	protected class TrackViewHolder {

		ImageView cover;
		TextView title;
		TextView subtitle;
		ProgressBar progress;

		public TrackViewHolder(View cell) {
			cover = (ImageView) cell.findViewById(R.id.imageView_cover);
			title = (TextView) cell.findViewById(R.id.textView_title);
			subtitle = (TextView) cell.findViewById(R.id.textView_subtitle);
			progress = (ProgressBar) cell.findViewById(R.id.progressBar_import);
			cell.setTag(R.id.tag_holder, this);
		}
	}

	@Override
	public void onFileProgressesChanged() {
		if (getActivity() != null) {
			// Progress changes only re-bind rows and counters, posted to the UI thread where
			// adapter work belongs.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onFileAdded(final ArrayList<Long> tracks) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (Long id : tracks) {
						// Ids already in mTrackList are skipped, so a repeated notification adds
						// no duplicate rows; new ids go to the end of the adapter as waiting
						// tracks.
						if (!mTrackList.contains(id)) {
							mTrackList.add(id);
							mTrackListAdapter.add(id);
							mUnimportedTrackList.add(id);
						}
					}
					notifyDataSetChanged();
				}
			});
		}
	}

	protected void notifyDataSetChanged() {
		// Does nothing until setupAdapter has set the service and the id list, and while the
		// fragment has no view.
		if (getActivity() != null && getView() != null && importService != null
				&& mTrackList != null) {
			ProgressBar progressbar = (ProgressBar) getActivity()
					.findViewById(R.id.progressBar1);
			int nbImport = importService.getNbImport();
			C4MLog.d("IMPORTFRAGMENT", "current imports : " + nbImport);
			// Status text and the play/pause enabled state are set only when online.
			if (!QobuzState.getInstance().isOffline(getActivity().getApplicationContext())){
				if (nbImport == 0) {
					((ImageView) getView().findViewById(R.id.btn_play_pause)).setEnabled(false);
					((TextView)getView().findViewById(R.id.textview_import_status)).setText(R.string.imports_no_tracks);
				} else {
					((ImageView) getView().findViewById(R.id.btn_play_pause)).setEnabled(true);
					((TextView)getView().findViewById(R.id.textview_import_status)).setText(R.string.imports_in_progress);
				}
			}
			progressbar.setMax(nbImport);
			// Imported count is the service's total minus the ids still listed; with a total of 10
			// and 7 listed, the bar shows 3 of 10 and the label reads 3/10.
			progressbar.setProgress(nbImport - mTrackList.size());
			((TextView) getActivity().findViewById(R.id.textView_nb_import))
					.setText((nbImport - mTrackList.size()) + "/" + nbImport);
			mTrackListAdapter.notifyDataSetChanged();
			// onImportStateListener overwrites the status text with in progress or paused, so the
			// check below puts back the no-tracks text when the total is zero and the device is
			// online.
			onImportStateListener(importService.isImporting());
			if (nbImport == 0 && !QobuzState.getInstance().isOffline(getActivity().getApplicationContext())) {
				((TextView)getView().findViewById(R.id.textview_import_status)).setText(R.string.imports_no_tracks);
			}
			// Cancel-all is enabled whenever the service is not preparing, overriding what getView
			// set from the byte counts.
			getView().findViewById(R.id.button_cancel_all).setEnabled(
					!importService.isPreparing());

		}
	}

	@Override
	public void onImportStateListener(final Boolean isImporting) {
		C4MLog.d("onImportStateListener", isImporting);
		if (getView() != null
				&& getView().findViewById(R.id.btn_play_pause) != null) {
			((ImageView) getView().findViewById(R.id.btn_play_pause))
					.setImageResource(isImporting ? R.drawable.icon_playlist_pause_off
							: R.drawable.icon_playlist_play_off);
			((TextView)getView().findViewById(R.id.textview_import_status)).setText(isImporting ? R.string.imports_in_progress : R.string.imports_in_pause);
		}
	}

	@Override
	public void importFinish(int nbImport) {
		if (getActivity() != null) {
			MainActivity.showImportedMusic(getActivity());
		}
	}

	@Override
	public void onFilesRemoved(final long[] trackIds) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Each removed id leaves all three collections, so the counter, the waiting
					// count and the rows stay in step.
					for (long id : trackIds) {
						mTrackListAdapter.remove(id);
						mTrackList.remove(Long.valueOf(id));
						mUnimportedTrackList.remove(id);
					}
					notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onFilesDownloaded(final ArrayList<Track> tracks) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (Track track : tracks) {
						mTrackListAdapter.remove(track.getId());
						mTrackList.remove(Long.valueOf(track.getId()));
						mUnimportedTrackList.remove(track.getId());
					}
					notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onErrorOnFile(final QobuzFile file) {
		final Long trackId = file.trackId;
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String error;
					StringBuilder builder = new StringBuilder();
					try {
						// The file's urlData is read as JSON with a restrictions array; a parse
						// failure only skips the detailed reasons.
						JSONObject jfile = new JSONObject(file.urlData);
						JSONArray jreasons = jfile.getJSONArray("restrictions");
						for (int i = 0; i < jreasons.length(); ++i) {
							JSONObject jreason = jreasons.getJSONObject(i);
							String code = jreason.getString("code");
							// The code, lowercased with a fixed locale, is looked up as a string
							// resource name; codes without a resource (identifier 0) are skipped,
							// and the found texts are joined with a comma and a newline.
							String id = code.toLowerCase(Locale.US);
							int ressource = (getActivity().getResources()
									.getIdentifier(id, "string",
											getActivity().getPackageName()));
							if (ressource != 0) {
								if (builder.length() > 0) {
									builder.append(",\n");
								}
								builder.append(getActivity().getString(ressource));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Without any known reason, the generic error with just the track title is
					// shown.
					if (builder.length() > 0) {
						error = getActivity().getString(
								(R.string.error_fmod_with_message),
								Track.get(getActivity().getApplicationContext(), file.trackId).title,
								builder.toString());
					} else {
						error = getActivity().getString(
								R.string.error_fmod,
								Track.get(getActivity().getApplicationContext(), file.trackId).title);
					}

					Toast.makeText(getActivity().getApplicationContext(), error,
							Toast.LENGTH_SHORT).show();

					// The failed track leaves the queue like a removed one, so the counter and the
					// waiting count stay consistent.
					mTrackListAdapter.remove(trackId);
					mTrackList.remove(trackId);
					mUnimportedTrackList.remove(trackId);
					notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onServiceConnected(int serviceId) {
		setupAdapter();
	}

}
