/*
 * Label is an entity read from the provider's label rows without caching. Lookup only queries for
 * positive ids and returns null otherwise, or when no row matches.
 */
package com.zalnorex.qobuz.data.entities;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.zalnorex.qobuz.data.provider.QobuzContent;

public class Label extends DatabaseEntity{
    public String name;
    public long supplierId;

    public static Label get(Cursor c){
        Label entity = new Label();
        entity.initValues(c);
        return entity;
    }

    public static Label get(Context ctx, long id){
        Label entity = null;
        // Ids of zero or below skip the query and return null.
        if(id > 0){
            Cursor c = ctx.getContentResolver().query(
                    ContentUris.withAppendedId(QobuzContent.Label.CONTENT_URI, id),
                    QobuzContent.Label.PROJECTION, null, null, null);
            if(c.moveToFirst()){
                entity = get(c);
            }
            c.close();
        }

        return entity;
    }

    @Override
    protected void initValues(Cursor c) {
        this.id = getLongValue(c, QobuzContent.Label.Columns.ID.getName());
        this.name = getStringValue(c, QobuzContent.Label.Columns.NAME.getName());
        // The Long from the helper is unboxed into the primitive field.
        this.supplierId = getLongValue(c, QobuzContent.Label.Columns.SUPPLIER_ID.getName());
    }

    public Long getId(){
        return (Long)id;
    }
}
