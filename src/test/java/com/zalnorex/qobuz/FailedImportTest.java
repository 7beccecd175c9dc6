package com.zalnorex.qobuz;

import static com.zalnorex.qobuz.Devices.app;
import static org.junit.Assert.assertEquals;

import com.zalnorex.qobuz.download.ImportService;
import com.zalnorex.qobuz.fragments.LocalFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/**
 * An import whose album the server cannot find. A class of its own: the native import library
 * keeps the first test's storage folder for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
public class FailedImportTest {

	@Test
	public void anAlbumTheServerCannotFindLeavesNothingPreparing() {
		AndroidHost host = Sessions.demo();
		ImportService.importAlbum(app(), "vf9999");
		host.waitMs(2000);

		host.drawer();
		host.tap("Imported music");
		assertEquals(LocalFragment.class, Sessions.screen(host).getClass());
	}
}
