package apphost;

import dalvik.system.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCloseGuard;

/**
 * Host part of the leak reports: a device reports unclosed resources only when strict mode asks
 * for it, which the app doesn't; Robolectric reports them always.
 */
@Implements(CloseGuard.class)
public class HostCloseGuard extends ShadowCloseGuard {

	@Implementation
	@Override
	protected void warnIfOpen() {
	}
}
