/*
 * Player control contract, identical to MediaPlayerControl with no added methods.
 */
package com.zalnorex.qobuz.player;

import android.widget.MediaController;

public interface PlayerInterface extends MediaController.MediaPlayerControl
{
}
