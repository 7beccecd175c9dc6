/*
 * Holds only constants, grouped in nested interfaces: the string field names used in the web
 * service's responses, plus a few integer codes. The nesting follows the shape of a response: a
 * nested type's _KEY gives the field that holds that sub-object, and its other constants give the
 * fields inside it. Nested types that extend a top-level entity such as Album, Artist or Track
 * reuse its field names under a different key. List blocks extend _Paginated to share limit,
 * offset, total and items, and their _Item type names the fields of each element. Being interface
 * fields, all constants are implicitly public, static and final.
 */
package com.zalnorex.qobuz.web;

public interface WebserviceResponseInterface {

    /**
     * These are the field names of an album object, reused by Track.Album and by the album list
     * _Item types that extend Album, so changing a value here changes the name seen through all of
     * them. Constant names do not always match the key text: DISC_COUNT is "media_count" and
     * RATING is "popularity".
     */
    interface Album {
        String ID = "id";
        String TITLE = "title";
        String COPYRIGHT = "copyright";
        String DESCRIPTION = "description";
        String DISC_COUNT = "media_count";
        String TRACK_COUNT = "tracks_count";
        String RATING = "popularity";
        String RELEASE_DATE = "released_at";
        String RECORDING_INFO = "recording_information";
        String PROGRAM = "program";
        String IS_PURCHASABLE = "purchasable";
        String FAVORITED_AT = "favorited_at";
        String PURCHASED_AT = "purchased_at";
        String URL = "url";

        /**
         * The qualified name is required because inside Album the simple name Artist would resolve
         * to this nested interface itself, which Java rejects as cyclic inheritance. An album's
         * artist object therefore uses the same id, name, picture, slug and albums_count names as
         * a top-level artist, found under "artist".
         */
        interface Artist extends com.zalnorex.qobuz.web.WebserviceResponseInterface.Artist {
            String _KEY = "artist";
        }

        /**
         * Awards has no _Paginated parent, so it inherits no limit, offset, total or items names;
         * its _Item lists the fields of one award entry.
         */
        interface Awards {
            String _KEY = "awards";

            interface _Item {
                String NAME = "name";
                String SLUG = "slug";
                String AWARD_SLUG = "award_slug";
                String AWARD_DATE = "awarded_at";
                String UPDATE_DATE = "updated_at";
            }
        }

        /**
         * A composer is read with exactly the field names of an artist, only under the "composer"
         * key.
         */
        interface Composer extends com.zalnorex.qobuz.web.WebserviceResponseInterface.Artist {
            String _KEY = "composer";
        }

        /**
         * Qualified for the same reason as Album.Artist, since the nested Label and Genre would
         * otherwise name themselves as their own parent.
         */
        interface Label extends com.zalnorex.qobuz.web.WebserviceResponseInterface.Label {
            String _KEY = "label";
        }

        interface Genre extends com.zalnorex.qobuz.web.WebserviceResponseInterface.Genre {
            String _KEY = "genre";
        }

        /**
         * Album image sizes differ from Artist.Image: an album offers small, thumbnail, large and
         * back, while an artist offers small, medium, large, extralarge and mega.
         */
        interface Image {
            String _KEY = "image";

            String SMALL = "small";
            String THUMBNAIL = "thumbnail";
            String LARGE = "large";
            String BACK = "back";
        }

        /**
         * An album's track list is a paginated block: limit, offset, total and items come from
         * _Paginated, and each entry in items uses the Track field names through _Item.
         */
        interface Tracks extends com.zalnorex.qobuz.web.WebserviceResponseInterface._Paginated {
            String _KEY = "tracks";

            interface _Item extends Track {}
        }

        interface Goodies {
            String _KEY = "goodies";

            interface _Item {
                String NAME = "name";
                String DESCRIPTION = "description";
                String URL = "url";
                String ORIGINAL_URL = "original_url";
                String FILE_FORMAT_ID = "file_format_id";
            }
        }

        /**
         * Area, Period and Instrument each carry a single NAME field beside their _KEY.
         */
        interface Area {
            String _KEY = "area";

            String NAME = "name";
        }

        interface Period {
            String _KEY = "period";

            String NAME = "name";
        }

        interface Instrument {
            String _KEY = "instrument";

            String NAME = "name";
        }
    }

    interface Article {
        String ID = "id";
        String AUTHOR = "author";
        String TITLE = "title";
        String ABSTRACT = "abstract";
        String DESCRIPTION = "description";
        String SOURCE = "source";
        String PUBLISHED_AT = "published_at";
        String IMAGE = "image";
        String THUMBNAIL = "thumbnail";
        String CONTENT = "content";
        String URL = "url";
        String FAVORITED_AT = "favorited_at";
        String PURCHASED_AT = "purchased_at";
        String CATEGORY = "category";

