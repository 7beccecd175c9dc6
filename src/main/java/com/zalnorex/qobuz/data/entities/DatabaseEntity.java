/*
 * DatabaseEntity is the base of the entities read from cursor rows. Each subclass fills its fields
 * in initValues using the static helpers. Every helper looks a column up by name and returns a
 * boxed value, or null when the cursor has no such column.
 */
package com.zalnorex.qobuz.data.entities;

import android.database.Cursor;

public abstract class DatabaseEntity {
    /**
     * Typed Object so subclasses can hold Long or String keys. EntityCache uses this field as the
     * cache key.
     */
    protected Object id;

    static public String getStringValue(Cursor c, String name) {
        String value = null;
        int index = c.getColumnIndex(name);
        if (index != -1) {
            value = c.getString(index);
        }

        return value;
    }

    static public Integer getIntValue(Cursor c, String name) {
        Integer value = null;
        int index = c.getColumnIndex(name);
        if (index != -1) {
            value = c.getInt(index);
        }
        return value;
    }


    static public Float getFloatValue(Cursor c, String name) {
        Float value = null;
        int index = c.getColumnIndex(name);
        if (index != -1) {
            value = c.getFloat(index);
        }
        return value;
    }

    static public Long getLongValue(Cursor c, String name) {
        Long value = null;
        int index = c.getColumnIndex(name);
        if (index != -1) {
            value = c.getLong(index);
        }
        return value;
    }

    /**
     * A stored 0 gives false and any positive value gives true. A negative value, or a missing
     * column, gives null.
     */
    static public Boolean getBoolValue(Cursor c, String name) {
        Boolean value = null;
        int index = c.getColumnIndex(name);
        if (index != -1) {
            int i = c.getInt(index);
            if (i == 0) {
                value = false;
            } else if (i > 0) {
                value = true;
            }
        }

        return value;
    }
    /**
     * Called with the cursor already on the row to read.
     */
    protected abstract void initValues(Cursor c);
}
