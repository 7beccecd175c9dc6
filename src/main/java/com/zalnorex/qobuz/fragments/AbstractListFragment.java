package com.zalnorex.qobuz.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalnorex.qobuz.player.ScrollBottomReachedListener;
import com.zalnorex.qobuz2.R;

/**
 * List fragment for any AbsListView (ListView, GridView and their subclasses). The layout holds
 * the list as android.R.id.list and, as android.R.id.empty, the view shown while the list has no
 * rows. That empty view holds R.id.layout_empty, the message filled by configureEmptyView, which
 * stays hidden while the loading spinner shows.
 */
public abstract class AbstractListFragment extends AbstractFragment {

	/**
	 * The adapter given to setListAdapter. It outlives the view and is set on the list again when
	 * the view is created anew.
	 */
	protected ListAdapter mAdapter;

	/**
	 * The android.R.id.empty view, shown by the list whenever it has no rows; null while there is
	 * no view.
	 */
	protected View mDetailsEmptyView;

	private AbsListView mList;

	/**
	 * The message block (R.id.layout_empty) inside the empty view.
	 */
	private View mEmptyContent;

	/**
	 * Follows setProgress; true at first, like the spinner.
	 */
	private boolean mProgressVisible = true;

	private ScrollBottomReachedListener mScrollBottomReachedListener;

