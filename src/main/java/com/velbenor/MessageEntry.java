/*
 * Plain holder for one message row. The constructor copies its ten arguments into the public
 * fields in the same order, with no checks, so null strings are kept.
 */
package com.velbenor;

public class MessageEntry {
	
	public int id;
	public int categoryId ;
	public int favorite;
	public int newFlag;
	public int vip;
	public String message;
	public String category;
	public int hasImage;
	public String imageName;
	public String imageUrl;

	public MessageEntry(
			int id,
			int categoryId,
			int favorite,
			int newFlag,
			int vip,
			String message,
			String category,
			int hasImage,
			String imageName,
			String imageUrl			
	){
		this.id = id;
		this.categoryId = categoryId;
		this.favorite = favorite;
		this.newFlag = newFlag;
		this.vip = vip;
		this.message = message;
		this.category = category;
		this.hasImage = hasImage;
		this.imageName = imageName;
		this.imageUrl = imageUrl;
	}
	
}
