/*
 * Shows the magazine as a list of rubrics, each followed by its latest articles. The base class
 * runs the rubric request. onRequestCompleted gathers rubrics page by page and, on the last page,
 * sets a MagazineAdapter over mRubrics and the inherited mArticles map. It then starts a
 * background task that fetches each rubric's first page of articles in turn, redrawing the list as
 * each one arrives. A new load, a forced refresh and onDestroyView each cancel the running task
 * first, so only one task fills mArticles at a time.
 */
package com.zalnorex.qobuz.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.adapters.MagazineAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.entities.Article;
import com.zalnorex.qobuz.web.entities.Rubric;
import com.zalnorex.qobuz.web.requests.ListLastArticlesRequest;
import com.zalnorex.qobuz.web.requests.ListRubricsRequest;
import com.zalnorex.qobuz.web.responses.GetFeaturedAlbumResponse;
import com.zalnorex.qobuz.web.responses.ListLastArticlesResponse;
import com.zalnorex.qobuz.web.responses.ListRubricsResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;

public class MagazineFragment extends BaseMagazineFragment<ListRubricsResponse> {
    /**
     * The running article loader, kept so it can be cancelled before another starts or when the
     * view goes.
     */
    private AsyncTask<Void, ListLastArticlesResponse, Void> mMagazineRequestsTask;
    protected ArrayList<GetFeaturedAlbumResponse> mResponses = new ArrayList<GetFeaturedAlbumResponse>();
    protected ArrayList<Rubric> mRubrics = new ArrayList<Rubric>();


	public MagazineFragment() {}

