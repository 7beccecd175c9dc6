/*
 * Defines the analytics contract that Analytics implements: event categories, action names, screen
 * names and fixed label strings, plus two ways to send an event and one way to send a screen view.
 * Every enum here renders as its constant name lowercased with the device's default locale, and
 * that string is what reaches the tracker. The label constants are plain strings passed as event
 * labels.
 */
package com.zalnorex.qobuz.analytics;

import java.util.Locale;

public interface IAnalytics {

	/**
	 * Page names used as view parameters; getValue gives strings such as "artists".
	 */
	enum ViewPagerPageParameter {

		ARTISTS,
		ALBUMS,
		TRACKS;

		public String getValue() {
			return toString().toLowerCase(Locale.getDefault());
		}

	}

	/**
	 * Event categories; toString turns SEARCH_RESULTS into "search_results".
	 */
	enum Category {
		SEARCH,
		SEARCH_RESULTS,
		SESSION,
		PLAYLISTS,
		FAVORITES,
		PURCHASES,
		IMPORTED_MUSIC,
		ALBUM_DETAILS,
		SIMILAR_ALBUMS,
		ARTIST_DETAILS,
		DISCOGRAPHY,
		SIMILAR_ARTISTS,
		ARTICLE_DETAILS,
		IN_THE_ARTICLE,
		PLAYLIST_DETAILS,
		HI_FI,
		MAGAZINE,
		DISCOVER,
		UNIVERSE,
		SETTINGS,
		FULL_PLAYER,
		MINI_PLAYER,
		ERRORS,
		IMPORT;

		@Override
		public String toString() {
			return super.toString().toLowerCase(Locale.getDefault());
		}

	}

	/**
	 * Screen names sent by sendView. getValue gives strings such as "full_player", and the sender
	 * may append "/" and a parameter.
	 */
	enum Screen {
		TUTORIAL,
		LOGIN,
		MENU,
		SEARCH_RESULTS,
		PLAYLISTS,
		FAVORITES,
		PURCHASES,
		IMPORTED_MUSIC,
		FULL_PLAYER,
		QOBUZ_UNIVERSE,
		DISCOVER,
		MAGAZINE,
		HIFI,
		SETTINGS,
		IMPORT,
		ALBUM,
		ARTICLE,
		ARTIST,
		PLAYLIST;

		public String getValue() {
			return toString().toLowerCase(Locale.getDefault());
		}
	}

	/**
	 * Event actions; toString lowercases the name. HTTP_ ends in an underscore, so appending a
	 * numeric code gives names such as "http_500". TIMEOUT replaces the group for code -1009.
	 */
	enum Action {
		SEARCH,
		OPEN,
		VIEW_MORE,
		SEE_DETAILS,
		ADD_FAVORITE,
		REMOVE_FAVORITE,
		IMPORT,
		UNIMPORT,
		SHARE_ARTIST,
		SHARE_ALBUM,
		SHARE_TRACK,
		SHARE_ARTICLE,
		ADD_TO_PLAYLIST,
		ADD_TO_PLAYER,
		REFRESH,
		PLAY_TRACK,
		START,
		RESUME,
		RECOVER,
		CREATE,
		OPEN_ARTICLE,
		OPEN_ALBUM,
		DELETE,
		SEE_MORE,
		FILTER_ALBUM_GENRE,
		SHARE,
		OFFLINE_MODE,
		IMPORT_QUALITY,
		IMPORT_3G,
		DISPLAY_CACHE,
		PLAY_STREAMING,
		STREAMING_QUALITY,
		GAPLESS,
		CROSSFADE,
		RESET_CACHE,
		LOGOUT,
		SHARE_APPLICATION,
		SEND_FEEDBACK,
		FOLLOW_TWITTER,
		FOLLOW_FACEBOOK,
		REPEAT,
		SHUFFLE,
		REMOVE,
		RESET,
		PLAY,
		REPLACE,
		NEXT,
		PREVIOUS,
		PAUSE,
		SEEK,
		CANCEL,
		FAVORITE,
		VIEW_ALBUM_GRID,
		VIEW_ALBUM_LIST,
		VIEW_ARTIST_LIST,
		VIEW_TRACK_LIST,
		FILTER_TRACK_GENRE,
		COMMENTS,
		BIOGRAPHY,
		SUBSCRIBE,
		UNSUBSCRIBE,
		REORDER,
		EXPAND,
		COLLAPSE,
		FILTER, FOCUS,
		HTTP_,
		TIMEOUT,
		MENU;

