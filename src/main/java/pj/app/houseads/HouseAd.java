/*
 * Holds one house ad built from exactly eight strings in fixed order: id, image URL, title,
 * message, link, and yes, neutral and no button labels.
 */
package pj.app.houseads;

import android.graphics.drawable.Drawable;

public class HouseAd {
	public String houseId, imageUrl, title, message, link, buttonYes, buttonNeutral, buttonNo;
	/**
	 * Null until set by the code that downloads the image from imageUrl.
	 */
	public Drawable image;
	
	public HouseAd(String[] results) throws Exception {
		if (results.length != 8) {
			throw new Exception("There must be 8 parameters for house ad");
		}
		houseId = results[0];
		imageUrl = results[1];
		title = results[2];
		message = results[3];
		link = results[4];
		buttonYes = results[5];
		buttonNeutral = results[6]; 
		buttonNo = results[7];
	}
}
