/*
 * Receives deep links and turns them into app navigation. An intent without data just opens the
 * splash screen. http links carry their route in the URI fragment, while qobuzapp links carry it
 * in the host and the first path segment. The dt and da query parameters start imports with a
 * toast, and pt picks a track to play, which only the album and playlist routes use. The host is
 * matched to a Host value and sent to a MainActivity entry point, and the receiver finishes itself
 * on every route.
 */
package com.zalnorex.qobuz.global;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.SplashActivity;
import com.zalnorex.qobuz.download.ImportService;
import com.zalnorex.qobuz.fragments.MenuFragment;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz2.R;

import java.util.Arrays;
import java.util.List;

/**
 * Activity that handle application deep linking
 *
 */
public class UriReceiver extends Activity {

	private enum Host {

		/**
		 * Constant order must match hostList, because fromString returns values() at the matching
		 * index.
		 */
		PURCHASES, PLAYLIST, ALBUM, ARTIST, SEARCH, TRACK, OFFLINE_LIBRARY, FEATURED, ARTICLE;

		private static final String[] hostList = new String[] { "purchases", "playlist", "album",
				"artist", "search", "track", "offline-library", "featured", "article" };

		/**
		 * Matching is exact and case-sensitive; an unknown or null host gives null.
		 */
		public static Host fromString(String host) {
			for (int i = 0; i < Host.hostList.length; i++) {
				if (Host.hostList[i].equals(host)) {
					return Host.values()[i];
				}
			}
			return null;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// voir si c'est une intention lancée depuis mobile ou web
		Uri data;
		C4MLog.d("RECEIVER", "received intent : " + intent.getData());
		if ((data = intent.getData()) == null) {
			startQobuz();
		} else {
			String host = null;
			String path = null;
			List<String> segments = null;

			C4MLog.d("RECEIVER", "-- scheme : " + data.getScheme());
			// For any other scheme, host stays null and the app is simply started later.
			if (data.getScheme().equals("http")) {
				// web
				final String url = data.getFragment();
				if (url == null) {
					startQobuz();
					return;
				}
				// Example: fragment "/album/abc" splits into ["", "album", "abc"], giving host
				// "album" and path "abc".
				segments = Arrays.asList(TextUtils.split(url, "/"));
				if (segments.size() > 1) {
					host = segments.get(1);
				}
				if (segments.size() > 2) {
					path = segments.get(2);
				}
			} else if (data.getScheme().equals("qobuzapp")) {
				// mobile app
				segments = data.getPathSegments();
				host = data.getHost();
				if (segments.size() > 0) {
					path = segments.get(0);
				}
			}

			String value;

			// inclure le morceau entier dans sa bibliothèque
			if ((value = data.getQueryParameter("dt")) != null) {
				// The dt value must be numeric. Otherwise nothing is imported and no toast is
				// shown.
				final Long trackToImport = parseId(value, "track");
				if (trackToImport != null) {
					QobuzUtils.showToast(getApplicationContext().getString(R.string.track_import_started),
							getApplicationContext(), Toast.LENGTH_SHORT);
					ImportService.importTrack(getApplicationContext(), trackToImport);
				}
			}
			// inclure l'album entier dans sa bibliothèque
			if ((value = data.getQueryParameter("da")) != null) {
				QobuzUtils.showToast(getApplicationContext().getString(R.string.album_import_started),
						getApplicationContext(), Toast.LENGTH_SHORT);
				// The album id is passed on as a string without any check.
				ImportService.importAlbum(getApplicationContext(), value);
			}
			// abonnement à une playlist : pas encore géré
			if ((value = data.getQueryParameter("sp")) != null) {
				QobuzUtils.showToast(
						"Subscribe playlist requested but not yet implemented (" + value + ")",
						getApplicationContext(), Toast.LENGTH_SHORT);
			}

			// morceau à lire
			long trackToPlay = -1;
			// -1 means no track to play. Only the ALBUM and PLAYLIST routes read this value.
			if ((value = data.getQueryParameter("pt")) != null) {
				C4MLog.d("RECEIVER", "-- pt :", value);
				final Long trackId = parseId(value, "track");
				if (trackId != null) {
					trackToPlay = trackId;
				}
			}

			C4MLog.d("RECEIVER", "-- host :", host);
			// startQobuz finishes this activity itself, so only this branch skips the finish call
			// below.
			if (TextUtils.isEmpty(host)) {
				// view qobuz
				startQobuz();
			} else {
				final Host webHost = Host.fromString(host);
				if (webHost != null) {
					switch (webHost) {
						case ALBUM:
							// Album and article ids are passed as strings. Artist and playlist ids
							// must parse, or nothing is opened.
							final String webIdAlbum = path;
							MainActivity.showAlbumDetails(this, webIdAlbum, trackToPlay);
							break;
						case ARTICLE:
							final String webIdArticle = path;
							MainActivity.showArticleDetails(this, webIdArticle,
									getString(R.string.article_default_title));
							break;
						case ARTIST:
							final Long webIdArtist = parseId(path, "artist");
							if (webIdArtist != null) {
								MainActivity.showArtistDetails(this, webIdArtist);
							}
							break;
						case FEATURED:
							final Bundle webExtras = new Bundle();
							// The genre is optional; without a valid one the discover entry opens
							// with empty extras.
							if (path != null) {
								final Long webIdGenre = parseId(path, "genre");
								if (webIdGenre != null) {
									webExtras.putLong("genreId", webIdGenre);
								}
							}

							MainActivity.selectMenuEntry(this, MenuFragment.DISCOVER, webExtras);
							break;
						case OFFLINE_LIBRARY:
							MainActivity.selectMenuEntry(this, MenuFragment.IMPORTED, null);
							break;
						case PLAYLIST:
							final Long webIdPlaylist = parseId(path, "playlist");
							if (webIdPlaylist != null) {
								MainActivity.showPlaylistDetails(this, webIdPlaylist, false, trackToPlay);
							}
							break;
						case PURCHASES:
							MainActivity.selectMenuEntry(this, MenuFragment.PURCHASE, null);
							break;
						case SEARCH:
							MainActivity.search(this, path);
							break;
						case TRACK:
							break;

						default:
							C4MLog.d("RECEIVER", "unknown host : " + host);
							break;

					}
				} else {
					C4MLog.e("RECEIVER", "host not handled : " + host);
				}
				// Runs after every host route, including unknown hosts.
				finish();
			}
		}
	}

	/**
	 * The id that a link gives as a number, or null (logged) when it is not one.
	 */
	private static Long parseId(String value, String kind) {
		try {
			// A null value also throws NumberFormatException here, so a missing path yields null
			// instead of crashing.
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			C4MLog.e("RECEIVER", "invalid " + kind + " id : " + value);
			return null;
		}
	}

	private void startQobuz() {
		C4MLog.d("RECEIVER", "request start application");
		// Opens the splash screen and finishes, so this receiver does not stay in the back stack.
		final Intent intentSplash = new Intent(getApplicationContext(), SplashActivity.class);

		startActivity(intentSplash);
		finish();
	}

}