        interface Podcasts {
            String _KEY = "podcasts";

            /**
             * The MP3 and M4A constants are field names inside the audio_files object, which sits
             * within podcasts.
             */
            interface AudioFiles {
                String _KEY = "audio_files";

                String MP3 = "mp3";
                String M4A = "m4a";
            }
        }

        /**
         * Extra declares its own ID, so a simple ID written inside Extra means Extra.ID rather
         * than Article.ID, although both are "id".
         */
        interface Extra {
            String _KEY = "extra";

            String TYPE = "type";
            String ID = "id";
        }
    }

    /**
     * Artist field names, the base for Album.Artist, Album.Composer, Track.Artist and the artist
     * list _Item types.
     */
    interface Artist {
        String ID = "id";
        String NAME = "name";
        String PICTURE = "picture";
        String SLUG = "slug";
        String ALBUM_COUNT = "albums_count";

        /**
         * Inside Artist, Album and Track resolve to the top-level interfaces because Artist
         * declares no nested types with those names, so no qualification is needed here.
         */
        interface Albums extends _Paginated {
            String _KEY = "albums";

            interface _Item extends Album {}
        }

        interface Tracks extends _Paginated {
            String _KEY = "tracks";

            interface _Item extends Track {}
        }

        interface Biography {
            String _KEY = "biography";

            String CONTENT = "content";
            String SUMMARY = "summary";
        }

        interface Image {
            String _KEY = "image";

            String SMALL = "small";
            String MEGA = "mega";
            String EXTRALARGE = "extralarge";
            String LARGE = "large";
            String MEDIUM = "medium";

        }
    }

    interface Autocomplete {
        String LABEL = "label";
        String TYPE = "type";
        String ID = "id";
    }

    interface Comment {
        String ID = "id";
        String CREATED_AT = "created_at";
        String CONTENT = "content";
        String USER_RATING = "user_rating";
        String FLAG = "flag";
        /**
         * AUTHOR and Author._KEY share the value "author": the constant names the field, and the
         * nested interface names the fields inside that author object.
         */
        String AUTHOR = "author";

        interface Author {
            String _KEY = "author";

            String ID = "id";
            String NAME = "name";
            String AVATAR = "avatar";
            String COMMENTS_COUNT = "comments_count";
        }
    }

    interface Device {
        String ID = "id";
    }

    /**
     * STATUS, CODE and MESSAGE name the fields of an error response, and Code lists integer values
     * for the code field.
     */
    interface Error {
        String STATUS = "status";
        String CODE = "code";
        String MESSAGE = "message";

        /**
         * These are compile-time constants, so they can serve as switch case labels; 200, 400,
         * 401, 404, 408, 500 and 503 carry the same numbers as standard HTTP status codes.
         */
        interface Code {
            int OK = 200;
            int BAD_REQUEST = 400;
            int UNAUTHORIZED = 401;
            int REQUEST_FAILED = 402;
            int NOT_FOUND = 404;
            int TIME_OUT = 408;
            int SERVER_ERROR = 500;
            int SERVER_MAINTENANCE = 503;
        }
    }

    interface Genre {
        String ID = "id";
        String NAME = "name";
        String PATH = "path";
    }

    interface Label {
        String ID = "id";
        String NAME = "name";
        String SUPPLIER_ID = "supplier_id";
    }

    interface Playlist {
        String ID = "id";
        String NAME = "name";
        String DESCRIPTION = "description";
        String DURATION = "duration";
        String TRACK_COUNT = "tracks_count";
        String IS_PUBLIC = "is_public";
        String IS_COLLABORATIVE = "is_collaborative";
        String IMAGES = "images";
        String CREATION_DATE = "created_at";
        String UPDATE_DATE = "updated_at";
        String POSITION = "position";

        interface Owner {
            String _KEY = "owner";

            String ID = "id";
            String NAME = "name";
        }

        interface Tracks extends _Paginated {
            String _KEY = "tracks";

            /**
             * A playlist track entry has all the Track field names plus three of its own.
             * CREATION_DATE and POSITION repeat Playlist's text but must be declared here, because
             * _Item extends Track, not Playlist.
             */
            interface _Item extends Track {
                String CREATION_DATE = "created_at";
                String POSITION = "position";
                String PLAYLIST_TRACK_ID = "playlist_track_id";
            }
        }
    }

    interface ResponseCatalog {

        /**
         * Like ResponseGetComments, Autocompletes declares no _KEY, so nothing here names an
         * enclosing field for its pagination block.
         */
        interface Autocompletes extends _Paginated {

