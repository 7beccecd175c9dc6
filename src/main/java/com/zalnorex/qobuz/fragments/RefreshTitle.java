/*
 * Declares title and subtitle strings that an implementer builds from a Context.
 */
package com.zalnorex.qobuz.fragments;

import android.content.Context;

public interface RefreshTitle {
    public String getTitle(Context ctx);

    public String getSubtitle(Context ctx);
}
