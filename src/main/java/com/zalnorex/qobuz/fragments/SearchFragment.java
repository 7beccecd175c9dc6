/*
 * Shows the search results for a query taken from the fragment arguments. It sends paged search
 * requests, saves the query as a recent suggestion, and feeds each response into a SearchAdapter
 * that groups the results by category: albums, artists, tracks, articles and did-you-mean
 * suggestions. The first response replaces a placeholder adapter and wires up the tab strip. Later
 * responses, triggered by the "more" buttons, are appended for the category held in requestType.
 * Three cursor loaders watch the local album, artist and track tables and redraw the list when
 * those tables change, while context-menu actions and row clicks act on local database entities
 * and send analytics events along the way.
 */
package com.zalnorex.qobuz.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalnorex.qobuz.AbstractBaseActivity;
import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.adapters.SearchAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.data.provider.SuggestionsProvider;
import com.zalnorex.qobuz.interfaces.HasContextMenu;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.entities.Album;
import com.zalnorex.qobuz.web.entities.Article;
import com.zalnorex.qobuz.web.entities.Artist;
import com.zalnorex.qobuz.web.entities.Track;
import com.zalnorex.qobuz.web.requests.SearchRequest;
import com.zalnorex.qobuz.web.responses.SearchResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;
import com.zalnorex.widget.listindicator.ListSlidingTabStrip;

import java.util.Calendar;

/**
 * Displays the results of a search
 */
