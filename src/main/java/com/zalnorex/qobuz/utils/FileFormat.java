/*
 * Maps numeric format codes to formats, each paired with a string resource for its label;
 * stringValue gives the code as text.
 */
package com.zalnorex.qobuz.utils;

import com.zalnorex.qobuz2.R;

public enum FileFormat {
    MP3(5, R.string.mp3), FLAC(6, R.string.flac), DEFAULT(0, R.string.mp3);

    public final int value;
    public final int textResource;

    FileFormat(int value, int textResource) {
        this.value = value;
        this.textResource = textResource;
    }

    public String stringValue() {
        return Integer.toString(value);
    }

    /**
     * Unknown codes, including DEFAULT's 0, fall back to MP3.
     */
    public static FileFormat fromValue(int value){
        switch (value){
            case 5:
                return MP3;
            case 6:
                return FLAC;
            default:
                return MP3;
        }
    }
}
