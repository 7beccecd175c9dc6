package com.zalnorex.qobuz.player;

/**
 * The callback carries no arguments, so implementers get no list or position.
 */
public interface ScrollBottomReachedListener {

    /**
     * Listener called when the user scrolled to the bottom of a list
     */
    public void onScrollBottomReached();
}
