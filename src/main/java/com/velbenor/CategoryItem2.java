/*
 * Holds one category-section entry in public fields, copied by the constructor in argument order.
 * Because five of the six arguments are ints, a caller can swap checked and fullShowId or eventId
 * without any compile error.
 */
package com.velbenor;

/**
 * Plain holder for one category in the category section; checked is its id_show.
 */
public class CategoryItem2 {

	public int id;
	public String title;
	public int isNew;
	public int eventId;
	public int checked;
	public int fullShowId;

	public CategoryItem2(int id, String title, int isNew, int eventId, int checked, int fullShowId) {
		this.id = id;
		this.title = title;
		this.isNew = isNew;
		this.eventId = eventId;
		this.checked = checked;
		this.fullShowId = fullShowId;
	}
}
