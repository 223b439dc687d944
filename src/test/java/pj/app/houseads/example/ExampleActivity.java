/*
 * Shows the library's minimal use: set SERVER_URL and the app id before the first checkHouseAds,
 * then react in the two listener callbacks. The activity is its own listener; an ad is shown at
 * once, while having none is only logged under the tag that ExampleRun watches for.
 */
package pj.app.houseads.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import pj.app.houseads.HouseAd;
import pj.app.houseads.HouseAds;
import pj.app.houseads.HttpClient;

/** How an app uses the library: check for a house ad at start and show it when one comes. */
public class ExampleActivity extends Activity implements HouseAds.HouseAdsListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the stand-in house-ads server on this machine: java stubs/HouseAdsServer.java 8080 stubs/ads.txt
		HttpClient.SERVER_URL = "http://127.0.0.1:8080/";
		HouseAds.initialize("pj.app.example");
		HouseAds.checkHouseAds(this, this, 1);
	}

	public void houseAdsWithAd(HouseAd ad) {
		HouseAds.showAd(this, ad);
	}

	public void houseAdsNoAds() {
		Log.i("ExampleActivity", "no house ad to show");
	}
}
