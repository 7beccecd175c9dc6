/*
 * Shows imported music as three swipeable pages (artists, albums, tracks), each backed by a child
 * list fragment, under a tab strip. When the view state is restored, it reads back the child tags
 * saved in onSaveInstanceState and reuses those children or creates new ones. It then wires the
 * pager adapter and tab listener, asks the library for files on disk, and starts a master track
 * loader shortly after. Both the finished master load and the arrival of local files end in
 * refreshFragments, which asks each child that implements UpdateLocalCursor to update its cursor.
 * mFragments is the shared state: init fills it and onDestroyView empties it.
 */
package com.zalnorex.qobuz.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.global.QobuzLib;
import com.zalnorex.qobuz.interfaces.RefreshInterface;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzFile;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.pagerindicator.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Map;

public class LocalFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		QobuzLib.GetLocalFilesListener, RefreshInterface, RefreshTitle {

	/**
	 * Page indices. They are the keys of mFragments and mFragmentTags and the pager positions, and
	 * onPageSelected indexes IAnalytics.ViewPagerPageParameter.values() by them, so their order
	 * must match that enum.
	 */
	private static final int FRAGMENT_ARTISTS = 0;
	private static final int FRAGMENT_ALBUMS = 1;
	private static final int FRAGMENT_TRACKS = 2;

	private static final int NB_FRAGMENTS = 3;

	private PagerSlidingTabStrip mTabs;

	private ViewPager mViewPager;


	Map<Long, QobuzFile> mLocalFileMap = null;
	boolean isFirst = true;

	/**
	 * Child list fragments keyed by page index. initFragments refills it on every view restore and
	 * onDestroyView clears it, so the loops over it do nothing while no view exists.
	 */
	protected SparseArray<AbstractCursorBasedListFragment> mFragments = new SparseArray<AbstractCursorBasedListFragment>(
			NB_FRAGMENTS);

	/**
	 * Child tags read back from saved state, so that createFragment can find the children the
	 * child FragmentManager re-created instead of adding duplicates.
	 */
	protected SparseArray<String> mFragmentTags = new SparseArray<String>(
			NB_FRAGMENTS);

