/*
 * Lists the source kinds that can label a playing list.
 */
package com.zalnorex.qobuz.utils;

public enum PlayingListContext {
    MIXTE, PLAYLIST, ALBUM, TRACK, ARTIST, FAVORITE, LOCALE, PURCHASE
}
