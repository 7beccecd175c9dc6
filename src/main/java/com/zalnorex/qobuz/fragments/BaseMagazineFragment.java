/*
 * Provides shared handling for magazine list fragments that keep their articles grouped by
 * category id in mArticles. Opening an article sends an analytics event and navigates to its
 * details. "Show more" fetches the next page of a category with ListLastArticlesRequest, appends
 * it to that category's list, and refreshes the adapter, showing activity progress while the
 * request runs. Subclasses supply the analytics category and whether labels carry the category id.
 * A first-click flag is saved and restored across recreation.
 */
package com.zalnorex.qobuz.fragments;

import android.os.Bundle;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.adapters.MagazineAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.entities.Article;
import com.zalnorex.qobuz.web.requests.ListLastArticlesRequest;
import com.zalnorex.qobuz.web.responses.ListLastArticlesResponse;
import com.zalnorex.qobuz2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public abstract class BaseMagazineFragment<ResponseType extends QobuzResponse> extends
        AbstractRequestBasedListFragment<ResponseType> implements RefreshTitle, MagazineAdapter.OnShowMoreClickListener,
        MagazineAdapter.OnShowArticleDetailRequested {
    /**
     * Saved-state key for mFirstClickDone.
     */
    protected static final String KEY_FIRST_CLICK_DONE = "firstClickDone";
    /**
     * Defaults to true for a fresh fragment; it is only saved and restored here.
     */
    protected boolean mFirstClickDone = true;

    /**
     * Maps a category id to its loaded articles. onShowMore needs an entry for the id it gets,
     * because it calls size() and addAll on that list.
     */
    protected HashMap<Long, ArrayList<Article>> mArticles = new HashMap<Long, ArrayList<Article>>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A restored bundle without the key gives false, unlike the true default of a fresh
            // instance.
            mFirstClickDone = savedInstanceState.getBoolean(KEY_FIRST_CLICK_DONE, false);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_FIRST_CLICK_DONE, mFirstClickDone);
    }

    @Override
    public void onRequestFailed(final QobuzRequest<ResponseType> request) {
        super.onRequestFailed(request);
        configureEmptyView(R.drawable.icon_empty_connection, R.string.empty_title_connection,
                           R.string.empty_subtitle_astuce, R.string.empty_description_connection);
    }

    /**
     * Analytics category used for the article-open and see-more events.
     */
    protected abstract IAnalytics.Category getCategory();

    /**
     * When this returns true, events carry a "rubric_" label with the category id; when false, the
     * label is null. It must not return null, because it is unboxed in a conditional.
     */
    protected abstract Boolean withLabel();

    @Override
    public void onShowArticle(final String articleId, final String articleTitle, final Long categoryId) {
        Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
        // Example: categoryId 12 with labels on sends "rubric_12".
        analytics.sendEvent(getCategory(), IAnalytics.Action.OPEN_ARTICLE, withLabel() ? "rubric_" + categoryId : null, null);
        MainActivity.showArticleDetails(getActivity(), articleId, articleTitle);
    }

    /**
     * Requests articles for category id, starting at the current list size as the offset, so each
     * call asks for what comes after the articles already held.
     */
    @Override
    public void onShowMore(final Long id) {
        final ListLastArticlesRequest request = new ListLastArticlesRequest(getActivity().getApplicationContext(),
                                                                            new QobuzRequest.QobuzRequestListener<ListLastArticlesResponse>() {
                                                                                @Override
                                                                                public void onRequestCompleted(
                                                                                        final QobuzRequest<ListLastArticlesResponse> request,
                                                                                        final boolean lastPage) {
                                                                                    // The response's items are appended to the list held
                                                                                    // in mArticles, then the adapter is told to redraw.
                                                                                    final ListLastArticlesResponse lstArticles = request.getResult();
                                                                                    final ArrayList<Article> articles = mArticles.get(id);
                                                                                    articles.addAll(
                                                                                            Arrays.asList(lstArticles.articles.items));
                                                                                    ((MagazineAdapter)getListAdapter()).notifyDataSetChanged();
                                                                                    QobuzUtils.setActivityProgress(
                                                                                            getActivity(), false);
                                                                                }

                                                                                @Override
                                                                                public void onRequestFailed(
                                                                                        final QobuzRequest<ListLastArticlesResponse> request) {
                                                                                    QobuzUtils.setActivityProgress(
                                                                                            getActivity(), false);
                                                                                }

                                                                                @Override
                                                                                public boolean onRequestNotification(
                                                                                        final QobuzRequest<ListLastArticlesResponse> request,
                                                                                        final QobuzRequest.RequestNotification notification) {
                                                                                    return false;
                                                                                }
                                                                            }, id, mArticles.get(id).size());
        // Progress is shown before the request executes; both the completion and failure callbacks
        // hide it.
        QobuzUtils.setActivityProgress(getActivity(), true);
        Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
        // Integer division gives the page number being requested: 20 articles held with a page
        // limit of 10 gives page 2. It is computed before execute, so it reflects the size before
        // the append.
        long page = mArticles.get(id).size() / request.getPageLimit();
        analytics.sendEvent(getCategory(), IAnalytics.Action.SEE_MORE, withLabel() ? "rubric_" + id : null, page);
        request.execute();
    }
}
