/*
 * Holds only constants, the names of a web service's endpoints and of their request parameters,
 * with no methods or state. Each top-level group such as Album or Playlist fixes a _PATH segment.
 * Each endpoint interface nested inside a group fixes a _NAME and builds its _URL as _BASE_URL +
 * _PATH + "/" + _NAME. Endpoints pick up shared key names by extending _BaseParameters,
 * _PaginationParameters or _AuthenticationParameters, so a caller can write, for example,
 * Playlist.Get.LIMIT. Nested ...Values interfaces list the strings given for a particular key.
 */
package com.zalnorex.qobuz.web;

import com.zalnorex.qobuz.utils.Configuration;

/**
 * Every field here is implicitly public static final and every nested interface implicitly static,
 * so the written modifiers change nothing. Because it declares no methods, implementing it would
 * only bring the constants into scope.
 */
public interface WebserviceRequestInterface {
	/**
	 * This is the application identifier value itself, distinct from _BaseParameters.APP_ID, which
	 * is only the name of the parameter that carries it.
	 */
	public static final String _APP_ID = "YOUR_APP_ID";

	/**
	 * Set once, when the interface is initialised, from Configuration.SERVER_URL plus a slash, so
	 * Album.Get._URL reads SERVER_URL + "/album/get". If SERVER_URL is a compile-time constant,
	 * every _URL is one too and gets copied into calling classes, which then need recompiling
	 * after it changes.
	 */
	public static final String _BASE_URL = Configuration.SERVER_URL + "/";

	/**
	 * Every interface below that defines a _URL extends this, either directly or through
	 * ReportStreaming, so the signature, timestamp and app id keys are reachable under each
	 * endpoint's name.
	 */
	public interface _BaseParameters {
		public static final String SIGNATURE = "request_sig";
		public static final String TIMESTAMP = "request_ts";
		public static final String APP_ID = "app_id";
	}

	/**
	 * Only Playlist.Get, Playlist.GetUserPlaylists and Track.GetFileURL extend this, so
	 * USER_AUTH_TOKEN is reachable through those three alone.
	 */
	public interface _AuthenticationParameters {
		public static final String USER_AUTH_TOKEN = "user_auth_token";
	}

	/**
	 * These are key names only; no defaults or bounds for limit or offset are set here.
	 */
	public interface _PaginationParameters {
		public static final String LIMIT = "limit";
		public static final String OFFSET = "offset";
	}

	public interface Album {
		public static final String _PATH = "album";

		/**
		 * Get neither declares _PATH nor inherits one, so _PATH resolves to the enclosing
		 * Album._PATH, giving _URL = _BASE_URL + "album/get".
		 */
		public interface Get extends _BaseParameters {
			public static final String _NAME = "get";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String ALBUM_ID = "album_id";
		}

		/**
		 * Extending both parents makes SIGNATURE, TIMESTAMP, APP_ID, LIMIT and OFFSET all
		 * reachable as GetFeatured.<name>.
		 */
		public interface GetFeatured extends _BaseParameters,
				_PaginationParameters {
			public static final String _NAME = "getFeatured";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String TYPE = "type";
			/**
			 * The accepted values for TYPE are plain strings, so nothing on this side stops a
			 * caller from passing a different one.
			 */
			public static interface TypeValues {
				public static final String EDITOR_PICKS = "editor-picks";
				public static final String PRESS_AWARDS = "press-awards";
				public static final String MOST_FEATURED = "most-featured";
				public static final String NEW_RELEASES = "new-releases";
				public static final String BEST_SELLERS = "best-sellers";
			}

			public static final String GENRE_ID = "genre_id";
			public static final String GENRE_IDS = "genre_id";
		}
	}

	public interface Article {
		public static final String _PATH = "article";

		public interface Get extends _BaseParameters {
			public static final String _NAME = "get";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String ARTICLE_ID = "article_id";
			public static final String SANITIZE = "sanitize";
		}

		public interface GetRelatedContent extends _BaseParameters,
				_PaginationParameters {
			public static final String _NAME = "getRelatedContent";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String ARTICLE_ID = "article_id";
		}

		public interface ListLastArticles extends _BaseParameters,
				_PaginationParameters {
			public static final String _NAME = "listLastArticles";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			/**
			 * The constant is referenced as RUBIRC_IDS, while the key it names is "rubric_ids".
			 */
			public static final String RUBIRC_IDS = "rubric_ids";
		}

		public interface ListRubrics extends _BaseParameters,
				_PaginationParameters {
			public static final String _NAME = "listRubrics";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String EXTRA = "extra";
		}

	}

	public interface Artist {
		public static final String _PATH = "artist";

