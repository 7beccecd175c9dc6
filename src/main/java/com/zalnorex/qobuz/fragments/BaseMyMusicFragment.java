/*
 * Hosts a set of paged list fragments under a tab strip, all fed by one shared request. When the
 * view is created, init builds one child list per position through createFragment, binds them to a
 * ViewPager adapter, and then the tab strip is attached to that pager. When the view state is
 * restored, a page listener is installed that sends analytics and stops a genre-filtered page's
 * progress indicator if no request is still running. A completed request stops progress on pages
 * with a result count of zero, a failed one marks every page with a connection fault, and each new
 * request first restarts all page loaders.
 */
package com.zalnorex.qobuz.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.pagerindicator.PagerSlidingTabStrip;

import java.util.ArrayList;

public abstract class BaseMyMusicFragment<ResponseType extends QobuzResponse> extends
		AbstractRequestBasedFragment<ResponseType> implements RefreshTitle {

	/**
	 * Keyed by page position 0 to count-1 and filled in init. It is sized by calling
	 * getFragmentCount() during field initialisation, which runs before any subclass constructor,
	 * so subclass implementations must not rely on their own fields.
	 */
	protected SparseArray<AbstractCursorBasedListFragment> mFragments = new SparseArray<AbstractCursorBasedListFragment>(
			getFragmentCount());

	private ViewPager mViewPager;

	/**
	 * The last page the user selected, updated by the page listener.
	 */
	protected int mPreviousPosition = 0;

	public static final String ARG_SELECT_FIRST_ITEM_ON_START = "selectFirstItemOnStart";

	private PagerSlidingTabStrip mTabs;

	@Override
	public int getFragmentLayout() {

		return R.layout.fragment_my_music;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the listener and the reference because the tab strip belonged to the destroyed
		// view; onViewStateRestored installs a new listener on the next view.
		mTabs.setOnPageChangeListener(null);
		mTabs = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Must run before setViewPager, because init is what assigns mViewPager.
		init(savedInstanceState);

		mTabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		mTabs.setViewPager(mViewPager);

	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Installed on every view state restore and removed in onDestroyView.
		mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				// The page position indexes the ViewPagerPageParameter enum values, so the page
				// order must match the order of the enum constants.
				sendAnalitycs(IAnalytics.ViewPagerPageParameter.values()[position]);
				C4MLog.d("PAGER", "changed to page " + position);

				// Every page from createFragment must be an
				// AbstractFilteredCursorBasedListFragment, here and in refresh, or the cast
				// throws.
				AbstractFilteredCursorBasedListFragment fragment = (AbstractFilteredCursorBasedListFragment) mFragments
						.get(position);

				// Progress is stopped only for genre-filtered pages, and only when there is no
				// request or the last one has finished; otherwise it is left to
				// onRequestCompleted.
				if (fragment.isGenreFiltered()
						&& (mRequest == null || mRequest.getStatus() == AsyncTask.Status.FINISHED)) {
					C4MLog.d("PAGER", "stop fragment progression " + position);
					fragment.setProgress(false);
				}

				mPreviousPosition = position;
				// Rebuilds the options menu after mPreviousPosition has been updated.
				getSherlockActivity().supportInvalidateOptionsMenu();
			}
		});

		// Posted so it runs after the current message; the null check covers a view destroyed
		// before the runnable runs.
		new Handler().post(new Runnable() {
			public void run() {
				if (mTabs != null)
					mTabs.requestLayout();
			}
		});

		// Reports the page that is current when the state is restored, since the listener only
		// reacts to later selections.
		sendAnalitycs(IAnalytics.ViewPagerPageParameter.values()[mViewPager.getCurrentItem()]);
	}

	public abstract void sendAnalitycs(IAnalytics.ViewPagerPageParameter viewPagerPageParameter);

	protected abstract int getGenreFilterType();

	protected abstract int getFragmentCount();

	protected abstract int getFragmentTitleResource(int position);

	protected abstract AbstractCursorBasedListFragment createFragment(int position);

	/**
	 * Pages that are created while no request is in flight, or after it finished, have their
	 * progress turned off immediately. The adapter's getItem returns these prebuilt instances
	 * through the child fragment manager.
	 */
	protected void init(Bundle savedInstanceState) {

		for (int i = 0; i < getFragmentCount(); ++i) {
			AbstractCursorBasedListFragment fragment = createFragment(i);
			mFragments.put(i, fragment);

			if (mRequest == null || mRequest.getStatus() == AsyncTask.Status.FINISHED)
				fragment.setProgress(false);

		}

		mViewPager = (ViewPager) getView().findViewById(android.R.attr.theme);
		mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

			@Override
			public int getCount() {
				return getFragmentCount();
			}

			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(getFragmentTitleResource(position));
			}
		});
	}

	/**
	 * For each page, getResultCount for that position decides the outcome. For example, with three
	 * pages whose counts are 0, 5 and 0, pages 0 and 2 stop their progress and page 1 keeps it.
	 * Keys are contiguous from zero, so the loop index doubles as the key.
	 */
	@Override
	public void onRequestCompleted(QobuzRequest<ResponseType> request, boolean newLoader) {
		super.onRequestCompleted(request, newLoader);
		for (int i = 0; i < mFragments.size(); ++i) {
			final AbstractCursorBasedListFragment fragment = mFragments.get(i);
			if (getResultCount(i, request.getResult()) == 0) {
				C4MLog.d("FRAGMENT", "Progression stop !");
				fragment.setProgress(false);
			} else {
				C4MLog.d("FRAGMENT", "dont stop me now", i);
			}

		}
		// The request can finish after the fragment has detached, in which case there is no
		// activity whose menu needs refreshing.
		if (getActivity() != null)
			getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onRequestFailed(QobuzRequest<ResponseType> request) {
		super.onRequestFailed(request);
		for (int i = 0; i < mFragments.size(); ++i) {
			AbstractCursorBasedListFragment fragment = mFragments.get(i);
			// This flag stays set until getAndExecuteRequest clears it through
			// restartFragmentLoaders(true, ...).
			fragment.setConnectionFault(true);
		}
	}

	protected abstract int getResultCount(int position, ResponseType result);

	@Override
	protected void getAndExecuteRequest(boolean newLoader) {
		// Clears the connection faults and restarts the loaders before the new request starts,
		// leaving the empty views unchanged.
		restartFragmentLoaders(true, false);
		super.getAndExecuteRequest(newLoader);
	}

	/**
	 * Restart all fragments loader, set default empty view if requested, clear
	 * connection fault
	 */
	public void restartFragmentLoaders(boolean clearConnectionFault, boolean setDefaultEmptyView) {
		for (int i = 0; i < mFragments.size(); ++i) {
			AbstractCursorBasedListFragment fragment = mFragments.get(i);
			if (clearConnectionFault) {
				fragment.setConnectionFault(false);
			}
			if (setDefaultEmptyView) {
				fragment.initDefaultEmptyView();
			}
			fragment.restartLoader();
		}
	}

	/**
	 * Returns the names of the filtered genres, ordered by the genre position column and joined
	 * with ", ". It returns null when no genre filter is set. For example, ids [3, 7] give the
	 * selection "<id column> IN (3,7)", and two matching rows produce "NameA, NameB". The ids are
	 * Longs, so they are joined into the SQL as they are.
	 */
	public String getSubtitle(Context ctx) {
		String subtitle = null;
		ArrayList<Long> genreIds = QobuzUtils.getFilteredGenreIdList(ctx, getGenreFilterType());

		if (genreIds != null && genreIds.size() > 0) {

			String where = QobuzContent.Genre.Columns.ID.getName();
			where += " IN (";
			where += TextUtils.join(",", genreIds.toArray());
			where += ")";

			Cursor c = ctx.getContentResolver().query(QobuzContent.Genre.CONTENT_URI,
					QobuzContent.Genre.PROJECTION, where, null, QobuzContent.Genre.Columns.POSITION.getName());

			ArrayList<String> gName = new ArrayList<String>(c.getCount());
			while (c.moveToNext()) {
				gName.add(c.getString(c.getColumnIndex(QobuzContent.Genre.Columns.NAME.getName())));
			}
			c.close();
			subtitle = TextUtils.join(", ", gName.toArray());
		}
		return subtitle;
	}

	@Override
	public void refresh(boolean force) {

		// A forced refresh reloads through the base class, clears each page's text filter and
		// shows its progress. A normal refresh only restarts the loaders.
		if (force) {
			super.refresh(true);
			for (int i = 0; i < mFragments.size(); ++i) {
				AbstractFilteredCursorBasedListFragment fragment = (AbstractFilteredCursorBasedListFragment) mFragments
						.get(i);
				fragment.clearTextFilter();
				fragment.setProgress(true);
			}
		} else {
			ArrayList<Long> genreFilter = QobuzUtils.getFilteredGenreIdList(getActivity().getApplicationContext(),
					getGenreFilterType());

			// The default empty view is set only when the genre filter list is empty; for example,
			// a list of size 0 passes true.
			restartFragmentLoaders(false, !(genreFilter.size() > 0));
		}
	}
}
