package com.EvneNix.android.poolbilliard.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this game's page in an installed market app.
 */
public class MarketHelper {

	private static Intent marketIntent(String packageName) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
	}

	public static boolean isMarketInstalled() {
		Intent intent = marketIntent(App.getAppContext().getPackageName());
		// With flags 0, queryIntentActivities lists every matching activity, so an empty list
		// means no market app is installed.
		return !App.getAppContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public static void openMarketPage(Activity activity, String packageName) {
		activity.startActivity(marketIntent(packageName));
	}
}
