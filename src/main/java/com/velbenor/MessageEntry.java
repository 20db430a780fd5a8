package com.velbenor;

public class MessageEntry {
	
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
	public int vip;

	public MessageEntry(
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
		// Assigns vip to itself, since the constructor takes no vip argument. vip therefore stays
		// 0 until it is set directly.
		this.vip = vip;	
	}
	
}
