/*
 * Callback for playing-list changes, with a flag about focusing the item.
 */
package com.zalnorex.qobuz.player;

public interface PlayingListListener
{

    public void onFileListChange(boolean setFocusOnItem);
}
