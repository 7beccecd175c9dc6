/*
 * Lists the user's playlists from a content-provider cursor and lets the user sort them, filter
 * them by name and act on them through a context menu. setAdapter wires up the sort radio group
 * and the search field. Each change updates mSort or mFilterString and restarts the loader, and
 * onCreateLoader turns those two fields into the sort order and selection of the query that the
 * subclass supplies. When a sort change moves into or out of alphabetical order,
 * mRequestNewAdapter is set so that onLoadFinished swaps in the matching adapter type. The context
 * menu reports analytics for share, import and unimport. For delete, it flags the row locally and
 * then sends the delete request.
 */
package com.zalnorex.qobuz.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zalnorex.qobuz.AbstractBaseActivity;
import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.adapters.AbstractCursorAdapter;
import com.zalnorex.qobuz.adapters.CursorDialogPlaylistAdapter;
import com.zalnorex.qobuz.adapters.CursorPlaylistAdapter;
import com.zalnorex.qobuz.adapters.CursorPlaylistAdapterWithSection;
import com.zalnorex.qobuz.adapters.IndexedAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Playlist;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.DeletePlaylistRequest;
import com.zalnorex.qobuz.web.responses.DeletePlaylistResponse;
import com.zalnorex.qobuz.web.responses.GetUserPlaylistsResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;
import com.zalnorex.widget.listheaderscroller.ListHeaderScroller;

