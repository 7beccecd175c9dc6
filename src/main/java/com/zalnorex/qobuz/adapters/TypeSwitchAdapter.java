/*
 * Declares one method for adapters that switch the view type of the item at a given position.
 */
package com.zalnorex.qobuz.adapters;

public interface TypeSwitchAdapter {

	public void changeViewType(int position);

}
