/*
 * Lists the latest articles of a single fixed rubric. onAttach sets up the rubric and sends a
 * screen view, and each time the view is created the kept articles are cleared and a
 * MagazineAdapter is built over a one-rubric list and the inherited mArticles map. Each completed
 * request appends its items to the list stored under the rubric id, then refreshes the adapter, or
 * rebuilds it if a failure removed it. On a dual-pane screen the first article is opened once. An
 * empty result shows the empty view and hides the rubric header.
 */
package com.zalnorex.qobuz.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.adapters.MagazineAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.entities.Article;
import com.zalnorex.qobuz.web.entities.Rubric;
import com.zalnorex.qobuz.web.requests.ListLastArticlesRequest;
import com.zalnorex.qobuz.web.responses.ListLastArticlesResponse;
import com.zalnorex.qobuz2.R;

import java.util.ArrayList;
import java.util.Arrays;

public class HifiMagazineFragment extends BaseMagazineFragment<ListLastArticlesResponse> 
{

	/**
	 * This single rubric is shared by the adapter, the request and the result handling, and its id
	 * is the key of its article list in mArticles.
	 */
	Rubric mRubric = new Rubric();

	@Override
	public String getTitle(Context ctx) {
		return ctx.getString(R.string.magazine_hifi_title);
	}

	@Override
	public String getSubtitle(Context ctx) {
		return null;
	}

	@Override
    public void onAttach(Activity activity) 
    {
            super.onAttach(activity);
            // id of the hifi rubric
            mRubric.id= 297L;
            // The title is also passed when the first article is opened on a dual-pane screen.
            mRubric.title= activity.getString(R.string.magazine_hifi_rubric_title);
            final Context context = activity.getApplicationContext();
            final Analytics analytics = Analytics.getInstance(context);
            String label = null;
            // The screen view is sent on every attach, with no label.
            analytics.sendView(IAnalytics.Screen.HIFI, label);
    }

	@Override
        public void onViewCreated(final View view, Bundle savedInstanceState) {
		// A view made again (back from an article) loads the articles anew, so the kept ones go.
		mArticles.clear();
        super.onViewCreated(view, savedInstanceState);
		setArticlesAdapter();
	}

	private void setArticlesAdapter() {
		// The adapter is given a list holding just this rubric, together with the shared article
		// map, so later changes to the map show after notifyDataSetChanged.
		final ArrayList<Rubric> rubricList = new ArrayList<Rubric>(1);
		rubricList.add(mRubric);
		final MagazineAdapter adapter = new MagazineAdapter(getActivity(),rubricList, mArticles);
		adapter.setOnShowMoreClickListener(this);
		adapter.setOnShowArticleDetailRequested(this);
		setListAdapter(adapter);
	}

	@Override
        public QobuzRequest<ListLastArticlesResponse> getRequest(boolean fromCache) {
		// A new request is built on each call, and the fromCache flag is not passed to it.
		return new ListLastArticlesRequest(getActivity(), this,  mRubric.id, 0);
	}

	@Override
        public void onRequestCompleted(QobuzRequest<ListLastArticlesResponse> request, boolean fromCache) {
		super.onRequestCompleted(request, fromCache);
		final ListLastArticlesResponse response = request.getResult();
		// The total and the list capacity are set only when the rubric has no list yet, that is,
		// on the first result after a clear.
		ArrayList<Article> list = mArticles.get(mRubric.id);
		if (list == null) {
			mRubric.totalArticles = response.articles.total;
			list = new ArrayList<Article>(response.articles.limit);
			mArticles.put(mRubric.id, list);
		}
		// Items are appended and never replaced, so loading the same page twice without a clear
		// would list its articles twice. This is why refresh and onViewCreated clear mArticles
		// first.
		list.addAll(Arrays.asList(response.articles.items));
		MagazineAdapter adapter = (MagazineAdapter) getListAdapter();
		if (adapter == null) {
			// onRequestFailed dropped the adapter.
			setArticlesAdapter();
		} else {
			adapter.notifyDataSetChanged();
		}
		// mFirstClickDone limits this to one automatic opening, and only on dual-pane screens with
		// at least one article in the response.
		if (!mFirstClickDone
				&& Configuration.isDualPane(getActivity().getApplicationContext())
                && response.articles != null
                && response.articles.items.length > 0) {
			MainActivity.showArticleDetails(getActivity(),
                            response.articles.items[0].id, mRubric.title);
			mFirstClickDone = true;
		}
		// When the result leaves the list empty, the empty view is shown, the progress indicator
		// is stopped and the rubric header is hidden. Otherwise the header is shown again.
		if (list != null && list.size() <= 0) {
			C4MLog.d("HIFI","onRequestCompleted configureEmptyView");
            configureEmptyView(R.drawable.icon_empty_hifi,
                    R.string.empty_title_hifi, 0,
                    R.string.empty_button_filter);
			setProgress(false);
			if (getListView() != null) {
				TextView rubricTitle = (TextView) getListView().findViewById(
						R.id.textView_header);
				if (rubricTitle != null) {
					rubricTitle.setVisibility(View.GONE);
				}
			}
		} else {
			if (getListView() != null) {
				TextView rubricTitle = (TextView) getListView().findViewById(
						R.id.textView_header);
				if (rubricTitle != null) {
					rubricTitle.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onRequestFailed(QobuzRequest<ListLastArticlesResponse> request) {
		super.onRequestFailed(request);
		// Removing the adapter hides any stale content. The next successful request builds a new
		// one.
		setListAdapter(null);
	}

	@Override
    public void refresh(boolean isUserAction)
    {
        // Unlike FavoritesFragment, the refresh event is sent whether or not the user started the
        // refresh.
        final Analytics analytics = Analytics.getInstance(getActivity());
         analytics.sendEvent(IAnalytics.Category.HI_FI, IAnalytics.Action.REFRESH, null,
                null);
        // Clearing before the reload stops the new page from being appended after the old
        // articles.
        mArticles.clear();
        super.refresh(isUserAction);
    }
	
	@Override
	public int getFragmentLayout() {
		int ret = 0;
		ret = R.layout.fragment_universe_list;
		return ret;
	}
	
	@Override
	protected IAnalytics.Category getCategory() {
		return IAnalytics.Category.HI_FI;
	}
	
	@Override
	protected Boolean withLabel() {
		return false;
	}
	
}