public abstract class AbstractPlaylistListFragment extends
		AbstractRequestCursorBasedListFragment<GetUserPlaylistsResponse>
		implements RefreshTitle {

	/**
	 * Current search text; onCreateLoader adds a name filter only when it is neither null nor
	 * empty.
	 */
	protected String mFilterString;
	/**
	 * Read by onCreateLoader for the query order, and by setAdapter and onLoadFinished to choose
	 * between the sectioned adapter and the plain one.
	 */
	protected Sort mSort = Sort.DEFAULT;
	/**
	 * When true, setAdapter uses the dialog adapter and onLoadFinished never swaps adapters on a
	 * sort change.
	 */
	protected boolean isDialog = false;

	private EditText mSearchField;
	/**
	 * Set by the sort listener when the sort moves into or out of ALPHA; onLoadFinished consumes
	 * and clears it, rebuilding the adapter around the new cursor.
	 */
	private boolean mRequestNewAdapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initLoader(getLoaderId());
		// setAdapter restores the saved sort by checking its radio button, and when that changes
		// the checked button it fires the sort listener, which restarts the loader.
		setAdapter();
		registerForContextMenu(getListView());

		getListView().setSelection(1);

		final EditText search = (EditText) view
				.findViewById(R.id.editText_search);
		search.setHint(R.string.playlist_filter_hint);

		// Only on API level 10 and below does the filter button get a click listener, which
		// toggles the search field between GONE and VISIBLE.
		if (Build.VERSION.SDK_INT <= 10) {
			// traditional hide filters on top of ListView
			View buttonFilter = view.findViewById(R.id.button_filter);
			buttonFilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int vis = search.getVisibility();
					search.setVisibility(vis == View.GONE ? View.VISIBLE
							: View.GONE);
				}
			});
		}

		// no genre filter in this fragment
		view.findViewById(R.id.button_genre_filter).setVisibility(View.GONE);
	}

	@Override
	protected void configureListOnScrollListener() {
		// Both branches attach the same mOnScrollListener. On newer API levels the
		// ListHeaderScroller must exist in the fragment view, or the call fails on null.
		if (Build.VERSION.SDK_INT <= 10) {
			// relaunch search request when reaching bottom of list
			if (getListView() != null) {
				getListView().setOnScrollListener(mOnScrollListener);
			}
		} else {
			// relaunch search request when reaching bottom of list
			ListHeaderScroller headerList = (ListHeaderScroller) getView()
					.findViewById(R.id.listHeaderScroller);
			headerList.setOnScrollListener(mOnScrollListener);
		}
	}

	@Override
	public void onRequestFailed(QobuzRequest<GetUserPlaylistsResponse> request) {
		// The base handling always runs first; only error code 999548 then replaces the empty view
		// with an offline variant.
		super.onRequestFailed(request);

		final Context context = getActivity().getApplicationContext();
		switch (request.getException().errorCode) {
		case 999548:
			// no offline playlist
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The empty view's button turns offline mode off in preferences and, when the
					// host is an AbstractBaseActivity, lets it reconfigure itself for the new
					// mode.
					QobuzPreferences preferences = QobuzPreferences
							.getInstance(context);
					preferences.setOfflineMode(false);

					FragmentActivity activity = getActivity();
					if (activity instanceof AbstractBaseActivity) {
						((AbstractBaseActivity) activity)
								.configureOfflineMode(context);
					}
				}
			};

			configureEmptyView(R.drawable.icon_empty_playlist,
					R.string.empty_title_offline, R.string.empty_subtitle_astuce,
					R.string.empty_description_offline,
					R.string.empty_button_offline, listener);
			break;
		}
	}

	/**
	 * The dialog flag wins over the sort: otherwise ALPHA gets the sectioned adapter and every
	 * other sort the plain one. The method then wires the filters, restores the saved sort and
	 * installs the adapter last.
	 */
	public void setAdapter() {
		final AbstractCursorAdapter adapter;
		if (isDialog) {
			adapter = new CursorDialogPlaylistAdapter(getActivity());
		} else if (mSort == Sort.ALPHA) {
			adapter = new CursorPlaylistAdapterWithSection(getActivity());
		} else {
			adapter = new CursorPlaylistAdapter(getActivity());
		}

		// getView must be non-null here, as it is when this is called from onViewCreated.
		View filters = getView().findViewById(R.id.layout_filters);
		RadioGroup radioGroup = (RadioGroup) filters
				.findViewById(R.id.radioGroup_sort);
		// hide alpha first sort
		radioGroup.findViewById(R.id.radio_alpha_first).setVisibility(View.GONE);

		// radio listener
		RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Analytics analytics = Analytics.getInstance(getActivity()
						.getApplicationContext());

				// The flag is set only when the sort crosses the ALPHA boundary, because DEFAULT
				// and DATE share the plain adapter. For example, DATE to DEFAULT keeps the
				// adapter, while DATE to ALPHA requests the sectioned one.
				switch (checkedId) {
				case R.id.radio_alpha:
					analytics.sendEvent(IAnalytics.Category.PLAYLISTS, IAnalytics.Action.FILTER,
							"abc_order", null);

					if (mSort != Sort.ALPHA) {
						mRequestNewAdapter = true;
					}
					mSort = Sort.ALPHA;
					break;
				case R.id.radio_date:
					analytics.sendEvent(IAnalytics.Category.PLAYLISTS, IAnalytics.Action.FILTER,
							"date_order", null);

					if (mSort == Sort.ALPHA) {
						mRequestNewAdapter = true;
					}
					mSort = Sort.DATE;
					break;
				// Any id other than radio_alpha and radio_date, including -1 when the group is
				// cleared, falls back to DEFAULT.
				default:
					analytics.sendEvent(IAnalytics.Category.PLAYLISTS, IAnalytics.Action.FILTER,
							"default", null);

					if (mSort == Sort.ALPHA) {
						mRequestNewAdapter = true;
					}
					mSort = Sort.DEFAULT;
					break;
				}

				// The stored value is the button's child index in the group, not its id, so
				// reordering the buttons in the layout changes what a saved value means.
				int index = group.indexOfChild(group.findViewById(checkedId));
				// persist filter
				QobuzPreferences preferences = QobuzPreferences
						.getInstance(getActivity().getApplicationContext());
				preferences.setSort(QobuzPreferences.FilterType.PLAYLISTS, QobuzPreferences.EntityType.PLAYLIST,
						index);

				// restart loader with proper sort
				restartLoader();
			}
		};
		radioGroup.setOnCheckedChangeListener(radioListener);

		QobuzPreferences preferences = QobuzPreferences
				.getInstance(getActivity().getApplicationContext());
		// Defaults to index 0 when nothing is stored. The hidden alpha-first button still counts
		// as a child, and an index past the last child makes getChildAt return null.
		int checked = preferences.getSort(QobuzPreferences.FilterType.PLAYLISTS,
				QobuzPreferences.EntityType.PLAYLIST, 0);
		((RadioButton) radioGroup.getChildAt(checked)).setChecked(true);

		mSearchField = (EditText) filters.findViewById(R.id.editText_search);
		TextWatcher watcher = new TextWatcher() {
			// Ensures the filter empty view is configured only once per watcher.
			private boolean mFilterEmptyViewConfigured = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// count is the number of characters this change inserted, so deletions alone never
				// set up the filter empty view; typing "a" gives count 1 and configures it.
				if (!mFilterEmptyViewConfigured && count > 0) {
					// add empty view for no matching card
					configureEmptyView(0, R.string.empty_title_filter, 0, 0,
							R.string.empty_button_filter,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Clearing the text fires onTextChanged again with empty text,
									// which drops the name filter.
									mSearchField.setText(null);
								}
							});
					mFilterEmptyViewConfigured = true;
				}

				// Every edit, including one that empties the field, updates the filter text,
				// passes it to the adapter and restarts the loader.
				mFilterString = s.toString();
				((AbstractCursorAdapter) getListAdapter())
						.setFilterText(mFilterString);
				restartLoader();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		mSearchField.addTextChangedListener(watcher);

		setListAdapter(adapter);
	}

	/**
	 * Identifies this fragment's loader for initLoader.
	 */
	protected abstract int getLoaderId();

	/**
	 * Returns the base playlist query; any selection it already carries is kept and combined with
	 * the filters in onCreateLoader.
	 */
	protected abstract CursorLoader createPlaylistsLoader();

	/**
	 * Takes the subclass loader, sets its sort order from mSort and builds a selection that drops
	 * rows whose FLAGS value has bit 32 set, optionally narrowed by name.
	 */
	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = createPlaylistsLoader();

		// sort order requested by user
		loader.setSortOrder(mSort.dbSortField);

		// filter on search text
		String where = "(" + QobuzContent.Playlist.Columns.FLAGS.getName()
				+ "&32)==0 ";
		// The search text is wrapped in % wildcards and bound as a selection argument, not
		// concatenated into the SQL; for example, "rock" becomes "%rock%" and matches any name
		// containing it.
		if (!TextUtils.isEmpty(mFilterString)) {
			String filterString = "%" + mFilterString + "%";
			where += " AND " + QobuzContent.Playlist.Columns.NAME.getName()
					+ " LIKE ?";
			loader.setSelectionArgs(new String[] { filterString });
		}

		// combine dynamic filters
		String dynamicFilterSelection = loader.getSelection();
		// The subclass selection comes first and the local clause is parenthesised. For example, a
		// subclass selection A gives "A AND ((FLAGS&32)==0 )", using the real column name.
		if (!TextUtils.isEmpty(dynamicFilterSelection)) {
			where = dynamicFilterSelection + " AND (" + where + ")";
		}

		loader.setSelection(where);

		return loader;
	}

	@TargetApi(11)
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);

		// A pending sort-driven swap builds the new adapter directly around the fresh cursor,
		// after the base class has handled it; dialog lists never swap.
		if (mRequestNewAdapter && !isDialog) {
			if (mSort == Sort.ALPHA) {
				setListAdapter(new CursorPlaylistAdapterWithSection(
						getActivity(), data));
			} else {
				setListAdapter(new CursorPlaylistAdapter(getActivity(), data));
			}

			mRequestNewAdapter = false;
		}

		// reconstruct section index if necessary
		if (getListAdapter() instanceof IndexedAdapter) {
			// Fast scroll is disabled while the section index is rebuilt for the new cursor and
			// re-enabled afterwards.
			getListView().setFastScrollEnabled(false);
			((IndexedAdapter) getListAdapter()).rebuildIndex();
			getListView().setFastScrollEnabled(true);
		}
	}

	@Override
	public void onCreateContextMenu(IconContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Context context = getActivity().getApplicationContext();
		// info.id is the row id of the long-pressed item; the Playlist loaded by that id fills the
		// menu itself.
		Playlist playlist = Playlist.get(context, info.id);
		playlist.buildContextMenu(context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item, Object object) {
		// Returning false leaves items from other menu groups to other handlers.
		if (item.getGroupId() != R.id.menu_group_playlist) {
			return false;
		}

		final Context context = getActivity().getApplicationContext();
		final Analytics analytics = Analytics.getInstance(context);

		final Playlist playlist = (Playlist) object;
		// The playlist performs its own action for every item first. The switch then adds
		// analytics, plus extra behaviour for share and delete, and returns the playlist's result
		// for import, unimport and any other item.
		boolean handled = playlist.executeContextMenuAction(context, item);
		switch (item.getItemId()) {
		case R.id.menu_share:
			if (getActivity() != null) {
				if (analytics.isEnabled()) {
					// A collaborative playlist is tagged collaborative even if it is also public;
					// a playlist that is neither leaves the dimension unset.
					if (playlist.isCollaborative) {
						analytics.setCustomDimension(Analytics.CustomDimension.PLAYLIST_TYPE,
								Analytics.PlaylistType.COLLABORATIVE);
					} else if (playlist.isPublic) {
						analytics.setCustomDimension(Analytics.CustomDimension.PLAYLIST_TYPE,
								Analytics.PlaylistType.PUBLIC);
					}
					analytics.sendEvent(IAnalytics.Category.PLAYLISTS, IAnalytics.Action.SHARE,
							"other", null);
				}

				playlist.share(getActivity());
			}
			// Share reports handled even when there is no activity and nothing was shared.
			return true;

		case R.id.menu_import:
			if (analytics.isEnabled()) {
				if (playlist.isCollaborative) {
					analytics.setCustomDimension(Analytics.CustomDimension.PLAYLIST_TYPE,
							Analytics.PlaylistType.COLLABORATIVE);
				} else if (playlist.isPublic) {
					analytics.setCustomDimension(Analytics.CustomDimension.PLAYLIST_TYPE,
							Analytics.PlaylistType.PUBLIC);
				}
				analytics.sendEvent(IAnalytics.Category.PLAYLISTS, IAnalytics.Action.IMPORT, null,
						null);
			}
			return handled;
		case R.id.menu_unimport:
			if (analytics.isEnabled()) {
				if (playlist.isCollaborative) {
					analytics.setCustomDimension(Analytics.CustomDimension.PLAYLIST_TYPE,
							Analytics.PlaylistType.COLLABORATIVE);
				} else if (playlist.isPublic) {
					analytics.setCustomDimension(Analytics.CustomDimension.PLAYLIST_TYPE,
							Analytics.PlaylistType.PUBLIC);
				}
				analytics.sendEvent(IAnalytics.Category.PLAYLISTS, IAnalytics.Action.UNIMPORT, null,
						null);
			}
			return handled;

		case R.id.menu_delete:
			// delete playlist
			final QobuzRequest.QobuzRequestListener<DeletePlaylistResponse> requestListener = new QobuzRequest.QobuzRequestListener<DeletePlaylistResponse>() {
				@Override
				public void onRequestCompleted(
						QobuzRequest<DeletePlaylistResponse> request,
						boolean shouldContinue) {
					// The delete event and toast happen only once the server request succeeds.
					analytics
							.sendEvent(IAnalytics.Category.PLAYLISTS, IAnalytics.Action.DELETE, null, null);
					String message = context.getString(
							R.string.playlist_deleted);
					QobuzUtils.showToast(message, context,
							Toast.LENGTH_SHORT);

					// unselect in two pane layout
					if (Configuration.isDualPane(context)) {
						FragmentActivity activity = getActivity();
						if (activity instanceof MainActivity) {
							FragmentManager fragmentManager = ((MainActivity) activity)
									.getSupportFragmentManager();
							Fragment fragment = fragmentManager
									.findFragmentById(R.id.fragment_container_stack);
							if (fragment instanceof PlaylistTracksFragment) {
								PlaylistTracksFragment playlistFragment = (PlaylistTracksFragment) fragment;
								Long playlistId = playlistFragment
										.getPlaylistId();
								// The ids are compared by value, and a null id never matches.
								if (playlistId != null
										&& playlistId.longValue() == playlist
												.getId()) {
									Bundle arguments = new Bundle();
									arguments.putBoolean("clearStack", true);
									MainActivity.selectMenuEntry(getActivity(),
											MenuFragment.PLAYLISTS,
											arguments);
								}
							}
						}
					}
				}

				@Override
				public void onRequestFailed(
						QobuzRequest<DeletePlaylistResponse> request) {
					QobuzUtils.showToast(
							context.getString(
									R.string.playlist_error_delete),
							context, Toast.LENGTH_SHORT);
				}

				@Override
				public boolean onRequestNotification(
						QobuzRequest<DeletePlaylistResponse> request,
						QobuzRequest.RequestNotification notification) {
					// Unlike the fragment's own listener, this one displays no request
					// notifications.
					return false;
				}
			};

			// A playlist with a trackCount of 0 or less is deleted at once; one with tracks needs
			// confirmation first. In both paths the local row is flagged FLAG_DELETE before the
			// server request is sent.
			if (playlist.trackCount <= 0) {
				// flag playlist as deleted
				DatabaseOperationsHelper.flagPlaylists(getActivity(), Playlist.FLAG_DELETE,
						QobuzContent.Playlist.Columns.ID.getName() + "=?",
						new String[] { Long.toString(playlist.getId()) }, true);

				DeletePlaylistRequest deletePlaylistRequest = new DeletePlaylistRequest(
						getSherlockActivity(), requestListener,
						playlist.getId());
				deletePlaylistRequest.execute();
			} else {
				new AlertDialog.Builder(getActivity())
						.setTitle(playlist.name)
						.setMessage(R.string.playlist_delete)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// flag playlist as deleted
										DatabaseOperationsHelper.flagPlaylists(getActivity(), Playlist.FLAG_DELETE,
												QobuzContent.Playlist.Columns.ID.getName() + "=?",
												new String[]{Long.toString(playlist.getId())}, true);

										DeletePlaylistRequest deletePlaylistRequest = new DeletePlaylistRequest(
												getSherlockActivity(),
												requestListener,
												playlist.getId());
										deletePlaylistRequest.execute();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
			// Delete reports handled even when the dialog is cancelled.
			return true;

		default:
			return handled;
		}
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		C4MLog.d("POSITION", "request playlist details", id, "," + position);
		// The adapter row id is used as the playlist id for the details screen.
		MainActivity.showPlaylistDetails(getActivity(), id, true);

		// hide keyboard on item click
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// mSearchField is set in setAdapter, which onViewCreated runs before any click can arrive.
		imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
	}

	@Override
	public int getFragmentLayout() {
		return R.layout.fragment_filtered_list;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.playlist_list_title);
	}

	@Override
	public String getSubtitle(Context context) {
		return null;
	}

	/**
	 * Each constant carries the ORDER BY text handed to the loader: DEFAULT orders by position and
	 * then by newest creation date, ALPHA by name ignoring case, and DATE by newest update first.
	 */
	public enum Sort {
		DEFAULT(QobuzContent.Playlist.Columns.POSITION.getName() + ", " + 
				QobuzContent.Playlist.Columns.CREATION_DATE.getName() + " DESC"),
		ALPHA(QobuzContent.Playlist.Columns.NAME.getName() + " COLLATE NOCASE"),
		DATE(QobuzContent.Playlist.Columns.UPDATE_DATE.getName() + " DESC");

		public String dbSortField;

		Sort(String dbSortField) {
			this.dbSortField = dbSortField;
		}
	}

	@Override
	public void refresh(boolean userAction) {
		super.refresh(userAction);

		// Only refreshes triggered by the user are reported, and only while the fragment is
		// attached to an activity.
		if (userAction && getActivity() != null) {
			Analytics analytics = Analytics.getInstance(getActivity()
					.getApplicationContext());
			analytics.sendEvent(IAnalytics.Category.PLAYLISTS, IAnalytics.Action.REFRESH, null, null);
		}
	}
}
