package com.zalnorex.qobuz.data.provider;

/**
 * Describes one column of a provider table. The Columns enums nested in QobuzContent implement
 * it: the name and SQLite type are used to build the table, and the index is the column's
 * position in the table's PROJECTION.
 */
public interface ColumnMetadata {

	/**
	 * Position of the column in a cursor queried with the table's PROJECTION.
	 */
	public int getIndex();

	/**
	 * Column name in the database.
	 */
	public String getName();

	/**
	 * SQLite type used when the table is created ("integer", "text").
	 */
	public String getType();
}
