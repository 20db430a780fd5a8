/*
 * Holds one main-list category's values in public mutable fields that other code reads directly.
 * The constructor copies its nine arguments in order, so a caller that swaps two int arguments
 * gets no compile error.
 */
package com.velbenor;

/**
 * Plain holder for one category on the main list, with its message count and new-message count.
 */
public class Category {

	public int id;
	public int count;
	public int newCount;
	public String title;
	public int imageFlag;
	public int topValue;
	public int eventId;
	public int fullShowId;
	public int showId;

	public Category(int id, int count, int newCount, String title, int imageFlag, int topValue,
			int eventId, int fullShowId, int showId) {
		this.id = id;
		this.count = count;
		this.newCount = newCount;
		this.title = title;
		this.imageFlag = imageFlag;
		this.topValue = topValue;
		this.eventId = eventId;
		this.fullShowId = fullShowId;
		this.showId = showId;
	}
}