		public interface Get extends _BaseParameters, _PaginationParameters {
			public static final String _NAME = "get";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String ARTIST_ID = "artist_id";

			public static final String EXTRA = "extra";
			/**
			 * These are the values listed for EXTRA on this endpoint, albums and tracks.
			 * Playlist.Get has its own separate ExtraValues with tracks only.
			 */
			public static interface ExtraValues {
				public static final String ALBUMS = "albums";
				public static final String TRACKS = "tracks";
			}
		}

		public interface GetSimilarArtists extends _BaseParameters,
				_PaginationParameters {
			public static final String _NAME = "getSimilarArtists";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String ARTIST_ID = "artist_id";
		}
	}

	public interface Catalog {
		public static final String _PATH = "catalog";

		public interface Autocomplete extends _BaseParameters,
				_PaginationParameters {
			public static final String _NAME = "autocomplete";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String QUERY = "query";
		}

		/**
		 * Unlike Album.GetFeatured, this endpoint gives no TypeValues list, so TYPE takes whatever
		 * string the caller supplies.
		 */
		public interface GetFeatured extends _BaseParameters,
				_PaginationParameters {
			public static final String _NAME = "getFeatured";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String TYPE = "type";
			public static final String GENRE_ID = "genre_id";
			public static final String GENRE_IDS = "genre_ids";
		}
	}

	/**
	 * All three comment endpoints send commentable_type and commentable_id under the names
	 * ENTITY_TYPE and ENTITY_ID. Rating.Get uses the same constant names for entity_type and
	 * entity_id, so these constants cannot be swapped between groups.
	 */
	public interface Comment {
		public static final String _PATH = "comment";

		public interface Count extends _BaseParameters {
			public static final String _NAME = "count";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String ENTITY_TYPE = "commentable_type";
			public static final String ENTITY_ID = "commentable_id";
		}

		public interface Create extends _BaseParameters {
			public static final String _NAME = "create";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String ENTITY_TYPE = "commentable_type";
			public static final String ENTITY_ID = "commentable_id";
			public static final String CONTENT = "content";
		}

		public interface Get extends _BaseParameters, _PaginationParameters {
			public static final String _NAME = "get";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String ENTITY_TYPE = "commentable_type";
			public static final String ENTITY_ID = "commentable_id";
			public static final String ORDER = "order";
			public static final String SORT = "sort";
		}
	}

	/**
	 * Create and Delete declare the same three id-list keys with the same strings, so code
	 * building either request can use identical key names.
	 */
	public interface Favorite {
		public static final String _PATH = "favorite";

		public interface Create extends _BaseParameters {
			public static final String _NAME = "create";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String ARTIST_IDS = "artist_ids";
			public static final String ALBUM_IDS = "album_ids";
			public static final String TRACK_IDS = "track_ids";
		}

		public interface Delete extends _BaseParameters {
			public static final String _NAME = "delete";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String ARTIST_IDS = "artist_ids";
			public static final String ALBUM_IDS = "album_ids";
			public static final String TRACK_IDS = "track_ids";
		}

		public interface GetUserFavorites extends _BaseParameters,
				_PaginationParameters {
			public static final String _NAME = "getUserFavorites";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String USER_ID = "user_id";
			public static final String TYPE = "type";
			/**
			 * These values select which kind of favorite GetUserFavorites returns; ARTICLES has no
			 * matching id key in Create or Delete.
			 */
			public static interface TypeValues {
				public static final String ARTISTS = "artists";
				public static final String ALBUMS = "albums";
				public static final String TRACKS = "tracks";
				public static final String ARTICLES = "articles";
			}
		}
	}

	public interface Genre {
		public static final String _PATH = "genre";

		/**
		 * This type is named List, so a caller that also uses java.util.List has to qualify one of
		 * them, for example as Genre.List.
		 */
		public interface List extends _BaseParameters {
			public static final String _NAME = "list";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String PARENT_ID = "parent_id";
		}
	}

	public interface Playlist {
		public static final String _PATH = "playlist";

		public interface AddTracks extends _BaseParameters {
			public static final String _NAME = "addTracks";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String PLAYLIST_ID = "playlist_id";
			public static final String TRACK_IDS = "track_ids";
		}

		public interface Create extends _BaseParameters {
			public static final String _NAME = "create";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			/**
			 * The key "name" is exposed as NAME_PLAYLIST, separate from the endpoint's own _NAME,
			 * which is "create".
			 */
			public static final String NAME_PLAYLIST = "name";
			public static final String DESCRIPTION = "description";
			public static final String IS_PUBLIC = "is_public";
			public static final String IS_COLLABORATIVE = "is_collaborative";
			public static final String TRACK_IDS = "track_ids";
			public static final String ALBUM_ID = "album_id";
		}

