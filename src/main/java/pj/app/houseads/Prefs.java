/*
 * Keeps all house ad state in the private SharedPreferences file "houseads": the show frequency, a
 * counter of skipped checks, and a semicolon-joined list of ad ids already handled. Each setter
 * commits synchronously before returning.
 */
package pj.app.houseads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class Prefs {
	private static final String NAME = "houseads";
	
	public static void setShowAd(Context ctx, boolean b){
		Editor editor = ctx.getSharedPreferences(NAME, Activity.MODE_PRIVATE).edit();
		editor.putBoolean("showad", b);
		editor.commit();
	}

	/**
	 * Compares the stored count with frequency minus one. With no values stored, the defaults give
	 * 0 against 2 minus 1, so the result is false.
	 */
	public static boolean showAd(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
		int times = pref.getInt("show_times", 0);
		
		int frequency = Prefs.getShowFrequency(ctx);
		if (times >= frequency - 1) {
			return true;
		} else
			return false;
	}
	
	public static String houseAds(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
		return pref.getString("houseads", "");
	}
	
	/**
	 * Appends ";" plus the id without checking for duplicates. An empty list and id "x" store
	 * ";x", and adding "x" again stores ";x;x".
	 */
	public static void addHouseAds(Context ctx, String houseAdId) {
		SharedPreferences pref = ctx.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
		String houseAds = houseAds(ctx);
		Editor editor = pref.edit();
		editor.putString("houseads", houseAds + ";" + houseAdId);
		editor.commit();
	}
	
	public static void setShowFrequency(Context ctx, int frequency) {
		Editor editor = ctx.getSharedPreferences(NAME, Activity.MODE_PRIVATE).edit();
		editor.putInt("show_frequency", frequency);
		editor.commit();
	}
	
	/**
	 * Returns 2 when no frequency has been stored yet.
	 */
	public static int getShowFrequency(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
		return pref.getInt("show_frequency", 2);
	}
	
	public static int getShowTimes(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
		return pref.getInt("show_times", 2);
	}
	
	public static void setShowTimes(Context ctx, int times) {
		Editor editor = ctx.getSharedPreferences(NAME, Activity.MODE_PRIVATE).edit();
		editor.putInt("show_times", times);
		editor.commit();
	}
	
	/**
	 * Reads through getShowTimes and writes through setShowTimes, each committing on its own.
	 */
	public static void increaseShowTimes(Context ctx) {
		int times = Prefs.getShowTimes(ctx);
		++times;
		Prefs.setShowTimes(ctx, times);
	}
}
