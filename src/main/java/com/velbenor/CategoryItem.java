package com.velbenor;

public class CategoryItem {
	
	public int id;
	public int topId;
	public int eventId;
	public int sdiqId;
	public int fullShowId;
	public int  showId;
	public String name;
	public String newName;
	public int imageFlag;
	public String label;
	public String label2;	
	



	/**
	 * Plain holder for one category row. All eleven public fields are set from the constructor
	 * arguments in order, without checks.
	 */
	public CategoryItem(int id,
			int topId,
			int eventId,
			int sdiqId,
			int fullShowId,
			int showId,
			String name,
			String newName,
			int imageFlag,
			String label,
			String label2		
			){
		this.id = id;
		this.topId = topId;
		this.eventId = eventId;
		this.sdiqId = sdiqId;
		this.fullShowId = fullShowId;
		 this.showId =  showId;
		this.name = name;
		this.newName = newName;
		this.imageFlag = imageFlag;
		this.label = label;
		this.label2 = label2;
	}
	
}
