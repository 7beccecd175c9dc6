/*
 * Shared integer ids for the two services and for sound slot indexes.
 */
package com.zalnorex.qobuz;

public interface Constant {
	final int PLAYER_SERVICE_ID = 1;
	final int IMPORT_SERVICE_ID = 2;
	
	final int CURRENT_SOUND_INDEX = 0;
	final int NEXT_SOUND_INDEX = 1;

	interface ReadStatus {}
}
