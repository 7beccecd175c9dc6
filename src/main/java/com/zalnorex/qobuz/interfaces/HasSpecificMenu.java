package com.zalnorex.qobuz.interfaces;

import android.content.Context;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

/**
 * Element that have a specific menu, they handle build and action for their menu
 */
public interface HasSpecificMenu {

    /**
     * Build the menu on which to add options
     *
     * @param context       Application context
     * @param menuInflater  menu inflater
     * @param menu          Menu
     */
    public void configureMenu(Context context, MenuInflater menuInflater, Menu menu);

    /**
     * Execute the action associated with the item fired from the menu
     *
     * @param menuItemId            Selected menu item id
     * @return Whether the action was handled
     */
    public boolean doMenuAction(int menuItemId);
}
