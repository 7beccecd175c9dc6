/*
 * Drives the expandable player panel: a mini player bar with a swipeable pager of previous,
 * current and next tracks, and a sliding drawer holding the full playing list, transport buttons,
 * a seek bar and a multi-select edit mode for removing queued tracks. Commands go out as intents
 * to PlayerService. Playback state comes back through PlayerListener and PlayingListListener
 * callbacks, which are registered once the service connection reports success and removed in
 * onStop. The list is fed by a CursorLoader over playing-list rows ordered by read position, and
 * each row is classed as read, current or unread by comparing its read position with that of the
 * PlayingList singleton's current track. Two pinned copies of the current track cell, above and
 * below the list, are shown by the scroll listener when the current row is scrolled out of view.
 */
package com.zalnorex.qobuz.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalnorex.qobuz.Constant;
import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.data.entities.PlaylistTrack;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.global.QobuzLib;
import com.zalnorex.qobuz.interfaces.HasContextMenu;
import com.zalnorex.qobuz.interfaces.RefreshInterface;
import com.zalnorex.qobuz.player.PlayerListener;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.player.PlayerServiceConnection;
import com.zalnorex.qobuz.player.PlayingList;
import com.zalnorex.qobuz.player.PlayingListListener;
import com.zalnorex.qobuz.player.PlayingListTrack;
import com.zalnorex.qobuz.player.ServiceConnectionListener;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.widget.IndicatorCorner;
import com.zalnorex.qobuz.widget.RepeatToggleButton;
import com.zalnorex.qobuz2.R;
import com.zalnorex.toggleimagebutton.ToggleImageButton;
import com.zalnorex.utils.ConnectionUtils;
import com.zalnorex.widget.checkablelayout.CheckableFrameLayout;
import com.zalnorex.widget.clickableslidingdrawer.CustomSlidingDrawer;
import com.zalnorex.widget.clickableslidingdrawer.SlidingDrawerListener;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The fragment is its own listener for the service connection, player events, playing-list
 * changes, row clicks, the edit action mode and the icon context menu, so every callback below
 * reads and writes the same fields.
 */
