/*
 * Holds one message row with the same ten fields as MessageEntry, with the image flag and file
 * name called imageType and imageFileName. The constructor assigns them in order without checks.
 */
package com.velbenor;

public class MessageItem {
	
	public int id;
	public int categoryId ;
	public int favorite;
	public int newFlag;
	public int vip;
	public String message;
	public String category;
	public int imageType;
	public String imageFileName;
	public String imageUrl;



	public MessageItem(
			int id,
			int categoryId,
			int favorite,
			int newFlag,
			int vip,
			String message,
			String category,
			int imageType,
			String imageFileName,
			String imageUrl			
	){
		this.id = id;
		this.categoryId = categoryId;
		this.favorite = favorite;
		this.newFlag = newFlag;
		this.vip = vip;
		this.message = message;
		this.category = category;
		this.imageType = imageType;
		this.imageFileName = imageFileName;
		this.imageUrl = imageUrl;	
	}
	
}
