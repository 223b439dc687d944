/*
 * Decides how often to ask the server for a house ad, fetches and parses the ad off the UI thread,
 * and shows it as a dialog. checkHouseAds counts calls in Prefs and only on the frequency-th call
 * starts a CheckHouseAds thread, which posts the shown ad ids to HttpClient and splits the reply
 * into a HouseAd. Results reach the caller on the UI thread through HouseAdsListener. If the
 * advertised package is already installed, it is recorded and reported as installed instead of
 * being offered. The dialog built by createDialog records the user's choice in Prefs and reports
 * it on a new thread. initialize must run first, because APP_ID is read by every request.
 */
package pj.app.houseads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class HouseAds {
	/**
	 * Set only by initialize and passed unchanged to every server request; null until initialize
	 * is called.
	 */
	private static String APP_ID;
	
	public interface HouseAdsListener {
		public void houseAdsNoAds();
		public void houseAdsWithAd(HouseAd ad);
	}
	
	public static void initialize(String appId) {
		APP_ID = appId;
	}
	
	/**
	 * The frequency is stored on every call, so the latest caller's value decides; when the count
	 * says skip, no thread starts and the listener is not called.
	 */
	public static void checkHouseAds(Activity ctx, HouseAdsListener listener, int frequency) {
		if (showAds(ctx, frequency)) {
			Thread t = new Thread(new CheckHouseAds(ctx, listener, APP_ID));
			t.start();
		}
	}
	
	/**
	 * Returns true once the stored count reaches frequency minus one, then resets it to 0;
	 * otherwise adds one. With frequency 2 and a stored count of 0: first call false (count
	 * becomes 1), second call true (count back to 0).
	 */
	private static boolean showAds(Context ctx, int frequency) {
		boolean result = false;
		Prefs.setShowFrequency(ctx, frequency);
		if (Prefs.showAd(ctx)) {
			Prefs.setShowTimes(ctx, 0);
			result = true;
		}
		else {
			Prefs.increaseShowTimes(ctx);
		}
		return result;
	}
	
	/**
	 * Yes and No both add houseId to the shown list, so later checks send it in ads_shown; Neutral
	 * leaves the list unchanged. The buttons report INSTALL, LATER and DISMISS respectively.
	 */
	public static Dialog createDialog(final Context ctx, final HouseAd houseAd) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(houseAd.message)
			.setTitle(houseAd.title)
			.setPositiveButton(houseAd.buttonYes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(houseAd.link));
					// NO_HISTORY keeps the opened page off the back stack once the user leaves it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
			                 | Intent.FLAG_ACTIVITY_NO_HISTORY);
					ctx.startActivity(intent);
					Prefs.addHouseAds(ctx, houseAd.houseId);
					Thread t = new Thread(new SendApplicationInfo(ctx, APP_ID, houseAd.houseId, "INSTALL"));
					t.start();
				}
			})
			.setNeutralButton(houseAd.buttonNeutral, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					Thread t = new Thread(new SendApplicationInfo(ctx, APP_ID, houseAd.houseId, "LATER"));
					t.start();
				}
			})
			.setNegativeButton(houseAd.buttonNo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Prefs.addHouseAds(ctx, houseAd.houseId);
					dialog.dismiss();
					Thread t = new Thread(new SendApplicationInfo(ctx, APP_ID, houseAd.houseId, "DISMISS"));
					t.start();
				}
			});
		// image stays null when the ad had no image URL or the download failed, so the dialog then
		// has no icon.
		if (houseAd.image != null) {
			builder.setIcon(houseAd.image);
		}
		return builder.create();
	}
		
	public static void showAd(Activity ctx, HouseAd ad) {
		try {
			// Skips an activity that is finishing so no dialog is attached to it; any exception
			// while building or showing is only logged as a warning.
			if (!ctx.isFinishing()) {
				Dialog dialog = createDialog(ctx, ad);
				dialog.show();
			}
		} catch (Exception e) {
			Log.w("HouseAds", e.getLocalizedMessage());
		}
	}
	
	/**
	 * Reports one dialog choice to the server with function house_ads_result; JSON and IO errors
	 * are logged and not retried.
	 */
	private static class SendApplicationInfo implements Runnable {
		private String appId, mResult, houseAdId;
		private Context context;
		public SendApplicationInfo(Context ctx, String id, String houseAdId, String result) {
			context = ctx;
			appId = id;
			mResult = result;
			this.houseAdId = houseAdId;
		}
		
		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("app_id", appId));
		    params.add(new BasicNameValuePair("result", mResult));
		    params.add(new BasicNameValuePair("function", "house_ads_result"));
		    params.add(new BasicNameValuePair("house_ad_id", houseAdId));
		    try {
				HttpClient.SendHttpPost(params, context);
			} catch (JSONException e) {
				Log.e(getClass().getSimpleName(), e.getMessage(), e);
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), e.getMessage(), e);
			}
		}
		
	}
	
	/**
	 * Downloads the URL and decodes it as a Drawable; any failure yields null rather than an
	 * exception.
	 */
	private static Drawable getDrawableFromWebOperation(String url) {
        Drawable d = null;
        try (InputStream is = (InputStream) new URL(url).getContent()) {
            d = Drawable.createFromStream(is, url);
        } catch (Exception e) {}
        return d;
    }
	
	/**
	 * Runs on a worker thread; every listener call is posted back with runOnUiThread, and any
	 * exception ends the run with only a log entry, so the listener then gets no callback at all.
	 */
	private static class CheckHouseAds implements Runnable {
		private Activity activity;
		private HouseAdsListener listener;
		private String appId;
		
		public CheckHouseAds(Activity ctx, HouseAdsListener listener, String id) {
			activity = ctx;
			this.listener = listener;
			appId = id;
		}
		
		@Override
		public void run() {
			try {
			// The stored list is semicolon-joined with a leading separator, e.g. ";a;b" after two
			// ads were recorded.
			String adsShown = Prefs.houseAds(activity);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("ads_shown", adsShown));
		    params.add(new BasicNameValuePair("app_id", appId));
		    params.add(new BasicNameValuePair("function", "check_house_ads"));
			String result = HttpClient.SendHttpPost(params, activity.getApplicationContext());
			
			// A null or empty reply is the only case treated as no ad.
			if (result == null || result.equals("")) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.houseAdsNoAds();
					}
				});
			}
			else {
				// The reply must split into exactly eight fields or HouseAd throws. split drops
				// trailing empty strings, so "a;b;c;d;e;f;g;" gives seven fields and fails.
				final String []results = result.split(";");
				final HouseAd houseAd = new HouseAd(results);
				// The ad's id is compared with installed package names; a match counts as already
				// installed.
				if (appHasHouseAdId(houseAd.houseId)) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.houseAdsNoAds();
							// remember the advertised app as already shown
							Prefs.addHouseAds(activity, houseAd.houseId);
							// report the install back to the server
							Thread t = new Thread(new SendApplicationInfo(activity, APP_ID, houseAd.houseId, "INSTALL"));
							t.start();
						}
					});
				} 
				else {
					// The image is fetched here on the worker thread, before posting, so the
					// listener receives the ad with image already set.
					if (houseAd.imageUrl != null && houseAd.imageUrl.length() > 0) {
						houseAd.image = HouseAds.getDrawableFromWebOperation(houseAd.imageUrl);
					}
					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.houseAdsWithAd(houseAd);
						}
					});
				}
			}
			}
			catch(JSONException jsonEx) {
				Log.e(getClass().getSimpleName(), jsonEx.getMessage(), jsonEx);
			} catch (IOException ioEx) {
				Log.e(getClass().getSimpleName(), ioEx.getMessage(), ioEx);
			} catch(Exception ex) {
				Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
			}
		}
		
		/**
		 * Check if an installed application has the house id as its package name.
		 * @param houseId house/application id
		 * @return boolean true if an installed application has the house id
		 */
		private boolean appHasHouseAdId(String houseId) {
			boolean result = false;
			
			// Scans every installed application linearly, logging each package name, and stops at
			// the first exact match.
			final PackageManager pm = activity.getPackageManager();
			List<ApplicationInfo> packages = pm.getInstalledApplications(0);
			Log.i("HouseAds", "check package: " + houseId);
			for (ApplicationInfo packageInfo : packages) {
				Log.i("HouseAds", "package: " + packageInfo.packageName);
			    if (packageInfo.packageName.equals(houseId)) {
			    	result = true;
			    	break;
			    }
			}
			
			return result;
		}
	}
}
