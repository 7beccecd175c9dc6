/*
 * Runs the app's navigation: a menu (drawer on phones, side pane on tablets), a root screen chosen
 * from it, detail screens stacked above, and a player panel. Callers in other activities go
 * through the static show methods, which pack a fragment name, arguments and menu id into an
 * intent; onCreate and onNewIntent pass it to handleIntent, which leads to showMenuEntry or
 * showScreen. mMenuId records the current root entry and is kept across recreation in the saved
 * state. sShown holds the resumed instance so that askForReplace can show its question when it is
 * given a non-activity context. The title and options menu are rebuilt from the two containers
 * read by getScreens.
 */
package com.zalnorex.qobuz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListAdapter;

import java.util.Arrays;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalnorex.menu.MenuInterface;
import com.zalnorex.menu.MenuSmartphone;
import com.zalnorex.menu.MenuTablet;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Playlist;
import com.zalnorex.qobuz.download.ImportService;
import com.zalnorex.qobuz.fragments.AlbumDetailsFragment;
import com.zalnorex.qobuz.fragments.ArticleFragment;
import com.zalnorex.qobuz.fragments.ArtistDetailsFragment;
import com.zalnorex.qobuz.fragments.DiscographyContentFragment;
import com.zalnorex.qobuz.fragments.DiscographyFragment;
import com.zalnorex.qobuz.fragments.DiscoverFragment;
import com.zalnorex.qobuz.fragments.FavoritesFragment;
import com.zalnorex.qobuz.fragments.HifiMagazineFragment;
import com.zalnorex.qobuz.fragments.ImportsFragment;
import com.zalnorex.qobuz.fragments.LocalFragment;
import com.zalnorex.qobuz.fragments.MagazineFragment;
import com.zalnorex.qobuz.fragments.MenuFragment;
import com.zalnorex.qobuz.fragments.PlayListTracksEditFragment;
import com.zalnorex.qobuz.fragments.PlayerFragment;
import com.zalnorex.qobuz.fragments.PlaylistTracksFragment;
import com.zalnorex.qobuz.fragments.PlaylistsFragment;
import com.zalnorex.qobuz.fragments.PurchasesFragment;
import com.zalnorex.qobuz.fragments.RefreshTitle;
import com.zalnorex.qobuz.fragments.SearchFragment;
import com.zalnorex.qobuz.fragments.SearchHistoryFragment;
import com.zalnorex.qobuz.fragments.SimilarArtistsFragment;
import com.zalnorex.qobuz.fragments.UniverseFragment;
import com.zalnorex.qobuz.interfaces.HasSpecificMenu;
import com.zalnorex.qobuz.interfaces.RefreshInterface;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.player.PlayingList;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.ConnectionUtils;

/**
 * Main screen: the menu (drawer on phones, side pane on tablets), the screen chosen in it, the
 * detail screens stacked above it and the player. Other screens reach it through the static
 * show methods, which work from any activity.
 */
public class MainActivity extends AbstractBaseActivity implements MenuFragment.OnMenuActionListener {

	/**
	 * Actions read by handleIntent; choosesMenuEntry also treats the two download and import
	 * actions as choosing a root, so onCreate skips the Discover default for them.
	 */
	private static final String ACTION_PLAYER = "com.zalnorex.qobuz.ACTION_PLAYER";
	private static final String ACTION_CURRENT_DOWNLOADS = "com.zalnorex.qobuz.ACTION_CURRENT_DOWNLOADS";
	private static final String ACTION_IMPORTED_MUSIC = "com.zalnorex.qobuz.ACTION_IMPORTED_MUSIC";

	/**
	 * Keys written by show and selectMenuEntry and read by handleIntent; EXTRA_MENU_ID is also the
	 * key of mMenuId in the saved state.
	 */
	private static final String EXTRA_FRAGMENT = "fragment";
	private static final String EXTRA_ARGUMENTS = "arguments";
	private static final String EXTRA_MENU_ID = "menuId";

	/** The main screen while it is in front. */
	private static MainActivity sShown;

