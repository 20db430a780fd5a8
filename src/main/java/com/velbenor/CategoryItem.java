package com.velbenor;

public class CategoryItem {
	
	public int id;
	public int categoryId;
	public int favorite;
	public int newFlag;
	public int showId;
	public int  vip;
	public String message;
	public String category;
	public int hasImage;
	public String imageName;
	public String imageUrl;	
	



	/**
	 * Plain holder for one message row of a category. All eleven public fields are set from the
	 * constructor arguments in order, without checks.
	 */
	public CategoryItem(int id,
			int categoryId,
			int favorite,
			int newFlag,
			int showId,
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
		this.showId = showId;
		 this.vip =  vip;
		this.message = message;
		this.category = category;
		this.hasImage = hasImage;
		this.imageName = imageName;
		this.imageUrl = imageUrl;
	}
	
}
