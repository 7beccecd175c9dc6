/*
 * Three read-filter states, each with an int code; fromValue reverses the mapping.
 */
package com.zalnorex.qobuz.player;

import com.zalnorex.qobuz.Constant;

public enum ReadStatus implements Constant.ReadStatus {
    READ(0),
    NOTREAD(1),
    ALL(2);

    private ReadStatus(int value) {
        this.value = value;
    }

    public static ReadStatus fromValue(int value) {
        switch (value) {
            case 0:
                return READ;
            case 1:
                return NOTREAD;
            // Any value other than 0 or 1, for example 2 or 7, yields ALL.
            default:
                return ALL;
        }
    }

    public final int value;
}
