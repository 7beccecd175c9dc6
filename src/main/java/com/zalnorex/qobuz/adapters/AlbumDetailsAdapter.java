/*
 * Builds and binds the rows of an album detail list. The constructor lays out a flat list of Items
 * in display order, each tagged with a category index and a view type, and configureCell sends
 * each row to a binder according to its view type. Most binders look the album up again through
 * getAlbum() by id. Related albums, featured albums and comments arrive later from web responses
 * through setter methods, which fill the id lists or extend the item list. setMiniCoverVisible
 * slides the header cover and info block sideways, using a small state machine that queues
 * requests arriving during an animation.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.player.PlayingList;
import com.zalnorex.qobuz.player.PlayingListTrack;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.entities.Comment;
import com.zalnorex.qobuz.web.responses.CreateCommentResponse;
import com.zalnorex.qobuz.web.responses.GetArtistResponse;
import com.zalnorex.qobuz.web.responses.GetCommentsResponse;
import com.zalnorex.qobuz.web.responses.GetFeaturedAlbumResponse;
import com.zalnorex.qobuz.web.responses.GetRatingResponse;
import com.zalnorex.qobuz.widget.IndicatorCorner;
import com.zalnorex.qobuz2.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Categories are numbered in the order they are added, so a category id is also its index in
 * mAlbumCategories and in mAlbumCategoriesAnalytics.
 */
public class AlbumDetailsAdapter extends BaseCategorizedAdapter {

    /**
     * Caps the number of related rows at RELATED_ALBUMS / ALBUMS_ROW_WIDTH, rounded up by the loop
     * test; it does not limit the size of mRelatedAlbumIds.
     */
    private static final int RELATED_ALBUMS = 4;
    /**
     * Same cap for featured rows: with a row width of 3, the test i < 4 / 3.0 lets i be 0 and 1,
     * so there are two rows.
     */
    private static final int FEATURED_ALBUMS = 4;
    /**
     * Display titles of the categories, indexed by category id; getCategories hands them to the
     * base adapter.
     */
    private final ArrayList<String> mAlbumCategories;
    /**
     * Analytics keys kept parallel to mAlbumCategories, with one entry per category at the same
     * index.
     */
    private final ArrayList<String> mAlbumCategoriesAnalytics;
    /**
     * Listener shared by most buttons in the rows; several binders copy it onto views when a cell
     * is first set up.
     */
    private View.OnClickListener mClickListener;

    /**
     * Number of album cards per row, counted from the children of the inflated row layout; it is
     * static, so each new adapter overwrites it for all instances.
     */
    private static int ALBUMS_ROW_WIDTH;
    /**
     * Category ids assigned in the constructor. DESCRIPTION, AWARDS, PROGRAM and RELATED are set
     * only when their section exists; otherwise they keep the default 0, the same value as
     * CATEGORY_SUMMARY.
     */
    public int CATEGORY_SUMMARY;
    public int CATEGORY_TRACK_LIST;
    public int CATEGORY_DESCRIPTION;
    public int CATEGORY_AWARDS;
    public int CATEGORY_PROGRAM;
    public int CATEGORY_DETAILS;
    public int CATEGORY_RELATED;
    public int CATEGORY_FEATURED;
    public int CATEGORY_COMMENTS;
    /**
     * Position of the first track or disc header item, right after the cover, header and action
     * rows.
     */
    private final int mTracksFirstPosition;
    /**
     * Position just after the RATING item, where comment items start; insertMyComment puts new
     * comments here.
     */
    private final int mCommentsFirstPosition;

    /**
     * Index of the first related ALBUM_ROW item; it is assigned only when the related section is
     * built.
     */
    private int mRelatedAlbumsFirstPosition;
    /**
     * Index of the first featured ALBUM_ROW item; configureAlbumRowCell subtracts it from a row
     * position to get that row's number within the section.
     */
    private final int mFeaturedAlbumsFirstPosition;
    /**
     * Only the id is kept, and every binder calls Album.get with it instead of holding the entity
     * passed to the constructor.
     */
    private final String mAlbumId;
    /**
     * Tri-state flag: true or false is the settled cover state, and null means a slide animation
     * is running.
     */
    private Boolean mIsMiniCoverVisible = true;
    /**
     * Holds a request that arrived while an animation was running, replayed when the animation
     * ends; null when none is pending.
     */
    private Boolean mIsMiniCoverAnimationScheduled = null;

    /**
     * Ids for related album cards, filled by setArtistInfo without the current album; the capacity
     * is only an initial size.
     */
    private final ArrayList<String> mRelatedAlbumIds = new ArrayList<>(RELATED_ALBUMS);
    /**
     * Ids for featured album cards, filled by setFeaturedAlbumsInfo without the current album.
     */
    private final ArrayList<String> mFeaturedAlbumIds = new ArrayList<>(FEATURED_ALBUMS);
    /**
     * Rate from the last setRatingInfo call.
     */
    private int mAlbumRating = 0;

    /**
     * Builds the full item list once, in display order: summary, track list, the optional
     * description, awards and program, details, the optional related section, featured, and
     * comments. Each category takes its id from categoryLoopIndex at the moment it is added.
     */
    public AlbumDetailsAdapter(Context context, Album album) {
        super(context);

        // Get the number of albums columns
        final ViewGroup row = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.cell_generic_album_row, null);
        // The row layout is inflated without a parent only to count its children, so the card
        // count follows the layout; a row with 2 cards gives 2.
        ALBUMS_ROW_WIDTH = row.getChildCount();

        mAlbumId = album.getId();
        // Clear the artist cache before building the items.
        EntityCache.clearCache(Artist.class);

        final ArrayList<Item> items = new ArrayList<Item>();
        // Next category id to hand out; it is incremented once per added category.
        int categoryLoopIndex = 0;

