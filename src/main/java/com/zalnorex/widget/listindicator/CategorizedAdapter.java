package com.zalnorex.widget.listindicator;

import android.widget.ListAdapter;

/**
 * Extension for {@link ListAdapter} that must be implemented to used a {@link ListTabIndicator}.
 */
public interface CategorizedAdapter extends ListAdapter {

    /**
     * Return the category of the current item
     *
     * @param position the position of the item
     * @return the category id of the item
     */
    int getCategory(int position);

    /**
     * Return the number of categories
     *
     * @return the categories' count
     */
    int getCategoryCount();

    /**
     * Return the position of the first item of the requested category
     *
     * @param category the category id
     * @return the position of the first item
     */
    int getCategoryFirstIndex(int category);

    /**
     * Return the resource Id of the icon to display in the category's tab
     *
     * @param category the category id
     * @return the resource Id of the icon to display
     */
    int getCategoryIconResource(int category);

    /**
     * Return the title of the category
     *
     * @param category the category id
     * @return the title of the category
     */
    String getCategoryTitle(int category);

}
