/*
 * Checked exception that carries either a plain message or the text of a string resource, and also
 * keeps that resource id.
 */
package com.zalnorex.qobuz.error;

import android.content.Context;

public class QobuzException extends Exception {

    private static final long serialVersionUID = 429559235068770642L;
    private int mMessageId = 0;
    private Context context;

    public QobuzException(String s) {
        super(s);
    }


    public QobuzException(Context context, int message) {
        super(context.getString(message));
        mMessageId = message;
    }
}
