package com.zalnorex.qobuz.web.entities;

import com.google.gson.annotations.SerializedName;

/**
 * One page of a list as parsed by Gson: the items from offset on, at most limit of them, out of
 * total. Gson resolves T from the declaring field or subclass (PaginatedObject&lt;Album&gt;,
 * extends PaginatedObject&lt;Comment&gt;), so items is a real Album[] or Comment[].
 */
public class PaginatedObject<T> {

	@SerializedName("offset")
	public int offset;
	@SerializedName("limit")
	public int limit;
	@SerializedName("total")
	public int total;
	@SerializedName("items")
	public T[] items;

	/**
	 * Number of items loaded up to the end of this page, which is also the offset of the next
	 * page. Example: offset 20 with 20 items gives 40.
	 */
	public int getCurrentSize() {
		return offset + items.length;
	}

	public boolean isFirstPage() {
		return offset == 0;
	}

	/**
	 * True when no item is left after this page. Example: offset 50, 23 items and total 73.
	 */
	public boolean isFinalPage() {
		return getCurrentSize() >= total;
	}
}
