package apphost;

import android.app.SearchManager;
import android.content.ComponentName;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * Host part of the system search dialog: on a device Activity.onSearchRequested() opens it over the
 * activity; Robolectric shows nothing. This keeps which activity asked for it, so that the host
 * ({@link AndroidHost#search}) can play the dialog: its suggestions and the query it sends.
 */
@Implements(SearchManager.class)
public class HostSearchManager extends ShadowSearchManager {

	private static ComponentName sSearching;

	@Implementation
	protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
			Bundle appSearchData, boolean globalSearch) {
		sSearching = launchActivity;
	}

	/** The activity the search dialog is open over, or null when it is closed. */
	static ComponentName searching() {
		return sSearching;
	}

	static void close() {
		sSearching = null;
	}

	@Resetter
	public static void reset() {
		sSearching = null;
	}
}
