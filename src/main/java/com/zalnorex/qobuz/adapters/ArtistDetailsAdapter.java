/*
 * Builds the sectioned list for an artist's detail screen: a biography cell, an optional
 * discography section of album-card rows, and a section of similar-artist rows, each section with
 * a header and possibly a show-more item. The constructor fixes the item layout once, from the
 * artist and the locally stored albums, and passes it to setItems. Later, setDiscographyInfo and
 * setSimilarArtistsInfo replace the id lists and notify, and configureCell maps each row position
 * back to a slice of those lists. Holders are cached on each cell's tag, and button and card
 * clicks go to the listener given to setOnClickListener.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.responses.GetArtistResponse;
import com.zalnorex.qobuz.web.responses.GetSimilarArtistsResponse;
import com.zalnorex.qobuz.widget.IndicatorCorner;
import com.zalnorex.qobuz2.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ArtistDetailsAdapter extends BaseCategorizedAdapter {

    /**
     * Caps how many discography albums are queried locally and how many rows are reserved for
     * them.
     */
    private static final int DISCOGRAPHY_ALBUMS = 4;
    /**
     * Number of similar-artist cards the constructor reserves rows for, whatever a later response
     * holds.
     */
    private static final int SIMILAR_ARTISTS = 4;

    /**
     * Cards per row, read from the inflated row layout; being static, each new adapter overwrites
     * it for every instance.
     */
    private static int ALBUMS_ROW_WIDTH;
    /**
     * Category indices are assigned in construction order: biography is always 0, discography is 1
     * only when the artist has albums, and similar artists comes next, so it is 1 or 2.
     */
    public int CATEGORY_BIOGRAPHY;
    public int CATEGORY_DISCOGRAPHY;
    public int CATEGORY_SIMILAR_ARTIST;

    private final Long mArtistId;

    /**
     * Album ids in display order, filled from the local query and later replaced by
     * setDiscographyInfo.
     */
    private final ArrayList<String> mDiscographyAlbumIds = new ArrayList<String>(DISCOGRAPHY_ALBUMS);
    /**
     * Similar-artist ids, empty until setSimilarArtistsInfo fills them.
     */
    private final ArrayList<Long> mSimilarArtistIds = new ArrayList<Long>(SIMILAR_ARTISTS);

    /**
     * Display titles and analytics labels are kept parallel, both indexed by category index.
     */
    private final ArrayList<String> mArtistCategories;
    private final ArrayList<String> mArtistCategoriesAnalytics;
    /**
     * Position of the first similar-artist row, used to turn a row position into an index into
     * mSimilarArtistIds.
     */
    private final int mSimilarArtistsFirstPosition;
    /**
     * Position of the first discography row; stays 0 when the artist has no albums.
     */
    private int mDiscographyAlbumsFirstPosition;

    public ArtistDetailsAdapter(Context context, Artist artist) {
        super(context);

        // the number of cards per row is given by the row layout
        ViewGroup row = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.cell_generic_album_row, null);
        // Child count of the row layout, e.g. a row holding two cards gives 2.
        ALBUMS_ROW_WIDTH = row.getChildCount();

        mArtistId = artist.getId();

        int categoryIndex = 0;

        ArrayList<Item> items = new ArrayList<BaseCategorizedAdapter.Item>();

        mArtistCategories = new ArrayList<String>();
        mArtistCategoriesAnalytics = new ArrayList<String>();

        CATEGORY_BIOGRAPHY = categoryIndex++;
        mArtistCategories.add(mContext.getString(R.string.artist_category_bio));
        mArtistCategoriesAnalytics.add("biography");
        items.add(new Item(CATEGORY_BIOGRAPHY, QobuzViewType.ARTIST_BIO));

        if (artist.albumCount > 0) {
            CATEGORY_DISCOGRAPHY = categoryIndex++;
            mArtistCategories.add(mContext.getString(R.string.artist_category_discography));
            mArtistCategoriesAnalytics.add("discography");
            items.add(new Item(CATEGORY_DISCOGRAPHY, QobuzViewType.SECTION_HEADER));

            // Points at the item after the discography header, where the first album row will go.
            mDiscographyAlbumsFirstPosition = items.size();

            // latest albums of this artist already stored locally
            String selection = QobuzContent.Album.Columns.ARTIST_ID.getName() + "=?";
            String[] selectionArgs = {artist.getId().toString()};
            // The sort clause also carries the LIMIT, so only the newest DISCOGRAPHY_ALBUMS local
            // albums come back.
            String order = QobuzContent.Album.Columns.RELEASE_DATE.getName() + " DESC LIMIT 0," + DISCOGRAPHY_ALBUMS;
            Cursor c = context.getContentResolver().query(QobuzContent.Album.CONTENT_URI,
                    QobuzContent.Album.PROJECTION, selection, selectionArgs, order);

            int idColId = c.getColumnIndex(QobuzContent.Album.Columns.ID.getName());

            while (c.moveToNext()) {
                String id = c.getString(idColId);
                mDiscographyAlbumIds.add(id);
            }
            c.close();

            // One row per ALBUMS_ROW_WIDTH local albums, capped by the rows DISCOGRAPHY_ALBUMS
            // needs: with 2 cards per row, 3 albums give min(2,2)=2 rows, 1 album gives 1, and no
            // local albums give none, so a later response cannot add rows.
            for (int i = 0; i < Math.min(Math.ceil((double)mDiscographyAlbumIds.size() / ALBUMS_ROW_WIDTH),
                    Math.ceil((double)DISCOGRAPHY_ALBUMS / ALBUMS_ROW_WIDTH)); i++) {
                items.add(new Item(CATEGORY_DISCOGRAPHY, QobuzViewType.ALBUM_ROW));
            }

            // Show-more appears only when the artist has more albums than the section can show.
            if (artist.albumCount > DISCOGRAPHY_ALBUMS) {
                items.add(new Item(CATEGORY_DISCOGRAPHY, QobuzViewType.SHOW_MORE));
            }
        }

        CATEGORY_SIMILAR_ARTIST = categoryIndex++;
        mArtistCategories.add(mContext.getString(R.string.artist_category_related));
        mArtistCategoriesAnalytics.add("similar_artists");
        items.add(new Item(CATEGORY_SIMILAR_ARTIST, QobuzViewType.SECTION_HEADER));
        // The first similar-artist row follows its header, e.g. position 2 when there is no
        // discography (bio at 0, header at 1).
        mSimilarArtistsFirstPosition = items.size();

        // Rows are reserved up front for SIMILAR_ARTISTS cards; with 3 cards per row that is
        // ceil(4/3)=2 rows.
        for (int i = 0; i < Math.ceil((double)SIMILAR_ARTISTS / ALBUMS_ROW_WIDTH); i++) {
            items.add(new Item(CATEGORY_SIMILAR_ARTIST, QobuzViewType.ALBUM_ROW));
        }
        items.add(new Item(CATEGORY_SIMILAR_ARTIST, QobuzViewType.SHOW_MORE));

        setItems(items);
    }

    @Override
    protected String[] getCategories() {
        return mArtistCategories.toArray(new String[mArtistCategories.size()]);
    }

    /**
     * catId is a category index as assigned in the constructor; an index outside the list throws.
     */
    public String getAnalyticsCategory(int catId) {
        return mArtistCategoriesAnalytics.get(catId);
    }

    private Artist getArtist() {
        // Looks the artist up again by id on each call instead of keeping the Artist passed to the
        // constructor.
        return Artist.get(mContext, mArtistId.longValue());
    }

    @Override
    protected void configureCell(View v, int position, boolean recycled) {
        Item item = getItem(position);

        // Album rows serve both sections; the item's category picks which id list fills the cards.
        switch (item.viewType) {
            case ALBUM_ROW:
                if (item.category == CATEGORY_DISCOGRAPHY) {
                    configureAlbumRowCell(v, item, position, recycled);
                } else if (item.category == CATEGORY_SIMILAR_ARTIST) {
                    configureArtistRowCell(v, item, position, recycled);
                }
                break;

            case SECTION_HEADER:
                TextView text = (TextView)v.findViewById(R.id.textView_header);
                // Header text is the category title, upper-cased in the default locale.
                text.setText(getCategoryTitle(item.category).toUpperCase(Locale.getDefault()));
                break;
            case ARTIST_BIO:
                configureBioCell(v, recycled);
                break;
            case SHOW_MORE:
                if (item.category == CATEGORY_DISCOGRAPHY) {
                    ((TextView)v.findViewById(R.id.textView_title)).setText(R.string.artist_view_more_albums);
                } else if (item.category == CATEGORY_SIMILAR_ARTIST) {
                    ((TextView)v.findViewById(R.id.textView_title)).setText(R.string.artist_view_more_artists);
                }
                break;
            default:
                break;
        }
    }

    private void configureAlbumRowCell(View cell, Item item, int position, boolean recycled) {
        // Reuses the row holder from the tag; a fresh cell gets one built from its children.
        AlbumRowViewHolder holder = (AlbumRowViewHolder)cell.getTag(R.id.tag_holder);

        if (holder == null) {
            holder = new AlbumRowViewHolder((ViewGroup)cell);
        }

        // Release dates are shown as day/month/year in the locale of the app's resource
        // configuration.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", mContext.getResources()
                .getConfiguration().locale);

        int i = 0;
        for (AlbumCardViewHolder albumHolder : holder.albums) {
            // Maps this card to an album index: with 2 cards per row and the first album row at
            // position 2, the row at position 3 covers indices 2 and 3.
            int albumIndex = (position - mDiscographyAlbumsFirstPosition) * ALBUMS_ROW_WIDTH + i;

            // Cards past the end of the list are made invisible rather than gone, so the remaining
            // cards keep their place in the row.
            if (mDiscographyAlbumIds != null && albumIndex < mDiscographyAlbumIds.size()) {
                Album album = Album.get(mContext, mDiscographyAlbumIds.get(albumIndex));

                String title = album.title;
                Date releaseDate = album.getReleaseDate();
                String subtitle = null;
                if (releaseDate != null) {
                    subtitle = dateFormatter.format(releaseDate);
                }

                albumHolder.title.setText(title);
                albumHolder.subtitle.setText(subtitle);
                albumHolder.favorite.setVisibility(album.isFavorite() ? View.VISIBLE : View.GONE);
                albumHolder.importIndicator.setState(album.getImportState(), album.isLossless());

                ImageLoader.getInstance().displayImage(album.coverUrl, albumHolder.cover);

                ((ViewGroup)cell).getChildAt(i).setVisibility(View.VISIBLE);
                // Stored so the card's click and context handlers can report which album was
                // chosen.
                albumHolder.itemId = album.getId();
                C4MLog.d("ALBUM", "album configured", albumIndex, mDiscographyAlbumIds.size());
            } else {
                C4MLog.d("ALBUM", "album not found", albumIndex, mDiscographyAlbumIds.size());
                ((ViewGroup)cell).getChildAt(i).setVisibility(View.INVISIBLE);
            }
            i++;
        }
    }

    private void configureArtistRowCell(View cell, Item item, int position, boolean recycled) {
        AlbumRowViewHolder holder = (AlbumRowViewHolder)cell.getTag(R.id.tag_holder);

        if (holder == null) {
            holder = new AlbumRowViewHolder((ViewGroup)cell);
        }

        int i = 0;
        for (AlbumCardViewHolder albumHolder : holder.albums) {
            // Same mapping as for albums, counted from the first similar-artist row.
            int artistIndex = (position - mSimilarArtistsFirstPosition) * ALBUMS_ROW_WIDTH + i;

            if (mSimilarArtistIds != null && artistIndex < mSimilarArtistIds.size()) {

                Artist artist = Artist.get(mContext, mSimilarArtistIds.get(artistIndex).longValue());

                // When no Artist is found locally, the card is hidden.
                if (artist == null) {
                    C4MLog.e("Artist", "Suggested artist is null");
                    ((ViewGroup)cell).getChildAt(i).setVisibility(View.INVISIBLE);
                    // Clearing the id keeps a hidden card from reporting a previous artist after
                    // recycling.
                    albumHolder.itemId = null;
                } else {
                    String title = artist.name;
                    // Subtitle is the artist's album count, worded through a plurals resource.
                    String subtitle = mContext.getResources().getQuantityString(R.plurals.artist_album_count,
                            artist.albumCount, artist.albumCount);

                    albumHolder.title.setText(title);
                    albumHolder.subtitle.setText(subtitle);
                    albumHolder.favorite.setVisibility(artist.isFavorite() ? View.VISIBLE : View.GONE);
                    // Artist cards have no import state, so the indicator is reset to not
                    // imported.
                    albumHolder.importIndicator.setState(QobuzUtils.ImportState.NOT_IMPORTED, false);

                    ImageLoader.getInstance().displayImage(artist.photoUrl, albumHolder.cover);

                    ((ViewGroup)cell).getChildAt(i).setVisibility(View.VISIBLE);
                    albumHolder.itemId = artist.getId();
                }
            } else {
                C4MLog.d("ALBUM", "album not found");
                ((ViewGroup)cell).getChildAt(i).setVisibility(View.INVISIBLE);
            }
            i++;
        }
    }

    private void configureBioCell(View cell, boolean recycled) {
        int favOnIcon = R.drawable.icon_album_favoris_small_on;

        Artist artist = getArtist();
        // The cell's tag holds the bio state, 0 for compact and 1 for expanded; a new cell starts
        // compact.
        Integer state = (Integer)cell.getTag(R.id.tag_state);

        if (state == null) {
            state = Integer.valueOf(0);
            cell.setTag(R.id.tag_state, state);
        }

        ArtistDetailsAdapter.BioViewHolder holder = (BioViewHolder)cell.getTag(R.id.tag_holder);

        if (holder == null) {
            holder = new BioViewHolder(cell);
        }

        if (state.intValue() == 1) {
            // expanded state
            holder.compact.setVisibility(View.GONE);
            holder.expanded.setVisibility(View.VISIBLE);
        } else {
            // compact state
            holder.expanded.setVisibility(View.GONE);
            holder.compact.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(artist.bioSummary)) {
            holder.summary.setText(Html.fromHtml(artist.bioSummary));
        } else {
            holder.summary.setText(null);
        }

        // Expanded text falls back to the summary when there is no full biography, and is cleared
        // when neither exists.
        if (!TextUtils.isEmpty(artist.bioContent)) {
            holder.content.setText(Html.fromHtml(artist.bioContent));
        } else if (!TextUtils.isEmpty(artist.bioSummary)) {
            holder.content.setText(Html.fromHtml(artist.bioSummary));
        } else {
            holder.content.setText(null);
        }

        ImageView largePhoto = (ImageView)holder.expanded.findViewById(R.id.imageView_photo);

        ImageView smallPhoto = (ImageView)holder.compact.findViewById(R.id.imageView_photo);

        // Both photos are loaded although only one layout is visible, so the photo is already set
        // in whichever layout the toggle shows.
        ImageLoader.getInstance().displayImage(artist.photoUrl, largePhoto);
        ImageLoader.getInstance().displayImage(artist.photoUrl, smallPhoto);

        holder.expandFavButton.setImageResource(artist.isFavorite() ? R.drawable.icon_album_favoris_small_on
                : R.drawable.icon_album_favoris_small_off);
        holder.compactFavButton.setImageResource(artist.isFavorite() ? favOnIcon
                : R.drawable.icon_album_favoris_small_off);
    }

    /**
     * Must be called before bio cells are first bound: BioViewHolder copies the listener onto its
     * buttons once, while album cards read it at click time.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    private View.OnClickListener mClickListener;

    public void setDiscographyInfo(GetArtistResponse result) {
        // Replaces the ids from the local query with those of the response; with no album list,
        // the list ends up empty. Only as many ids as the rows built in the constructor can hold
        // are shown.
        mDiscographyAlbumIds.clear();
        if (result.albums != null) {
            for (com.zalnorex.qobuz.web.entities.Album album : result.albums.items) {
                mDiscographyAlbumIds.add(album.id);
            }
        }
        notifyDataSetChanged();
    }

    public void setSimilarArtistsInfo(GetSimilarArtistsResponse result) {
        mSimilarArtistIds.clear();
        if (result.artists != null) {
            for (com.zalnorex.qobuz.web.entities.Artist artist : result.artists.items) {
                // The artist being shown is left out of its own similar artists.
                if (artist.id != mArtistId.longValue()) {
                    mSimilarArtistIds.add(Long.valueOf(artist.id));
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Holds both the compact and expanded layouts of the bio cell, with their text views and
     * favorite buttons.
     */
    class BioViewHolder {
        View expanded;
        View compact;

        TextView content;

        TextView summary;

        ImageView expandFavButton;

        ImageView compactFavButton;

        public BioViewHolder(final View cell) {
            // set the cell rows
            this.expanded = cell.findViewById(R.id.cell_artist_bio_extended);
            this.compact = cell.findViewById(R.id.cell_artist_bio_compact);

            this.content = (TextView)this.expanded.findViewById(R.id.textView_bio);
            this.summary = (TextView)this.compact.findViewById(R.id.textView_bio);

            this.expandFavButton = (ImageView)this.expanded.findViewById(R.id.button_add_to_favorite);
            this.compactFavButton = (ImageView)this.compact.findViewById(R.id.button_add_to_favorite);

            // These buttons get whatever listener is set when the holder is built; a null listener
            // leaves them without one.
            this.expandFavButton.setOnClickListener(mClickListener);
            this.compactFavButton.setOnClickListener(mClickListener);

            this.compact.findViewById(R.id.button_share).setOnClickListener(mClickListener);
            this.expanded.findViewById(R.id.button_share).setOnClickListener(mClickListener);

            View expandButton = this.compact.findViewById(R.id.button_expand);
            View collapseButton = this.expanded.findViewById(R.id.button_expand);

            // toggles between the compact and the expanded state
            View.OnClickListener expandClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Integer state = (Integer)cell.getTag(R.id.tag_state);
                    // Flips 0 and 1 and rebinds so the other layout shows; configureBioCell sets
                    // the state tag before building this holder, so it is never null here.
                    cell.setTag(R.id.tag_state, Integer.valueOf(1 - state));
                    configureBioCell(cell, true);

                    // The toggle click is also forwarded, so the listener sees expand and
                    // collapse.
                    if (mClickListener != null) mClickListener.onClick(v);
                }
            };

            expandButton.setOnClickListener(expandClickListener);
            collapseButton.setOnClickListener(expandClickListener);

            cell.setTag(R.id.tag_holder, this);
        }

    }

    /**
     * Holds one card holder per child of the row, in child order, matching card index i in the
     * configure methods.
     */
    private class AlbumRowViewHolder {
        public final ArrayList<AlbumCardViewHolder> albums;

        public AlbumRowViewHolder(ViewGroup cell) {
            this.albums = new ArrayList<ArtistDetailsAdapter.AlbumCardViewHolder>(cell.getChildCount());

            for (int i = 0; i < cell.getChildCount(); i++) {
                View albumCell = cell.getChildAt(i);
                this.albums.add(new AlbumCardViewHolder(albumCell, i, cell));
            }
            cell.setTag(R.id.tag_holder, this);
        }
    }

    private class AlbumCardViewHolder {

        public final TextView title;
        public final TextView subtitle;
        public final ImageView cover;
        public final ImageView favorite;
        public final IndicatorCorner importIndicator;
        /**
         * Album id (String) or artist id (Long) of the card's current content, or null for an
         * artist that was not found.
         */
        public Object itemId;

        public AlbumCardViewHolder(final View card, int index, final View parent) {
            this.title = (TextView)card.findViewById(R.id.textView_album_name);
            this.subtitle = (TextView)card.findViewById(R.id.textView_artist_name);
            this.cover = (ImageView)card.findViewById(R.id.imageView_cover);
            this.favorite = (ImageView)card.findViewById(R.id.imageView_favorite);
            this.importIndicator = (IndicatorCorner)card.findViewById(R.id.imageView_import_indicator);

            View contextButton = card.findViewById(R.id.button_context);
            View.OnClickListener cardClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The context button puts the item id on the row and opens the row's context
                    // menu; any other card click puts it on the card itself before forwarding to
                    // the listener, which is read at click time.
                    if (v.getId() == R.id.button_context) {
                        parent.setTag(R.id.tag_context_child_index, AlbumCardViewHolder.this.itemId);
                        parent.showContextMenu();
                    } else if (mClickListener != null) {
                        card.setTag(R.id.tag_context_child_index, AlbumCardViewHolder.this.itemId);
                        mClickListener.onClick(v);
                    }

                }
            };
            contextButton.setOnClickListener(cardClickListener);
            card.setOnClickListener(cardClickListener);
        }
    }

}