            interface _Item extends Autocomplete {}
        }
    }

    /**
     * A comment-creation response uses the same field names as a Comment and has no _KEY of its
     * own.
     */
    interface ResponseCreateComment extends WebserviceResponseInterface.Comment {}

    /**
     * ResponseCreateFavorite, ResponseDeleteFavorite, ResponseReportStreaming and
     * ResponseResetPassword each declare their own STATUS as "status", the same text as
     * Error.STATUS.
     */
    interface ResponseCreateFavorite {
        String STATUS = "status";
    }

    interface ResponseDeleteFavorite {
        String STATUS = "status";
    }

    interface ResponseGetArticleRelatedContent {

        /**
         * Unlike the other Albums groups here, this one does not extend _Paginated, so it has only
         * _KEY and its _Item, with no limit, offset, total or items names.
         */
        interface Albums {
            String _KEY = "albums";

            interface _Item extends Album {}
        }
    }

    interface ResponseGetComments extends _Paginated {
        interface _Item extends Comment {}
    }

    /**
     * This TOTAL is separate from _Paginated.TOTAL even though both are "total", since this
     * interface does not extend _Paginated.
     */
    interface ResponseGetCountComment {
        String TOTAL = "total";
    }

    interface ResponseGetFeaturedAlbums {

        interface Albums extends _Paginated {
            String _KEY = "albums";

            interface _Item extends Album {}
        }
    }

    interface ResponseGetFeaturedCatalog {

        interface Playlists extends _Paginated {
            String _KEY = "playlists";

            interface _Item extends Playlist {}
        }

        interface Artists extends _Paginated {
            String _KEY = "artists";

            interface _Item extends Artist {}
        }

        interface Albums extends _Paginated {
            String _KEY = "albums";

            interface _Item extends Album {}
        }

        interface Articles extends _Paginated {
            String _KEY = "articles";

            interface _Item extends Article {}
        }
    }

    interface ResponseGetFileURL {
        String TRACK_ID = "track_id";
        String FORMAT_ID = "format_id";
        String MIME_TYPE = "mime_type";
        String SAMPLE = "sample";
        String URL = "url";

        /**
         * These are integer values for the format_id field, not field names like the strings
         * around them.
         */
        interface FormatIdValues {
            int MP3 = 5;
            int FLAC = 6;
        }

        /**
         * Restrictions' _Item names one field of each restriction entry, held by the lowercase
         * constant code.
         */
        interface Restrictions {
            String _KEY = "restrictions";

            interface _Item {
                String code = "code";
            }
        }
    }

    interface ResponseGetSimilarArtists {

        interface Artists extends _Paginated {
            String _KEY = "artists";

            interface _Item extends Artist {}
        }
    }

    interface ResponseGetUserFavorites {

        interface Albums extends _Paginated {
            String _KEY = "albums";

            interface _Item extends Album {}
        }

        interface Artists extends _Paginated {
            String _KEY = "artists";

            interface _Item extends Artist {}
        }

        interface Tracks extends _Paginated {
            String _KEY = "tracks";

            interface _Item extends Track {}
        }

        interface Articles extends _Paginated {
            String _KEY = "articles";

            interface _Item extends Article {}
        }
    }

    interface ResponseGetUserPlaylists {

        interface Playlists extends _Paginated {
            String _KEY = "playlists";

            interface _Item extends Playlist {}
        }
    }

    interface ResponseGetUserPurchases {

        interface Albums extends _Paginated {
            String _KEY = "albums";

            interface _Item extends Album {}
        }

        interface Tracks extends _Paginated {
            String _KEY = "tracks";

            interface _Item extends Track {}
        }
    }

    interface ResponseListGenres {

        interface Genres extends _Paginated {
            String _KEY = "genres";

            interface _Item extends Genre {}

            /**
             * Parent inherits its constants from WebserviceRequestInterface.Genre, not from this
             * file's Genre, and adds LEVEL beside its "parent" key.
             */
            interface Parent extends WebserviceRequestInterface.Genre {
                String _KEY = "parent";

                String LEVEL = "level";
            }
        }
    }

    interface ResponseListLastArticle {

        interface Articles extends _Paginated {
            String _KEY = "articles";

            interface _Item extends Article {}
        }
    }

    interface ResponseListRubrics {

        interface Rubrics extends _Paginated {
            String _KEY = "rubrics";

            interface _Item extends Rubric {}
        }
    }

    /**
     * AUTH_TOKEN and EXPIRATION_DELAY sit at the top level of the login response, beside the user
     * and device objects.
     */
    interface ResponseLogin {
        String AUTH_TOKEN = "user_auth_token";
        String EXPIRATION_DELAY = "expires_in";

