/*
 * Switches offline mode on from Settings, then checks every menu entry. Only the playlists,
 * imported music, playing list and settings entries stay enabled. Tapping the disabled Purchases
 * entry leaves DiscoverFragment in the stack container. Imported music still opens LocalFragment.
 */
package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalnorex.qobuz.fragments.DiscoverFragment;
import com.zalnorex.qobuz.fragments.LocalFragment;
import com.zalnorex.qobuz.fragments.MenuFragment;
import com.zalnorex.qobuz2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/**
 * The menu in offline mode. A class of its own: QobuzPreferences keeps the first test's
 * preferences for the whole process, so the switch must be the process's first.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMenuTest {

	@Test
	public void offlineMenuEnablesOnlyWhatIsOnTheDevice() {
		AndroidHost host = Sessions.demo();
		MainActivity main = (MainActivity) host.currentActivity();
		host.drawer();
		host.tap("Settings");
		host.tap("Offline mode");
		host.back();

		// The menu list comes from the fragment in R.id.fragment_menu, the one the drawer shows.
		ListView menu = ((MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_menu)).getListView();
		ListAdapter entries = menu.getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			long id = entries.getItemId(i);
			// Entries are matched by their adapter item id, not by position, so the menu's order
			// does not matter here.
			boolean local = id == MenuFragment.PLAYLISTS || id == MenuFragment.IMPORTED
					|| id == MenuFragment.PLAYINGLIST || id == MenuFragment.PARAMETERS;
			assertEquals("entry " + id, local, entries.isEnabled(i));
		}
		host.drawer();
		host.tap("Purchases");
		// A disabled entry does nothing, so the stack still holds the fragment that was there
		// before.
		assertEquals(DiscoverFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_stack).getClass());
		host.tap("Imported music");
		assertEquals(LocalFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_stack).getClass());
	}
}