	@Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
		Analytics.getInstance(activity.getApplicationContext()).sendView(IAnalytics.Screen.MAGAZINE, null);
    }

	
	/*
	 * Fragment lifecycle
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// A view made again (back from an article) loads the rubrics anew, so the kept ones go.
		mArticles.clear();
		mRubrics.clear();
		setListAdapter(null);
		super.onViewCreated(view, savedInstanceState);
		registerForContextMenu(getListView());
	}
	

	/*
	 * Requests
	 */
	@Override
	public QobuzRequest<ListRubricsResponse> getRequest(boolean loadmore) {
		QobuzRequest<ListRubricsResponse> request = new ListRubricsRequest(getActivity().getApplicationContext(), this);
		return request;
	}
	
	@TargetApi(11)
	@Override
	public void onRequestCompleted(QobuzRequest<ListRubricsResponse> request, boolean lastPage) {
		super.onRequestCompleted(request, lastPage);
		ListRubricsResponse result = (ListRubricsResponse) request.getResult();
		
		// Each page appends to mRubrics; the adapter and loader are only set up once lastPage is
		// true, so earlier pages just accumulate.
		mRubrics.addAll(Arrays.asList(result.rubrics.items));
		
		// Remove the rubric with id 297
		int i = 0;
		// Finds the index of the first rubric with that id. If none matches, i ends equal to the
		// size and nothing is removed; for ids [10, 297, 40], i stops at 1 and the middle entry
		// goes.
		for (Rubric rubric : mRubrics) {
			if (rubric.id == 297)
				break;
			i++;
		}
		
		if (i < mRubrics.size())
			mRubrics.remove(i);
		

		if (lastPage) {
			MagazineAdapter adapter = new MagazineAdapter(getActivity(), mRubrics, mArticles);
			adapter.setOnShowArticleDetailRequested(this);
			adapter.setOnShowMoreClickListener(this);
			
			setListAdapter(adapter);

			// Cancels a loader left over from an earlier load so two tasks never fill mArticles at
			// once.
			if (mMagazineRequestsTask != null && mMagazineRequestsTask.getStatus() != AsyncTask.Status.FINISHED) {
				mMagazineRequestsTask.cancel(true);
			}
			mMagazineRequestsTask = new MagazineRequestsTask();
	        Executor exec = Utils.getAsyncTaskExecutor();
	        // From API 11 the task goes to the shared executor when one is available; otherwise,
	        // or on older versions, plain execute is used.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && exec != null) {
	        	if (exec != null) {
	                mMagazineRequestsTask.executeOnExecutor(exec, new Void[] {null});
	        	}
	        } else {
	        	mMagazineRequestsTask.execute(new Void[] {null});
	        }
		}
	}


	private class MagazineRequestsTask extends AsyncTask<Void, ListLastArticlesResponse, Void> {
		// Taken on the UI thread when the task is made: the fragment may be detached, and a forced
		// refresh clears mRubrics, while the loop below runs.
		private final Context mContext = getActivity().getApplicationContext();
		private final ArrayList<Rubric> mTaskRubrics = new ArrayList<Rubric>(mRubrics);

		@Override
		protected void onPreExecute() {
			// Turns the activity progress indicator on; onPostExecute turns it off.
			QobuzUtils.setActivityProgress(getActivity(), true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Get last articles from rubrics
			ListLastArticlesRequest req2;
			ArrayList<Article> articles = null;
			for (Rubric rubric : mTaskRubrics) {
				// A cancelled task stops: the refresh that cancelled it has cleared the article map
				// for a new task.
				if (isCancelled()) {
					break;
				}
				// Requests page 0 of the rubric's latest articles, blocking this background
				// thread; a failed request skips the rubric without publishing anything.
				req2 = new ListLastArticlesRequest(mContext, null, rubric.id, 0);
				if (req2.executeBlocking(true) && !isCancelled()) {
					ListLastArticlesResponse result = req2.getResult();
					articles = mArticles.get(rubric.id);
					// The rubric's total and the list capacity are taken only when the rubric has
					// no list yet; otherwise the new items are appended to the existing list.
					if (articles == null) {
						rubric.totalArticles = result.articles.total;
						articles = new ArrayList<Article>(result.articles.limit);
						mArticles.put(rubric.id, articles);
					}
					articles.addAll(Arrays.asList(result.articles.items));

					publishProgress(result);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(ListLastArticlesResponse... values) {
			// A result posted before the task was cancelled is dropped: the view may be gone.
			if (isCancelled()) {
				return;
			}
			ListLastArticlesResponse result = (ListLastArticlesResponse) values[0];
			
			// In dual-pane layouts, the first published result that has articles opens its first
			// article once, titled with the first rubric in mRubrics; mFirstClickDone keeps later
			// results from doing it again.
			if (!mFirstClickDone)
				if (Configuration.isDualPane(getActivity().getApplicationContext())) {
					// Show first article's detail
					if (result.articles != null && result.articles .items.length > 0) {
						MainActivity.showArticleDetails(getActivity(), result.articles.items[0].id, mRubrics.get(0).title);
						mFirstClickDone = true;
					}
				}
			
			// The adapter reads the same mArticles map, so a redraw is enough to show the new
			// articles.
			if (getListAdapter() != null) {
				((MagazineAdapter)getListAdapter()).notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			QobuzUtils.setActivityProgress(getActivity(), false);
		}
	}
	
	@Override
	public void onDestroyView() {
		// Stops the loader so no later progress update reaches a destroyed view.
		if (mMagazineRequestsTask != null && mMagazineRequestsTask.getStatus() != AsyncTask.Status.FINISHED) {
			mMagazineRequestsTask.cancel(true);
		}
		super.onDestroyView();
	}
	

	/*
	 * UI
	 */
	@Override
	public int getFragmentLayout() {
		return R.layout.fragment_universe_list;
	}
	
	@Override
	public String getTitle(Context ctx) {
		return ctx.getString(R.string.magazine_title);
	}

	@Override
	public String getSubtitle(Context ctx) {
		return null;
	}


	@Override
	public void refresh(boolean force) {
		Analytics.getInstance(getActivity()).sendEvent(IAnalytics.Category.MAGAZINE, IAnalytics.Action.REFRESH, null, null);
		// A forced refresh drops the loader and all loaded data and lets the base class request
		// the rubrics again; a plain refresh only redraws what is already loaded.
		if (force) {
			if (mMagazineRequestsTask != null && mMagazineRequestsTask.getStatus() != AsyncTask.Status.FINISHED) {
				mMagazineRequestsTask.cancel(true);
			}
			mArticles.clear();
			mRubrics.clear();
			super.refresh(force);
		} else {
			MagazineAdapter adapter = (MagazineAdapter) getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}


	@Override
	protected IAnalytics.Category getCategory() {
		return IAnalytics.Category.MAGAZINE;
	}


	@Override
	protected Boolean withLabel() {
		return true;
	}
}
