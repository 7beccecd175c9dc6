/*
 * Contract for views or components that refresh, optionally reloading data.
 */
package com.zalnorex.qobuz.interfaces;

public interface RefreshInterface {
    public abstract void refresh(boolean reload);
}