        /**
         * Qualified names are required here: inside ResponseLogin the simple names User and Device
         * would resolve to these nested interfaces, making each one extend itself.
         */
        interface User extends WebserviceResponseInterface.User {
            String _KEY = "user";
        }

        interface Device extends WebserviceResponseInterface.Device {
            String _KEY = "device";
        }
    }

    interface ResponseRating {
        String RATE = "rate";
    }

    interface ResponseReportStreaming {
        String STATUS = "status";
    }

    interface ResponseResetPassword {
        String STATUS = "status";
    }

    /**
     * Search responses hold QUERY and SUGGESTIONS at the top level, beside four paginated blocks,
     * one for each kind of result.
     */
    interface ResponseSearch {
        String QUERY = "query";
        String SUGGESTIONS = "suggestions";

        interface Artists extends _Paginated {
            String _KEY = "artists";

            interface _Item extends Artist {}
        }

        interface Albums extends _Paginated {
            String _KEY = "albums";

            interface _Item extends Album {}
        }

        interface Tracks extends _Paginated {
            String _KEY = "tracks";

            interface _Item extends Track {}
        }

        interface Articles extends _Paginated {
            String _KEY = "articles";

            interface _Item extends Article {}
        }
    }

    interface Rubric {
        String ID = "id";
        String TITLE = "title";
        String URL = "url";
        String UPDATED_AT = "updated_at";
        String DESCRIPTION = "description";
    }

    /**
     * Track field names, shared by Playlist.Tracks._Item and the other track list _Item types
     * here.
     */
    interface Track {
        String ID = "id";
        String TITLE = "title";
        String COPYRIGHT = "copyright";
        String DURATION = "duration";
        String TRACK_NUMBER = "track_number";
        String MEDIA_NUMBER = "media_number";
        String VERSION = "version";
        String WORK = "work";
        String IS_STREAMABLE = "streamable";
        String IS_SAMPLEABLE = "sampleable";
        String IS_PURCHASABLE = "purchasable";
        String PERFORMERS = "performers";
        String FAVORITED_AT = "favorited_at";
        String PURCHASED_AT = "purchased_at";

        /**
         * Qualified for the same self-reference reason as ResponseLogin.User; a track's album uses
         * all the Album field names under "album".
         */
        interface Album extends WebserviceResponseInterface.Album {
            String _KEY = "album";
        }

        /**
         * Here the key differs from the type name: a track's artist is found under "performer",
         * not "artist".
         */
        interface Artist extends WebserviceResponseInterface.Artist {
            String _KEY = "performer";
        }
    }

    interface User {
        String ID = "id";
        String LOGIN = "login";
        String FIRST_NAME = "firstname";
        String LAST_NAME = "lastname";
        String COUNTRY = "country";
        String COUNTRY_CODE = "country_code";
        String LANGUAGE_CODE = "language_code";
        String EMAIL = "email";
        String AVATAR = "avatar";

        /**
         * PlayerSettings names only the key of its object and declares no field names inside it.
         */
        interface PlayerSettings {
            String _KEY = "player_settings";
        }

        interface Credential {
            String _KEY = "credential";

            String ID = "id";
            String LABEL = "label";
            String DESCRIPTION = "description";

            /**
             * Parameters is reached through "credential" and then "parameters", and ColorScheme
             * adds one more level under "color_scheme".
             */
            interface Parameters {
                String _KEY = "parameters";

                String IS_MOBILE_STREAMING_AVAILABLE = "mobile_streaming";
                String IS_LOSSY_STREAMING_AVAILABLE = "lossy_streaming";
                String IS_LOSSLESS_STREAMING_AVAILABLE = "lossless_streaming";
                String IS_OFFLINE_STREAMING_AVAILABLE = "offline_streaming";
                String SHORT_LABEL = "short_label";
                String EXCLUDED_GENRE_IDS_ARRAY = "excluded_genre_ids";
                String INCLUDED_FORMAT_GROUP_IDS_ARRAY = "included_format_group_ids";
                String INCLUDED_LABEL_IDS_ARRAY = "included_label_ids";
                String INCLUDED_SUPPLIER_IDS_ARRAY = "included_supplier_ids";

                interface ColorScheme {
                    String _KEY = "color_scheme";

                    String LOGO = "logo";
                }
            }
        }
    }

    /**
     * These are the pagination field names shared by each interface that extends _Paginated; the
     * _Item types declared beside them name the fields of each entry in the items array.
     */
    interface _Paginated {
        String LIMIT = "limit";
        String OFFSET = "offset";
        String TOTAL = "total";
        String ITEMS = "items";
    }
}
