package com.velbenor;

/**
 * Plain holder for one message row. Its fields are public and mutable, and the constructor assigns
 * its arguments in order without checks.
 */
public class MessageItem {
	
	public int id;
	public int categoryId ;
	public int showId;
	public int favorite;
	public int isImage;
	public String message;
	public String imageName;
	public int isNew;
	public String imageNormal;
	public String imagePlaceholder;



	public MessageItem(
			int id,
			int categoryId,
			int showId,
			int favorite,
			int isImage,
			String message,
			String imageName,
			int isNew,
			String imageNormal,
			String imagePlaceholder			
	){
		this.id = id;
		this.categoryId = categoryId;
		this.showId = showId;
		this.favorite = favorite;
		this.isImage = isImage;
		this.message = message;
		this.imageName = imageName;
		this.isNew = isNew;
		this.imageNormal = imageNormal;
		this.imagePlaceholder = imagePlaceholder;	
	}
	
}
