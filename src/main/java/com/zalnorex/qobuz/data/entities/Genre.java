/*
 * Genre is an entity read from the provider's genre rows. Unlike Artist and Owner, it is never put
 * into EntityCache, so each get(Context, long) queries the provider again. initValues fills only
 * id and name.
 */
package com.zalnorex.qobuz.data.entities;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.zalnorex.qobuz.data.provider.QobuzContent;

public class Genre extends DatabaseEntity {
    public static final int FLAG_TOP = 1;

    /**
     * Successive left shifts give 1, 2, 4, 8, 16 and 32, so the filters can be combined with OR.
     */
    public static final int FILTER_FAVORITE = 1;
    public static final int FILTER_IMPORT = FILTER_FAVORITE << 1;
    public static final int FILTER_PURCHASE = FILTER_IMPORT << 1;
    public static final int FILTER_DISCOVER = FILTER_PURCHASE << 1;
    public static final int FILTER_UNIVERSE = FILTER_DISCOVER << 1;
    public static final int FILTER_DISCOGRAPHY = FILTER_UNIVERSE << 1;

    public String name;
    /**
     * initValues leaves these fields unset, so they stay null here.
     */
    public Integer flags;
    public Integer topParent;

    public static Genre get(Cursor c) {
        Genre entity = new Genre();
        entity.initValues(c);
        return entity;
    }

    /**
     * The id is not checked before the query. No matching row gives null.
     */
    public static Genre get(Context ctx, long id) {
        Genre entity = null;
        Cursor c = ctx.getContentResolver().query(
                ContentUris.withAppendedId(QobuzContent.Genre.CONTENT_URI, id),
                QobuzContent.Genre.PROJECTION, null, null, null);
        if (c.moveToFirst()) {
            entity = get(c);
        }
        c.close();
        return entity;

    }

    @Override
    protected void initValues(Cursor c) {
        this.id = getLongValue(c, QobuzContent.Genre.Columns.ID.getName());
        this.name = getStringValue(c, QobuzContent.Genre.Columns.NAME.getName());
    }

    public Long getId() {
        return (Long) id;

    }


}