        // Create categories
        mAlbumCategories = new ArrayList<String>();
        mAlbumCategoriesAnalytics = new ArrayList<String>();
        CATEGORY_SUMMARY = categoryLoopIndex++;
        mAlbumCategories.add(mContext.getString(
                R.string.album_category_summary));
        mAlbumCategoriesAnalytics.add("summary");
        items.add(new Item(CATEGORY_SUMMARY,
                QobuzViewType.ALBUM_COVER));
        // The track list starts with the album header and the action buttons, so tracks begin at
        // position 3 after the single cover item.
        CATEGORY_TRACK_LIST = categoryLoopIndex++;
        mAlbumCategories.add(mContext.getString(
                R.string.album_category_tracklisting));
        mAlbumCategoriesAnalytics.add("tracklisting");
        items.add(new Item(CATEGORY_TRACK_LIST,
                QobuzViewType.ALBUM_HEADER));
        items.add(new Item(CATEGORY_TRACK_LIST,
                QobuzViewType.ACTIONS));
        mTracksFirstPosition = items.size();
        // Starts at -1, so a first track on disc 1 differs from it and opens a header.
        int currentDiscNumber = -1;
        for (Track track : album.getTrackList(context)) {
            // Disc headers are added only for albums with more than one disc, and only when
            // mediaNumber changes from the previous track. For example, tracks on discs 1, 1, 2
            // give header 1, two tracks, header 2, then one track.
            if (album.discCount > 1 && currentDiscNumber != track.mediaNumber) {
                Item discItem = new Item(CATEGORY_TRACK_LIST,
                        QobuzViewType.ALBUM_DISC_HEADER);
                // The disc number stored here is cast back to Integer for the header text, and
                // getItemId skips it because it is not a Long.
                discItem.extraInfo = track.mediaNumber;
                items.add(discItem);
                currentDiscNumber = track.mediaNumber;
            }
            Item trackObject = new Item(CATEGORY_TRACK_LIST,
                    QobuzViewType.TRACK);
            // The track id becomes the item's payload; getItemId returns it as the row id, and
            // getContextualTrackId reads it back.
            trackObject.extraInfo = track.getId();
            items.add(trackObject);
        }

        // Each optional text section adds a header and one PLAIN_TEXT row, and gets a category id
        // only when its text is non-empty, so the ids of later categories shift down by one for
        // each skipped section.
        if (!TextUtils.isEmpty(album.description)) {
            CATEGORY_DESCRIPTION = categoryLoopIndex++;
            mAlbumCategories.add(mContext.getString(
                    R.string.album_category_description));
            mAlbumCategoriesAnalytics.add("description");
            items.add(new Item(CATEGORY_DESCRIPTION,
                    QobuzViewType.SECTION_HEADER));
            items.add(new Item(CATEGORY_DESCRIPTION,
                    QobuzViewType.PLAIN_TEXT));
        }
        if (!TextUtils.isEmpty(album.awards)) {
            CATEGORY_AWARDS = categoryLoopIndex++;
            mAlbumCategories.add(mContext.getString(
                    R.string.album_category_awards));
            mAlbumCategoriesAnalytics.add("awards");
            items.add(new Item(CATEGORY_AWARDS,
                    QobuzViewType.SECTION_HEADER));
            items.add(new Item(CATEGORY_AWARDS,
                    QobuzViewType.PLAIN_TEXT));
        }
        if (!TextUtils.isEmpty(album.program)) {
            CATEGORY_PROGRAM = categoryLoopIndex++;
            mAlbumCategories.add(mContext.getString(
                    R.string.album_category_program));
            mAlbumCategoriesAnalytics.add("program");
            items.add(new Item(CATEGORY_PROGRAM,
                    QobuzViewType.SECTION_HEADER));
            items.add(new Item(CATEGORY_PROGRAM,
                    QobuzViewType.PLAIN_TEXT));
        }

        CATEGORY_DETAILS = categoryLoopIndex++;
        mAlbumCategories.add(mContext.getString(
                R.string.album_category_details));
        mAlbumCategoriesAnalytics.add("details");
        items.add(new Item(CATEGORY_DETAILS,
                QobuzViewType.SECTION_HEADER));
        items.add(new Item(
                CATEGORY_DETAILS, QobuzViewType.ALBUM_DETAILS));

        // The related section needs an artist with at least one other album; an albumCount of 1
        // means this album is the artist's only one.
        final Artist albumArtist = album.getArtist(context);
        if (albumArtist != null && albumArtist.albumCount > 1) {
            CATEGORY_RELATED = categoryLoopIndex++;
            mAlbumCategories.add(mContext.getString(
                    R.string.album_category_related));
            mAlbumCategoriesAnalytics.add("from_same_artist");
            items.add(new Item(CATEGORY_RELATED,
                    QobuzViewType.SECTION_HEADER));
            mRelatedAlbumsFirstPosition = items.size();
            // The row count is the smaller of the rows needed for the other albums and the row
            // cap. With 2 cards per row and albumCount 4, ceil(3 / 2) = 2 and 4 / 2 = 2, so there
            // are 2 rows; with albumCount 2, ceil(1 / 2) gives 1 row.
            for (int i = 0;
                 i < Math.min(Math.ceil((double) (albumArtist.albumCount - 1) / ALBUMS_ROW_WIDTH),
                         (double) RELATED_ALBUMS / ALBUMS_ROW_WIDTH);
                 i++) {
                items.add(new Item(CATEGORY_RELATED,
                        QobuzViewType.ALBUM_ROW));
            }
        }
        CATEGORY_FEATURED = categoryLoopIndex++;
        mAlbumCategories.add(mContext.getString(
                R.string.album_category_featured));
        mAlbumCategoriesAnalytics.add("similar_albums");
        items.add(new Item(CATEGORY_FEATURED,
                QobuzViewType.SECTION_HEADER));
        mFeaturedAlbumsFirstPosition = items.size();
        // The featured row count does not depend on any album count. With 2 cards per row, i < 2
        // gives two rows, whose cards stay hidden until setFeaturedAlbumsInfo fills the id list.
        for (int i = 0; i < (double) FEATURED_ALBUMS / ALBUMS_ROW_WIDTH; i++) {
            items.add(new Item(CATEGORY_FEATURED,
                    QobuzViewType.ALBUM_ROW));
        }

