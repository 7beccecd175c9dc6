/*
 * Shows a featured catalogue as a vertical list of category rows (albums, artists, playlists,
 * articles), each holding a horizontal strip of cards. The constructor turns one
 * GetFeaturedCatalogResponse into Category records, and the outer getView gives each row a typed
 * inner adapter that reads its cards straight from the shared categories list. A strip shows
 * nbShown cards plus a trailing "more" cell; tapping it either reveals already-loaded items or
 * sets isMoreRequested and asks the OnShowMoreRequested listener for data. addPage then appends
 * the next response to every category and grows only the categories that asked, and
 * notifyDataSetChanged refreshes the outer list and every inner adapter. Card taps are forwarded
 * to OnUniverseItemClickListener with the category type and the item id stored on the card view.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.fragments.AlbumDetailsFragment;
import com.zalnorex.qobuz.fragments.ArticleFragment;
import com.zalnorex.qobuz.fragments.ArtistDetailsFragment;
import com.zalnorex.qobuz.fragments.PlaylistTracksFragment;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.zalnorex.qobuz.web.entities.Album;
import com.zalnorex.qobuz.web.entities.Article;
import com.zalnorex.qobuz.web.entities.Artist;
import com.zalnorex.qobuz.web.entities.Playlist;
import com.zalnorex.qobuz.web.responses.GetFeaturedCatalogResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.checkablelayout.CheckableFrameLayout;
import com.zalnorex.widget.horizontallistview.HorizontalListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Outer adapter: one item per Category, in the order the constructor built them. The categories
 * list is the single source of truth read by the four inner row adapters through their mIndex.
 */
public class UniverseAdapter extends BaseAdapter {

    /**
     * Category kinds, returned as outer view types and passed to OnUniverseItemClickListener;
     * values 0 to 3 fit the four view types from getViewTypeCount.
     */
    public static final int TYPE_ARTIST = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_ARTICLE = 2;
    public static final int TYPE_PLAYLIST = 3;

    /**
     * Called from a "more" cell when the next batch of a category is not yet loaded; the matching
     * category has isMoreRequested set before the call.
     */
    public interface OnShowMoreRequested {
        public void showMoreRequested();
    }

    /**
     * Receives the category type constant and the value stored under R.id.tag_item_id on the
     * tapped card, so its runtime class is whatever id type the entity uses.
     */
    public interface OnUniverseItemClickListener {
        public void onUniverseItemClick(int type, Object itemId);
    }

    /**
     * Caches the three child views of a card; held in the card's R.id.tag_holder tag rather than
     * the default tag.
     */
    protected class RowViewHolder {
        ImageView photo;
        TextView title;
        TextView subtitle;

        /**
         * Registers itself on the cell, so creating a holder with a discarded result is enough for
         * getView to find it later.
         */
        public RowViewHolder(View cell) {
            this.photo = (ImageView) cell.findViewById(R.id.imageView_photo);
            this.title = (TextView) cell.findViewById(R.id.textView_title);
            this.subtitle = (TextView) cell.findViewById(R.id.textView_subtitle);
            cell.setTag(R.id.tag_holder, this);
        }
    }

    /**
     * Per-row state. object holds the loaded items and must contain only the entity class matching
     * type, because each row adapter casts its elements to that class.
     */
    private class Category {
        int type;
        String name;
        ArrayList<QobuzResponseItem> object;
        /**
         * Number of loaded items currently visible as cards; the constructor overwrites the
         * default with the first batch size.
         */
        int nbShown = 1;
        /**
         * Server-reported total, capped at 50; the "more" cell disappears once nbShown reaches it.
         */
        int nbTotal;
        /**
         * Set when a "more" tap needed unloaded data; addPage uses it to choose which category
         * grows and then clears it.
         */
        boolean isMoreRequested = false;
    }

    /**
     * Batch size for revealing cards and for the analytics page number.
     */
    int step = 10;
    Context mContext;
    LayoutInflater mInflater;
    /**
     * Shared with the inner adapters, which index into it by their mIndex, so entries must not be
     * reordered or removed after rows are created.
     */
    private final ArrayList<Category> categories;
    AbsListView mListview;
    private OnShowMoreRequested mListener;
    private OnUniverseItemClickListener mItemClickListener;
    /**
     * Latest inner adapter of each kind; the click listeners and notifyDataSetChanged go through
     * these fields.
     */
    private ArtistRowAdapter mArtistAdapter;
    private AlbumRowAdapter mAlbumAdapter;
    private ArticleRowAdapter mArticleAdapter;
    private PlaylistRowAdapter mPlaylistAdapter;

    /**
     * Builds at most one category per section, only for sections whose container and items array
     * are both non-null; the resulting order is albums, artists, playlists, articles with absent
     * ones skipped, so a category's position depends on which sections the response contains.
     */
    public UniverseAdapter(Context context, GetFeaturedCatalogResponse response) {
        super();
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);

