/*
 * Implemented by the sectioned adapters, which call rebuildIndex from their constructors.
 */
package com.zalnorex.qobuz.adapters;

public interface IndexedAdapter {
	void rebuildIndex();
}