		@Override
		public String toString() {
			return super.toString().toLowerCase(Locale.getDefault());
		}
	}

	/**
	 * Fixed event labels; some values repeat across groups, such as "add" and "suggestion".
	 */
	public static final String LABEL_SEARCH_TYPE_AUTOCOMPLETION = "autocompletion";
	public static final String LABEL_SEARCH_TYPE_HISTORY = "history";
	public static final String LABEL_SEARCH_TYPE_STRING = "string";
	public static final String LABEL_SEARCH_SUGGESTION = "suggestion";
	public static final String LABEL_ENTITY_TYPE_TRACK = "track";
	public static final String LABEL_ENTITY_TYPE_ALBUM = "album";
	public static final String LABEL_ENTITY_TYPE_ARTIST = "artist";
	public static final String LABEL_ENTITY_TYPE_PLAYLIST = "playlist";
	public static final String LABEL_ENTITY_TYPE_ARTICLE = "article";
	public static final String LABEL_ENTITY_TYPE_SUGGESTION = "suggestion";
	public static final String LABEL_COMMENT_ADD = "add";
	public static final String LABEL_COMMENT_SEE_MORE = "see_more";
	public static final String LABEL_BOOKLET = "booklet";
	public static final String LABEL_SHARE_TYPE_FACEBOOK = "facebook";
	public static final String LABEL_SHARE_TYPE_BEAM = "beam";
	public static final String LABEL_SHARE_TYPE_OTHER = "other";
	public static final String LABEL_EXPAND = "expand";
	public static final String LABEL_COLLAPSE = "collapse";
	public static final String LABEL_ORDER_DATE = "date_order";
	public static final String LABEL_ORDER_DEFAULT = "default";
	public static final String LABEL_ORDER_ABC = "abc_order";
	public static final String LABEL_STRING_FILTER = "string_filter";
	public static final String LABEL_ALBUM_FOCUS_AWARDS = "awards";
	public static final String LABEL_ALBUM_FOCUS_SUMMARY = "summary";
	public static final String LABEL_ALBUM_FOCUS_TRACKLISTING = "tracklisting";
	public static final String LABEL_ALBUM_FOCUS_PROGRAM = "program";
	public static final String LABEL_ALBUM_FOCUS_DESCRIPTION = "description";
	public static final String LABEL_ALBUM_FOCUS_COMMENTS = "comments";
	public static final String LABEL_ALBUM_FOCUS_DETAILS = "details";
	public static final String LABEL_ALBUM_FOCUS_FROM_SAME_ARTIST = "from_same_artist";
	public static final String LABEL_ALBUM_FOCUS_SIMILAR_ALBUM = "similar_albums";
	public static final String LABEL_SESSION_START_EMAIL = "email_nickname_login";
	public static final String LABEL_SESSION_START_FACEBOOK = "facebook_connect";
	public static final String LABEL_ARTIST_FOCUS_BIOGRAPHY = "biography";
	public static final String LABEL_ARTIST_FOCUS_DISCOGRAPHY = "discography";
	public static final String LABEL_ARTIST_FOCUS_SIMILAR_ARTISTS = "similar_artists";
	public static final String LABEL_PLAYER_ADD = "add";
	public static final String LABEL_PLAYER_REMOVE = "remove";
	public static final String LABEL_PLAYER_DRAG = "drag";
	public static final String LABEL_PLAYER_MENU_OPEN = "open";
	public static final String LABEL_PLAYER_TAP = "tap";
	public static final String LABEL_SETTINGS_ON = "on";
	public static final String LABEL_SETTINGS_OFF = "off";

	/**
	 * Sends an event that uses the action's lowercase name as its action string.
	 */
	public void sendEvent(Category category, Action actionGroup, Object label, Long value);

	/**
	 * Sends an event whose action string combines the group with a numeric code.
	 */
	public void sendEvent(Category category, Action actionGroup, int actionCode, Object label, Long value);

	/**
	 * Sends a screen view named after the screen, with an optional parameter.
	 */
	public void sendView(Screen screen, String value);

}