		public interface Delete extends _BaseParameters {
			public static final String _NAME = "delete";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String PLAYLIST_ID = "playlist_id";
		}

		public interface DeleteTracks extends _BaseParameters {
			public static final String _NAME = "deleteTracks";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String PLAYLIST_ID = "playlist_id";
			/**
			 * Here TRACK_IDS sends "playlist_track_ids", as in UpdateTracksPosition, whereas
			 * AddTracks, Create and Update send "track_ids" under the same constant name. The
			 * constant name alone therefore does not tell which key goes out.
			 */
			public static final String TRACK_IDS = "playlist_track_ids";
		}

		/**
		 * This endpoint extends three parents. If two of them ever declared a field with the same
		 * name, an unqualified reference to it through this interface would fail to compile as
		 * ambiguous, so each shared key name must stay in one parent.
		 */
		public interface Get extends _BaseParameters, _PaginationParameters,
				_AuthenticationParameters {
			public static final String _NAME = "get";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String PLAYLIST_ID = "playlist_id";

			public static final String EXTRA = "extra";
			public static interface ExtraValues {
				public static final String TRACKS = "tracks";
			}
		}

		public interface GetUserPlaylists extends _BaseParameters,
				_PaginationParameters, _AuthenticationParameters {
			public static final String _NAME = "getUserPlaylists";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			/**
			 * Both a username key and a user id key are declared; which one a caller sends is not
			 * decided here.
			 */
			public static final String USER_NAME = "username";
			public static final String USER_ID = "user_id";
		}

		public interface Subscribe extends _BaseParameters {
			public static final String _NAME = "subscribe";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String PLAYLIST_ID = "playlist_id";
		}

		public interface Unsubscribe extends _BaseParameters {
			public static final String _NAME = "unsubscribe";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String PLAYLIST_ID = "playlist_id";
		}

		public interface Update extends _BaseParameters {
			public static final String _NAME = "update";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String PLAYLIST_ID = "playlist_id";
			public static final String NAME_PLAYLIST = "name";
			public static final String DESCRIPTION = "description";
			public static final String IS_PUBLIC = "is_public";
			public static final String IS_COLLABORATIVE = "is_collaborative";
			public static final String TRACK_IDS = "track_ids";
		}

		/**
		 * Only the list of playlist ids is declared, with no key for a target position.
		 */
		public interface UpdatePlaylistsPosition extends _BaseParameters {
			public static final String _NAME = "updatePlaylistsPosition";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String PLAYLIST_IDS = "playlist_ids";
		}

		public interface UpdateTracksPosition extends _BaseParameters {
			public static final String _NAME = "updateTracksPosition";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String PLAYLIST_ID = "playlist_id";
			public static final String TRACK_IDS = "playlist_track_ids";
			public static final String INSERT_BEFORE = "insert_before";
		}

	}

	public interface Purchase {
		public static final String _PATH = "purchase";

		/**
		 * GetUserPurchases extends only _BaseParameters, so LIMIT and OFFSET are not reachable
		 * through it.
		 */
		public interface GetUserPurchases extends _BaseParameters {
			public static final String _NAME = "getUserPurchases";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String FLAT = "flat";
			public static final String ORDER_ID = "order_id";
			public static final String ORDER_LINE_ID = "order_line_id";
		}

	}

	public interface Rating {
		public static final String _PATH = "rating";

		public interface Get extends _BaseParameters {
			public static final String _NAME = "get";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String ENTITY_TYPE = "entity_type";
			public static final String ENTITY_ID = "entity_id";
		}

	}

	public interface Search {
		public static final String _PATH = "search";

		public interface GetResults extends _BaseParameters {
			public static final String _NAME = "getResults";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String QUERY = "query";
			public static final String TYPE = "format_id";
		}

	}

	public interface Track {
		public static final String _PATH = "track";

		public interface Get extends _BaseParameters {
			public static final String _NAME = "get";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String TRACK_ID = "track_id";
		}

		/**
		 * Through its parents this endpoint also reaches the three base keys and USER_AUTH_TOKEN,
		 * on top of TRACK_ID, FORMAT_ID and INTENT.
		 */
		public interface GetFileURL extends _BaseParameters,
				_AuthenticationParameters {
			public static final String _NAME = "getFileUrl";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String TRACK_ID = "track_id";
			public static final String FORMAT_ID = "format_id";
			/**
			 * Format ids are kept as the strings "5" and "6" rather than as ints, unlike
			 * ReportStreamingType below.
			 */
			public static interface FormatIdValues {
				public static final String MP3 = "5";
				public static final String FLAC = "6";
			}
			public static final String INTENT = "intent";
			public static interface IntentValues {
				public static final String STREAM = "stream";
				public static final String DOWNLOAD = "download";
				public static final String IMPORT = "import";
			}
		}