	/**
	 * Created in onCreate; every navigation through showScreen or showMenuEntry closes it.
	 */
	private MenuInterface mMenu;
	private MenuFragment mMenuFragment;
	private PlayerFragment mPlayerFragment;
	/**
	 * Decides where a root goes: fragment_container on tablets, beside the details, or
	 * fragment_container_stack on phones, where a pushed detail replaces the root until back is
	 * pressed.
	 */
	private boolean mDualPane;
	/**
	 * Compared in onItemClick, so choosing the current entry again reloads it instead of
	 * rebuilding it.
	 */
	private int mMenuId = MenuFragment.NONE;

	@Override
	protected int getContentView() {
		// The menu sets the content view itself.
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDualPane = Configuration.isDualPane(this);
		// The menu must exist before the findViewById and fragment lookups below, because it sets
		// the content view they search.
		mMenu = mDualPane ? MenuTablet.createMenu(this) : MenuSmartphone.createMenu(this);
		// On phones the home button toggles the drawer in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(!mDualPane);
		if (mDualPane) {
			// The menu entry's screen stays beside its details.
			findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		mMenuFragment = (MenuFragment) fragmentManager.findFragmentById(R.id.fragment_menu);
		mMenuFragment.setOnItemClickListener(this);
		mPlayerFragment = (PlayerFragment) fragmentManager.findFragmentById(R.id.fragment_player);
		// Popping a detail screen changes which fragment is on top, so the title is worked out
		// again; pushes refresh it from showScreen.
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				refreshTitle();
			}
		});

		// After a restore the FragmentManager brings the screens back itself, so only mMenuId is
		// read back and the intent is not handled again.
		if (savedInstanceState == null) {
			// Example: showAlbumDetails from another activity sends EXTRA_MENU_ID = NONE, so
			// choosesMenuEntry is false, Discover becomes the root, and handleIntent below then
			// pushes the album details above it. A launcher intent carries no extra and only
			// Discover shows.
			if (!choosesMenuEntry(getIntent())) {
				// A screen asked for from elsewhere opens above Discover.
				showMenuEntry(MenuFragment.DISCOVER, null);
			}
			// Runs after the Discover root is set, so a requested detail screen lands on top of
			// it.
			handleIntent(getIntent());
			// The tutorial clears this flag when it is shown.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isFirst", true)) {
				// The flag defaults to true, so the tutorial opens on a first launch until it
				// clears the flag.
				startActivity(new Intent(this, TutorialActivity.class));
			}
		} else {
			mMenuId = savedInstanceState.getInt(EXTRA_MENU_ID, MenuFragment.NONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set only between onResume and onPause, so askForReplace finds a dialog host only while
		// this screen is in front.
		sShown = this;
	}

	@Override
	protected void onPause() {
		sShown = null;
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_MENU_ID, mMenuId);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The show methods use CLEAR_TOP and SINGLE_TOP, so a running instance receives its
		// requests here; setIntent keeps getIntent in step with the latest one.
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private static boolean choosesMenuEntry(Intent intent) {
		// True when the intent itself sets the root, either by one of the two actions or by a menu
		// id other than NONE.
		return ACTION_CURRENT_DOWNLOADS.equals(intent.getAction()) || ACTION_IMPORTED_MUSIC.equals(intent.getAction())
				|| intent.getIntExtra(EXTRA_MENU_ID, MenuFragment.NONE) != MenuFragment.NONE;
	}

	/**
	 * The screens that the static show methods open from other activities.
	 */
	private static boolean isScreen(String fragmentName) {
		// Fragments pushed on top of the root. Any other name, including the null sent by
		// selectMenuEntry, which puts no fragment extra, falls through to showMenuEntry.
		return Arrays.asList(AlbumDetailsFragment.class.getName(), ArticleFragment.class.getName(),
				ArtistDetailsFragment.class.getName(), DiscographyFragment.class.getName(),
				SimilarArtistsFragment.class.getName(), PlaylistTracksFragment.class.getName(),
				PlayListTracksEditFragment.class.getName(), LocalFragment.class.getName(),
				SearchHistoryFragment.class.getName(), SearchFragment.class.getName()).contains(fragmentName);
	}

	/**
	 * Opens the screen an intent asks for.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_PLAYER.equals(action)) {
			// Only the player panel opens; the screens behind it stay as they are.
			mPlayerFragment.open(false);
		} else if (ACTION_CURRENT_DOWNLOADS.equals(action)) {
			// Both the downloads and the imported music become roots under the IMPORTED entry, so
			// the menu marks that entry.
			showScreen(ImportsFragment.class.getName(), null, MenuFragment.IMPORTED);
		} else if (ACTION_IMPORTED_MUSIC.equals(action)) {
			showScreen(LocalFragment.class.getName(), null, MenuFragment.IMPORTED);
		} else if (Intent.ACTION_SEARCH.equals(action)) {
			Bundle args = new Bundle();
			args.putString(SearchFragment.ARG_QUERY, intent.getStringExtra(SearchManager.QUERY));
			// A search is pushed above the current root rather than replacing it.
			showScreen(SearchFragment.class.getName(), args, MenuFragment.NONE);
		} else if (intent.hasExtra(EXTRA_MENU_ID)) {
			// With NONE and a name outside isScreen, showMenuEntry reaches its default case and
			// nothing opens.
			int menuId = intent.getIntExtra(EXTRA_MENU_ID, MenuFragment.NONE);
			Bundle args = intent.getBundleExtra(EXTRA_ARGUMENTS);
			String fragmentName = intent.getStringExtra(EXTRA_FRAGMENT);
			if (isScreen(fragmentName)) {
				showScreen(fragmentName, args, menuId);
			} else {
				showMenuEntry(menuId, args);
			}
		}
	}

	@Override
	public void onItemClick(int itemId, Bundle outData, boolean recheck) {
		// Only a recheck of the entry already shown reloads it; any other click, even on the same
		// id without recheck, rebuilds the root.
		if (recheck && itemId == mMenuId) {
			// Choosing the current entry again reloads it.
			mMenu.closeMenu(true);
			// Refreshes both containers with reload set, then the title.
			refreshFragments(true, false);
		} else {
			showMenuEntry(itemId, outData);
		}
	}

	@Override
	public void onScrollChanged() {
	}

	/**
	 * Opens the screen of a menu entry (the MenuFragment ids) as the root of the stack.
	 */
	private void showMenuEntry(int menuId, Bundle extras) {
		String fragment = null;
		switch (menuId) {
			case MenuFragment.FAVORITES:
				fragment = FavoritesFragment.class.getName();
				break;
			case MenuFragment.PLAYLISTS:
				fragment = PlaylistsFragment.class.getName();
				break;
			case MenuFragment.PURCHASE:
				fragment = PurchasesFragment.class.getName();
				break;
			case MenuFragment.IMPORTED:
				// The service is null when not bound, which leads to the imported music screen.
				ImportService importService = getImportServiceConnection().getImportService();
				// Running imports are shown first; that screen moves on to the imported music.
				fragment = importService != null && (importService.isImporting() || importService.isPreparing())
						? ImportsFragment.class.getName() : LocalFragment.class.getName();
				break;
			case MenuFragment.PLAYINGLIST:
				// The player and the settings do not change the root, so mMenuId and the checked
				// entry stay as they were.
				mMenu.closeMenu(true);
				mPlayerFragment.open(true);
				return;
			case MenuFragment.DISCOVER:
				fragment = DiscoverFragment.class.getName();
				break;
			case MenuFragment.MAGAZINE:
				fragment = MagazineFragment.class.getName();
				break;
			case MenuFragment.HIFI_MAGAZINE:
				fragment = HifiMagazineFragment.class.getName();
				break;
			case MenuFragment.PARAMETERS:
				mMenu.closeMenu(true);
				startActivity(new Intent(this, PreferencesActivity.class));
				return;
			case MenuFragment.QOBUZ_UNIVERSE:
				fragment = UniverseFragment.class.getName();
				break;
			default:
				// Unknown ids, NONE among them, leave every screen as it is.
				return;
		}
		// Passing the menu id makes showScreen install the fragment as a root.
		showScreen(fragment, extras, menuId);
	}

	/**
	 * Shows a fragment: a menu entry's screen replaces the whole stack, any other screen is put on
	 * top of it (in the detail pane on tablets).
	 */
	private void showScreen(String fragmentName, Bundle args, int menuId) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// args may be null; the fragment then gets no arguments.
		Fragment fragment = Fragment.instantiate(this, fragmentName, args);
		// A root commits normally; a pushed screen commits allowing state loss, so a push arriving
		// after the state was saved is applied instead of throwing IllegalStateException.
		if (menuId != MenuFragment.NONE) {
			// Pops every back-stack entry at once, so details pushed earlier are gone before the
			// new root is added.
			fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// On tablets a detail still shown in the stack container after the pop is removed, so
			// the new root does not appear beside stale details.
			if (mDualPane) {
				Fragment details = fragmentManager.findFragmentById(R.id.fragment_container_stack);
				if (details != null) {
					fragmentManager.beginTransaction().remove(details).commit();
				}
			}
			// On phones the root shares the stack container with the details it will later be
			// covered by.
			fragmentManager.beginTransaction()
					.replace(mDualPane ? R.id.fragment_container : R.id.fragment_container_stack, fragment)
					.commit();
			mMenuId = menuId;
			// Marks the menu row of the new root.
			checkMenuEntry(menuId);
		} else {
			// Lists open their first row's details on tablets while their data loads.
			fragmentManager.beginTransaction().replace(R.id.fragment_container_stack, fragment)
					.addToBackStack(null).commitAllowingStateLoss();
		}
		// Any navigation hides the menu and the player panel so the new screen is visible.
		mMenu.closeMenu(true);
		mPlayerFragment.close(true);
		// The transaction runs after the caller returns, as callers expect (some still use their
		// activity afterwards); the title follows the screen it brings.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				refreshTitle();
			}
		});
	}

	/**
	 * Finds the row by item id and checks it by position; example: an IMPORTED row at position 3
	 * gives checkItem(3). Nothing is checked while the menu has no adapter or no row matches.
	 */
	private void checkMenuEntry(int menuId) {
		ListAdapter adapter = mMenuFragment.getListAdapter();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItemId(i) == menuId) {
					mMenuFragment.checkItem(i);
					return;
				}
			}
		}
	}

	/**
	 * The fragments on screen: the menu entry's screen, then the one on top of it.
	 */
	private Fragment[] getScreens() {
		// Root container first, stack second; either may be null, for instance fragment_container
		// on phones, and every caller skips nulls.
		FragmentManager fragmentManager = getSupportFragmentManager();
		return new Fragment[] { fragmentManager.findFragmentById(R.id.fragment_container),
				fragmentManager.findFragmentById(R.id.fragment_container_stack) };
	}

	/**
	 * @param reload     passed to the screens' refresh
	 * @param titlesOnly only the action bar's title and subtitle are refreshed
	 */
	public void refreshFragments(boolean reload, boolean titlesOnly) {
		if (!titlesOnly) {
			for (Fragment fragment : getScreens()) {
				// Only added screens that implement RefreshInterface refresh; reload is passed
				// through.
				if (fragment instanceof RefreshInterface && fragment.isAdded()) {
					((RefreshInterface) fragment).refresh(reload);
				}
			}
		}
		refreshTitle();
	}

	private void refreshTitle() {
		// The last added screen wins. Example: on a tablet with Favorites as root and album
		// details pushed, the title comes from the album details.
		Fragment top = null;
		for (Fragment fragment : getScreens()) {
			if (fragment != null && fragment.isAdded()) {
				top = fragment;
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (top instanceof RefreshTitle) {
			actionBar.setTitle(((RefreshTitle) top).getTitle(this));
			actionBar.setSubtitle(((RefreshTitle) top).getSubtitle(this));
		} else {
			// With no titled screen on top, the app name shows with no subtitle.
			actionBar.setTitle(R.string.app_name);
			actionBar.setSubtitle(null);
		}
		// Rebuilds the options menu so the screen now on top can set its items.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void configureOfflineMode(Context context) {
		super.configureOfflineMode(context);
		if (mMenuFragment != null) {
			// The menu switches to its offline state when there is no connection or the offline
			// mode preference is on.
			mMenuFragment.changeState(!ConnectionUtils.isOnline(this)
					|| QobuzPreferences.getInstance(this).isOfflineMode());
		}
	}

	/**
	 * Rebuilt on each invalidation from refreshTitle; the filter item is added hidden first, so a
	 * screen's configureMenu already finds it in the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Hidden unless a screen shows it.
		menu.add(Menu.NONE, R.id.menu_filter, Menu.NONE, R.string.menu_filter)
				.setIcon(R.drawable.icon_search_filter)
				.setVisible(false)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Both the root and the pushed screen may add items.
		for (Fragment fragment : getScreens()) {
			if (fragment instanceof HasSpecificMenu && fragment.isAdded()) {
				((HasSpecificMenu) fragment).configureMenu(this, getSupportMenuInflater(), menu);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles the menu instead of going up.
		if (item.getItemId() == android.R.id.home) {
			if (mMenu.isMenuVisible()) {
				mMenu.closeMenu(true);
			} else {
				mMenu.openMenu(true);
			}
			return true;
		}
		// The root is asked first; the first screen whose doMenuAction returns true consumes the
		// item.
		for (Fragment fragment : getScreens()) {
			if (fragment instanceof HasSpecificMenu && fragment.isAdded()
					&& ((HasSpecificMenu) fragment).doMenuAction(item.getItemId())) {
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back closes the player panel first, then the menu, and only then pops the stack or
		// leaves.
		if (mPlayerFragment.isOpen()) {
			mPlayerFragment.close(true);
		} else if (mMenu.isMenuVisible()) {
			mMenu.closeMenu(true);
		} else {
			super.onBackPressed();
		}
	}

	// /////////////////////////////////// //
	// 			Navigation	 	  //
	// /////////////////////////////////// //

	/**
	 * Shows a screen in the main activity, starting it when the caller is another activity.
	 */
	private static void show(Activity activity, String fragmentName, Bundle args, int menuId) {
		// From this activity the screen opens at once; elsewhere an intent carries the request.
		if (activity instanceof MainActivity) {
			((MainActivity) activity).showScreen(fragmentName, args, menuId);
		} else {
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra(EXTRA_FRAGMENT, fragmentName);
			intent.putExtra(EXTRA_ARGUMENTS, args);
			intent.putExtra(EXTRA_MENU_ID, menuId);
			// An existing main screen is brought to the front, the activities above it finish, and
			// it gets the intent in onNewIntent; without one, a new instance handles it in
			// onCreate.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		}
	}

	public static void showAlbumDetails(Activity activity, String albumId) {
		showAlbumDetails(activity, albumId, -1);
	}

	public static void showAlbumDetails(Activity activity, String albumId, long trackIdToPlay) {
		Bundle args = new Bundle();
		args.putString(AlbumDetailsFragment.ARG_ALBUM_ID, albumId);
		args.putLong(AlbumDetailsFragment.ARG_TRACK_ID_TO_PLAY, trackIdToPlay);
		show(activity, AlbumDetailsFragment.class.getName(), args, MenuFragment.NONE);
	}

	public static void showArticleDetails(Activity activity, String articleId, String categoryName) {
		Bundle args = new Bundle();
		args.putString(ArticleFragment.ARG_ARTICLE_ID, articleId);
		args.putString(ArticleFragment.ARG_ARTICLE_CATEGORY_NAME, categoryName);
		show(activity, ArticleFragment.class.getName(), args, MenuFragment.NONE);
	}

	public static void showArtistDetails(Activity activity, long artistId) {
		Bundle args = new Bundle();
		args.putLong(ArtistDetailsFragment.ARG_ARTIST_ID, artistId);
		show(activity, ArtistDetailsFragment.class.getName(), args, MenuFragment.NONE);
	}

	public static void showDiscography(Activity activity, long artistId) {
		Bundle args = new Bundle();
		args.putLong(DiscographyContentFragment.ARG_ARTIST_ID, artistId);
		show(activity, DiscographyFragment.class.getName(), args, MenuFragment.NONE);
	}

	public static void showSimilarArtists(Activity activity, long artistId) {
		Bundle args = new Bundle();
		args.putLong(SimilarArtistsFragment.ARG_ARTIST_ID, artistId);
		show(activity, SimilarArtistsFragment.class.getName(), args, MenuFragment.NONE);
	}

	public static void showPlaylistDetails(Activity activity, long playlistId, boolean fromList) {
		showPlaylistDetails(activity, playlistId, fromList, -1);
	}

	public static void showPlaylistDetails(Activity activity, long playlistId, boolean fromList, long trackIdToPlay) {
		Bundle args = new Bundle();
		args.putLong(PlaylistTracksFragment.ARG_PLAYLIST_ID, playlistId);
		args.putLong(PlaylistTracksFragment.ARG_TRACK_ID_TO_PLAY, trackIdToPlay);
		show(activity, PlaylistTracksFragment.class.getName(), args, MenuFragment.NONE);
	}

	public static void showEditPlaylistDetails(Activity activity, long playlistId, boolean fromList) {
		Bundle args = new Bundle();
		args.putLong(PlayListTracksEditFragment.ARG_PLAYLIST_ID, playlistId);
		show(activity, PlayListTracksEditFragment.class.getName(), args, MenuFragment.NONE);
	}

	public static void showImportedMusic(Activity activity) {
		// LocalFragment is listed in isScreen, so with IMPORTED it becomes the root directly,
		// without the running imports check that showMenuEntry makes.
		show(activity, LocalFragment.class.getName(), null, MenuFragment.IMPORTED);
	}

	public static void showSearchHistory(Activity activity) {
		show(activity, SearchHistoryFragment.class.getName(), null, MenuFragment.NONE);
	}

	public static void search(Activity activity, String query) {
		Bundle args = new Bundle();
		args.putString(SearchFragment.ARG_QUERY, query);
		show(activity, SearchFragment.class.getName(), args, MenuFragment.NONE);
	}

	/**
	 * Chooses a menu entry; its extras become the screen's arguments.
	 */
	public static void selectMenuEntry(Activity activity, int menuId, Bundle extras) {
		// The intent carries no fragment name, so handleIntent sends it on to showMenuEntry.
		if (activity instanceof MainActivity) {
			((MainActivity) activity).showMenuEntry(menuId, extras);
		} else {
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra(EXTRA_ARGUMENTS, extras);
			intent.putExtra(EXTRA_MENU_ID, menuId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		}
	}

	public static void askForReplaceCurrentPlaylist(final Context ctx, final Playlist playlist, final int startIndex,
			final boolean shuffle) {
		// The play call is wrapped so askForReplace can run it now or after the user agrees.
		askForReplace(ctx, new Runnable() {
			@Override
			public void run() {
				PlayerService.playPlaylist(ctx, playlist, startIndex, shuffle);
			}
		});
	}

	public static void askForReplaceCurrentPlaylistByAlbum(final Context ctx, final Album album, final int startIndex,
			final boolean shuffle, final boolean doRequest) {
		askForReplace(ctx, new Runnable() {
			@Override
			public void run() {
				PlayerService.playAlbum(ctx, album, startIndex, shuffle, doRequest);
			}
		});
	}

	/**
	 * Plays at once when the playing list is empty, else after the user agreed to replace it. The
	 * question needs an activity to show in.
	 */
	private static void askForReplace(Context ctx, final Runnable play) {
		// Most callers hand the application context: the question shows on the main screen.
		Context screen = ctx instanceof Activity ? ctx : sShown;
		// Asks only when tracks are queued and a host exists. Example: an application context
		// while this screen is paused gives a null host, and the new list plays at once, without
		// asking.
		if (PlayingList.getInstance(ctx).getTrackCount() > 0 && screen != null) {
			// Cancel has no listener, so the current playing list stays.
			new AlertDialog.Builder(screen).setTitle(R.string.player_replace_playlist)
					.setMessage(R.string.player_overwirte_current_playlist)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							play.run();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		} else {
			play.run();
		}
	}
}