        CATEGORY_COMMENTS = categoryLoopIndex++;
        mAlbumCategories.add(mContext.getString(
                R.string.album_category_comments));
        mAlbumCategoriesAnalytics.add("comments");
        items.add(new Item(CATEGORY_COMMENTS,
                QobuzViewType.SECTION_HEADER));
        // RATING is the last fixed item; setCommentsInfo appends comments after it, so
        // mCommentsFirstPosition is the list size at this point.
        items.add(new Item(CATEGORY_COMMENTS,
                QobuzViewType.RATING));
        mCommentsFirstPosition = items.size();

        setItems(items);
    }

    /**
     * Looks the album up by its id on every call.
     */
    private Album getAlbum() {
        return Album.get(mContext, mAlbumId);
    }

    @Override
    protected String[] getCategories() {
        return mAlbumCategories.toArray(new String[mAlbumCategories.size()]);
    }

    protected String[] getAnalitycsCategories() {
        return mAlbumCategoriesAnalytics.toArray(new String[mAlbumCategoriesAnalytics.size()]);
    }

    /**
     * catId is a category id from the constructor, which is also the index into the analytics
     * list; an id past the end throws IndexOutOfBoundsException.
     */
    public String getAnalitycsCategory(int catId) {
        return mAlbumCategoriesAnalytics.get(catId);
    }

    /**
     * Track items report their track id as the row id. Disc headers in the track list hold an
     * Integer, so they, like every other item, fall back to the base adapter's id.
     */
    @Override
    public long getItemId(int position) {
        int category = getCategory(position);
        if (category == CATEGORY_TRACK_LIST) {
            final Object extraInfo = getItem(position).extraInfo;
            if (extraInfo != null && extraInfo instanceof Long) {
                return ((Long) extraInfo).longValue();
            }
        }
        return super.getItemId(position);
    }

    /**
     * Dispatches on the item's view type; the recycled flag is passed on so that binders can skip
     * one-time setup such as attaching listeners.
     */
    @Override
    protected void configureCell(View cell, int position, boolean recycled) {

        Item item = getItem(position);
        switch (item.viewType) {
            case ALBUM_COVER:
                configureCoverCell(cell, recycled);
                break;
            case ALBUM_HEADER:
                configureAlbumHeaderCell(cell, recycled);
                break;
            case ALBUM_DETAILS:
                configureDetailsCell(cell, recycled);
                break;
            case ACTIONS:
                configureActionCell(cell, recycled);
                break;
            case TRACK:
                configureTrackCell(cell, item, recycled);
                break;
            case ALBUM_ROW:
                configureAlbumRowCell(cell, item, position, recycled);
                break;
            case SECTION_HEADER:
                TextView text = (TextView) cell.findViewById(R.id.textView_header);
                // The header text is the category title, upper-cased in the default locale.
                text.setText(getCategoryTitle(item.category).toUpperCase(Locale.getDefault()));
                break;
            case PLAIN_TEXT:
                configurePlainTextCell(cell, item, recycled);
                break;
            case RATING:
                configureRatingCell(cell, recycled);
                break;
            case COMMENT_UNIQUE:
            case COMMENT_BOTTOM:
            case COMMENT_MIDDLE:
            case COMMENT_TOP:
                configureCommentCell(cell, item, recycled);
                break;
            case SHOW_MORE:
                final TextView label = (TextView) cell.findViewById(R.id.textView_title);
                label.setText(R.string.album_comments_view_more);
                break;
            case ALBUM_DISC_HEADER:
                final TextView disc = (TextView) cell.findViewById(R.id.textView_text);
                // The disc number from the item's payload is formatted into the disc header string
                // and upper-cased.
                disc.setText(mContext.getString(R.string.album_disc_header,
                        (Integer) item.extraInfo).toUpperCase(Locale.getDefault()));
                break;
        }
    }

    /**
     * Fills a comment row from the Comment in the item's payload; the holder is created and tagged
     * on the first bind and reused after that.
     */
    private void configureCommentCell(View cell, Item item, boolean recycled) {
        CommentCellViewHolder holder = (CommentCellViewHolder) cell.getTag(R.id.tag_holder);
        if (holder == null) {
            holder = new CommentCellViewHolder(cell);
        }

        C4MLog.d("COMMENT", "Test comment");

        Comment comment = (Comment) item.extraInfo;
        holder.commentText.setText(comment.content);
        // The date pattern comes from a string resource and uses the configuration locale, so the
        // format follows the app's resources.
        SimpleDateFormat sdf = new SimpleDateFormat(
                mContext.getString(R.string.album_comment_date_format),
                mContext.getResources().getConfiguration().locale);
        String dateString = sdf.format(comment.getPublishDate());
        holder.commentInfo.setText(mContext.getString(R.string.album_comment_info,
                comment.author.name, dateString));

        // The image loader fetches the avatar and puts it into the reused photo view.
        ImageLoader.getInstance().displayImage(comment.author.avatar, holder.photo);

        holder.rating.setRating(comment.rating);
    }

    /**
     * Sets the comment button's listener again on every bind, unlike the action and cover cells.
     */
    private void configureRatingCell(View cell, boolean recycled) {
        cell.findViewById(R.id.button_comment).setOnClickListener(mClickListener);
    }

    /**
     * Binds one row of album cards in the related or featured section. Each card's index in the id
     * list is the row's offset inside its section, times the row width, plus the card's place in
     * the row.
     */
    private void configureAlbumRowCell(View cell, Item item, int position, boolean recycled) {
        AlbumRowViewHolder holder = (AlbumRowViewHolder) cell.getTag(R.id.tag_holder);
        if (holder == null) {
            holder = new AlbumRowViewHolder((ViewGroup) cell);
        }

        // For any other category these stay 0 and null, which hides every card in the row.
        int firstPosition = 0;
        ArrayList<String> entityAlbumIds = null;
        if (item.category == CATEGORY_RELATED) {
            firstPosition = mRelatedAlbumsFirstPosition;
            entityAlbumIds = mRelatedAlbumIds;
        } else if (item.category == CATEGORY_FEATURED) {
            firstPosition = mFeaturedAlbumsFirstPosition;
            entityAlbumIds = mFeaturedAlbumIds;
        }

        // Related cards show the release date as their subtitle; featured cards show the artist as
        // their subtitle and the date in its own view.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",
                mContext.getResources().getConfiguration().locale);
        int currentHoldersIndex = 0;
        final ViewGroup rowCell = (ViewGroup) cell;
        for (AlbumCardViewHolder albumCard : holder.albums) {
            // Example: with 2 cards per row, a related section starting at position 20 and this
            // row at 21, the cards read ids at indices 2 and 3.
            final int index = (position - firstPosition) * ALBUMS_ROW_WIDTH + currentHoldersIndex;
            if (entityAlbumIds != null && index < entityAlbumIds.size()) {
                Album album = Album.get(mContext, entityAlbumIds.get(index));
                // When Album.get returns null for an id, the card is hidden but keeps its space,
                // because INVISIBLE views still take part in layout.
                if (album == null) {
                    C4MLog.e("Album", "Suggested album is null");
                    rowCell.getChildAt(currentHoldersIndex).setVisibility(View.INVISIBLE);
                    currentHoldersIndex++;
                    continue;
                }
                Artist artist = album.getArtist(mContext);
                String title = album.title;
                String subTitle = null;

                if (item.category == CATEGORY_RELATED) {
                    final Date releaseDate = album.getReleaseDate();
                    if (releaseDate != null) {
                        subTitle = sdf.format(releaseDate);
                    }
                    albumCard.date.setVisibility(View.GONE);
                } else if (item.category == CATEGORY_FEATURED) {
                    if (artist != null) {
                        subTitle = artist.name;
                    }
                    final Date releaseDate = album.getReleaseDate();
                    if (releaseDate != null) {
                        albumCard.date.setVisibility(View.VISIBLE);
                        albumCard.date.setText(sdf.format(releaseDate));
                    } else {
                        albumCard.date.setVisibility(View.GONE);
                    }
                }
                albumCard.title.setText(title);
                albumCard.subtitle.setText(subTitle);
                albumCard.favorite.setVisibility(album.isFavorite() ? View.VISIBLE : View.GONE);
                albumCard.importIndicator.setState(album.getImportState(), album.isLossless());
                ImageLoader.getInstance().displayImage(album.thumbnailUrl, albumCard.cover);
                // Cards are set back to VISIBLE because a recycled row may have hidden them
                // earlier.
                rowCell.getChildAt(currentHoldersIndex).setVisibility(View.VISIBLE);
                // Stored for the card's click listener, which tags the card or the row with this
                // id.
                albumCard.albumId = album.getId();
            } else {
                // Cards past the end of the id list are hidden, for example before the web
                // response has filled it.
                C4MLog.d("ALBUM", "album not found");
                rowCell.getChildAt(currentHoldersIndex).setVisibility(View.INVISIBLE);
            }
            currentHoldersIndex++;
        }

    }

    /**
     * Picks the HTML text for the item's category and renders it with Html.fromHtml; only the
     * description, awards and program sections add PLAIN_TEXT rows.
     */
    private void configurePlainTextCell(View cell, Item item, boolean recycled) {
        TextView text = (TextView) cell.findViewById(R.id.textView_text);
        final Album album = getAlbum();
        String html = null;
        if (item.category == CATEGORY_DESCRIPTION) {
            html = album.description;
        } else if (item.category == CATEGORY_PROGRAM) {
            html = album.program;
        } else if (item.category == CATEGORY_AWARDS) {
            html = album.awards;
        }
        text.setText(Html.fromHtml(html));
    }

    /**
     * Binds a track row only when the payload is a Long; any other payload leaves the cell as it
     * is.
     */
    private void configureTrackCell(View cell, Item item, boolean recycled) {
        Album album = getAlbum();
        if (item.extraInfo instanceof Long) {
            TrackCellViewHolder trackHolder = (TrackCellViewHolder) cell.getTag(R.id.tag_holder);
            if (trackHolder == null) {
                trackHolder = new TrackCellViewHolder(cell);
            }
            // The current track is read from the shared playing list to choose between showing the
            // track number and the play indicator.
            final PlayingListTrack currentTrack = PlayingList.getInstance(mContext).getCurrentTrack();
            Track track = Track.get(mContext, ((Long) item.extraInfo).longValue());
            // Evaluates as (not local-only and streamable) or (any bit of 0x60 set in the flag),
            // because && binds tighter than ||; the disabled overlay shows when the result is
            // false.
            final Boolean streamable = !QobuzState.getInstance()
                    .isLocaleOnly(mContext) && track.isStreamable() || ((track.flag & 0x60) != 0);
            trackHolder.disabled.setVisibility(streamable ? View.INVISIBLE : View.VISIBLE);
            // The play indicator is considered only while the playing list runs in album context;
            // otherwise every row shows its number.
            if (currentTrack == null || currentTrack.mContext != PlayingListContext.ALBUM) {
                trackHolder.trackNumber.setVisibility(View.VISIBLE);
                trackHolder.playerIndicator.setVisibility(View.INVISIBLE);
            } else {
                trackHolder.playerIndicator.setVisibility(track.isPlaying() ? View.VISIBLE :
                        View.INVISIBLE);
                trackHolder.trackNumber.setVisibility(track.isPlaying() ? View.INVISIBLE :
                        View.VISIBLE);
            }
            trackHolder.trackTitle.setText(track.title);
            int rawDuration = track.duration;
            // Splits the duration into minutes and seconds: 245 gives 04:05. Minutes keep counting
            // past an hour, so 3725 gives 62:05.
            String duration = String.format("%02d:%02d", rawDuration / 60, rawDuration % 60);
            Artist artist = track.getArtist(mContext);
            Artist albumArtist = album.getArtist(mContext);
            // The performer's name is added only when both artists are known and their ids compare
            // unequal; otherwise the subtitle is just the duration.
            if (artist != null && albumArtist != null && artist.getId() != albumArtist.getId()) {
                trackHolder.trackSubTitle.setText(mContext.getString(R.string.album_track_subtitle_full,
                        artist.name, duration));
            } else {
                trackHolder.trackSubTitle.setText(duration);
            }
            trackHolder.trackNumber.setText(track.trackNumber.toString());
            trackHolder.favoriteIcon.setVisibility(track.isFavorite() ? View.VISIBLE : View.INVISIBLE);
            C4MLog.d("TEST", "Track is a sample ? " + track.isSample(mContext));
            trackHolder.sample.setVisibility(track.isSample(mContext) ? View.VISIBLE : View.GONE);
            trackHolder.importIndicator.setState(track.getImportState(mContext), track.isLossless());
        }
    }

    /**
     * Listeners are attached only on a fresh cell, but the favorite icon is refreshed on every
     * bind from the album's favorite flag.
     */
    private void configureActionCell(View cell, boolean recycled) {
        final ImageButton favorite = (ImageButton) cell.findViewById(R.id.button_add_to_favorite);
        if (!recycled) {
            cell.findViewById(R.id.button_play).setOnClickListener(mClickListener);
            cell.findViewById(R.id.button_add_to_queue).setOnClickListener(mClickListener);
            cell.findViewById(R.id.button_add_to_playlist).setOnClickListener(mClickListener);
            cell.findViewById(R.id.button_share).setOnClickListener(mClickListener);
            favorite.setOnClickListener(mClickListener);
        }
        final Album album = getAlbum();
        favorite.setImageResource(album.isFavorite() ? R.drawable.icon_album_favoris_small_on :
                R.drawable.icon_album_favoris_small_off);
    }

    /**
     * Binds the header: small cover, artist name, disc and track counts, release date with label,
     * genre, and the import button icon.
     */
    private void configureAlbumHeaderCell(View cell, boolean recycled) {
        Album album = getAlbum();
        AlbumHeaderViewHolder holder = (AlbumHeaderViewHolder) cell.getTag(R.id.tag_holder);
        if (holder == null) {
            holder = new AlbumHeaderViewHolder(cell);
        }

        ImageLoader.getInstance().displayImage(album.thumbnailUrl, holder.cover);
        Artist artist = album.getArtist(mContext);
        if (artist != null && artist.name != null) {
            holder.artistName.setText(artist.name.toUpperCase(Locale.getDefault()));
        } else {
            holder.artistName.setText("");
        }

        // The plural forms are chosen from the counts, so 1 disc and 12 tracks pick the singular
        // word for discs and the plural word for tracks.
        final String discs = mContext.getResources().getQuantityString(R.plurals.album_discs, album
                .discCount);
        final String tracks = mContext.getResources().getQuantityString(R.plurals.album_tracks, album
                .trackCount);
        holder.trackCount.setText(mContext.getString(R.string.album_track_count, album.discCount,
                discs, album.trackCount, tracks));

        // The date and label are combined when a label exists; with no label, only the formatted
        // date is shown, which may be empty.
        String label = null;
        if (album.getLabel(mContext) != null) {
            label = album.getLabel(mContext).name;
        }
        Date releaseDate = album.getReleaseDate();
        CharSequence formattedDate = "";
        if (releaseDate != null) {
            formattedDate = DateFormat
                    .format(mContext.getString(R.string.album_publishing_date_format), releaseDate);
        }
        if (label != null) {
            holder.publishingInfo.setText(mContext.getString(R.string
                            .album_publishing_info,
                    formattedDate, label));
        } else {
            holder.publishingInfo.setText(formattedDate);
        }
        if (album.getGenre(mContext) != null) {
            holder.genre.setVisibility(View.VISIBLE);
            holder.genre.setText(album.getGenre(mContext).name);
        } else {
            holder.genre.setVisibility(View.GONE);
        }
        // The import button shows the remove icon for imported albums and the download icon for
        // any other state.
        if (album.getImportState() == QobuzUtils.ImportState.IMPORTED) {
            holder.importButton.setImageResource(R.drawable.icon_album_desimporter);
        } else {
            holder.importButton.setImageResource(R.drawable.icon_album_download);
        }

        // New text and the genre's visibility may change the header's size, so a layout pass is
        // requested.
        cell.requestLayout();
    }

    /**
     * Slides the header cover and info block by the cover's width: to the left to hide them, to
     * the right to show them. While an animation runs (state null), a request is only stored.
     * Otherwise any stored request is dropped, and the move starts only if the state differs and
     * the header cell is found under parent.
     */
    public synchronized void setMiniCoverVisible(final View parent, boolean isVisible) {
        if (mIsMiniCoverVisible == null) {
            // An animation is running: store the requested state so that it is applied
            // when the animation ends.
            mIsMiniCoverAnimationScheduled = isVisible;
            C4MLog.d("TABS", "-- mIsMiniCoverVisible is null !");
        } else {
            mIsMiniCoverAnimationScheduled = null;
            if (isVisible == mIsMiniCoverVisible) {
                C4MLog.d("TABS", "-- already in correct state !");
            } else {
                final View header = parent.findViewById(R.id.cell_album_header);

                if (header == null) {
                    C4MLog.d("TABS", "-- header cell not found");
                } else {
                    final ImageView cover = (ImageView) header.findViewById(R.id.imageView_cover);
                    final View info = header.findViewById(R.id.layout_info);
                    // The offset is measured at call time, so a cover of width 0 moves by 0 but
                    // still goes through the animation state.
                    float move = cover.getWidth();

                    final float delta = isVisible ? move : -move;
                    // Setting the state to null before the animation starts makes overlapping
                    // calls queue their request instead of starting a second animation.
                    setMiniCoverVisible(null);

                    final boolean visible = isVisible;
                    Animator.AnimatorListener listener = new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Settles the state to the target, then replays any request that came
                            // in during the slide; the replay does nothing when it matches the new
                            // state.
                            setMiniCoverVisible(visible);
                            if (mIsMiniCoverAnimationScheduled != null) {
                                setMiniCoverVisible(parent, mIsMiniCoverAnimationScheduled);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // A cancelled slide also settles the state to its target.
                            setMiniCoverVisible(visible);
                        }
                    };
                    // Both views move by the same delta over 250 ms; only the info view's
                    // animation carries the listener, so its end alone settles the state.
                    ViewPropertyAnimator.animate(cover).setDuration(250).xBy(delta);
                    ViewPropertyAnimator.animate(info).setDuration(250).xBy(delta).setListener(listener);
                }
            }
        }
    }

    /**
     * Synchronized setter for the tri-state flag, so the listener callbacks update it under the
     * same lock as the public method.
     */
    private synchronized void setMiniCoverVisible(Boolean visible) {
        mIsMiniCoverVisible = visible;
    }

    /**
     * Binds the large cover and the rating, and attaches button listeners on a fresh cell only;
     * the booklet button is disabled when the album has no booklet URL.
     */
    private void configureCoverCell(View cell, boolean recylced) {
        Album album = getAlbum();
        CoverViewHolder holder = (CoverViewHolder) cell.getTag(R.id.tag_holder);
        if (holder == null) {
            holder = new CoverViewHolder(cell);
        }

        ImageLoader.getInstance().displayImage(album.coverUrl, holder.cover);

        final RatingBar ratingBar = (RatingBar) holder.ratingButton.findViewById(R.id.ratingBar);
        C4MLog.d("ALBUM", "rating " + album.rating);
        ratingBar.setRating(album.rating);

        if (!recylced) {
            if (TextUtils.isEmpty(album.bookletUrl)) {
                holder.booklettButton.setEnabled(false);
            } else {
                holder.booklettButton.setOnClickListener(mClickListener);
            }
            holder.artistButton.setOnClickListener(mClickListener);
            holder.ratingButton.setOnClickListener(mClickListener);
            // The comments button may be missing from the layout, so it is checked for null.
            if (holder.commentsButton != null) {
                holder.commentsButton.setOnClickListener(mClickListener);
            }
        }
    }

    /**
     * Fills the details card only when the cell is new; a recycled details cell keeps the text and
     * visibility set on its first bind. Each empty field hides both its value and its title.
     */
    private void configureDetailsCell(View cell, boolean recycled) {
        if (!recycled) {
            Album album = getAlbum();
            DetailsCellViewHolder holder = (DetailsCellViewHolder) cell.getTag(R.id.tag_holder);
            if (holder == null) {
                holder = new DetailsCellViewHolder(cell);
            }
            Artist artist = album.getArtist(mContext);
            if (artist != null) {
                holder.mainArtist.setText(artist.name);
            } else {
                holder.mainArtistTitle.setVisibility(View.GONE);
                holder.mainArtist.setVisibility(View.GONE);
            }
            Artist composer = album.getComposer(mContext);
            if (composer != null) {
                holder.composer.setText(composer.name);
            } else {
                holder.composerTitle.setVisibility(View.GONE);
                holder.composer.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(album.instrument)) {
                holder.instrument.setText(album.instrument);
            } else {
                holder.instrumentTitle.setVisibility(View.GONE);
                holder.instrument.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(album.period)) {
                holder.period.setText(album.period);
            } else {
                holder.periodTitle.setVisibility(View.GONE);
                holder.period.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(album.area)) {
                holder.location.setText(album.area);
            } else {
                holder.locationTitle.setVisibility(View.GONE);
                holder.location.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(album.recordingInformation)) {
                holder.recordingDetails.setText(album.recordingInformation);
            } else {
                holder.recordingDetailsTitle.setVisibility(View.GONE);
                holder.recordingDetails.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(album.copyright)) {
                holder.copyright.setText(album.copyright);
            } else {
                holder.copyrightTitle.setVisibility(View.GONE);
                holder.copyright.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Maps a card's category and index to an album id. The index must be below the size of that
     * category's list or get throws; other categories give null.
     */
    public String getContextualAlbumId(int category, int index) {
        return category == CATEGORY_RELATED ? mRelatedAlbumIds.get(index) :
                category == CATEGORY_FEATURED ? mFeaturedAlbumIds.get(index) : null;
    }

    /**
     * Converts the adapter position of a track item to the track's index in the album's track id
     * list; indexOf gives -1 when the id is not in that list.
     */
    public int getContextualTrackPosition(int index) {
        long trackId = getContextualTrackId(index);
        Album album = getAlbum();

        return album.getTrackIdList(mContext).indexOf(trackId);
    }

    /**
     * The position must hold a track item: a disc header's Integer payload throws
     * ClassCastException, and a null payload throws NullPointerException.
     */
    public long getContextualTrackId(int index) {
        return ((Long) getItem(index).extraInfo).longValue();
    }

    /**
     * Only stores the listener. Views that already copied the old listener keep it, while album
     * cards read this field at click time.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Replaces the related ids with the artist's albums minus the current one, which matches the
     * albumCount - 1 used to size the related rows; a response without albums leaves the list
     * empty.
     */
    public void setArtistInfo(GetArtistResponse result) {
        mRelatedAlbumIds.clear();
        if (result.albums != null) {
            for (com.zalnorex.qobuz.web.entities.Album album : result.albums.items) {
                if (!album.id.equals(mAlbumId)) {
                    mRelatedAlbumIds.add(album.id);
                }
            }
        }
    }

    /**
     * Replaces the featured ids, dropping the current album; like setArtistInfo, it does not call
     * notifyDataSetChanged.
     */
    public void setFeaturedAlbumsInfo(GetFeaturedAlbumResponse result) {
        mFeaturedAlbumIds.clear();
        if (result.albums != null) {
            for (com.zalnorex.qobuz.web.entities.Album album : result.albums.items) {
                if (!album.id.equals(mAlbumId)) {
                    mFeaturedAlbumIds.add(album.id);
                }
            }
        }
    }

    /**
     * Appends one page of comments after the current last item and keeps the row shapes
     * continuous. The first page starts with TOP, or UNIQUE for a single comment, and each page's
     * last item is BOTTOM. When the list ends with SHOW_MORE, that row is removed and the item
     * before it becomes MIDDLE. Example: a first page of 3 gives TOP, MIDDLE, BOTTOM, SHOW_MORE; a
     * next page of 2 turns BOTTOM into MIDDLE and adds MIDDLE, BOTTOM.
     */
    public void setCommentsInfo(GetCommentsResponse result) {
        final ArrayList<Item> currentList = getItems();
        final Item lastItem = currentList.get(currentList.size() - 1);
        boolean isFirstSet = true;
        if (lastItem.viewType == QobuzViewType.SHOW_MORE) {
            currentList.remove(lastItem);
            currentList.get(currentList.size() - 1).viewType = QobuzViewType.COMMENT_MIDDLE;
            isFirstSet = false;
        }
        for (int i = 0; i < result.items.length; i++) {
            Comment comment = result.items[i];
            QobuzViewType viewType;
            if (isFirstSet && i == 0) {
                if (result.items.length == 1) {
                    viewType = QobuzViewType.COMMENT_UNIQUE;
                } else {
                    viewType = QobuzViewType.COMMENT_TOP;
                }
            } else if (i == (result.items.length - 1)) {
                viewType = QobuzViewType.COMMENT_BOTTOM;
            } else {
                viewType = QobuzViewType.COMMENT_MIDDLE;
            }
            Item item = new Item(CATEGORY_COMMENTS, viewType);
            item.extraInfo = comment;
            currentList.add(item);
        }
        // Adds a SHOW_MORE row after every page except the final one.
        if (!result.isFinalPage()) {
            currentList.add(new Item(CATEGORY_COMMENTS, QobuzViewType.SHOW_MORE));
        }
    }

    /**
     * Inserts the new comment as the first comment row and returns its position. With no comments
     * it becomes UNIQUE; otherwise it becomes TOP, and the old first row becomes BOTTOM when it
     * was the only item after the rating row, else MIDDLE.
     */
    public int insertMyComment(CreateCommentResponse result) {
        final ArrayList<Item> currentList = getItems();
        QobuzViewType viewType = QobuzViewType.COMMENT_UNIQUE;
        if (currentList.size() > mCommentsFirstPosition) {
            final Item first = currentList.get(mCommentsFirstPosition);
            if (currentList.size() - mCommentsFirstPosition == 1) {
                first.viewType = QobuzViewType.COMMENT_BOTTOM;
            } else {
                first.viewType = QobuzViewType.COMMENT_MIDDLE;
            }
            viewType = QobuzViewType.COMMENT_TOP;
        }
        Item item = new Item(CATEGORY_COMMENTS, viewType);
        item.extraInfo = result;
        currentList.add(mCommentsFirstPosition, item);
        return mCommentsFirstPosition;
    }

    public void setRatingInfo(GetRatingResponse result) {
        mAlbumRating = result.rate;
    }

    /**
     * Holder for the album header views; on creation it copies mClickListener onto the import
     * button and tags itself on the cell so later binds reuse it.
     */
    class AlbumHeaderViewHolder {

        ImageView cover;
        TextView artistName;
        TextView trackCount;
        TextView publishingInfo;
        TextView genre;
        ImageButton importButton;

        public AlbumHeaderViewHolder(View cell) {
            cover = (ImageView) cell.findViewById(R.id.imageView_cover);
            artistName = (TextView) cell.findViewById(R.id.textView_artist_name);
            trackCount = (TextView) cell.findViewById(R.id.textView_track_count);
            publishingInfo = (TextView) cell.findViewById(R.id.textView_publishing_info);
            genre = (TextView) cell.findViewById(R.id.textView_genre);
            importButton = (ImageButton) cell.findViewById(R.id.button_import);
            importButton.setOnClickListener(mClickListener);
            cell.setTag(R.id.tag_holder, this);
        }

    }

    /**
     * Holder for the large cover cell's views; the comments button lookup may return null.
     */
    class CoverViewHolder {

        ImageView cover;
        View ratingButton;
        View booklettButton;
        View artistButton;
        View commentsButton;

        public CoverViewHolder(View cell) {
            cover = (ImageView) cell.findViewById(R.id.imageView_cover);
            ratingButton = cell.findViewById(R.id.button_rating);
            booklettButton = cell.findViewById(R.id.button_booklet);
            artistButton = cell.findViewById(R.id.button_view_artist);
            commentsButton = cell.findViewById(R.id.button_view_comments);

            cell.setTag(R.id.tag_holder, this);
        }

    }

    /**
     * Keeps each details value with its title so both can be hidden together.
     */
    private class DetailsCellViewHolder {

        private final TextView mainArtist;
        private final TextView composer;
        private final TextView instrument;
        private final TextView period;
        private final TextView location;
        private final TextView recordingDetails;
        private final TextView copyright;
        private final TextView mainArtistTitle;
        private final TextView composerTitle;
        private final TextView instrumentTitle;
        private final TextView periodTitle;
        private final TextView locationTitle;
        private final TextView recordingDetailsTitle;
        private final TextView copyrightTitle;

        public DetailsCellViewHolder(View cell) {
            mainArtist = ((TextView) cell.findViewById(R.id.textView_main_artist));
            composer = ((TextView) cell.findViewById(R.id.textView_composer));
            instrument = ((TextView) cell.findViewById(R.id.textView_instrument));
            period = ((TextView) cell.findViewById(R.id.textView_period));
            location = ((TextView) cell.findViewById(R.id.textView_location));
            recordingDetails = ((TextView) cell.findViewById(R.id.textView_recording_details));
            copyright = ((TextView) cell.findViewById(R.id.textView_copyright));
            mainArtistTitle = ((TextView) cell.findViewById(R.id.textView_main_artist_title));
            composerTitle = ((TextView) cell.findViewById(R.id.textView_composer_title));
            instrumentTitle = ((TextView) cell.findViewById(R.id.textView_instrument_title));
            periodTitle = ((TextView) cell.findViewById(R.id.textView_period_title));
            locationTitle = ((TextView) cell.findViewById(R.id.textView_location_title));
            recordingDetailsTitle = ((TextView) cell.findViewById(R.id.textView_recording_details_title));
            copyrightTitle = ((TextView) cell.findViewById(R.id.textView_copyright_title));

            cell.setTag(R.id.tag_holder, this);
        }
    }

    private class CommentCellViewHolder {

        public final TextView commentText;
        public final TextView commentInfo;
        public final RatingBar rating;
        public final ImageView photo;

        public CommentCellViewHolder(View cell) {
            commentText = (TextView) cell.findViewById(R.id.textView_comment);
            commentInfo = (TextView) cell.findViewById(R.id.textView_comment_info);
            rating = (RatingBar) cell.findViewById(R.id.ratingBar);
            photo = (ImageView) cell.findViewById(R.id.imageView_photo);
            cell.setTag(R.id.tag_holder, this);
        }

    }


    /**
     * Holds one card holder per child of the row, in child order, so holder i matches
     * getChildAt(i) in configureAlbumRowCell.
     */
    private class AlbumRowViewHolder {

        public final ArrayList<AlbumCardViewHolder> albums;

        public AlbumRowViewHolder(ViewGroup cell) {
            albums = new ArrayList<AlbumCardViewHolder>(cell.getChildCount());
            for (int i = 0; i < cell.getChildCount(); i++) {
                final View child = cell.getChildAt(i);
                albums.add(new AlbumCardViewHolder(child, i, cell));
            }
            cell.setTag(R.id.tag_holder, this);
        }

    }

    /**
     * Views of one album card; albumId is set on each bind and read by the click listener.
     */
    private class AlbumCardViewHolder {

        public final TextView title;
        public final TextView subtitle;
        public final ImageView cover;
        public final ImageView favorite;
        public final IndicatorCorner importIndicator;
        public final TextView date;
        public String albumId;

        public AlbumCardViewHolder(final View card, int index, final View parent) {
            title = (TextView) card.findViewById(R.id.textView_album_name);
            subtitle = (TextView) card.findViewById(R.id.textView_artist_name);
            cover = (ImageView) card.findViewById(R.id.imageView_cover);
            date = (TextView) card.findViewById(R.id.textView_album_date);
            favorite = (ImageView) card.findViewById(R.id.imageView_favorite);
            importIndicator = (IndicatorCorner) card.findViewById(R.id.imageView_import_indicator);
            final View popupMenuButton = card.findViewById(R.id.button_context);
            // The context button tags the row with the card's album id before opening the row's
            // context menu; a click on the card tags the card itself and forwards to the adapter's
            // listener, read at click time.
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.button_context) {
                        parent.setTag(R.id.tag_context_child_index, albumId);
                        parent.showContextMenu();
                    } else {
                        if (mClickListener != null) {
                            card.setTag(R.id.tag_context_child_index, albumId);
                            mClickListener.onClick(v);
                        }
                    }
                }
            };
            popupMenuButton.setOnClickListener(listener);
            card.setOnClickListener(listener);
        }

    }

    private class TrackCellViewHolder {

        public final TextView trackTitle;
        public final TextView trackSubTitle;
        public final TextView trackNumber;
        public final ImageView favoriteIcon;
        public final IndicatorCorner importIndicator;
        public final ImageView playerIndicator;
        public final View sample;
        public final View disabled;

        public TrackCellViewHolder(final View cell) {
            trackTitle = (TextView) cell.findViewById(R.id.textView_track_title);
            trackSubTitle = (TextView) cell.findViewById(R.id.textView_track_subtitle);
            trackNumber = (TextView) cell.findViewById(R.id.textView_track_number);
            favoriteIcon = (ImageView) cell.findViewById(R.id.imageView_favorite);
            importIndicator = (IndicatorCorner) cell.findViewById(R.id.imageView_import_indicator);
            playerIndicator = (ImageView) cell.findViewById(R.id.imageView_play_indicator);
            sample = cell.findViewById(R.id.view_sample);
            disabled = cell.findViewById(R.id.view_disabled);
            // The context button opens the row's context menu and is made non-focusable so that
            // the list row still receives its own clicks.
            final View popupMenuButton = cell.findViewById(R.id.button_context);
            popupMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cell.showContextMenu();
                }
            });
            popupMenuButton.setFocusable(false);
            cell.setTag(R.id.tag_holder, this);
        }
    }

}