		/**
		 * ReportStreaming declares no _NAME or _URL of its own. It groups the keys and value lists
		 * that ReportStreamingStart and ReportStreamingEnd inherit, and those two add the endpoint
		 * names.
		 */
		public interface ReportStreaming extends _BaseParameters {
			public static final String EVENTS = "events";
			/**
			 * These are int codes, not strings. Each subinterface copies one of them into
			 * reportStreamingType, so the interface by itself tells start from end.
			 */
			public static interface ReportStreamingType {
				public static final int start = 1;
				public static final int end = 2;
			}

			/**
			 * These repeat the strings of Track.GetFileURL's FormatIdValues and IntentValues but
			 * are separate types, so editing one does not change the other.
			 */
			public static interface FormatIdValues {
				public static final String MP3 = "5";
				public static final String FLAC = "6";
			}
			public static interface IntentValues {
				public static final String STREAM = "stream";
				public static final String DOWNLOAD = "download";
				public static final String IMPORT = "import";
			}
			
			/**
			 * These keys are not inherited by ReportStreaming, because fields of a nested
			 * interface do not pass to its enclosing one. They are reached as
			 * ReportStreaming.TrackEvent.USER_ID, not as ReportStreaming.USER_ID.
			 */
			public static interface TrackEvent {
				public static final String USER_ID = "user_id";
				public static final String TRACK_ID = "track_id";
				public static final String DATE = "date";
				public static final String DURATION = "duration";
				public static final String FORMAT_ID = "format_id";
				public static final String INTENT = "intent";
				public static final String PURCHASE = "purchase";
				public static final String SAMPLE = "sample";
				public static final String DEVICE_ID = "device_id";
				public static final String LOCAL = "local";
				public static final String ONLINE = "online";
				public static final String CREDENTIAL_ID = "credential_id";
			}
		}

		public interface ReportStreamingStart extends ReportStreaming {
			public static final String _NAME = "reportStreamingStart";
			/**
			 * Neither this interface nor ReportStreaming declares _PATH, so it resolves to
			 * Track._PATH and gives _BASE_URL + "track/reportStreamingStart".
			 */
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;
			/**
			 * This holds 1, read from ReportStreamingType.start, which is visible here by
			 * inheritance from ReportStreaming.
			 */
			public static final int reportStreamingType = ReportStreamingType.start;
		}

		public interface ReportStreamingEnd extends ReportStreaming {
			public static final String _NAME = "reportStreamingEnd";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;
			/**
			 * This holds 2, the end code, and _URL ends in "track/reportStreamingEnd" by the same
			 * _PATH lookup as the start endpoint.
			 */
			public static final int reportStreamingType = ReportStreamingType.end;
			
			/**
			 * Java is case-sensitive, so trackEvent is a different type from the inherited
			 * TrackEvent. Its DURATION hides the inherited field with the same string, and all
			 * other keys reached through it come from TrackEvent.
			 */
			public static interface trackEvent extends ReportStreaming.TrackEvent {
				public static final String DURATION = "duration";
				
			}
		}
	}

	public interface User {
		public static final String _PATH = "user";

		/**
		 * Login declares keys for username or email with password, for Facebook token fields, and
		 * for device details. Which of these a caller sends is not decided here.
		 */
		public interface Login extends _BaseParameters {
			public static final String _NAME = "login";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			public static final String USERNAME = "username";
			public static final String EMAIL = "email";
			public static final String PASSWORD = "password";

			public static final String DEVICE_PLATFORM = "device_platform";
			public static final String DEVICE_MODEL = "device_model";
			public static final String DEVICE_OS_VERSION = "device_os_version";
			/**
			 * DEVICE_ID sends "device_manufacturer_id", not the "device_id" used in
			 * ReportStreaming.TrackEvent.
			 */
			public static final String DEVICE_ID = "device_manufacturer_id";
			
			public static final String FB_ACCESS_TOKEN = "facebook_access_token";
			public static final String FB_USER_ID = "facebook_user_id";
			public static final String FB_ACCESS_TOKEN_EXPIRES = "facebook_access_token_expires";
		}

		public interface ResetPassword extends _BaseParameters {
			public static final String _NAME = "resetPassword";
			public static final String _URL = _BASE_URL + _PATH + "/" + _NAME;

			/**
			 * These repeat Login's username and email strings as separate fields, so changing one
			 * interface's key does not affect the other.
			 */
			public static final String USERNAME = "username";
			public static final String EMAIL = "email";
		}

	}

}
