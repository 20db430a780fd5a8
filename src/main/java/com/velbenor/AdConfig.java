package com.velbenor;

/**
 * Global mutable settings shared app-wide. A nonzero categoryTextSize becomes the text size applied
 * by TextStyler.
 */
public class AdConfig {
	
	public static int categoryTextSize = 0;
	public static int internetMode = 0;
	public static int loginCount = 0;
	public static int orderCategory = 0;
	public static int sdcardPermission = 0;
	public static int rateSet = 0;
	public static int adSlotG = 2; 
	public static int adSlotH = 4;
	public static int textSize = 0;
	public static int themeMode = 0;
	
  public static String adAppId = "YOUR_AD_APP_ID";
	
  public static String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
	
  public static String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  
		
}