public class SearchFragment extends AbstractRequestBasedListFragment<SearchResponse>
        implements View.OnClickListener, RefreshTitle {
    /**
     * The fragment argument representing the search query.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String ARG_QUERY = "query";

    /**
     * Offset sent with the next request. getRequest adds the page limit after building each
     * request, so with a limit of 20 the requests use 0, 20, 40 in turn. refresh sets it back to 0
     * when it resets the results.
     */
    private int mOffset = 0;
    /**
     * Query being searched. It is read from ARG_QUERY in onCreate and replaced when a did-you-mean
     * suggestion is clicked.
     */
    private String mQuery = null;
    /**
     * Category id of the last "more" button pressed, set in onClick. onRequestCompleted passes it
     * to adapter.getMore when an appended page arrives. It stays 0 until a button has been
     * pressed.
     */
    private int requestType;

    /**
     * Records a screen view on every attach, so each time the fragment is attached again it counts
     * as a new view.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Context context = activity.getApplicationContext();
        Analytics analytics = Analytics.getInstance(context);
        analytics.sendView(IAnalytics.Screen.SEARCH_RESULTS, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The query is read before super.onCreate, so it is already set if the base class uses it
        // during creation.
        Bundle b = getArguments();
        if (b != null) {
            mQuery = b.getString(ARG_QUERY);
            C4MLog.d("Query", mQuery);
        }
        super.onCreate(savedInstanceState);

        // Each loader has its own id on this fragment's LoaderManager, so initLoader reuses an
        // existing loader with that id instead of creating a second one. All three callbacks only
        // redraw the current list.
        LoaderManager manager = getLoaderManager();
        manager.initLoader(R.id.loader_search_artists, null, new ArtistLoaderCallback());
        manager.initLoader(R.id.loader_search_albums, null, new AlbumLoaderCallback());
        manager.initLoader(R.id.loader_search_tracks, null, new TrackLoaderCallback());
    }

    /**
     * The category of the long-pressed row decides which kind of web entity is read from the
     * adapter. That entity's id is then used to look up the matching local database entity, and
     * only a local entity adds entries to the menu. If the adapter returns no entity or no local
     * row exists, the menu keeps only what the base class added, and article rows add nothing
     * here.
     */
    @Override
    public void onCreateContextMenu(IconContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        SearchAdapter adapter = (SearchAdapter) getListAdapter();
        // When the position falls in no category and getCategory returns null, no entries are
        // added.
        Integer cat = adapter.getCategory(info.position);
        Context ctx = getActivity().getApplicationContext();

        if (cat != null) {
            if (cat == adapter.albumId) {
                Album album = adapter.getAlbumFromGlobalPosition(info.position);
                if (album != null) {
                    com.zalnorex.qobuz.data.entities.Album dbAlbum =
                            com.zalnorex.qobuz.data.entities.Album.get(ctx, album.id);
                    if (dbAlbum != null) {
                        dbAlbum.buildContextMenu(getActivity().getApplicationContext(), menu);
                    }
                }
            } else if (cat == adapter.artistId) {
                Artist artist = adapter.getArtistFromGlobalPosition(info.position);
                if (artist != null) {
                    com.zalnorex.qobuz.data.entities.Artist dbArtist =
                            com.zalnorex.qobuz.data.entities.Artist.get(ctx, artist.id);
                    if (dbArtist != null) {
                        dbArtist.buildContextMenu(getActivity().getApplicationContext(), menu);
                    }
                }
            } else if (cat == adapter.trackId) {
                Track track = adapter.getTrackFromGlobalPosition(info.position);
                if (track != null) {
                    com.zalnorex.qobuz.data.entities.Track dbTrack =
                            com.zalnorex.qobuz.data.entities.Track.get(ctx, track.id);
                    if (dbTrack != null) {
                        dbTrack.buildContextMenu(getActivity().getApplicationContext(), menu);
                    }
                }
            } else if (cat == adapter.articleId) {
                Integer article = adapter.articleId;
            }
        }
    }

    /**
     * The switch only sends analytics for the chosen action, naming the entity's type in the
     * event. Unimport and import also set the track quality dimension first. Cases that break
     * reach the final line, which hands the action to the entity itself. Share, more information
     * and add to playlist perform their action here and return true without reaching that line.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem, Object dbElement) {
        Context context = getActivity().getApplicationContext();
        Analytics analytics = Analytics.getInstance(context);
        switch (menuItem.getItemId()) {
            case R.id.menu_unimport:
                if (analytics.isEnabled()) {
                    if (dbElement instanceof com.zalnorex.qobuz.data.entities.Album) {
                        // For unimport, quality comes from the entity's own lossless flag:
                        // lossless maps to FLAC, anything else to MP3.
                        boolean isFlac = ((com.zalnorex.qobuz.data.entities.Album) dbElement).isLossless();
                        analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, isFlac ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3);
                        analytics.sendEvent(
                                IAnalytics.Category.SEARCH_RESULTS,
                                IAnalytics.Action.UNIMPORT,
                                "album",
                                null
                        );
                    } else if (dbElement instanceof com.zalnorex.qobuz.data.entities.Track) {
                        boolean isFlac = ((com.zalnorex.qobuz.data.entities.Track) dbElement).isLossless();
                        analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, isFlac ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3);
                        analytics.sendEvent(
                                IAnalytics.Category.SEARCH_RESULTS,
                                IAnalytics.Action.UNIMPORT,
                                "track",
                                null
                        );
                    }
                }
                break;
            case R.id.menu_enqueue:
                if (analytics.isEnabled()) {
                    if (dbElement instanceof com.zalnorex.qobuz.data.entities.Album) {
                        analytics.sendEvent(
                                IAnalytics.Category.SEARCH_RESULTS,
                                IAnalytics.Action.ADD_TO_PLAYER,
                                "album",
                                null
                        );
                    } else if (dbElement instanceof com.zalnorex.qobuz.data.entities.Track) {
                        analytics.sendEvent(
                                IAnalytics.Category.SEARCH_RESULTS,
                                IAnalytics.Action.ADD_TO_PLAYER,
                                "track",
                                null
                        );
                    }
                }
                break;
            case R.id.menu_add_to_favorite:
                if (analytics.isEnabled()) {
                    if (dbElement instanceof com.zalnorex.qobuz.data.entities.Album) {
                        analytics.sendEvent(
                                IAnalytics.Category.SEARCH_RESULTS,
                                IAnalytics.Action.ADD_FAVORITE,
                                "album",
                                null
                        );
                    } else if (dbElement instanceof com.zalnorex.qobuz.data.entities.Artist) {
                        analytics.sendEvent(
                                IAnalytics.Category.SEARCH_RESULTS,
                                IAnalytics.Action.ADD_FAVORITE,
                                "artist",
                                null
                        );
                    } else if (dbElement instanceof com.zalnorex.qobuz.data.entities.Track) {
                        analytics.sendEvent(
                                IAnalytics.Category.SEARCH_RESULTS,
                                IAnalytics.Action.ADD_FAVORITE,
                                "track",
                                null
                        );
                    }
                }
                break;
            case R.id.menu_remove_from_favorite:
                if (analytics.isEnabled()) {
                    if (dbElement instanceof com.zalnorex.qobuz.data.entities.Album) {
                        analytics.sendEvent(
                                IAnalytics.Category.SEARCH_RESULTS,
                                IAnalytics.Action.REMOVE_FAVORITE,
                                "album",
                                null
                        );
                    } else if (dbElement instanceof com.zalnorex.qobuz.data.entities.Artist) {
                        analytics.sendEvent(
                                IAnalytics.Category.SEARCH_RESULTS,
                                IAnalytics.Action.REMOVE_FAVORITE,
                                "artist",
                                null
                        );
                    } else if (dbElement instanceof com.zalnorex.qobuz.data.entities.Track) {
                        analytics.sendEvent(
                                IAnalytics.Category.SEARCH_RESULTS,
                                IAnalytics.Action.REMOVE_FAVORITE,
                                "track",
                                null
                        );
                    }
                }
                break;
            case R.id.menu_share:
                // Without an activity there is nothing to share from, so the action is reported as
                // handled and nothing is done.
                if (getActivity() == null) {
                    return true;
                }
                if (dbElement instanceof com.zalnorex.qobuz.data.entities.Album) {
                    analytics.sendEvent(
                            IAnalytics.Category.SEARCH_RESULTS,
                            IAnalytics.Action.SHARE_ALBUM,
                            "other",
                            null);
                    ((com.zalnorex.qobuz.data.entities.Album) dbElement).share(getActivity());
                    return true;
                } else if (dbElement instanceof com.zalnorex.qobuz.data.entities.Artist) {
                    analytics.sendEvent(
                            IAnalytics.Category.SEARCH_RESULTS,
                            IAnalytics.Action.SHARE_ARTIST,
                            "other",
                            null);
                    ((com.zalnorex.qobuz.data.entities.Artist) dbElement).share(getActivity());
                    return true;
                } else if (dbElement instanceof com.zalnorex.qobuz.data.entities.Track) {
                    analytics.sendEvent(
                            IAnalytics.Category.SEARCH_RESULTS,
                            IAnalytics.Action.SHARE_TRACK,
                            "other",
                            null);
                    ((com.zalnorex.qobuz.data.entities.Track) dbElement).share(getActivity());
                    return true;
                }
                // For any other entity type, share is still reported as handled, with no event and
                // no sharing.
                return true;
            case R.id.menu_more_information:
                if (dbElement instanceof com.zalnorex.qobuz.data.entities.Track) {
                    analytics.sendEvent(
                            IAnalytics.Category.SEARCH_RESULTS,
                            IAnalytics.Action.SEE_DETAILS,
                            "track",
                            null
                    );
                    ((com.zalnorex.qobuz.data.entities.Track) dbElement).moreInformation(getActivity(), null);
                    return true;
                }
                // Only tracks have a details screen here; any other type returns true and nothing
                // happens.
                return true;
            case R.id.menu_add_to_playlist:
                if (dbElement instanceof com.zalnorex.qobuz.data.entities.Album) {
                    analytics.sendEvent(
                            IAnalytics.Category.SEARCH_RESULTS,
                            IAnalytics.Action.ADD_TO_PLAYLIST,
                            "album",
                            null
                    );
                    ((com.zalnorex.qobuz.data.entities.Album) dbElement).addToPlaylist(getActivity());
                    return true;
                } else if (dbElement instanceof com.zalnorex.qobuz.data.entities.Track) {
                    analytics.sendEvent(
                            IAnalytics.Category.SEARCH_RESULTS,
                            IAnalytics.Action.ADD_TO_PLAYLIST,
                            "track",
                            null
                    );
                    ((com.zalnorex.qobuz.data.entities.Track) dbElement).addToPlaylist(getActivity());
                    return true;
                }
                // An artist, or any other type, takes no playlist action but the item is still
                // reported as handled.
                return true;
            case R.id.menu_import:
                if (analytics.isEnabled()) {
                    // For import, quality comes from the download format preference, not from the
                    // entity: FLAC maps to FLAC and any other format maps to MP3.
                    FileFormat fileFormat =
                            QobuzPreferences.getInstance(context).getDownloadFileFormat();
                    Analytics.TrackQuality trackQuality = (fileFormat == FileFormat.FLAC) ?
                            Analytics.TrackQuality.FLAC :
                            Analytics.TrackQuality.MP3;
                    if (dbElement instanceof com.zalnorex.qobuz.data.entities.Album) {
                        analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, trackQuality);
                        analytics.sendEvent(
                                IAnalytics.Category.SEARCH_RESULTS,
                                IAnalytics.Action.IMPORT,
                                "album",
                                null
                        );
                    } else if (dbElement instanceof com.zalnorex.qobuz.data.entities.Track) {
                        analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, trackQuality);
                        analytics.sendEvent(
                                IAnalytics.Category.SEARCH_RESULTS,
                                IAnalytics.Action.IMPORT,
                                "track",
                                null
                        );
                    }
                }
                break;
        }
        // Every case that breaks ends here, so the entity must implement HasContextMenu; any other
        // type would throw ClassCastException at this cast.
        return ((HasContextMenu) dbElement).executeContextMenuAction(context, menuItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list view is registered on every view creation, because a recreated view has a new
        // list view.
        registerForContextMenu(getListView());
        // The activity title is the search_title_query string formatted with the current query.
        getActivity().setTitle(getActivity().getApplicationContext().getString(R.string.search_title_query, mQuery));
        // A placeholder adapter is shown until the first response arrives. onRequestCompleted
        // replaces it, and refresh puts it back. A view made again (back from a result) shows the
        // results already loaded, with no request running.
        if (getListAdapter() instanceof SearchAdapter && !(getListAdapter() instanceof SearchAdapter.FakeAdapter)) {
            ((ListSlidingTabStrip) view.findViewById(R.id.listTabIndicator)).setListView(getListView());
            setProgress(false);
        } else {
            // The placeholder is set directly on the list view, and onRequestCompleted recognises
            // it as the cue to build a real adapter.
            getListView().setAdapter(new SearchAdapter.FakeAdapter());
        }
        // The empty view shows the query, so a search with no results names what was searched.
        configureEmptyView(R.drawable.icon_empty_search,
                R.string.empty_title_search,
                mQuery,
                R.string.empty_subtitle_astuce,
                R.string.empty_description_search);
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_search;
    }

    /**
     * A request is built only when it is forced or no adapter exists yet; otherwise this returns
     * null and getAndExecuteRequest leaves the progress indicator off. Each request it builds,
     * including "more" pages, also inserts the query into the suggestions provider with the
     * current time.
     */
    @Override
    public QobuzRequest<SearchResponse> getRequest(boolean forceRequest) {
        SearchRequest searchRequest = null;
        if (forceRequest || getListAdapter() == null) {
            C4MLog.d("SEARCH", "send request");

            // Store the query as a recent search suggestion
            ContentValues cv = new ContentValues();
            cv.put(SearchManager.SUGGEST_COLUMN_QUERY,
                    mQuery);
            cv.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
                    mQuery);
            cv.put("date",
                    Calendar.getInstance().getTimeInMillis());
            getActivity().getContentResolver().insert(SuggestionsProvider.SUGGESTIONS_URI, cv);
            searchRequest = new SearchRequest(
                    getActivity().getApplicationContext(), this, mQuery);

            // The offset is sent before mOffset is advanced. With a page limit of 10, the first
            // request sends 0 and leaves mOffset at 10, so the first "more" request sends 10.
            searchRequest.addOffsetParam(mOffset);
            C4MLog.d("SEARCH", "mOffset=" + mOffset + " searchRequest.getPageLimit()=" +
                    searchRequest.getPageLimit());
            mOffset += searchRequest.getPageLimit();
        }
        return searchRequest;
    }

    @SuppressWarnings("SameParameterValue")
    @Override
    protected void getAndExecuteRequest(boolean forceRequest) {
        // The request returned by getRequest replaces mRequest even when it is null, and
        // executeRequest runs in either case.
        C4MLog.e("WEB", "get a new request " + forceRequest);
        mRequest = getRequest(forceRequest);
        executeRequest();
        // The progress indicator is switched on after the request has been handed off, and only
        // for a request: with none, no callback would switch it off.
        if (mRequest != null) {
            setProgress(true);
        }
    }

    /**
     * The method returns early when the fragment has lost its activity, view or list, or when
     * there is no request or no result. If the current adapter is missing or is the placeholder, a
     * new SearchAdapter is built from this first response. Otherwise the response is appended and
     * the category in requestType is expanded.
     */
    @Override
    public void onRequestCompleted(QobuzRequest<SearchResponse> request, boolean lastPage) {
        super.onRequestCompleted(request, lastPage);
        if (getActivity() == null || getView() == null || request == null ||
                getListView() == null) {
            return;
        }
        SearchResponse response = request.getResult();
        SearchAdapter adapter = (SearchAdapter) getListAdapter();
        if (response == null) {
            return;
        }
        if (adapter == null || (adapter instanceof SearchAdapter.FakeAdapter)) {
            C4MLog.d("SEARCH", "set search results");
            // The request's page limit is passed to the adapter along with the first response and
            // this fragment, which serves as the click listener for the "more" buttons.
            adapter = new SearchAdapter(getActivity(), response,
                    ((SearchRequest) request).getPageLimit(), this);
            setListAdapter(adapter);
            final ListSlidingTabStrip lti = (ListSlidingTabStrip) getView()
                    .findViewById(R.id.listTabIndicator);
            lti.setListView(getListView());
            // notifyDataSetChanged runs after the tab strip is attached, so the strip is connected
            // before the list reports its new rows.
            adapter.notifyDataSetChanged();
            // Only tab clicks are reported, as a FOCUS event carrying the adapter's analytics name
            // for the chosen category. Category changes caused by scrolling do nothing.
            lti.setOnCategoryChangedListener(new ListSlidingTabStrip.OnCategoryChangedListener() {
                @Override
                public void onCategoryChangedByClick(int newCategory) {
                    SearchAdapter searchAdapter = (SearchAdapter) getListAdapter();
                    String category = searchAdapter.getAnalyticsCategory(newCategory);
                    C4MLog.d("analyticsdebug", category);
                    Analytics analytics = Analytics.getInstance(
                            getActivity().getApplicationContext());
                    analytics.sendEvent(
                            IAnalytics.Category.SEARCH_RESULTS,
                            IAnalytics.Action.FOCUS,
                            category,
                            null
                    );
                }

                public void onCategoryChanged(int newCategory, int oldCategory) {
                }
            });

            // Lay out the tab strip again once, after the first layout pass
            lti.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    lti.requestLayout();
                    // The listener removes itself, so requestLayout runs after the first layout
                    // only. If it stayed registered, each pass would request another layout.
                    lti.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        } else {
            // A later page is merged into the existing adapter, and getMore then opens the
            // category whose button started this request.
            adapter.addResponse(response);
            adapter.getMore(requestType);
        }
    }

    /**
     * The empty view is chosen from the error code on the failed request's exception, so that
     * exception must be present.
     */
    @Override
    public void onRequestFailed(QobuzRequest<SearchResponse> request) {
        super.onRequestFailed(request);
        final Context context = getActivity().getApplicationContext();
        switch (request.getException().errorCode) {
            // offline mode
            case 999548:
                // This branch adds a button that turns the offline mode preference off and, when
                // the host is an AbstractBaseActivity, asks it to apply the change.
                configureEmptyView(R.drawable.icon_empty_search, R.string.empty_title_offline,
                        R.string.empty_subtitle_astuce,
                        R.string.empty_description_offline,
                        R.string.empty_button_offline,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                QobuzPreferences.getInstance(context).setOfflineMode(false);
                                FragmentActivity activity = getActivity();
                                if (activity instanceof AbstractBaseActivity) {
                                    ((AbstractBaseActivity) activity).configureOfflineMode(context);
                                }
                            }
                        });
                break;

            default:
                // Any other error code shows the connection empty view, without a button.
                configureEmptyView(R.drawable.icon_empty_connection,
                        R.string.empty_title_connection,
                        R.string.empty_subtitle_astuce,
                        R.string.empty_description_connection);
        }
    }

    /**
     * The row's category decides the action, and the event is sent before the entity is looked up.
     * Because the did-you-mean test is a separate if, a suggestion row is also compared with the
     * other category ids afterwards.
     */
    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        SearchAdapter adapter = (SearchAdapter) getListAdapter();
        final Integer cat = adapter.getCategory(position);
        if (cat != null) {
            Context applicationContext = getActivity().getApplicationContext();
            Analytics analytics = Analytics.getInstance(applicationContext);
            if (cat == adapter.didYouMeanId) {
                analytics.sendEvent(
                        IAnalytics.Category.SEARCH_RESULTS,
                        IAnalytics.Action.SEARCH,
                        "suggestion",
                        null
                );
                // The clicked suggestion becomes the current query before a new search is started
                // through MainActivity.
                mQuery = adapter.getSuggestion(position);
                MainActivity.search(getActivity(), mQuery);
            }
            if (cat == adapter.albumId) {
                analytics.sendEvent(
                        IAnalytics.Category.SEARCH_RESULTS,
                        IAnalytics.Action.OPEN,
                        "album",
                        null
                );
                Album album = adapter.getAlbumFromGlobalPosition(position);
                if (album != null) {
                    MainActivity.showAlbumDetails(getActivity(), album.id);
                }
            } else if (cat == adapter.artistId) {
                analytics.sendEvent(
                        IAnalytics.Category.SEARCH_RESULTS,
                        IAnalytics.Action.OPEN,
                        "artist",
                        null
                );
                Artist artist = adapter.getArtistFromGlobalPosition(position);
                if (artist != null) {
                    MainActivity.showArtistDetails(getActivity(), artist.id);
                }
            } else if (cat == adapter.trackId) {
                // Analytics dimensions are set only when analytics is enabled and a track was
                // found. Playback starts whenever a track was found, whether or not analytics is
                // enabled.
                Track track = adapter.getTrackFromGlobalPosition(position);
                if (analytics.isEnabled() && track != null) {
                    com.zalnorex.qobuz.data.entities.Track dbTrack =
                            com.zalnorex.qobuz.data.entities.Track.get(applicationContext, track.id);
                    // Import state is recorded under the TRACK_QUALITY dimension: IMPORTED and
                    // CACHED map to themselves, and NOT_IMPORTED or any other state maps to
                    // STREAMED.
                    switch (dbTrack.getImportState(applicationContext)) {
                        case IMPORTED:
                            analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, Analytics.TrackState.IMPORTED);
                            break;

                        case CACHED:
                            analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, Analytics.TrackState.CACHED);
                            break;

                        case NOT_IMPORTED:
                        default:
                            analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, Analytics.TrackState.STREAMED);
                            break;
                    }
                    // TRACK_TYPE is SAMPLE when the local track reports itself as a sample,
                    // otherwise FULL.
                    analytics.setCustomDimension(Analytics.CustomDimension.TRACK_TYPE, dbTrack.isSample(applicationContext) ? Analytics.TrackType.SAMPLE : Analytics.TrackType.FULL);
                    analytics.sendEvent(
                            IAnalytics.Category.SEARCH_RESULTS,
                            IAnalytics.Action.PLAY_TRACK,
                            null,
                            null
                    );
                }
                if (track != null) {
                    PlayerService.playTrack(applicationContext, track.id, null);
                }
            } else if (cat == adapter.articleId) {
                analytics.sendEvent(
                        IAnalytics.Category.SEARCH_RESULTS,
                        IAnalytics.Action.OPEN,
                        "article",
                        null
                );
                Article article = adapter.getArticleFromGlobalPosition(position);
                if (article != null) {
                    MainActivity.showArticleDetails(getActivity(), article.id, null);
                }
            }
        }
    }

    /**
     * Each "more" button sends a VIEW_MORE event, asks the adapter to expand its category, and
     * stores that category in requestType before any request is sent. A new page is requested only
     * when getMore returns true. The request is forced so that getRequest builds it even though an
     * adapter exists. Any other view id sends no request.
     */
    @Override
    public void onClick(View view) {
        Context applicationContext = getActivity().getApplicationContext();
        Analytics analytics = Analytics.getInstance(applicationContext);
        Boolean doRequest = false;
        SearchAdapter adapter = (SearchAdapter) getListAdapter();
        switch (view.getId()) {
            case R.id.btn_more_album:
                analytics.sendEvent(
                        IAnalytics.Category.SEARCH_RESULTS,
                        IAnalytics.Action.VIEW_MORE,
                        "album",
                        null
                );
                doRequest = adapter.getMore(adapter.albumId);
                requestType = adapter.albumId;
                break;
            case R.id.btn_more_artist:
                analytics.sendEvent(
                        IAnalytics.Category.SEARCH_RESULTS,
                        IAnalytics.Action.VIEW_MORE,
                        "artist",
                        null
                );
                doRequest = adapter.getMore(adapter.artistId);
                requestType = adapter.artistId;
                break;
            case R.id.btn_more_track:
                analytics.sendEvent(
                        IAnalytics.Category.SEARCH_RESULTS,
                        IAnalytics.Action.VIEW_MORE,
                        "track",
                        null
                );
                doRequest = adapter.getMore(adapter.trackId);
                requestType = adapter.trackId;
                break;
            case R.id.btn_more_article:
                analytics.sendEvent(
                        IAnalytics.Category.SEARCH_RESULTS,
                        IAnalytics.Action.VIEW_MORE,
                        "article",
                        null
                );
                doRequest = adapter.getMore(adapter.articleId);
                requestType = adapter.articleId;
                break;
        }
        if (doRequest) {
            C4MLog.d("SEARCH", "->doRequest");
            getAndExecuteRequest(true);
        }
    }

    /**
     * The title comes from the arguments, not from mQuery, so clicking a suggestion does not
     * change it. For a query abba it returns "abba" with the double quotes included, and it
     * returns null when there are no arguments.
     */
    @Override
    public String getTitle(Context ctx) {
        String title = null;
        Bundle b = getArguments();
        if (b != null) {
            title = '"' + b.getString(ARG_QUERY) + '"';
        }
        return title;
    }

    @Override
    public String getSubtitle(Context ctx) {
        return null;
    }

    /**
     * A full reset happens on a user action, or when the details empty view is visible, which is
     * the case after an empty or failed result. The reset sends a REFRESH event, sets the offset
     * back to 0, restores the placeholder adapter, detaches the tab strip, and passes userAction
     * as true to the base refresh. Without a reset, the method returns when mAdapter is null and
     * otherwise calls the base refresh with false.
     */
    @Override
    public void refresh(boolean userAction) {
        if (getActivity() == null) {
            return;
        }
        C4MLog.d("REFRESH", "useraction", userAction, "mDetailsEmptyView.getVisibility()",
                mDetailsEmptyView.getVisibility());
        if (userAction || mDetailsEmptyView.getVisibility() == View.VISIBLE) {
            C4MLog.d("REFRESH", "111111");
            userAction = true;
            Context context = getActivity().getApplicationContext();
            Analytics analytics = Analytics.getInstance(context);
            analytics.sendEvent(
                    IAnalytics.Category.SEARCH_RESULTS,
                    IAnalytics.Action.REFRESH,
                    null,
                    null
            );
            mOffset = 0;
            // With the placeholder in place, the next completed request builds a fresh
            // SearchAdapter instead of appending to the old results.
            setListAdapter(new SearchAdapter.FakeAdapter());
            final ListSlidingTabStrip lti = (ListSlidingTabStrip) getView().findViewById(R.id.listTabIndicator);
            // The strip is detached so it stops reading categories from the list while the
            // placeholder is shown; onRequestCompleted attaches it again.
            lti.setListView(null);
        } else if (mAdapter == null) {
            C4MLog.d("REFRESH", "22222");
            return;
        }
        super.refresh(userAction);
    }

    /**
     * Loads the local album table with no projection or selection; the cursor matters only as a
     * signal that the table changed.
     */
    private class AlbumLoaderCallback extends BaseLoaderCallback {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The application context is used so the loader does not hold a reference to the
            // activity.
            CursorLoader loader =
                    new CursorLoader(getActivity().getApplicationContext());
            loader.setUri(QobuzContent.Album.CONTENT_URI);
            return loader;
        }

    }

    /**
     * Loads the local artist table the same way, only to trigger a redraw when it changes.
     */
    private class ArtistLoaderCallback extends BaseLoaderCallback {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = new CursorLoader(getActivity().getApplicationContext());
            loader.setUri(QobuzContent.Artist.CONTENT_URI);
            return loader;
        }
    }

    /**
     * Shared callbacks for the three loaders. onLoadFinished ignores the cursor and only tells the
     * current adapter to redraw, so the rows pick up changes in the local tables. onLoaderReset
     * has nothing to release because the cursor is never kept.
     */
    private abstract class BaseLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public void onLoadFinished(Loader<Cursor> objectLoader, Cursor cursor) {
            C4MLog.d("Search", "reloaded");
            SearchAdapter adapter = (SearchAdapter) getListAdapter();
            // Before the first response, or while no adapter is set, a finished load has nothing
            // to redraw.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (getListView() != null) {
                    // postInvalidate is used so the redraw request is posted to the UI thread
                    // instead of being drawn immediately.
                    getListView().postInvalidate();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> objectLoader) {

        }
    }

    /**
     * Loads the local track table, only to trigger a redraw when it changes.
     */
    private class TrackLoaderCallback extends BaseLoaderCallback {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader =
                    new CursorLoader(getActivity().getApplicationContext());
            loader.setUri(QobuzContent.Track.CONTENT_URI);
            return loader;
        }

    }

}