public class PlayerFragment extends AbstractCursorBasedListFragment implements ServiceConnectionListener, PlayerListener,
		AdapterView.OnItemClickListener, RefreshInterface, Constant,
		OnClickListener, IconContextMenu.IconContextItemSelectedListener, ActionMode.Callback,
		PlayingListListener {

	/**
	 * Application context taken in onViewCreated and used by analytics, the pager adapter and cell
	 * binding; it is null until the view has been created.
	 */
	Context						mContext;

	protected PlayerServiceConnection	mPlayerServiceConnection			= new PlayerServiceConnection();
	private RepeatToggleButton			mRepeatButton;
	private ToggleImageButton			mShuffleButton;
	private ToggleImageButton			mPlayPauseButton;
	private ImageView					albumCover;
	private SeekBar						mSeekBar;
	/**
	 * True while the user drags the seek bar; onProgressUpdate then leaves the bar's progress
	 * alone so the thumb is not pulled back under the finger.
	 */
	private boolean						mSeeking;
	/**
	 * Last value from onPlayStateChange; the loading spinner replaces the play button only while
	 * this is true.
	 */
	private boolean						mIsPlaying;
	private TextView					mTrackDuration;
	private TextView					mTrackCurrentTime;
	private TextView					mQuality;
	private TextView					mNbTracks;
	private View						mPlayLoadProgress;

	PlayingList							mPlayingList;

	private ViewPager					mTrackViewPager;
	private PlayerPagerAdapter			mPagerAdapter;

	/**
	 * Pinned copies of the current track cell, shown above and below the list by the scroll
	 * listener when the current row is off screen.
	 */
	private View						mCurrentTop;
	private View						mCurrentBottom;

	private View						mQobuzLogo;
	private View						mPlayerTop;

	private SimpleCursorAdapter			trackListAdapter;

	/**
	 * Playing-list row ids picked in edit mode; getView checks rows against it and
	 * onActionItemClicked passes it to deleteTracks.
	 */
	private ArrayList<Long>				mSelectedIds;

	private CustomSlidingDrawer			mSlidingDrawer;

	private ListView					mCurrentPlaylist;

	private ActionMode					mEditActionMode;
	/**
	 * Cached action bar visibility, so setActionBarVisibility calls show or hide only when the
	 * state really changes.
	 */
	boolean								mActionBarVisible;

	ActionMode.Callback					playerCallback;

	/**
	 * Time in ms of the last buffering toast, or of the last moment the buffer was judged healthy;
	 * a new toast needs 4000 ms past this value.
	 */
	private long						mLastToastDisplayTs					= 0;

	/**
	 * Play retries spent since the last track change, capped at 2 in onPlayError and reset in
	 * onTrackChange; mErrorDisplayed blocks further retries once set.
	 */
	private int	mRetries;
	private boolean mErrorDisplayed;

	private View	mButtonEdit;

	public View onCreateView(LayoutInflater pInflater,
			ViewGroup pContainer,
			Bundle pSavedInstanceState) {

		return pInflater.inflate(R.layout.fragment_player, pContainer, false);
	}

	@Override
	void initDefaultEmptyView() {
		configureEmptyView(
				R.drawable.icon_empty_playing,
				R.string.empty_title_playing,
				R.string.empty_subtitle_astuce,
				R.string.empty_description_playing);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setProgress(false);

		mContext = getActivity().getApplicationContext();

		mSlidingDrawer = (CustomSlidingDrawer) view.findViewById(R.id.sliding_drawer);

		mCurrentTop = view.findViewById(R.id.current_top);
		// The holder stores itself in the view's tag_holder slot, where configureCurrentTrackCell
		// reads it back, so no other reference to it is kept.
		new CurrentViewHolder(mCurrentTop);
		mCurrentTop.setVisibility(View.INVISIBLE);

		mCurrentBottom = view.findViewById(R.id.current_bottom);
		new CurrentViewHolder(mCurrentBottom);
		mCurrentBottom.setVisibility(View.INVISIBLE);

		mPlayingList = PlayingList.getInstance(getActivity().getApplicationContext());

		mPlayLoadProgress = view.findViewById(R.id.play_progress);
		mPlayLoadProgress.setVisibility(View.INVISIBLE);

		View currentContextButton = view.findViewById(R.id.button_context_current);
		// CAN CONTAIN MENU !!!
		registerForContextMenu(currentContextButton);
		currentContextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.showContextMenu();
			}
		});

		mSelectedIds = new ArrayList<Long>();

		setViewPager();

		// MINI PLAYER ACTIONS
		albumCover = (ImageView) view.findViewById(R.id.ll_mini_player).findViewById(
				R.id.iv_album_cover);
		// Tapping the mini player cover collapses the drawer if it is open and opens the album of
		// the current track; with no current track nothing happens.
		albumCover.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PlayingListTrack playingListTrack = mPlayingList.getCurrentTrack();
				if (playingListTrack != null) {
					if (mSlidingDrawer.isOpened()) {
						mSlidingDrawer.animateClose();
					}

					Analytics.getInstance(mContext)
							.sendEvent(IAnalytics.Category.MINI_PLAYER, IAnalytics.Action.OPEN_ALBUM, null, null);

					MainActivity.showAlbumDetails(getActivity(),
							playingListTrack.getTrack(getActivity())
									.getAlbum(getActivity())
									.getId());
				}
			}
		});

		// Keeps the action bar in step with the drawer: hidden while the drawer is open or
		// opening, shown while it is closed or closing.
		mSlidingDrawer.setListener(new SlidingDrawerListener() {

			@Override
			public void onDrawerStateChanged(CustomSlidingDrawer drawer, boolean open) {
				C4MLog.d("DRAWER", "drawer state changed " + open);
				setActionBarVisibility(!open);
			}

			@Override
			public void onDrawerStateAnimationStarted(CustomSlidingDrawer drawer, boolean open) {
				setActionBarVisibility(!open);
			}

			@Override
			public void onDrawerDrag(float position) {
				// Shifting left by one doubles the bar height, so a 48 px bar gives 96; the bar
				// shows again once the dragged drawer position passes that value.
				int referencePosition = getSherlockActivity().getSupportActionBar().getHeight() << 1;
				setActionBarVisibility(position > referencePosition);
			}

			@Override
			public void onDrawerStateChanged(boolean opening, boolean clicked) {
				C4MLog.d("DRAWER", "drawer state changed 2 " + opening);
				if (opening) {
					// The label records whether the drawer moved after a tap or a drag.
					Analytics.getInstance(mContext)
							.sendEvent(IAnalytics.Category.MINI_PLAYER, IAnalytics.Action.EXPAND, clicked ? "tap" : "drag", null);
				} else {
					Analytics.getInstance(mContext)
							.sendEvent(IAnalytics.Category.FULL_PLAYER, IAnalytics.Action.COLLAPSE, clicked ? "tap" : "drag", null);
				}
			}
		});

		OnClickListener headerClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.button_close:
						mSlidingDrawer.animateClose();
						break;
					case R.id.button_edit:
						// -1 is not a positive row id, so edit mode starts with nothing
						// preselected and a title count of 0.
						startEditMode(-1);
						break;
				}
			}
		};
		View playingListHeader = mSlidingDrawer.findViewById(R.id.closingHandle);

		playingListHeader.findViewById(R.id.button_close).setOnClickListener(headerClickListener);
		playingListHeader.findViewById(R.id.button_edit).setOnClickListener(headerClickListener);

		mCurrentPlaylist = (ListView) getListView();

		registerForContextMenu(mCurrentPlaylist);

		mPlayerServiceConnection.setServiceConnectionListener(this);

		// GETTING LAYOUT VIEW
		mTrackDuration = (TextView) view.findViewById(R.id.textView_time);
		mTrackCurrentTime = (TextView) view.findViewById(R.id.textView_current_time);
		mQuality = (TextView) view.findViewById(R.id.textView_quality);
		mNbTracks = (TextView) view.findViewById(R.id.tv_num);

		// GETTING LAYOUT VIEWS BUTTONS
		mPlayPauseButton = (ToggleImageButton) view.findViewById(R.id.toggleButton_playPause);
		mPlayPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty list no command is sent and the toggle is forced back to
				// unchecked. isChecked is read right after the click, before the service reports
				// the real state through onPlayStateChange.
				if (mPlayingList.size() > 0) {
					togglePlayPause();
					Analytics.getInstance(mContext).sendEvent(IAnalytics.Category.MINI_PLAYER,
							mPlayPauseButton.isChecked() ? IAnalytics.Action.PLAY : IAnalytics.Action.PAUSE, null, null);
				} else {
					mPlayPauseButton.setChecked(false);
				}
			}
		});

		View nextButton = (View) view.findViewById(R.id.button_next);
		View prevButton = (View) view.findViewById(R.id.button_previous);

		OnClickListener playerControl = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.button_previous:
						previous();
						break;
					case R.id.button_next:
						next();
						break;
				}
			}
		};

		// Either button may be absent from the inflated layout, hence the null checks.
		if (nextButton != null) nextButton.setOnClickListener(playerControl);
		if (prevButton != null) prevButton.setOnClickListener(playerControl);

		mRepeatButton = (RepeatToggleButton) view.findViewById(R.id.toggleButton_repeat);
		mRepeatButton.setOnClickListener(new RepeatToggleButton.OnClickListener() {

			@Override
			public void onClick(RepeatToggleButton.Repeat repeatState, View view) {
				// Changing the repeat mode ends an active edit mode, and onDestroyActionMode then
				// clears the selection.
				if (mEditActionMode != null) {
					mEditActionMode.finish();
				}

				mPlayingList.setRepeatMode(repeatState);

				Analytics.getInstance(getActivity().getApplicationContext())
						.sendEvent(IAnalytics.Category.FULL_PLAYER, IAnalytics.Action.REPEAT, repeatState.toString(), null);
			}
		});
		// The button starts from the repeat mode kept by PlayingList.
		mRepeatButton.setRepeatState(mPlayingList.getRepeatMode());

		mShuffleButton = (ToggleImageButton) view.findViewById(R.id.toggleButton_shuffle);
		mShuffleButton.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked) {
				// Toggling shuffle ends edit mode the same way as repeat does.
				if (mEditActionMode != null) {
					mEditActionMode.finish();
				}

				toggleShuffle();
			}
		});

		mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);

		// newProgress keeps the last thumb position, and the service is asked to seek only once,
		// on release, rather than on every move.
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int newProgress = 0;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mPlayerServiceConnection != null && mPlayerServiceConnection.getPlayerService() != null) {
					mPlayerServiceConnection.getPlayerService().setPosition(newProgress);

					if (getActivity() != null) {
						Analytics.getInstance(getActivity().getApplicationContext())
								.sendEvent(IAnalytics.Category.FULL_PLAYER, IAnalytics.Action.SEEK, null, null);
					}
				}
				// Cleared even when no service is bound, so progress updates resume either way.
				mSeeking = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mSeeking = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				newProgress = progress;
			}
		});

		// The footer is the clear-list cell; onItemClick treats the last adapter position as this
		// footer. It is added before setAdapter, which older ListView versions require.
		View footer = getActivity().getLayoutInflater().inflate(R.layout.cell_delete_playinglist, null);
		((ListView) getListView()).addFooterView(footer);

		trackListAdapter = new PlayingListAdapter();
		mCurrentPlaylist.setAdapter(trackListAdapter);

		final OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				// Tapping a pinned cell scrolls the list to the current track's row.
				mCurrentPlaylist.smoothScrollToPosition(mPlayingList.getCurrentIndex());
			}
		};

		final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				v.showContextMenu();
				return false;
			}
		};

		// Pinned cells get the current-track context menu; onCreateContextMenu picks the menu by
		// view id.
		registerForContextMenu(mCurrentBottom);
		registerForContextMenu(mCurrentTop);

		mCurrentBottom.setOnClickListener(listener);
		mCurrentTop.setOnClickListener(listener);

		// Decides which pinned cell to show. Top shows when the current row is at or above the
		// first visible row; bottom shows when the current row lies below the last visible row.
		mCurrentPlaylist.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (visibleItemCount > 0) {
					Cursor c = (Cursor) trackListAdapter.getItem(firstVisibleItem);

					Long itemId = trackListAdapter.getItemId(firstVisibleItem);

					PlayingList instance = PlayingList.getInstance(getActivity());
					PlayingListTrack currentTrack = instance.getCurrentTrack();
					// No rows at all: both pinned cells stay hidden.
					if (c == null || c.getCount() == 0) {
						mCurrentBottom.setVisibility(View.INVISIBLE);
						mCurrentTop.setVisibility(View.INVISIBLE);
					} else {
						// When first plus visible exceeds the cursor count, the footer is on
						// screen and the list end is reached, so the bottom cell is never needed.
						// E.g. 10 rows, rows 5 to 9 plus footer visible and the current track at
						// read position 2: the top cell shows.
						if (firstVisibleItem + visibleItemCount > c.getCount()
								/* tricks for last empty footer... */) {
							PlayingListTrack track = PlayingListTrack.get(c, itemId);
							mCurrentBottom.setVisibility(View.INVISIBLE);

							if (currentTrack == null || track == null || track.readPosition < currentTrack.readPosition) {
								mCurrentTop.setVisibility(View.INVISIBLE);
							} else {
								mCurrentTop.setVisibility(View.VISIBLE);
							}
						} else if (c != null && c.getCount() > firstVisibleItem && currentTrack != null) {
							PlayingListTrack track = PlayingListTrack.get(c, itemId);

							if (track.readPosition >= currentTrack.readPosition) {
								mCurrentTop.setVisibility(View.VISIBLE);
								mCurrentBottom.setVisibility(View.INVISIBLE);
							} else {
								mCurrentTop.setVisibility(View.INVISIBLE);

								// NEED TO CHECK TRACK AT BOTTOM
								int lastVisiblePosition = view.getLastVisiblePosition();

								c = (Cursor) trackListAdapter.getItem(lastVisiblePosition);
								itemId = trackListAdapter.getItemId(lastVisiblePosition);

								if (c != null && c.getCount() > lastVisiblePosition) {
									track = PlayingListTrack.get(c, itemId);
									if (track.readPosition <= currentTrack.readPosition) {
										mCurrentBottom.setVisibility(View.VISIBLE);
									} else {
										mCurrentBottom.setVisibility(View.INVISIBLE);
									}
								}
							}
						} else {
							mCurrentTop.setVisibility(View.INVISIBLE);
							mCurrentBottom.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		});

		mQobuzLogo = view.findViewById(R.id.imageView_qobuz_logo);
		mPlayerTop = view.findViewById(R.id.linear_layout_seekbar);

		mButtonEdit = view.findViewById(R.id.button_edit);

		// Starts loading the playing-list cursor; onLoadFinished then fills the adapter and
		// refreshes the player views.
		initLoader(R.id.loader_playinglist_track);
		// The panel always starts collapsed.
		mSlidingDrawer.close();
	}

	@Override
	public void onResume() {
		// Re-attaches this fragment as connection listener before the superclass resumes.
		if (mPlayerServiceConnection != null) {
			mPlayerServiceConnection.setServiceConnectionListener(this);
		}
		super.onResume();
	}

	/**
	 * Rebuilds the track pager from scratch with a fresh adapter on each call.
	 * refreshPlayerTrackView calls it to redraw the previous, current and next pages and to make
	 * the pager clickable, and so swipeable, again.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void setViewPager() {
		mTouchingPager = false;
		mPreviousPage = 0;

		mTrackViewPager = (ViewPager) getView().findViewById(R.id.view_switcher);
		mTrackViewPager.setClickable(true);
		mPagerAdapter = new PlayerPagerAdapter();
		mTrackViewPager.setAdapter(mPagerAdapter);
		mTrackViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				C4MLog.d("PLAYER", "PAGE SELECTED " + position);

				// Only page changes that follow a touch-down on the pager count as swipes; the
				// setCurrentItem calls below leave mTouchingPager false and send no command.
				if (mTouchingPager) {
					// After a swipe the pager stops being clickable, and the touch listener
					// swallows every touch until setViewPager rebuilds it on the next refresh.
					mTrackViewPager.setClickable(false);

					if (position > mPreviousPage) {
						// SWIPE TOWARD LEFT
						next();
					} else if (position < mPreviousPage) {
						// SWIPE TOWARD RIGHT
						previous();
					}
				}

				mPreviousPage = position;
				mTouchingPager = false;
			}
		});

		// Tells taps, horizontal swipes and vertical drags apart on the pager. Taps toggle the
		// drawer, swipes go to the pager, and vertical moves are consumed so the pager does not
		// scroll.
		mTrackViewPager.setOnTouchListener(new View.OnTouchListener() {

			float	startX;
			float	startY;

			boolean	leaveMeAlone	= false;
			boolean	consumeAllMoves	= false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mTrackViewPager.isClickable()) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mTouchingPager = true;
						startX = event.getX();
						startY = event.getY();
						leaveMeAlone = false;
						consumeAllMoves = false;
					} else if (!leaveMeAlone && event.getAction() == MotionEvent.ACTION_MOVE) {
						if (consumeAllMoves) {
							return true;
						}
						// Horizontal motion past 5 px, checked first, hands the gesture to the
						// pager for good. Vertical motion past 2 px before that consumes every
						// later move.
						if (Math.abs(startX - event.getX()) > 5) {
							leaveMeAlone = true;
						} else if (Math.abs(startY - event.getY()) > 2) {
							consumeAllMoves = true;
							return true;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// A release within 10 px of the touch-down on both axes counts as a tap.
						if (Math.abs(startX - event.getX()) < 10 &&
								Math.abs(startY - event.getY()) < 10) {
							mSlidingDrawer.animateToggle();
						}
					}
					// Returning false still lets the pager see the event.
					return false;
				} else {
					return true;
				}
			}
		});
		if (Build.VERSION.SDK_INT >= 9) {
			mTrackViewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
		}

		// Page 1 holds the current track whenever a previous one exists, e.g. index 3 of 10 gives
		// three pages with the current one in the middle; index 0 gives page 0.
		if (PlayingList.getInstance(mContext).getCurrentIndex() > 0) {
			mTrackViewPager.setCurrentItem(1, false);
		} else {
			mTrackViewPager.setCurrentItem(0, false);
		}
	}

	/**
	 * Only success code 1 is handled: it redraws the player, syncs play state and seek position,
	 * then registers for player and playing-list events and for row clicks. Row taps are wired
	 * only here because onItemClick builds intents from the bound service's class.
	 */
	@Override
	public void onServiceConnected(int success) {
		C4MLog.d("PLAYER", "service connected");
		switch (success) {
			case 1:
				if (mPlayerServiceConnection != null) {
					PlayerService playerService = mPlayerServiceConnection.getPlayerService();
					if (playerService != null) {
						if (getActivity() != null) {
							Context applicationContext = getActivity().getApplicationContext();

							C4MLog.d("PLAYER1", "configure tout");
							refreshPlayerTrackView(0);

							mPlayPauseButton.setChecked(playerService.isReallyPlaying());

							// Play progress
							int progress = playerService.getPosition();

							C4MLog.d("PLAYER1", "progress ", progress);

							// A zero position from the service falls back to the progress saved in
							// preferences.
							if (progress == 0) {
								progress = QobuzPreferences.getInstance(mContext)
										.getCurrentTrackProgress();
							}

							mSeekBar.setProgress(progress);
							// Progress is in milliseconds, so dividing by 1000 gives the seconds
							// the time formatter takes.
							mTrackCurrentTime.setText(QobuzUtils.getTimeFromDuration(applicationContext, progress / 1000));

							playerService.addPlayerListener(this);

							PlayingList playingList = PlayingList.getInstance(applicationContext);
							playingList.addListener(this);

							mCurrentPlaylist.setOnItemClickListener(this);
						}
					} else {
						C4MLog.d("DEBUG", "PlayerService is null");
					}
				} else {
					C4MLog.d("DEBUG", "mPlayerServiceConnection is null");
				}
				break;
		}
	}

	/**
	 * Shows or hides the support action bar, skipping the call when mActionBarVisible already
	 * matches. It returns early without an activity or action bar.
	 */
	public void setActionBarVisibility(boolean visible) {

		if (getActivity() == null) {
			C4MLog.d("DRAWER", "null activity");
			return;
		}

		ActionBar actionBar = getSherlockActivity().getSupportActionBar();

		if (actionBar == null) {
			C4MLog.d("DRAWER", "null action bar");
			return;
		}
		C4MLog.d("DRAWER", "visible:" + visible + " mActionBarVisible:" + mActionBarVisible + " - " + mEditActionMode);
		if (visible == true) {
			if (!mActionBarVisible) {
				actionBar.show();
				mActionBarVisible = true;
			}

			// Any call with true ends edit mode, even when the bar was already visible.
			if (mEditActionMode != null) {
				mEditActionMode.finish();
			}
		} else if (visible == false && mActionBarVisible) {
			actionBar.hide();
			mActionBarVisible = false;
		}
	}

	/**
	 * Redraws the player from PlayingList's current track. It needs a bound service, a current
	 * track and a track count at least the service's index to play. It then fills pinned cells,
	 * quality, cover, duration and seek range; otherwise it resets to the empty state with the
	 * logo. Both paths rebuild the pager and rebind the list.
	 */
	public void refreshPlayerTrackView(int direction) {
		if (getActivity() == null) {
			return;
		}
		Context context = getActivity().getApplicationContext();

		PlayingListTrack playingListTrack = mPlayingList.getCurrentTrack();

		C4MLog.e("DEBUG", "playinglistTrack refresh" + playingListTrack);

		PlayerService playerService = mPlayerServiceConnection.getPlayerService();

		if (playerService != null && playingListTrack != null && mPlayingList.getTrackCount() > 0
				&& mPlayingList.getTrackCount() >= playerService.getIndexToPlay()) {

			// there is tracks on service

			C4MLog.d("PLAYER", "configure current player track view");

			setHeader(playingListTrack);

			// Without a service the quality label falls back to the default format.
			FileFormat format = FileFormat.DEFAULT;
			if (playerService != null) {
				format = playerService.getCurrentFormat();
				playerService.isPlaying();
			}

			updateTrackCount(context);

			Track track = playingListTrack.getTrack(context);

			// A row whose track cannot be loaded leaves the rest of the view as it was and skips
			// the pager rebuild.
			if (track == null) {
				C4MLog.d("PLAYER!", "PAS DE TRACK");
				return;
			}

			mQuality.setText(format.textResource);

			Album album = track.getAlbum(context);
			if (album != null) {
				ImageLoader.getInstance().displayImage(album.coverUrl, albumCover);
			} else {
				albumCover.setImageResource(R.drawable.cover_album_empty);
			}

			mTrackDuration.setText(QobuzUtils.getTimeFromDuration(context, track.duration));

			// The seek bar works in milliseconds while track.duration is in seconds, e.g. 215 s
			// gives a max of 215000.
			int durationMS = track.duration * 1000;

			mSeekBar.setMax(durationMS);

			// Local tracks are shown as fully buffered
			if (track.getTrueImportState(context) == QobuzUtils.ImportState.CACHED
					|| track.getImportState(context) == QobuzUtils.ImportState.IMPORTED) {
				C4MLog.d("secondaryprogress", "max", durationMS);
				mSeekBar.setSecondaryProgress(durationMS);
			} else {
				C4MLog.d("secondaryprogress", "min", 0);
				mSeekBar.setSecondaryProgress(0);
			}

			mQobuzLogo.setVisibility(View.INVISIBLE);
			mPlayerTop.setVisibility(View.VISIBLE);
			mButtonEdit.setVisibility(View.VISIBLE);
		} else {

			// there is no track on service
			C4MLog.d("PLAYER", "nullise current player track view");

			// Empty state: pinned cells blanked, count 0 of 0, seek bar and times at zero, play
			// button shown and the edit button hidden.
			setHeader(null);
			mNbTracks.setText(getActivity().getResources()
					.getString(R.string.tracks_count, 0, 0));
			mSeekBar.setMax(0);
			mSeekBar.setSecondaryProgress(0);
			mSeekBar.setProgress(0);
			albumCover.setImageResource(R.drawable.cover_album_empty);
			mTrackDuration.setText(QobuzUtils.getTimeFromDuration(context, 0));
			mTrackCurrentTime.setText(QobuzUtils.getTimeFromDuration(context, 0));
			mPlayPauseButton.setChecked(false);
			mPlayPauseButton.setVisibility(View.VISIBLE);
			mPlayLoadProgress.setVisibility(View.INVISIBLE);

			mQobuzLogo.setVisibility(View.VISIBLE);
			mPlayerTop.setVisibility(View.GONE);
			mButtonEdit.setVisibility(View.INVISIBLE);
		}

		// Rebuilding the pager here also re-enables swiping after a swipe disabled it.
		setViewPager();

		trackListAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows a 1-based position, e.g. current index 2 of 10 tracks gives 3 and 10; an empty list
	 * gives 0 and 0.
	 */
	protected void updateTrackCount(Context context) {
		PlayingList playingList = PlayingList.getInstance(context);
		int trackCount = playingList.getTrackCount();
		mNbTracks.setText(getActivity().getResources()
				.getString(R.string.tracks_count,
						trackCount > 0 ? playingList.getCurrentIndex() + 1 : 0,
						trackCount));
	}

	/**
	 * Fills one pager page. A null entry, or one whose track cannot be loaded, shows the no-track
	 * text; sample tracks show the sample marker in place of the artist line.
	 */
	private void configurePlayerTrackView(View switchView, PlayingListTrack pt) {
		if (getActivity() == null) {
			return;
		}

		C4MLog.d("PLAYER", "configure player track view for track " + pt);

		TextView titleView = (TextView) switchView.findViewById(R.id.textView_trackTitle);
		TextView artistView = (TextView) switchView.findViewById(R.id.textView_trackArtist);
		TextView albumView = (TextView) switchView.findViewById(R.id.textView_trackAlbum);
		View sample = switchView.findViewById(R.id.view_sample);

		Context applicationContext = getActivity().getApplicationContext();

		if (pt != null) {

			Track t = pt.getTrack(applicationContext);

			if (t != null) {
				titleView.setText(t.title);

				Artist artist = t.getArtist(applicationContext);
				artistView.setText(artist != null ? artist.name : null);

				Album album = t.getAlbum(applicationContext);
				albumView.setText(album != null ? album.title : null);

				sample.setVisibility(t.isSample(applicationContext) ? View.VISIBLE : View.GONE);
				artistView.setVisibility(!t.isSample(applicationContext) ? View.VISIBLE : View.GONE);

			} else {
				C4MLog.d("PLAYER", "  --current track null !");
				titleView.setText(null);
				artistView.setText(R.string.no_track);
				albumView.setText(null);
				sample.setVisibility(View.GONE);
			}

		} else {

			C4MLog.d("PLAYER", "  --current playing list track null !");
			titleView.setText(null);
			artistView.setText(R.string.no_track);
			albumView.setText(null);
			sample.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds both pinned cells to the given entry's track; null blanks and hides them.
	 */
	public void setHeader(PlayingListTrack playingListTrack) {
		Context applicationContext = getActivity().getApplicationContext();
		Track track = null;
		if (playingListTrack != null) {
			track = playingListTrack.getTrack(applicationContext);
		}
		configureCurrentTrackCell(mCurrentBottom, track);
		configureCurrentTrackCell(mCurrentTop, track);
	}

	/**
	 * Binds a current-track cell through the holder in its tag_holder slot, so the view must have
	 * been set up with CurrentViewHolder. A null track blanks and hides the cell. A real track
	 * never makes it visible here; for the pinned cells that is left to the scroll listener.
	 */
	private void configureCurrentTrackCell(View v, Track track) {
		if (getActivity() != null) {
			CurrentViewHolder holder = (CurrentViewHolder) v.getTag(R.id.tag_holder);

			if (track == null) {
				holder.trackSubtitle.setText("");
				holder.albumCover.setImageResource(R.drawable.cover_album_empty);
				v.setVisibility(View.INVISIBLE);
			} else {
				Album album = track.getAlbum(getActivity().getApplicationContext());
				if (album != null) {
					ImageLoader.getInstance().displayImage(album.thumbnailUrl, holder.albumCover);
					holder.trackThird.setText(track.getAlbum(getActivity().getApplicationContext()).title);
				} else {
					holder.albumCover.setImageResource(R.drawable.cover_album_empty);
					holder.trackThird.setText("");
				}

				holder.trackTitle.setText(track.title);

				Artist artist = track.getArtist(getActivity().getApplicationContext());
				if (artist != null) {
					holder.trackSubtitle.setText(artist.name);
				} else {
					holder.trackSubtitle.setText("");
				}

				// Some current-cell layouts have no favourite icon.
				if (holder.favorite != null) holder.favorite.setVisibility(track.isFavorite() ? View.VISIBLE : View.INVISIBLE);

				holder.sample.setVisibility(track.isSample(getActivity().getApplicationContext()) ? View.VISIBLE : View.GONE);
				holder.trackSubtitle.setVisibility(track.isSample(getActivity().getApplicationContext()) ? View.GONE : View.VISIBLE);

				holder.importIndicator.setState(track.getImportState(getActivity().getApplicationContext()), track.isLossless());

				// The shown track's id is kept on the view under tag_item_id.
				v.setTag(R.id.tag_item_id, track.getId());
			}
		}
	}

	/**
	 * Sends the command as an intent to the bound service's class rather than calling the service
	 * directly; with no bound service only a log line is written.
	 */
	public void previous() {
		if (mPlayerServiceConnection.getPlayerService() != null) {

			Analytics.getInstance(mContext)
					.sendEvent(IAnalytics.Category.MINI_PLAYER, IAnalytics.Action.PREVIOUS, null, null);

			Intent previousIntent = new Intent(getActivity().getApplicationContext(),
					mPlayerServiceConnection.getPlayerService().getClass());
			previousIntent.setAction("com.zalnorex.qobuz.player.previous");
			getActivity().startService(previousIntent);
		} else {
			C4MLog.d("DEBUG", "PlayerService is null");
		}
	}

	/**
	 * Same intent path as previous, with the next action.
	 */
	public void next() {
		if (mPlayerServiceConnection.getPlayerService() != null) {

			Analytics.getInstance(mContext)
					.sendEvent(IAnalytics.Category.MINI_PLAYER, IAnalytics.Action.NEXT, null, null);

			Intent nextIntent = new Intent(getActivity().getApplicationContext(),
					mPlayerServiceConnection.getPlayerService().getClass());
			nextIntent.setAction("com.zalnorex.qobuz.player.next");
			getActivity().startService(nextIntent);
		} else {
			C4MLog.d("DEBUG", "PlayerService is null");
		}
	}

	/**
	 * Play and pause are a single toggle command; the button state is corrected later by
	 * onPlayStateChange.
	 */
	public void togglePlayPause() {
		if (mPlayerServiceConnection.getPlayerService() != null) {
			Intent playPauseIntent = new Intent(getActivity().getApplicationContext(),
					mPlayerServiceConnection.getPlayerService().getClass());

			playPauseIntent.setAction("com.zalnorex.qobuz.player.playPause");

			getActivity().startService(playPauseIntent);
		} else {
			C4MLog.d("DEBUG", "PlayerService is null");
		}
	}

	/**
	 * Shuffle is set through a static method on PlayerService, so it does not need a bound
	 * instance.
	 */
	public void toggleShuffle() {
		PlayerService.setShuffleMode(mShuffleButton.isChecked());

		Analytics.getInstance(getActivity().getApplicationContext())
				.sendEvent(IAnalytics.Category.FULL_PLAYER, IAnalytics.Action.SHUFFLE,
						mShuffleButton.isChecked() ? "on" : "false", null);
	}

	/**
	 * Set on touch-down on the pager and cleared on page selection; it tells a user swipe apart
	 * from a page change made in code.
	 */
	private boolean	mTouchingPager;

	/**
	 * Page last selected, compared with the new one to get the swipe direction.
	 */
	private int		mPreviousPage;


	/**
	 * A null track only restores the play button in place of the spinner. A real track clears the
	 * error flag and retry count, then redraws the player.
	 */
	@Override
	public void onTrackChange(Track track, boolean isForward) {
		C4MLog.d("PLAYER", "on track changed : track=" + track);
		if (track == null) {
			mPlayPauseButton.setVisibility(View.VISIBLE);
			mPlayLoadProgress.setVisibility(View.INVISIBLE);
		} else {
			mErrorDisplayed = false;
			mRetries = 0;
			refreshPlayerTrackView(isForward ? 1 : 2);
		}
	}

	@Override
	public void onError(PlayingListTrack track, ArrayList<String> reasons) {
		if (getActivity() == null || isDetached()) {
			return;
		}
		C4MLog.d("DEBUG", "fmod error");
		StringBuilder builder = new StringBuilder();
		for (String reason : reasons) {
			int ressource = getResources()
					.getIdentifier(reason.toLowerCase(),
							"string",
							getActivity().getPackageName());
			// getIdentifier returns 0 when no string of that name exists, and the raw reason is
			// then shown as it is.
			if (ressource != 0) {
				if (builder.length() > 0) {
					builder.append(",\n");
				}

				builder.append(getString(ressource));
			} else {
				if (builder.length() > 0) {
					builder.append(",\n");
				}

				builder.append(reason);
			}
		}

		QobuzLib.getInstance(getActivity().getApplicationContext());

		// An empty reasons list leads to the shorter message that names only the track.
		if (builder.length() > 0) {
			QobuzUtils.showToast(
					getString(R.string.error_fmod_with_message,
							track.getTrack(getActivity().getApplicationContext()).title,
							builder.toString()),
					getActivity(),
					Toast.LENGTH_LONG);
		} else {
			QobuzUtils.showToast(
					getString(
							R.string.error_fmod,
							track.getTrack(getActivity().getApplicationContext()).title),
					getActivity(),
					Toast.LENGTH_LONG);
		}
	}

	/**
	 * Called with progress and duration in ms. It swaps the play button for a spinner while a
	 * playing track sits at 0, moves the seek bar unless the user is dragging, and raises a
	 * buffering toast when the downloaded part barely leads playback.
	 */
	@Override
	public void onProgressUpdate(int progress, int duration, FileFormat format) {
		if (getActivity() != null) {
			// The spinner shows only when all four hold; mErrorDisplayed keeps it off after an
			// error.
			if (progress == 0 && duration > 0 && !mErrorDisplayed && mIsPlaying) { // Track is
																					// starting or
																					// listening
																					// offline track
				mPlayPauseButton.setVisibility(View.INVISIBLE);
				mPlayLoadProgress.setVisibility(View.VISIBLE);
			} else {
				mPlayPauseButton.setVisibility(View.VISIBLE);
				mPlayLoadProgress.setVisibility(View.INVISIBLE);
			}

			mQuality.setText(format.textResource);

			if (!mSeeking) {
				// The only update skipped is a 0 arriving while the bar is already past 0, e.g. a
				// bar at 12000 ms keeps its place when progress 0 comes in.
				if (mSeekBar.getProgress() <= progress
						|| progress != 0 /*
										 * Just a hack to avoid progress reset
										 * between a starting track and a playing
										 * one
										 */) {
					mSeekBar.setProgress(progress);
				}
				int streamProgress = mSeekBar.getSecondaryProgress();

				// Buffering warning
				if (progress > 0
						&& streamProgress < mSeekBar.getMax() // As we want it to continue to
																// display loading anim for offline
																// elements
						&& streamProgress - progress <= 1500
						&& System.currentTimeMillis() - mLastToastDisplayTs >= 4000) {
					mLastToastDisplayTs = System.currentTimeMillis();

					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							QobuzUtils.showToast(R.string.error_player_network, mContext, Toast.LENGTH_LONG);
						}
					});

				}

				// The timestamp is reset whenever the track is at 0, fully buffered or at least
				// 1500 ms ahead. A toast therefore needs 4000 ms of continuous low buffer and
				// repeats at most every 4000 ms; at exactly 1500 both branches run.
				if (progress == 0
						|| streamProgress >= mSeekBar.getMax() // As we want it to continue to
																// buffer for offline elements
						|| streamProgress - progress >= 1500) {
					mLastToastDisplayTs = System.currentTimeMillis();
				}
			} else {
				// Seeking resets the timer too, so a drag never leads straight to a toast.
				mLastToastDisplayTs = System.currentTimeMillis();
			}

			// The max is set only after the checks above, so they compare against the previous
			// duration.
			mSeekBar.setMax(duration);
			mTrackDuration.setText(QobuzUtils.getTimeFromDuration(getActivity().getApplicationContext(), duration / 1000));
			mTrackCurrentTime.setText(QobuzUtils.getTimeFromDuration(getActivity().getApplicationContext(), progress / 1000));
		}
	}

	/**
	 * isMax fills the secondary progress to the bar's current max; otherwise progress is taken as
	 * a value on the same millisecond scale.
	 */
	@Override
	public void onBufferChange(int progress, boolean isMax) {
		C4MLog.d("DEBUGSEEKBAR", "progress", progress, "isMax", isMax);

		if (isMax) {
			mSeekBar.setSecondaryProgress(mSeekBar.getMax());
		} else {
			mSeekBar.setSecondaryProgress(progress);
		}

	}

	/**
	 * Stopping playback always restores the play button; starting leaves the spinner to
	 * onProgressUpdate.
	 */
	@Override
	public void onPlayStateChange(boolean isPlaying) {
		C4MLog.d("PLAYSTATE", "on play state changed " + isPlaying);

		mIsPlaying = isPlaying;

		mPlayPauseButton.setChecked(mIsPlaying);
		if (!mIsPlaying) {
			mPlayPauseButton.setVisibility(View.VISIBLE);
			mPlayLoadProgress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The footer row asks for confirmation before stopping the player and clearing the list. Other
	 * rows jump playback to the tapped track, or toggle its selection while edit mode is active.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PlayingListTrack currentTrack;
		// The list's own adapter counts the footer, so its last position is the clear cell.
		if (position == mCurrentPlaylist.getAdapter().getCount() - 1) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle(R.string.player_clear_dialog_title);
			alert.setMessage(R.string.player_clear_dialog_message);
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					PlayerService.stopPlayerAndClean(getActivity().getApplicationContext());

					Analytics.getInstance(mContext)
							.sendEvent(IAnalytics.Category.FULL_PLAYER, IAnalytics.Action.RESET, null, null);
				}
			});

			alert.setNegativeButton(android.R.string.cancel, null);

			alert.show();
		} else {
			Cursor trackCursor = (Cursor) mCurrentPlaylist.getAdapter()
					.getItem(position);
			if (trackCursor != null) {
				PlayingListTrack playingListTrack = PlayingListTrack.get(trackCursor, id);

				if (mEditActionMode == null) {
					// Tapping the row that is already playing sends no jump.
					if (playingListTrack != null && playingListTrack.getId() != mPlayingList.currentPlayingListTrackId) {

						Analytics.getInstance(mContext)
								.sendEvent(IAnalytics.Category.FULL_PLAYER, IAnalytics.Action.PLAY, null, null);

						Intent jumpIntent = new Intent(getActivity().getApplicationContext(),
								mPlayerServiceConnection.getPlayerService().getClass());
						jumpIntent.setAction("com.zalnorex.qobuz.player.jump");
						jumpIntent.putExtra("track_id", playingListTrack.getId());
						getActivity().startService(jumpIntent);
					}
				} else {
					currentTrack = PlayingList.getInstance(getActivity().getApplicationContext())
							.getCurrentTrack();
					// The current track can never be selected. Because id is a primitive long,
					// remove(id) boxes it and removes by value, not by index.
					if (currentTrack == null || currentTrack.getId() != id) {
						if (mSelectedIds.contains(id)) {
							mSelectedIds.remove(id);
						} else {
							mSelectedIds.add(id);
						}

						trackListAdapter.notifyDataSetChanged();
					}

					// The title is refreshed even when the tap hit the current track and the
					// selection did not change.
					int checkedItemCount = mSelectedIds.size();
					mEditActionMode.setTitle(getResources().getQuantityString(
							R.plurals.player_nb_track_selected,
							checkedItemCount,
							checkedItemCount));
				}
			}
		}
	}

	/**
	 * Switches the list to multiple choice and starts the action mode with this fragment as
	 * callback. A positive id that is not the current track is preselected, giving a title count
	 * of 1, else 0.
	 */
	private void startEditMode(long id) {
		mCurrentPlaylist.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mEditActionMode = getSherlockActivity().startActionMode(this);
		// Marked visible so onDestroyActionMode's hide call takes effect.
		mActionBarVisible = true;

		// Preselect the given track unless it is the current one
		PlayingListTrack currentTrack = PlayingList.getInstance(getActivity().getApplicationContext())
				.getCurrentTrack();
		int count = 0;
		if (id > 0 && (currentTrack == null || currentTrack.getId() != id)) {
			mSelectedIds.add(id);
			trackListAdapter.notifyDataSetChanged();
			count = 1;
		}
		mEditActionMode.setTitle(getResources().getQuantityString(
				R.plurals.player_nb_track_selected,
				count,
				count));
	}

	/**
	 * View lookups for a current-track cell; each instance stores itself on the cell under
	 * tag_holder.
	 */
	public class CurrentViewHolder {
		ImageView	albumCover;
		TextView	trackTitle;
		TextView	trackSubtitle;
		TextView	trackThird;

		ImageView	favorite;

		IndicatorCorner importIndicator;

		View		sample;

		public CurrentViewHolder(View cell) {
			albumCover = (ImageView) cell.findViewById(R.id.imageView_cover);
			favorite = (ImageView) cell.findViewById(R.id.imageView_favorite);
			trackTitle = (TextView) cell.findViewById(R.id.textView_trackTitle);
			trackSubtitle = (TextView) cell.findViewById(R.id.textView_trackArtist);
			trackThird = (TextView) cell.findViewById(R.id.textView_trackAlbum);
			sample = cell.findViewById(R.id.view_sample);
			importIndicator = (IndicatorCorner) cell.findViewById(R.id.imageView_import_indicator);

			cell.setTag(R.id.tag_holder, this);
		}
	}

	/**
	 * View lookups for a read or unread row. Type 1, read rows, takes the bottom shadow and other
	 * types the top one; getView shows it only on a row next to the current track.
	 */
	public class ViewHolder {
		View				sample;
		ImageView			albumCover;

		View				disabled;
		IndicatorCorner		importIndicator;
		ImageView			favorite;
		TextView			trackTitle;
		TextView			trackSubtitle;
		ImageView			shadow;

		public ViewHolder(View cell, int type) {
			View contextMenuButton = (View) cell.findViewById(R.id.button_context);
			if (contextMenuButton != null) {
				contextMenuButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View cell) {
						// The parameter is the clicked button itself, so the flag and the context
						// menu request are on that button.
						cell.setTag(R.id.tag_context_menu_requested, true);
						cell.showContextMenu();
					}
				});

				// Non-focusable so the button does not take focus from the row and block row
				// clicks.
				contextMenuButton.setFocusable(false);
			}

			albumCover = (ImageView) cell.findViewById(R.id.imageView_cover);
			disabled = (View) cell.findViewById(R.id.view_disabled);
			importIndicator = (IndicatorCorner) cell.findViewById(R.id.imageView_import_indicator);
			favorite = (ImageView) cell.findViewById(R.id.imageView_favorite);
			trackSubtitle = (TextView) cell.findViewById(R.id.textView_subtitle);
			trackTitle = (TextView) cell.findViewById(R.id.textView_title);

			if (type == 1) {
				shadow = (ImageView) cell.findViewById(R.id.imageView_shadow_bottom);
			} else {
				shadow = (ImageView) cell.findViewById(R.id.imageView_shadow_top);
			}

			sample = cell.findViewById(R.id.view_sample);

			cell.setTag(R.id.tag_holder, this);
		}
	}

	@Override
	public void onFileListChange(boolean animate) {
		C4MLog.d("PLAYER", "track list changed");

		trackListAdapter.notifyDataSetChanged();
		refreshPlayerTrackView(animate ? 1 : 0);
	}

	@Override
	public void onQualityFallback(PlayingListTrack failedTrack, ArrayList<String> reasons) {
		// A quality fallback only redraws the player, for example the quality label.
		refreshPlayerTrackView(1);
	}

	/**
	 * Builds up to three pages, for the previous, current and next tracks of PlayingList. A new
	 * instance is made on each setViewPager, so each instance reflects the list at that moment.
	 */
	private final class PlayerPagerAdapter extends PagerAdapter {

		ArrayList<View>		mViews	= new ArrayList<View>(3);
		/**
		 * Page count cached until notifyDataSetChanged clears it; null means not yet computed.
		 */
		Integer				mCount	= null;

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Only views still tracked in mViews match, so once notifyDataSetChanged clears the
			// list the old pages no longer match their objects.
			return mViews.contains(view) && (view == object);
		}

		@Override
		public int getCount() {
			if (mCount == null) {
				PlayingList playingList = PlayingList.getInstance(mContext);
				int currentTrackIndex = playingList.getCurrentIndex();
				int count = playingList.getTrackCount();

				// One track gives one page, either end of the list gives two pages, and any other
				// position gives three. E.g. with 5 tracks, index 0 or 4 gives 2 and index 2 gives
				// 3.
				if (count == 1) {
					mCount = 1;
				} else if ((currentTrackIndex == 0) || (currentTrackIndex == count - 1)) {
					mCount = 2;
				} else {
					mCount = 3;
				}
			}

			return mCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			C4MLog.d("PLAYER", "pager instantiate item " + position + " : " + container.getId());

			PlayingList playingList = PlayingList.getInstance(mContext);

			int currentTrackIndex = playingList.getCurrentIndex();
			int count = playingList.getTrackCount();

			PlayingListTrack pt = null;

			switch (getCount()) {
				case 1:
					pt = playingList.getCurrentTrack();
					C4MLog.d("PLAYER", "-- current track " + pt);
					break;
				case 2:
					// With two pages the current track is at position 0 when it is first and at
					// position 1 when it is last. E.g. index 4 of 5: position 1 is current,
					// position 0 is previous since 0 < 4; index 0: position 1 is next.
					if (position == currentTrackIndex
							|| (currentTrackIndex == count - 1
									&& position == 1)) {
						// Affiche piste active si :
						// Case automatique
						// ou si en queue de liste
						pt = playingList.getCurrentTrack();
						C4MLog.d("PLAYER", "-- current track " + pt);
					} else {
						// si piste precedente
						if (position < currentTrackIndex) {
							pt = playingList.getPreviousTrack();
							C4MLog.d("PLAYER", "-- previous track " + pt);
						}

						// si piste suivante
						else {
							pt = playingList.getNextTrack();
							C4MLog.d("PLAYER", "-- next track " + pt);
						}
					}

					break;
				case 3:
					switch (position) {
						case 0:
							pt = playingList.getPreviousTrack();
							C4MLog.d("PLAYER", "-- previous track " + pt);
							break;
						case 1:
							pt = playingList.getCurrentTrack();
							C4MLog.d("PLAYER", "-- current track " + pt);
							break;
						case 2:
							pt = playingList.getNextTrack();
							C4MLog.d("PLAYER", "-- next track " + pt);
							break;
					}
					break;
			}

			View child = getActivity().getLayoutInflater().inflate(
					R.layout.view_switcher,
					null);

			// The page is filled before being added, and setPrimaryItem fills it again when it
			// becomes the shown page.
			configurePlayerTrackView(child, pt);

			container.addView(child);
			// The entry is kept under tag_item so setPrimaryItem can redraw the page without
			// working out its position again.
			child.setTag(R.id.tag_item, pt);
			mViews.add(child);
			return child;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			C4MLog.d("PLAYER", "pager primary item " + position);
			View v = (View) object;
			PlayingListTrack pt = (PlayingListTrack) v.getTag(R.id.tag_item);
			configurePlayerTrackView(v, pt);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			C4MLog.d("PLAYER",
					"pager destroy item " + position + " : " + container.getId() + " => " + container.getChildCount());
			container.removeView((View) object);
			mViews.remove(object);
		}

		/**
		 * Drops the cached count and the tracked views, so the next getCount reads PlayingList
		 * again.
		 */
		@Override
		public void notifyDataSetChanged() {
			mCount = null;
			mViews.clear();
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Rows are sorted by read position, matching the readPosition comparisons in getItemViewType
	 * and the scroll listener.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		C4MLog.d("onCreateLoader", "create loader");
		CursorLoader cl = new CursorLoader(getActivity().getApplicationContext());
		cl.setUri(QobuzContent.PlayinglistTrack.CONTENT_URI);
		cl.setProjection(QobuzContent.PlayinglistTrack.PROJECTION);
		cl.setSortOrder(QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName());

		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		C4MLog.d("onLoadFinished", data.getCount());
		// Cached PlayingListTrack entities are dropped before the new cursor goes in, so row
		// lookups during binding are not served from entries built on the previous load.
		EntityCache.clearCache(PlayingListTrack.class);
		trackListAdapter.changeCursor(data);
		PlayingListTrack playingListTrack = mPlayingList.getCurrentTrack();
		setHeader(playingListTrack);
		updateTrackCount(mContext);

		refreshPlayerTrackView(0);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		C4MLog.d("DEBUG", "reset");
	}

	/**
	 * Binding with BIND_AUTO_CREATE starts the service if needed; onServiceConnected follows once
	 * the connection is up.
	 */
	@Override
	public void onStart() {
		C4MLog.d("PLAYER", "onstart");
		getActivity().bindService(
				new Intent(getActivity().getApplicationContext(), PlayerService.class),
				mPlayerServiceConnection,
				Context.BIND_AUTO_CREATE);

		super.onStart();
	}

	/**
	 * Stops listening for player and playing-list events, then unbinds, so no callback reaches
	 * this fragment while it is stopped.
	 */
	@Override
	public void onStop() {

		super.onStop();

		if (mPlayerServiceConnection != null) {
			PlayerService playerService = mPlayerServiceConnection.getPlayerService();
			if (playerService != null) {
				playerService.removePlayerListener(this);
			}
			PlayingList.getInstance(getActivity().getApplicationContext())
					.removeListener(this);
		}

		// Unbinds only when bound, because unbinding a connection that is not registered throws.
		if (mPlayerServiceConnection.isBound()) {
			getActivity().unbindService(mPlayerServiceConnection);
		}
	}

	@Override
	public void onServiceStop() {
		mPlayPauseButton.setChecked(false);
	}

	@Override
	public void onClick(View v) {}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.edit_mode_playinglist, menu);
		return true;
	}

	/**
	 * false tells the framework the menu was not changed.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_remove_from_playinglist:
				// The current track is never removed
				PlayingListTrack playingListTrack = mPlayingList.getCurrentTrack();
				if (playingListTrack != null) {
					// If the selection held only the current track, this leaves it empty and
					// nothing is deleted.
					boolean removed = mSelectedIds.remove(playingListTrack.getId());
					C4MLog.d("DEBUG", "removed", playingListTrack.getId(), removed);
				}
				if (mSelectedIds.size() > 0) {

					Analytics.getInstance(mContext)
							.sendEvent(IAnalytics.Category.FULL_PLAYER, IAnalytics.Action.REMOVE, null, null);
					mPlayingList.deleteTracks(mSelectedIds);
				}

				// Finishing runs onDestroyActionMode, which clears the selection and the row
				// checks.
				mode.finish();
				trackListAdapter.notifyDataSetChanged();

				break;
		}
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clearing this first makes later row taps jump playback again instead of toggling
		// selection.
		mEditActionMode = null;

		setActionBarVisibility(false);

		mSelectedIds.clear();
		if (getListView() != null) {
			int nbItem = getListView().getCount();
			// Every row, footer included, is unchecked before the choice mode is switched off.
			for (int i = 0; i < nbItem; i++) {
				((ListView) getListView()).setItemChecked(i, false);
			}
		}

		mCurrentPlaylist.setChoiceMode(ListView.CHOICE_MODE_NONE);

		trackListAdapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing when the drawer is already open; close mirrors this for the closed state.
	 */
	public void open(boolean animate) {
		if (!mSlidingDrawer.isOpened()) {
			if (animate) {
				mSlidingDrawer.animateOpen();
			} else {
				mSlidingDrawer.open();
			}
		}
	}

	public void close(boolean animate) {
		if (mSlidingDrawer.isOpened()) {
			if (animate) {
				mSlidingDrawer.animateClose();
			} else {
				mSlidingDrawer.close();
			}
		}
	}

	public boolean isOpen() {
		return mSlidingDrawer.isOpened();
	}

	/**
	 * Pinned cells and the current-context button get the current track's menu, plus an analytics
	 * event when one exists. List rows get the menu of the tapped row, read through
	 * AdapterContextMenuInfo.
	 */
	@Override
	public void onCreateContextMenu(IconContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Cursor trackCursor = null;
		PlayingListTrack playingListTrack;

		if (v.getId() == R.id.button_context_current
				|| v.getId() == R.id.current_bottom
				|| v.getId() == R.id.current_top) {
			/* CURRENT CONTEXT MENU */

			playingListTrack = PlayingList.getInstance(getActivity().getApplicationContext())
					.getCurrentTrack();
			if (playingListTrack != null) {
				playingListTrack.buildContextMenu(getActivity(), menu);

				Analytics.getInstance(mContext)
						.sendEvent(IAnalytics.Category.MINI_PLAYER,
								IAnalytics.Action.MENU,
								"open",
								null);
			}
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			trackCursor = (Cursor) mCurrentPlaylist.getAdapter()
					.getItem(info.position);
			if (trackCursor != null) {
				playingListTrack = PlayingListTrack.get(trackCursor, info.id);

				Context context = getActivity().getApplicationContext();

				if (playingListTrack != null) {
					playingListTrack.buildContextMenu(context, menu);
				}
			}
		}
	}

	/**
	 * Runs the entry's own action first, then sends analytics under the mini player category when
	 * the entry is the current track and the full player category otherwise. Share, add to
	 * playlist and more information return true here; the other items fall through to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item, Object info) {
		if (info instanceof HasContextMenu) {
			Context context = getActivity().getApplicationContext();
			((HasContextMenu) info).executeContextMenuAction(context, item);
			PlayingListTrack currentTrack = PlayingList.getInstance(getActivity().getApplicationContext())
					.getCurrentTrack();
			PlayingListTrack playingListTrack = (PlayingListTrack) info;

			Analytics analytics = Analytics.getInstance(mContext);
			IAnalytics.Category category = currentTrack.getId() == playingListTrack.getId()
					? IAnalytics.Category.MINI_PLAYER : IAnalytics.Category.FULL_PLAYER;

			switch (item.getItemId()) {
				case R.id.menu_import:
					FileFormat fileFormat = QobuzPreferences.getInstance(mContext)
							.getDownloadFileFormat();
					// The import quality comes from the download format setting, not from the
					// track.
					Analytics.TrackQuality trackQuality = fileFormat == FileFormat.FLAC
							? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3;
					analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, trackQuality);
					analytics.sendEvent(category, IAnalytics.Action.IMPORT, null, null);
					break;
				case R.id.menu_unimport:
					Track track = ((PlayingListTrack) info).getTrack(mContext);
					// For unimport the quality comes from the track itself: lossless counts as
					// FLAC, anything else as MP3.
					trackQuality = track.isLossless() ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3;
					analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, trackQuality);
					analytics.sendEvent(category, IAnalytics.Action.UNIMPORT, null, null);
					break;
				case R.id.menu_share:
					track = playingListTrack.getTrack(context);
					track.share(getActivity());
					return true;
				case R.id.menu_add_to_favorite:
					analytics.sendEvent(category, IAnalytics.Action.FAVORITE, "add", null);
					break;
				case R.id.menu_remove_from_favorite:
					analytics.sendEvent(category, IAnalytics.Action.FAVORITE, "remove", null);
					break;
				case R.id.menu_add_to_playlist:
					track = playingListTrack.getTrack(context);
					track.addToPlaylist(getActivity());
					analytics.sendEvent(category, IAnalytics.Action.ADD_TO_PLAYER, null, null);
					return true;
				case R.id.menu_more_information:
					analytics.sendEvent(category, IAnalytics.Action.SEE_DETAILS, null, null);

					Integer position = null;
					track = playingListTrack.getTrack(context);

					// The position passed on is the album track number for album context, the
					// playlist position for playlist context and null otherwise.
					if (playingListTrack.mContext == PlayingListContext.ALBUM) {
						position = track.trackNumber;
					} else if (playingListTrack.mContext == PlayingListContext.PLAYLIST) {
						PlaylistTrack playlistTrack = PlaylistTrack.get(mContext, playingListTrack.playlistTrackId);
						position = playlistTrack.position;
					}

					track.moreInformation(getActivity(), position);
					return true;
			}
		}
		return super.onContextItemSelected(item, info);
	}

	/**
	 * Rebinds the list and both pinned cells from the current track, hiding the cells when there
	 * is none.
	 */
	@Override
	public void refresh(boolean userAction) {
		trackListAdapter.notifyDataSetChanged();
		PlayingListTrack playingListTrack = PlayingList.getInstance(mContext).getCurrentTrack();
		if (playingListTrack != null) {
			Track track = playingListTrack.getTrack(mContext);
			configureCurrentTrackCell(mCurrentBottom, track);
			configureCurrentTrackCell(mCurrentTop, track);
		} else {
			configureCurrentTrackCell(mCurrentBottom, null);
			configureCurrentTrackCell(mCurrentTop, null);
		}
	}

	/**
	 * While online, up to two play commands are resent through the service; the counter resets on
	 * the next track change.
	 */
	@Override
	public void onPlayError() {
		if (getActivity() != null && !mErrorDisplayed) {
			boolean showDialog = false;
			AlertDialog dialog = null;
			// Retry playing a couple of times while online
			if (mRetries < 2 && ConnectionUtils.isOnline(mContext)) {
				Intent playIntent = new Intent(getActivity().getApplicationContext(),
						mPlayerServiceConnection.getPlayerService().getClass());
				playIntent.setAction("com.zalnorex.qobuz.player.play");
				getActivity().startService(playIntent);
				mRetries++;
			}
			if (showDialog) {
				dialog.show();
				mPlayPauseButton.setVisibility(View.VISIBLE);
				mPlayLoadProgress.setVisibility(View.INVISIBLE);
				mErrorDisplayed = true;
			}
		}
	}

	/**
	 * Cursor adapter over the playing list with three row layouts: current, read and unread,
	 * chosen from each row's read position against the current track.
	 */
	private class PlayingListAdapter extends SimpleCursorAdapter {

		static final int	TYPE_CURRENT	= 0;
		static final int	TYPE_READ		= 1;
		static final int	TYPE_UNREAD		= 2;

		private LayoutInflater		mInflater		= null;

		/**
		 * No columns are mapped, and getView binds every field itself. The cursor arrives later
		 * through changeCursor in onLoadFinished.
		 */
		public PlayingListAdapter() {
			super(
					getActivity(),
					R.layout.cell_tracklist,
					null, /* Cursor */
					new String[0], /* Colonnes */
					new int[0], /* Pour chaque colonne un item */
					0);
		}

		@Override
		public int getItemViewType(int position) {
			int type;

			PlayingListTrack track = PlayingListTrack.get((Cursor) getItem(position), getItemId(position));
			PlayingListTrack currentTrack = PlayingList.getInstance(mContext).getCurrentTrack();

			if (currentTrack == null) {
				type = TYPE_UNREAD;
			} else if (track.readPosition.longValue() == currentTrack.readPosition.longValue()) {
				type = TYPE_CURRENT;
			} else if (track.readPosition < currentTrack.readPosition) {
				type = TYPE_READ;
			} else {
				type = TYPE_UNREAD;
			}

			return type;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the three TYPE constants, 0 to 2.
			return 3;
		}

		@Override
		public View getView(int position, View cellView, ViewGroup parent) {
			Integer type = getItemViewType(position);

			View convertView = cellView;

			// A recycled view is reused only when its stored type matches. The boxed types 0 to 2
			// come from Integer's cache, so the reference comparison holds for equal values.
			if (convertView == null || convertView.getTag(R.id.tag_type) != type) {
				convertView = inflateCell(position, parent, type);
				convertView.setTag(R.id.tag_type, type);
			}

			PlayingListTrack playingListTrack = PlayingListTrack.get((Cursor) getItem(position), getItemId(position));
			Track track = playingListTrack.getTrack(mContext);

			if (track != null) {

				if (type == TYPE_CURRENT) {
					configureCurrentTrackCell(convertView, track);
				} else {
					// Recycled rows keep their checked state, so it is synced with mSelectedIds on
					// every bind.
					if (convertView instanceof CheckableFrameLayout) {
						CheckableFrameLayout cv = (CheckableFrameLayout) convertView;
						if (cv.isChecked() && !mSelectedIds.contains(playingListTrack.getId())) {
							cv.setChecked(false);
						} else if (!cv.isChecked() && mSelectedIds.contains(playingListTrack.getId())) {
							cv.setChecked(true);
						}
					}

					ViewHolder holder = (ViewHolder) convertView.getTag(R.id.tag_holder);

					// In locale-only mode a row stays enabled only when its flag has a bit of mask
					// 0x60 set; otherwise it is greyed out.
					Boolean isEnabled = !QobuzState.getInstance().isLocaleOnly(mContext)
							|| (track.flag & 0x60) != 0;

					holder.disabled.setVisibility(isEnabled ? View.INVISIBLE : View.VISIBLE);
					if (isEnabled) {
						holder.trackTitle.setTextColor(getResources().getColor(R.color.gray_dark));
					} else {
						holder.trackTitle.setTextColor(getResources().getColor(R.color.gray_light));
					}

					// A read row looks at the row below and an unread row at the row above, and
					// the shadow shows when that neighbour is current. E.g. with the current track
					// at 5, row 4 gets a bottom shadow and row 6 a top one.
					int nextType = -1;
					if (type == TYPE_READ) {
						if (position + 1 < getCount()) {
							nextType = getItemViewType(position + 1);
						}
					} else if (position - 1 != -1) {
						nextType = getItemViewType(position - 1);
					}

					if (nextType == TYPE_CURRENT) {
						holder.shadow.setVisibility(View.VISIBLE);
					} else {
						holder.shadow.setVisibility(View.INVISIBLE);
					}

					holder.trackTitle.setText(getString(R.string.tracks_title, track.title));

					Album album = track.getAlbum(getActivity().getApplicationContext());

					if (album != null) {
						ImageLoader.getInstance().displayImage(album.thumbnailUrl, holder.albumCover);
					} else {
						holder.albumCover.setImageResource(R.drawable.cover_album_empty);
					}

					if (holder.favorite != null) holder.favorite.setVisibility(track.isFavorite() ? View.VISIBLE : View.INVISIBLE);

					Artist artist = track.getArtist(getActivity().getApplicationContext());

					// The subtitle is album and artist when both are non-empty, else whichever one
					// exists, else empty.
					if (album != null && !TextUtils.isEmpty(album.title)) {
						if (artist != null && !TextUtils.isEmpty(artist.name)) {
							holder.trackSubtitle.setText(
									getString(
											R.string.album_and_artist,
											album.title,
											artist.name));

						} else {
							holder.trackSubtitle.setText(album.title);
						}
					} else {
						if (artist != null && !TextUtils.isEmpty(artist.name)) {
							holder.trackSubtitle.setText(artist.name);
						} else {
							holder.trackSubtitle.setText("");
						}
					}

					holder.sample.setVisibility(track.isSample(mContext) ? View.VISIBLE : View.GONE);

					holder.importIndicator.setState(
							track.getImportState(mContext),
							track.isLossless());
				}

				// Only rows whose track loads get an id tag; the current-type row also has it set
				// in configureCurrentTrackCell.
				convertView.setTag(R.id.tag_item_id, track.getId());
			}

			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		/**
		 * Inflates the layout for the row type and attaches its holder through the tag. The
		 * inflater is fetched once and reused.
		 */
		private View inflateCell(int position, ViewGroup parent, int type) {
			if (mInflater == null) {
				mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			int layoutResource;
			View v;
			switch (type) {
				case TYPE_CURRENT:
					layoutResource = R.layout.cell_tracklist_current;

					v = mInflater.inflate(layoutResource, parent, false);

					new CurrentViewHolder(v);
					break;
				case TYPE_READ:
					layoutResource = R.layout.cell_tracklist_read;

					v = mInflater.inflate(layoutResource, parent, false);

					new ViewHolder(v, TYPE_READ);
					break;
				// Any unknown type gets the unread layout.
				default:
				case TYPE_UNREAD:
					layoutResource = R.layout.cell_tracklist_unread;

					v = mInflater.inflate(layoutResource, parent, false);

					new ViewHolder(v, TYPE_UNREAD);
					break;
			}

			return v;
		}
	}

	public class TrackHolder {
		TextView	trackTitle;
		TextView	trackArtist;
		TextView	trackAlbum;
		View		sample;
	}
}