        this.categories = new ArrayList<Category>();

        // Create albums category
        if (response.albums != null && response.albums.items != null) {
            // A fresh list is used so later addPage calls can append; the Arrays.asList view of
            // the response array is fixed-size.
            Category category = new Category();
            category.object = new ArrayList<QobuzResponseItem>();
            List<Album> list = Arrays.asList(response.albums.items);
            category.object.addAll(list);
            category.name = this.mContext.getString(R.string.universe_album_category_title);
            category.type = TYPE_ALBUM;
            // First batch is the smaller of the loaded count and step: 4 loaded items give nbShown
            // 4, 25 give 10.
            category.nbShown = category.object.size() < this.step ? category.object.size() : this.step;
            category.nbTotal = response.albums.total;
            // Cap the total at 50: a reported total of 120 becomes 50, 37 stays 37.
            category.nbTotal = category.nbTotal <= 50 ? category.nbTotal : 50;
            this.categories.add(category);
        }

        // Create artists category
        if (response.artists != null && response.artists.items != null) {
            // Same construction as albums, for artists.
            Category category = new Category();
            category.object = new ArrayList<QobuzResponseItem>();
            List<Artist> list = Arrays.asList(response.artists.items);
            category.object.addAll(list);
            category.name = this.mContext.getString(R.string.universe_artist_category_title);
            category.type = TYPE_ARTIST;
            category.nbShown = category.object.size() < this.step ? category.object.size() : this.step;
            category.nbTotal = response.artists.total;
            category.nbTotal = category.nbTotal <= 50 ? category.nbTotal : 50;
            this.categories.add(category);
        }

        // Create playlist category
        if (response.playlists != null && response.playlists.items != null) {
            // Same construction as albums, for playlists.
            Category category = new Category();
            category.object = new ArrayList<QobuzResponseItem>();
            List<Playlist> list = Arrays.asList(response.playlists.items);
            category.object.addAll(list);
            category.name = this.mContext.getString(R.string.universe_playlist_category_title);
            category.type = TYPE_PLAYLIST;
            category.nbShown = category.object.size() < this.step ? category.object.size() : this.step;
            category.nbTotal = response.playlists.total;
            category.nbTotal = category.nbTotal <= 50 ? category.nbTotal : 50;
            this.categories.add(category);
        }

