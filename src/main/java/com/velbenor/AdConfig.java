package com.velbenor;

/**
 * Global mutable settings shared app-wide. A nonzero adSlotA becomes the text size applied by
 * TextStyler.
 */
public class AdConfig {
	
	public static int adSlotA = 0;
	public static int adSlotB = 0;
	public static int adSlotC = 0;
	public static int adSlotD = 0;
	public static int adSlotE = 0;
	public static int adSlotF = 0;
	public static int adSlotG = 2; 
	public static int adSlotH = 4;
	public static int adSlotI = 0;
	public static int adSlotJ = 0;
	
  public static String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
	
  public static String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  
		
}