	protected int mPreviousPosition = FRAGMENT_ARTISTS;



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public int getFragmentLayout() {
		return R.layout.fragment_my_music;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulling mTabs makes the layout Runnable posted in onViewStateRestored skip its work if
		// it runs after the view is gone.
		mTabs.setOnPageChangeListener(null);
		mTabs = null;
		
		mFragments.clear();
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		C4MLog.d("LOCAL", "onViewCreated");

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		C4MLog.d("LOCAL", "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each child's tag is stored under "fragment" plus its index; for example, key "fragment1"
		// holds the albums page tag that onViewStateRestored reads back.
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			C4MLog.d("LOCAL", "save tag " + i, fragment.getTag());
			outState.putString("fragment" + i, fragment.getTag());
		}
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		C4MLog.d("LOCAL", "onView REstored");
		// On a first creation there is no bundle, so every tag stays null and createFragment
		// builds new children.
		if (savedInstanceState != null) {
			for (int i = 0; i < NB_FRAGMENTS; i++) {
				String tag = savedInstanceState.getString("fragment" + i);
				mFragmentTags.put(i, tag);
			}
		}

		// init must run before setViewPager because it assigns mViewPager and gives it its
		// adapter.
		init(savedInstanceState);
		mTabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
		mTabs.setViewPager(mViewPager);
		mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				C4MLog.d("LOCAL", "onPageSelected "+position);
				// The cast requires every page child to be an
				// AbstractFilteredCursorBasedListFragment; the pager position equals the page
				// index.
				AbstractFilteredCursorBasedListFragment fragment = (AbstractFilteredCursorBasedListFragment) mFragments
						.get(position);
				
				// The newly shown page reloads its data; if a genre filter is active, its progress
				// indicator is hidden straight away.
				fragment.restartLoader();
				if (fragment.isGenreFiltered()) {
					fragment.setProgress(false);
				}

				mPreviousPosition = position;
				
				getSherlockActivity().supportInvalidateOptionsMenu();
				Analytics.getInstance(getActivity().getApplicationContext()).sendView(IAnalytics.Screen.IMPORTED_MUSIC, IAnalytics.ViewPagerPageParameter.values()[position].getValue());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Request a layout on the tab strip once the current pass is done
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (mTabs != null) {
					mTabs.requestLayout();
				}
			}
		});

		requestLocalFiles();
		C4MLog.d("LOCAL", "INIT LOADER");
		// The master loader starts 200 ms after the local-file request; if the fragment is no
		// longer added by then, the loader is not started.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					getLoaderManager().initLoader(R.id.loader_imported, null,
							LocalFragment.this);
				}

			}
		}, 200);

		

	}
	
	
	protected void init(Bundle savedInstanceState) {
		initFragments();
		mViewPager = (ViewPager) getView().findViewById(android.R.attr.theme);
		// getItem hands back the instances prebuilt in mFragments; FragmentPagerAdapter calls it
		// only when its child manager holds no fragment with the position's tag.
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(
				getChildFragmentManager()) {

			@Override
			public int getCount() {
				return NB_FRAGMENTS;
			}

			@Override
			public Fragment getItem(int position) {
				Fragment f = mFragments.get(position);

				return f;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(getFragmentTitleResource(position));
			}
		};


		

		mViewPager.setAdapter(adapter);	

	}
	
	
	public void initFragments() {
		for (int i = 0; i < NB_FRAGMENTS; i++) {
			AbstractCursorBasedListFragment fragment = createFragment(i);
			mFragments.put(i, fragment);
		}
	}
	
	protected int getFragmentTitleResource(int fragmentIndex) {
		// Any index outside the three pages leaves res at 0.
		int res = 0;
		switch (fragmentIndex) {
		case FRAGMENT_ALBUMS:
			res = R.string.albums;
			break;
		case FRAGMENT_ARTISTS:
			res = R.string.artists;
			break;
		case FRAGMENT_TRACKS:
			res = R.string.tracks;
			break;
		}
		return res;
	}	
	
    
    
    /**
     * Returns the restored child when the saved tag finds one of the right type; otherwise it
     * builds a new page fragment, or returns null for an unknown position.
     */
    private AbstractCursorBasedListFragment createFragment(int position) {
    	String tag = mFragmentTags.get(position);
    	if (tag != null) {
    		Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
    		if (fragment instanceof AbstractCursorBasedListFragment) {
    			C4MLog.d("LOCAL", "restore fragment "+position);
    			return (AbstractCursorBasedListFragment) fragment;
    		}
    	}
    	
    	C4MLog.d("LOCAL", "create new fragment "+position);

		AbstractCursorBasedListFragment fragment = null;
		switch (position) {
		case FRAGMENT_ALBUMS:
			fragment = new LocalAlbumFragment();
			break;
		case FRAGMENT_ARTISTS:
			fragment = new LocalArtistFragment();
			break;
		case FRAGMENT_TRACKS:
			fragment = new LocalTrackFragment();
			break;
		}
		return fragment;
    }




	

	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Master query: tracks whose FLAGS column shares a bit with flag. With the preference on,
		// flag becomes 32 | 64 = 96, and the selection reads "(<flags>& 96)!=0", matching rows
		// that carry either bit.
		CursorLoader cl = new CursorLoader(getActivity().getApplicationContext());

		cl.setUri(QobuzContent.Track.CONTENT_URI);
		cl.setProjection(QobuzContent.Track.PROJECTION);

		int flag = 32;

		// Also include cached tracks when the preference asks for it
		if (QobuzPreferences.getInstance(getActivity().getApplicationContext())
				.getDisplayCacheInLocalMusic()) {
			flag |= 64;
		}

		String selection = "(" + QobuzContent.Track.Columns.FLAGS + "& " + flag + ")!=0";

		cl.setSelection(selection);
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		C4MLog.d("LOCAL", "master load finished");
		// The cursor itself is not read here; the finished load only triggers a child refresh.
		setProgress(false);
		

		// Guarded because refreshFragments needs getActivity() for its context.
		if (getActivity() != null) {
			C4MLog.d("LOCAL", "--refresh fragments");
			refreshFragments();
		} 
		
	}

	public void refreshFragments() {
	    for (int i=0; i<mFragments.size(); i++) { 
	        AbstractCursorBasedListFragment fragment = mFragments.get(i);
	        // Only children implementing UpdateLocalCursor are refreshed; each one's progress is
	        // turned on before it updates.
	        if (fragment instanceof UpdateLocalCursor) {
	        	fragment.setProgress(true);
				((UpdateLocalCursor) fragment).updateLocalCursor(getActivity()
						.getApplicationContext());
	        }
	    }
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onLocalFiles(Map<Long, QobuzFile> localFileMap) {
		C4MLog.d("LOCAL", "onLocalFiles " + localFileMap.size());
		// Called back by the library after requestLocalFiles.
		mLocalFileMap = localFileMap;
		refreshFragments();
	}

	/**
	 * Asks the library for the files on disk; its answer brings the imported and cached flags in
	 * step with them and calls onLocalFiles.
	 */
	public void requestLocalFiles() {
		if (getActivity() != null) {
			QobuzLib.getInstance(getActivity().getApplicationContext()).getLocalFiles(this, true, true);
		}
	}

	@Override
	public void refresh(boolean userAction) {
		if (userAction && getActivity() != null) {
			Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(IAnalytics.Category.IMPORTED_MUSIC, IAnalytics.Action.REFRESH, null, null);
		}
		
		// A user refresh rescans the disk, which leads back to onLocalFiles. Any other refresh
		// only restarts the child loaders, and it restores the default empty views only when the
		// genre filter list for type 2 is empty.
		if (userAction) {
			requestLocalFiles();
		} else {
			ArrayList<Long> activeFilters = QobuzUtils
					.getFilteredGenreIdList(getActivity().getApplicationContext(),
							2);
			boolean genreFiltered = activeFilters.size() > 0;
			restartFragmentLoaders(false, !genreFiltered);
		}
	}
	
	/**
	 * Each child optionally has its connection fault cleared and its default empty view restored,
	 * then always restarts its own loader.
	 */
	public void restartFragmentLoaders(boolean resetConnectionFault, boolean genreFilterEmptyView) {
	    for (int i=0; i<mFragments.size(); i++) {
	    	AbstractCursorBasedListFragment fragment = mFragments.get(i);
	    	if (resetConnectionFault) {
	    		fragment.setConnectionFault(false);
	    	}
	    	if (genreFilterEmptyView) {
	    		fragment.initDefaultEmptyView();
	    	}
	    	
	    	fragment.restartLoader();
	    }
	}
	

	@Override
	public String getTitle(Context ctx) {
		return ctx.getString(R.string.imported_title);
	}
	
	@Override
	public String getSubtitle(Context ctx) {
		return null;
	}
	

	@Override
	public void setProgress(boolean visible) {
		super.setProgress(visible);
		if (getActivity() != null) {
			QobuzUtils.setActivityProgress(getActivity(), false);
		}
	}
}
