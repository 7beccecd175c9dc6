/*
 * Owner is an entity read from the provider's owner rows and shared through EntityCache.
 * get(Context, long) returns a cached instance when there is one, and otherwise queries the
 * single-item URI and caches what it reads.
 */
package com.zalnorex.qobuz.data.entities;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.zalnorex.qobuz.data.provider.QobuzContent;

public class Owner extends DatabaseEntity {

    public String name;

    public static Owner get(Cursor c) {
        Owner entity = new Owner();
        entity.initValues(c);
        EntityCache.addToCache(entity);
        return entity;
    }

    public static Owner get(Context ctx, long id) {
        // A cache hit skips the provider query entirely.
        Owner entity = EntityCache.getFromCache(Owner.class, id);
        if (entity == null) {
            Cursor c = ctx.getContentResolver().query(
                    ContentUris.withAppendedId(QobuzContent.Owner.CONTENT_URI, id),
                    QobuzContent.Owner.PROJECTION, null, null, null);
            if (c.moveToFirst()) {
                entity = get(c);
            }
            c.close();
        }

        return entity;
    }

    @Override
    protected void initValues(Cursor c) {
        this.id = getLongValue(c, QobuzContent.Owner.Columns.ID.getName());
        this.name = getStringValue(c, QobuzContent.Owner.Columns.NAME.getName());
    }

    /**
     * Unboxes the stored Long into a primitive long.
     */
    public long getId() {
        return (Long) id;
    }
}
