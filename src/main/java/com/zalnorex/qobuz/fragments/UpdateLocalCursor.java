/*
 * Declares one callback that takes a Context and returns nothing.
 */
package com.zalnorex.qobuz.fragments;

import android.content.Context;

public interface UpdateLocalCursor {

	public abstract void updateLocalCursor( Context context );
}
