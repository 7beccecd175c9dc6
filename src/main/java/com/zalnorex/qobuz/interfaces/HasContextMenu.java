package com.zalnorex.qobuz.interfaces;

import android.content.Context;
import android.view.MenuItem;

import com.zalnorex.widget.iconcontextmenu.IconContextMenu;

/**
 * Element that have a context menu, they handle build and action for their context menu
 */
public interface HasContextMenu {

    /**
     * Build the context menu on which to add options
     *
     * @param context Application context
     * @param menu    Context menu to fill
     */
    public void buildContextMenu(Context context, IconContextMenu menu);

    /**
     * Execute the action associated with the item fired from the context menu
     *
     * @param context  Application context
     * @param menuItem Selected menu item
     * @return Whether the action was handled
     */
    public boolean executeContextMenuAction(Context context, MenuItem menuItem);
}