        // Create articles category
        if (response.articles != null && response.articles.items != null) {
            // Same construction as albums, for articles.
            Category category = new Category();
            category.object = new ArrayList<QobuzResponseItem>();
            List<Article> list = Arrays.asList(response.articles.items);
            category.object.addAll(list);
            category.name = this.mContext.getString(R.string.universe_article_category_title);
            category.type = TYPE_ARTICLE;
            category.nbShown = category.object.size() < this.step ? category.object.size() : this.step;
            category.nbTotal = response.articles.total;
            category.nbTotal = category.nbTotal <= 50 ? category.nbTotal : 50;
            this.categories.add(category);
        }
    }

    /**
     * One outer row per category, not per item.
     */
    @Override
    public int getCount() {
        return this.categories.size();
    }

    @Override
    public Object getItem(int position) {
        return this.categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The category type doubles as the view type, so a recycled row view always comes from a
     * category of the same kind.
     */
    @Override
    public int getItemViewType(int position) {
        return this.categories.get(position).type;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Outer rows are never clickable; all taps are handled by the horizontal lists inside them.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Propagates the refresh to every created inner adapter, since their counts are recomputed
     * from nbShown on each call and would otherwise keep showing the old number of cards.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (this.mArticleAdapter != null) {
            this.mArticleAdapter.notifyDataSetChanged();
        }

        if (this.mArtistAdapter != null) {
            this.mArtistAdapter.notifyDataSetChanged();
        }

        if (this.mAlbumAdapter != null) {
            this.mAlbumAdapter.notifyDataSetChanged();
        }

        if (this.mPlaylistAdapter != null) {
            this.mPlaylistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds one category row: sets its header, attaches the matching inner adapter once per
     * HorizontalListView, and installs a click listener that handles card taps and "more" taps for
     * that kind.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        HorizontalListView list;

        // A recycled row keeps its HorizontalListView and the adapter already attached to it.
        if (v == null) {
            v = this.mInflater.inflate(R.layout.cell_horizontal_list_universe, null);

            list = (HorizontalListView) v.findViewById(R.id.list);
        } else {
            list = (HorizontalListView) v.findViewById(R.id.list);
        }

        ((TextView) v.findViewById(R.id.textView_header)).setText(this.categories.get(position).name);

        // Each case below differs only in the adapter field, the type constant passed on and the
        // analytics label.
        switch (this.categories.get(position).type) {
            case TYPE_ARTIST:
                // The adapter is created only when the list has none, so a reused row keeps the
                // adapter, and its mIndex, of the category it was first built for.
                if (list.getAdapter() == null) {
                    this.mArtistAdapter = new ArtistRowAdapter(this.mContext, position);
                    list.setAdapter(this.mArtistAdapter);
                }
                // The listener is replaced on every bind; the inner position parameter shadows the
                // outer row position.
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The inner view type tells a card (1) from the trailing "more" cell (2).
                        int type = UniverseAdapter.this.mArtistAdapter.getItemViewType(position);

                        switch (type) {
                            // Card tap: forward the id stored on the view by the row adapter's
                            // getView.
                            case 1:
                                if (UniverseAdapter.this.mItemClickListener != null) {
                                    Object itemId = view.getTag(R.id.tag_item_id);
                                    UniverseAdapter.this.mItemClickListener.onUniverseItemClick(TYPE_ARTIST, itemId);
                                }

                                break;
                            // "More" tap. Example with 37 total and 10 loaded, nbShown 10:
                            // newValue 20 stays under 37, but 20 exceeds the 10 loaded items, so
                            // the listener is asked for more. With 30 loaded instead, nbShown
                            // becomes 20 locally.
                            case 2:
                                Category category = categories.get(UniverseAdapter.this.mArtistAdapter.mIndex);
                                // Clamp the next batch to nbTotal so the last batch can be short:
                                // nbShown 30 with total 37 gives 37.
                                int newValue = category.nbShown + UniverseAdapter.this.step;
                                if (newValue > category.nbTotal) {
                                    newValue = category.nbTotal;
                                }

                                // Enough items already loaded: reveal them without a request;
                                // otherwise mark the category and ask the listener, which only
                                // happens when one is set.
                                if (newValue <= category.object.size()) {
                                    category.nbShown = newValue;
                                    notifyDataSetChanged();
                                } else if (UniverseAdapter.this.mListener != null) {
                                    category.isMoreRequested = true;
                                    UniverseAdapter.this.mListener.showMoreRequested();
                                }

                                // Page number for analytics uses nbShown after a local reveal but
                                // before a remote one: 10 to 20 locally reports 2, a remote
                                // request from 10 reports 1. Values below step report 1.
                                long page = category.nbShown / UniverseAdapter.this.step;
                                if (page == 0) {
                                    page = 1L;
                                }
                                Analytics.getInstance(UniverseAdapter.this.mContext).sendEvent(IAnalytics.Category.UNIVERSE, IAnalytics.Action.SEE_MORE, "artist", page);
                                break;
                        }
                    }
                });
                break;
            // Album row; same logic as the artist case, reporting TYPE_ALBUM and the "album"
            // label.
            case TYPE_ALBUM:
                if (list.getAdapter() == null) {
                    this.mAlbumAdapter = new AlbumRowAdapter(this.mContext, position);
                    list.setAdapter(this.mAlbumAdapter);
                }
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int type = UniverseAdapter.this.mAlbumAdapter.getItemViewType(position);

                        switch (type) {
                            case 1:
                                if (UniverseAdapter.this.mItemClickListener != null) {
                                    Object itemId = view.getTag(R.id.tag_item_id);
                                    UniverseAdapter.this.mItemClickListener.onUniverseItemClick(TYPE_ALBUM, itemId);
                                }

                                break;
                            case 2:
                                // Same "more" handling as the artist case, on the album category.
                                Category category = categories.get(UniverseAdapter.this.mAlbumAdapter.mIndex);
                                int newValue = category.nbShown + UniverseAdapter.this.step;
                                if (newValue > category.nbTotal) {
                                    newValue = category.nbTotal;
                                }

                                if (newValue <= category.object.size()) {
                                    category.nbShown = newValue;
                                    notifyDataSetChanged();
                                } else if (UniverseAdapter.this.mListener != null) {
                                    category.isMoreRequested = true;
                                    UniverseAdapter.this.mListener.showMoreRequested();
                                }

                                long page = category.nbShown / UniverseAdapter.this.step;
                                if (page == 0) {
                                    page = 1L;
                                }
                                Analytics.getInstance(UniverseAdapter.this.mContext).sendEvent(IAnalytics.Category.UNIVERSE, IAnalytics.Action.SEE_MORE, "album", page);
                                break;
                        }
                    }
                });
                break;
            // Article row; same logic, reporting TYPE_ARTICLE and the "article" label.
            case TYPE_ARTICLE:
                if (list.getAdapter() == null) {
                    this.mArticleAdapter = new ArticleRowAdapter(this.mContext, position);
                    list.setAdapter(this.mArticleAdapter);
                }
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int type = UniverseAdapter.this.mArticleAdapter.getItemViewType(position);

                        switch (type) {
                            case 1:
                                if (UniverseAdapter.this.mItemClickListener != null) {
                                    Object itemId = view.getTag(R.id.tag_item_id);
                                    UniverseAdapter.this.mItemClickListener.onUniverseItemClick(TYPE_ARTICLE, itemId);
                                }

                                break;
                            case 2:
                                // Same "more" handling as the artist case, on the article
                                // category.
                                Category category = categories.get(UniverseAdapter.this.mArticleAdapter.mIndex);
                                int newValue = category.nbShown + UniverseAdapter.this.step;
                                if (newValue > category.nbTotal) {
                                    newValue = category.nbTotal;
                                }

                                if (newValue <= category.object.size()) {
                                    category.nbShown = newValue;
                                    notifyDataSetChanged();
                                } else if (UniverseAdapter.this.mListener != null) {
                                    category.isMoreRequested = true;
                                    UniverseAdapter.this.mListener.showMoreRequested();
                                }

                                long page = category.nbShown / UniverseAdapter.this.step;
                                if (page == 0) {
                                    page = 1L;
                                }
                                Analytics.getInstance(UniverseAdapter.this.mContext).sendEvent(IAnalytics.Category.UNIVERSE, IAnalytics.Action.SEE_MORE, "article", page);
                                break;
                        }
                    }
                });
                break;
            // Playlist row; same logic, reporting TYPE_PLAYLIST and the "playlist" label.
            case TYPE_PLAYLIST:
                if (list.getAdapter() == null) {
                    this.mPlaylistAdapter = new PlaylistRowAdapter(this.mContext, position);
                    list.setAdapter(this.mPlaylistAdapter);
                }

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int type = UniverseAdapter.this.mPlaylistAdapter.getItemViewType(position);

                        switch (type) {
                            case 1:
                                if (UniverseAdapter.this.mItemClickListener != null) {
                                    Object itemId = view.getTag(R.id.tag_item_id);
                                    UniverseAdapter.this.mItemClickListener.onUniverseItemClick(TYPE_PLAYLIST, itemId);
                                }

                                break;
                            case 2:
                                // Same "more" handling as the artist case, on the playlist
                                // category.
                                Category category = categories.get(UniverseAdapter.this.mPlaylistAdapter.mIndex);
                                int newValue = category.nbShown + UniverseAdapter.this.step;
                                if (newValue > category.nbTotal) {
                                    newValue = category.nbTotal;
                                }

                                if (newValue <= category.object.size()) {
                                    category.nbShown = newValue;
                                    notifyDataSetChanged();
                                } else if (UniverseAdapter.this.mListener != null) {
                                    category.isMoreRequested = true;
                                    UniverseAdapter.this.mListener.showMoreRequested();
                                }

                                long page = category.nbShown / UniverseAdapter.this.step;
                                if (page == 0) {
                                    page = 1L;
                                }
                                Analytics.getInstance(UniverseAdapter.this.mContext).sendEvent(IAnalytics.Category.UNIVERSE, IAnalytics.Action.SEE_MORE, "playlist", page);
                                break;
                        }
                    }
                });
                break;
        }

        return v;
    }

    /**
     * Appends the next response to existing categories; sections missing from the response, or
     * without a category, are skipped. Every matching category receives its new items, but only
     * those with isMoreRequested grow nbShown.
     */
    public void addPage(GetFeaturedCatalogResponse result) {

        for (Category category : this.categories) {
            switch (category.type) {
                case TYPE_ALBUM:
                    if (result.albums != null && result.albums.items != null) {
                        List<Album> list = Arrays.asList(result.albums.items);
                        // Items are always appended, even for categories that did not request
                        // them, so their later "more" taps can be served locally.
                        category.object.addAll(list);
                        // Grow by one step, clamped first to what is loaded and then to nbTotal.
                        // Example: nbShown 10, 20 loaded, total 37 gives 20; nbShown 30, 35
                        // loaded, total 50 gives 35.
                        if (category.isMoreRequested) {
                            int newValue = category.nbShown + UniverseAdapter.this.step;

                            if (newValue > category.object.size()) {
                                newValue = category.object.size();
                            }

                            if (newValue > category.nbTotal) {
                                newValue = category.nbTotal;
                            }

                            category.nbShown = newValue;
                            // Clearing the flag ensures a later page does not grow this category
                            // again without a new tap.
                            category.isMoreRequested = false;
                        }
                    }
                    break;
                case TYPE_ARTIST:
                    if (result.artists != null && result.artists.items != null) {
                        List<Artist> list = Arrays.asList(result.artists.items);
                        category.object.addAll(list);
                        if (category.isMoreRequested) {
                            int newValue = category.nbShown + UniverseAdapter.this.step;

                            if (newValue > category.object.size()) {
                                newValue = category.object.size();
                            }

                            if (newValue > category.nbTotal) {
                                newValue = category.nbTotal;
                            }

                            category.nbShown = newValue;
                            category.isMoreRequested = false;
                        }
                    }
                    break;
                case TYPE_ARTICLE:
                    if (result.articles != null && result.articles.items != null) {
                        List<Article> list = Arrays.asList(result.articles.items);
                        category.object.addAll(list);
                        if (category.isMoreRequested) {
                            int newValue = category.nbShown + UniverseAdapter.this.step;

                            if (newValue > category.object.size()) {
                                newValue = category.object.size();
                            }

                            if (newValue > category.nbTotal) {
                                newValue = category.nbTotal;
                            }

                            category.nbShown = newValue;
                            category.isMoreRequested = false;
                        }
                    }
                    break;
                case TYPE_PLAYLIST:
                    if (result.playlists != null && result.playlists.items != null) {
                        List<Playlist> list = Arrays.asList(result.playlists.items);
                        category.object.addAll(list);
                        if (category.isMoreRequested) {
                            int newValue = category.nbShown + UniverseAdapter.this.step;

                            if (newValue > category.object.size()) {
                                newValue = category.object.size();
                            }

                            if (newValue > category.nbTotal) {
                                newValue = category.nbTotal;
                            }

                            category.nbShown = newValue;
                            category.isMoreRequested = false;
                        }
                    }
                    break;
            }
        }

        // Refreshes the outer list and, through the override, every inner adapter.
        this.notifyDataSetChanged();
    }

    /**
     * Without a listener, "more" taps that need unloaded data do nothing.
     */
    public void setShowMoreListener(OnShowMoreRequested listener) {
        this.mListener = listener;
    }

    public void setOnUniverseItemClickListener(OnUniverseItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * Row adapter for the artist strip. It stores no items of its own: count and items are read
     * from categories.get(mIndex), so it reflects nbShown changes after notifyDataSetChanged.
     */
    private class ArtistRowAdapter extends ArrayAdapter<Artist> {
        final static int TYPE_ROW = 1;
        final static int TYPE_MORE = 2;
        Context mContext;
        /**
         * Position of this adapter's category in the outer categories list.
         */
        int mIndex;

        public ArtistRowAdapter(Context context, int index) {
            super(context, R.layout.cell_universe_card, R.id.textView_title);
            this.mContext = context;
            this.mIndex = index;
        }

        /**
         * The returned value is reused as a flag: 1 (TYPE_ROW) when everything allowed is shown, 2
         * (TYPE_MORE) when a trailing "more" cell is needed.
         */
        @Override
        public int getViewTypeCount() {
            int total = categories.get(this.mIndex).nbTotal <= 50 ? categories.get(this.mIndex).nbTotal : 50;

            return categories.get(this.mIndex).nbShown >= total ? TYPE_ROW : TYPE_MORE;
        }

        /**
         * With a single type every position is a card; otherwise only the last position is the
         * "more" cell.
         */
        @Override
        public int getItemViewType(int position) {
            return this.getViewTypeCount() == 1 ? TYPE_ROW : position + 1 == this.getCount() ? TYPE_MORE : TYPE_ROW;
        }

        /**
         * Cards shown plus one for the "more" cell until the capped total is reached: nbShown 10
         * of 37 gives 11, nbShown 37 of 37 gives 37.
         */
        @Override
        public int getCount() {
            int total = categories.get(this.mIndex).nbTotal <= 50 ? categories.get(this.mIndex).nbTotal : 50;

            return categories.get(this.mIndex).nbShown >= total ? total : categories.get(this.mIndex).nbShown + 1;

        }

        @Override
        public Artist getItem(int position) {
            return this.getArtist(position);
        }

        /**
         * Casts the stored entry; valid only for positions below nbShown, which the "more" cell
         * position never reaches because getView skips lookup for it.
         */
        private Artist getArtist(int position) {
            return (Artist) categories.get(this.mIndex).object.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = this.getItemViewType(position);

            View v = convertView;

            // A recycled view is reused only when its stored view type matches, since cards and
            // the "more" cell use different layouts.
            if (v == null || (Integer) v.getTag(R.id.tag_view_type) != type) {
                switch (type) {
                    case TYPE_ROW:
                        v = UniverseAdapter.this.mInflater.inflate(R.layout.cell_universe_card, null);
                        v.setTag(R.id.tag_view_type, type);
                        // The holder stores itself in the view's tag; the result is not needed
                        // here.
                        new RowViewHolder(v);
                        break;
                    case TYPE_MORE:
                        v = UniverseAdapter.this.mInflater.inflate(R.layout.button_more_horizontal_universe, null);
                        v.setTag(R.id.tag_view_type, type);
                        break;
                }
            }

            // Only cards are bound; the "more" cell layout is shown as inflated.
            if (type == TYPE_ROW) {
                Artist a = this.getArtist(position);
                RowViewHolder holder = (RowViewHolder) v.getTag(R.id.tag_holder);

                // Fallback for a card view that carries no holder yet.
                if (holder == null) {
                    holder = new RowViewHolder(v);
                }

                // The click listener in UniverseAdapter.getView reads this id back from the tapped
                // view.
                v.setTag(R.id.tag_item_id, a.id);
                String title = a.name;
                holder.title.setText(title);

                holder.subtitle.setText(null);

                // Every artist is expected to have a picture with a large URL.
                ImageLoader.getInstance().displayImage(a.picture.large, holder.photo);

                ((CheckableFrameLayout) v).setChecked(false);
                // The check is reset first because views are recycled; in dual-pane mode the card
                // is checked when the detail pane shows the same artist. The cast requires the
                // card layout root to be a CheckableFrameLayout.
                if (Configuration.isDualPane(this.mContext) && this.mContext instanceof MainActivity) {
                    Fragment fragment = ((MainActivity) this.mContext).getSupportFragmentManager().findFragmentById(R.id.fragment_container_stack);
                    if (fragment instanceof ArtistDetailsFragment) {
                        com.zalnorex.qobuz.data.entities.Artist artist = ((ArtistDetailsFragment) fragment).getArtist(this.mContext);

                        // Compares the stored artist's boxed id with the entity id as a primitive
                        // long.
                        if (artist.getId().longValue() == a.id) {
                            ((CheckableFrameLayout) v).setChecked(true);
                        }
                    }
                }
            }

            return v;
        }
    }

    /**
     * Row adapter for the album strip; same counting, view-type and recycling rules as
     * ArtistRowAdapter.
     */
    private class AlbumRowAdapter extends ArrayAdapter<Album> {
        final static int TYPE_ROW = 1;
        final static int TYPE_MORE = 2;
        Context mContext;
        /**
         * Position of the album category in the outer categories list.
         */
        int mIndex;

        public AlbumRowAdapter(Context context, int index) {
            super(context, R.layout.cell_universe_card, R.id.textView_title);
            this.mContext = context;
            this.mIndex = index;
        }

        @Override
        public int getViewTypeCount() {
            int total = categories.get(this.mIndex).nbTotal <= 50 ? categories.get(this.mIndex).nbTotal : 50;

            return categories.get(this.mIndex).nbShown >= total ? TYPE_ROW : TYPE_MORE;
        }

        @Override
        public int getItemViewType(int position) {
            return this.getViewTypeCount() == 1 ? TYPE_ROW : position + 1 == this.getCount() ? TYPE_MORE : TYPE_ROW;
        }

        /**
         * Cards shown plus one for the "more" cell until the capped total is reached.
         */
        @Override
        public int getCount() {
            int total = categories.get(this.mIndex).nbTotal <= 50 ? categories.get(this.mIndex).nbTotal : 50;

            return categories.get(this.mIndex).nbShown >= total ? total : categories.get(this.mIndex).nbShown + 1;
        }

        @Override
        public Album getItem(int position) {
            return this.getAlbum(position);
        }

        /**
         * Casts the stored entry to Album; valid for positions below nbShown.
         */
        private Album getAlbum(int position) {
            return (Album) categories.get(this.mIndex).object.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = this.getItemViewType(position);

            View v = convertView;

            // Reuse a recycled view only when its layout kind matches this position's type.
            if (v == null || (Integer) v.getTag(R.id.tag_view_type) != type) {
                switch (type) {
                    case TYPE_ROW:
                        v = UniverseAdapter.this.mInflater.inflate(R.layout.cell_universe_card, null);
                        v.setTag(R.id.tag_view_type, type);
                        new RowViewHolder(v);
                        break;
                    case TYPE_MORE:
                        v = UniverseAdapter.this.mInflater.inflate(R.layout.button_more_horizontal_universe, null);
                        v.setTag(R.id.tag_view_type, type);
                        break;
                }
            }

            // Only cards are bound; the "more" cell keeps its inflated content.
            if (type == TYPE_ROW) {
                Album a = this.getAlbum(position);
                RowViewHolder holder = (RowViewHolder) v.getTag(R.id.tag_holder);
                if (holder == null) {
                    holder = new RowViewHolder(v);
                }
                v.setTag(R.id.tag_item_id, a.id);
                String title = a.title;
                holder.title.setText(title);

                // Subtitle is the album's artist name; every album is expected to carry an artist.
                String subtitle = a.artist.name;
                holder.subtitle.setText(subtitle);

                // Album cards use the small cover image.
                ImageLoader.getInstance().displayImage(a.cover.small, holder.photo);

                ((CheckableFrameLayout) v).setChecked(false);
                // Reset then re-check: a card is checked in dual-pane mode when the detail pane
                // shows this album.
                if (Configuration.isDualPane(this.mContext) && this.mContext instanceof MainActivity) {
                    Fragment fragment = ((MainActivity) this.mContext).getSupportFragmentManager().findFragmentById(R.id.fragment_container_stack);
                    if (fragment instanceof AlbumDetailsFragment) {
                        com.zalnorex.qobuz.data.entities.Album album = ((AlbumDetailsFragment) fragment).getAlbum(this.mContext);

                        // Ids are compared with equals, so the stored id and the entity id must be
                        // of matching type.
                        if (album.getId().equals(a.id)) {
                            ((CheckableFrameLayout) v).setChecked(true);
                        }
                    }
                }
            }

            return v;
        }
    }

    /**
     * Row adapter for the article strip; same counting, view-type and recycling rules as
     * ArtistRowAdapter.
     */
    private class ArticleRowAdapter extends ArrayAdapter<Article> {
        final static int TYPE_ROW = 1;
        final static int TYPE_MORE = 2;
        Context mContext;
        /**
         * Position of the article category in the outer categories list.
         */
        int mIndex;

        public ArticleRowAdapter(Context context, int index) {
            super(context, R.layout.cell_universe_card, R.id.textView_title);
            this.mContext = context;
            this.mIndex = index;
        }

        @Override
        public int getViewTypeCount() {
            int total = categories.get(this.mIndex).nbTotal <= 50 ? categories.get(this.mIndex).nbTotal : 50;

            return categories.get(this.mIndex).nbShown >= total ? TYPE_ROW : TYPE_MORE;
        }

        @Override
        public int getItemViewType(int position) {
            return this.getViewTypeCount() == 1 ? TYPE_ROW : position + 1 == this.getCount() ? TYPE_MORE : TYPE_ROW;
        }

        /**
         * Cards shown plus one for the "more" cell until the capped total is reached.
         */
        @Override
        public int getCount() {
            int total = categories.get(this.mIndex).nbTotal <= 50 ? categories.get(this.mIndex).nbTotal : 50;

            return categories.get(this.mIndex).nbShown >= total ? total : categories.get(this.mIndex).nbShown + 1;
        }

        @Override
        public Article getItem(int position) {
            return this.getArticle(position);
        }

        /**
         * Casts the stored entry to Article; valid for positions below nbShown.
         */
        private Article getArticle(int position) {
            return (Article) categories.get(this.mIndex).object.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = this.getItemViewType(position);

            View v = convertView;

            // Reuse a recycled view only when its layout kind matches this position's type.
            if (v == null || (Integer) v.getTag(R.id.tag_view_type) != type) {
                switch (type) {
                    case TYPE_ROW:
                        v = UniverseAdapter.this.mInflater.inflate(R.layout.cell_universe_card, null);
                        v.setTag(R.id.tag_view_type, type);
                        new RowViewHolder(v);
                        break;
                    case TYPE_MORE:
                        v = UniverseAdapter.this.mInflater.inflate(R.layout.button_more_horizontal_universe, null);
                        v.setTag(R.id.tag_view_type, type);
                        break;
                }
            }

            // Only cards are bound; the "more" cell keeps its inflated content.
            if (type == TYPE_ROW) {
                Article a = this.getArticle(position);
                RowViewHolder holder = (RowViewHolder) v.getTag(R.id.tag_holder);
                if (holder == null) {
                    holder = new RowViewHolder(v);
                }
                v.setTag(R.id.tag_item_id, a.id);
                CharSequence title = a.getTitle();
                holder.title.setText(title);

                // The date pattern comes from resources and is applied with the device locale, so
                // the subtitle format follows the app language.
                SimpleDateFormat format = new SimpleDateFormat(this.mContext.getString(R.string.magazine_date_format), this.mContext.getResources().getConfiguration().locale);
                String subtitle = format.format(a.getPublishDate());
                holder.subtitle.setText(subtitle);

                // Article cards show the thumbnail URL directly.
                ImageLoader.getInstance().displayImage(a.thumbnail, holder.photo);

                ((CheckableFrameLayout) v).setChecked(false);
                // Reset then re-check: a card is checked in dual-pane mode when the article pane
                // shows this article.
                if (Configuration.isDualPane(this.mContext) && this.mContext instanceof MainActivity) {
                    Fragment fragment = ((MainActivity) this.mContext).getSupportFragmentManager().findFragmentById(R.id.fragment_container_stack);
                    if (fragment instanceof ArticleFragment) {
                        String id = ((ArticleFragment) fragment).getArticleId();

                        // String comparison of the pane's article id with this card's id.
                        if (id.equals(a.id)) {
                            ((CheckableFrameLayout) v).setChecked(true);
                        }
                    }
                }
            }

            return v;
        }
    }

    /**
     * Row adapter for the playlist strip; same counting, view-type and recycling rules as
     * ArtistRowAdapter.
     */
    private class PlaylistRowAdapter extends ArrayAdapter<Playlist> {
        final static int TYPE_ROW = 1;
        final static int TYPE_MORE = 2;
        Context mContext;
        /**
         * Position of the playlist category in the outer categories list.
         */
        int mIndex;

        public PlaylistRowAdapter(Context context, int index) {
            super(context, R.layout.cell_universe_card, R.id.textView_title);
            this.mContext = context;
            this.mIndex = index;
        }

        @Override
        public int getViewTypeCount() {
            int total = categories.get(this.mIndex).nbTotal <= 50 ? categories.get(this.mIndex).nbTotal : 50;

            return categories.get(this.mIndex).nbShown >= total ? TYPE_ROW : TYPE_MORE;
        }

        @Override
        public int getItemViewType(int position) {
            return this.getViewTypeCount() == 1 ? TYPE_ROW : position + 1 == this.getCount() ? TYPE_MORE : TYPE_ROW;
        }

        /**
         * Cards shown plus one for the "more" cell until the capped total is reached.
         */
        @Override
        public int getCount() {
            int total = categories.get(this.mIndex).nbTotal <= 50 ? categories.get(this.mIndex).nbTotal : 50;

            return categories.get(this.mIndex).nbShown >= total ? total : categories.get(this.mIndex).nbShown + 1;
        }

        @Override
        public Playlist getItem(int position) {
            return this.getPlaylist(position);
        }

        /**
         * Casts the stored entry to Playlist; valid for positions below nbShown.
         */
        private Playlist getPlaylist(int position) {
            return (Playlist) categories.get(this.mIndex).object.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = this.getItemViewType(position);

            View v = convertView;

            // Reuse a recycled view only when its layout kind matches this position's type.
            if (v == null || (Integer) v.getTag(R.id.tag_view_type) != type) {
                switch (type) {
                    case TYPE_ROW:
                        v = UniverseAdapter.this.mInflater.inflate(R.layout.cell_universe_card, null);
                        v.setTag(R.id.tag_view_type, type);
                        new RowViewHolder(v);
                        break;
                    case TYPE_MORE:
                        v = UniverseAdapter.this.mInflater.inflate(R.layout.button_more_horizontal_universe, null);
                        v.setTag(R.id.tag_view_type, type);
                        break;
                }
            }

            // Only cards are bound; the "more" cell keeps its inflated content.
            if (type == TYPE_ROW) {
                Playlist p = this.getPlaylist(position);
                RowViewHolder holder = (RowViewHolder) v.getTag(R.id.tag_holder);
                if (holder == null) {
                    holder = new RowViewHolder(v);
                }
                v.setTag(R.id.tag_item_id, p.id);
                String title = p.name;
                holder.title.setText(title);

                // The plural form of the track word is chosen from the track count, e.g. singular
                // for 1 and plural for 12 in English.
                String trackString = this.mContext.getResources().getQuantityString(R.plurals.playlist_track, p.trackCount.intValue());
                // Subtitle combines track count, that word and the duration formatted without
                // seconds; trackCount and duration must be non-null.
                String subtitle = this.mContext.getString(R.string.playlist_subtitle_full, p.trackCount, trackString, QobuzUtils.getTimeFromDurationWithoutSecond(this.mContext, p.duration.intValue()));
                holder.subtitle.setText(subtitle);

                // Uses the first image when one exists, otherwise a bundled placeholder, so a
                // recycled card never keeps a previous playlist's picture.
                if (p.images != null && p.images.length >= 1) {
                    ImageLoader.getInstance().displayImage(p.images[0], holder.photo);
                } else {
                    holder.photo.setImageResource(R.drawable.cover_album_empty);
                }

                ((CheckableFrameLayout) v).setChecked(false);
                // Reset then re-check: a card is checked in dual-pane mode when the track pane
                // shows this playlist.
                if (Configuration.isDualPane(this.mContext) && this.mContext instanceof MainActivity) {
                    Fragment fragment = ((MainActivity) this.mContext).getSupportFragmentManager().findFragmentById(R.id.fragment_container_stack);
                    if (fragment instanceof PlaylistTracksFragment) {
                        long id = ((PlaylistTracksFragment) fragment).getPlaylistId();

                        // Numeric comparison of the pane's playlist id with this card's id.
                        if (id == p.id) {
                            ((CheckableFrameLayout) v).setChecked(true);
                        }
                    }
                }
            }

            return v;
        }
    }
}