	/**
	 * Scroll listener of the list; configureListOnScrollListener decides which view gets it. It
	 * calls the ScrollBottomReachedListener each time the list's last row becomes visible: when
	 * the user scrolls to it, or when rows are added while the bottom is shown.
	 */
	protected AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		private boolean mLastItemVisible;
		private int mLastTotalItemCount;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			boolean lastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
			if (lastItemVisible && (!mLastItemVisible || totalItemCount != mLastTotalItemCount)
					&& mScrollBottomReachedListener != null) {
				mScrollBottomReachedListener.onScrollBottomReached();
			}
			mLastItemVisible = lastItemVisible;
			mLastTotalItemCount = totalItemCount;
		}
	};

	@Override
	public int getFragmentLayout() {
		return R.layout.fragment_list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ensureList();
		configureListOnScrollListener();
	}

	@Override
	public void onDestroyView() {
		mList = null;
		mDetailsEmptyView = null;
		mEmptyContent = null;
		super.onDestroyView();
	}

	/**
	 * Finds the list and its empty view in the fragment's view, once that view exists. Subclasses
	 * may reach the list in onViewCreated before calling super.
	 */
	private void ensureList() {
		if (mList != null) {
			return;
		}
		View root = getView();
		if (root == null) {
			return;
		}
		mList = (AbsListView) root.findViewById(android.R.id.list);
		mDetailsEmptyView = root.findViewById(android.R.id.empty);
		if (mDetailsEmptyView != null) {
			mEmptyContent = mDetailsEmptyView.findViewById(R.id.layout_empty);
			if (mEmptyContent != null) {
				mEmptyContent.setVisibility(mProgressVisible ? View.INVISIBLE : View.VISIBLE);
			}
		}
		if (mList != null) {
			if (mDetailsEmptyView != null) {
				mList.setEmptyView(mDetailsEmptyView);
			}
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					onListItemClick((AbsListView) parent, v, position, id);
				}
			});
			if (mAdapter != null) {
				mList.setAdapter(mAdapter);
			}
		}
	}

	/**
	 * The list (android.R.id.list), or null when the fragment has no view.
	 */
	public AbsListView getListView() {
		ensureList();
		return mList;
	}

	/**
	 * The adapter given to setListAdapter, or null.
	 */
	public ListAdapter getListAdapter() {
		return mAdapter;
	}

	/**
	 * Sets the list's adapter (null removes it). Given before the view exists, it is set on the
	 * list once the view is created.
	 */
	public void setListAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		if (mList != null) {
			mList.setAdapter(adapter);
		} else {
			// Finding the list sets the adapter on it, once: a DragSortListView can't take the
			// same adapter twice.
			ensureList();
		}
	}

	/**
	 * Called when a row of the list is clicked. v is null when the click does not come from the
	 * list itself.
	 */
	public void onListItemClick(AbsListView l, View v, int position, long id) {
	}

	/**
	 * Besides the spinner, hides the empty message while loading, and shows it again when the
	 * loading is over (the list shows the empty view only when it has no rows).
	 */
	@Override
	public void setProgress(boolean visible) {
		super.setProgress(visible);
		mProgressVisible = visible;
		if (mEmptyContent != null) {
			mEmptyContent.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Sets mOnScrollListener on the list. Called when the view is created; subclasses whose list
	 * scrolls inside another view give the listener to that view instead.
	 */
	protected void configureListOnScrollListener() {
		if (getListView() != null) {
			getListView().setOnScrollListener(mOnScrollListener);
		}
	}

	/**
	 * Listener called each time the last row of the list becomes visible (to load the next page).
	 * Can be set before the view exists.
	 */
	public void setScrollBottomReachedListener(ScrollBottomReachedListener listener) {
		mScrollBottomReachedListener = listener;
	}

	/**
	 * Fills the empty message. Each resource id may be 0 to hide that part: icon, title, header
	 * (subtitle) and description. The empty message has no button.
	 */
	public void configureEmptyView(int iconRes, int titleRes, int subtitleRes, int descriptionRes) {
		configureEmptyView(iconRes, titleRes, subtitleRes, descriptionRes, 0, null);
	}

	/**
	 * Same as configureEmptyView(int, int, int, int), the title being the titleRes format string
	 * filled with titleArg.
	 */
	public void configureEmptyView(int iconRes, int titleRes, String titleArg, int subtitleRes, int descriptionRes) {
		ensureList();
		if (mEmptyContent == null) {
			return;
		}
		CharSequence title = titleRes != 0 ? mEmptyContent.getResources().getString(titleRes, titleArg) : null;
		fillEmptyView(iconRes, title, subtitleRes, descriptionRes, 0, null);
	}

	/**
	 * Same as configureEmptyView(int, int, int, int), with a button labelled buttonTextRes that
	 * calls onButton (buttonTextRes 0 hides the button).
	 */
	public void configureEmptyView(int iconRes, int titleRes, int subtitleRes, int descriptionRes,
			int buttonTextRes, View.OnClickListener onButton) {
		ensureList();
		if (mEmptyContent == null) {
			return;
		}
		CharSequence title = titleRes != 0 ? mEmptyContent.getResources().getText(titleRes) : null;
		fillEmptyView(iconRes, title, subtitleRes, descriptionRes, buttonTextRes, onButton);
	}

	private void fillEmptyView(int iconRes, CharSequence title, int subtitleRes, int descriptionRes,
			int buttonTextRes, View.OnClickListener onButton) {
		ImageView icon = (ImageView) mEmptyContent.findViewById(R.id.imageView_icon);
		View spacer = mEmptyContent.findViewById(R.id.spacer);
		if (iconRes != 0) {
			icon.setImageResource(iconRes);
			icon.setVisibility(View.VISIBLE);
			spacer.setVisibility(View.GONE);
		} else {
			// Without an icon the spacer keeps the text away from the top.
			icon.setVisibility(View.GONE);
			spacer.setVisibility(View.VISIBLE);
		}

		TextView titleView = (TextView) mEmptyContent.findViewById(R.id.textView_title);
		titleView.setText(title);
		titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);

		setEmptyText((TextView) mEmptyContent.findViewById(R.id.textView_header), subtitleRes);
		setEmptyText((TextView) mEmptyContent.findViewById(R.id.textView_description), descriptionRes);

		Button button = (Button) mEmptyContent.findViewById(R.id.button);
		if (buttonTextRes != 0) {
			button.setText(buttonTextRes);
			button.setOnClickListener(onButton);
			button.setVisibility(View.VISIBLE);
		} else {
			button.setOnClickListener(null);
			button.setVisibility(View.GONE);
		}
	}

	private static void setEmptyText(TextView textView, int textRes) {
		if (textRes != 0) {
			textView.setText(textRes);
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
	}
}
