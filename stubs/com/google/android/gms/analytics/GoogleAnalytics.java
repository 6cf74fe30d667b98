// Stand-in for the Google Analytics SDK (v4): the entry point, under the member names the game
// calls. Trackers log their hits instead of sending them.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private final Context context;
	boolean dryRun;
	int dispatchPeriodSeconds;
	Application reportedApplication;

	private GoogleAnalytics(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics(context);
		return instance;
	}

	/**
	 * Only stored here; the SDK registers activity callbacks to report screens.
	 */
	public void enableAutoActivityReports(Application application) {
		reportedApplication = application;
	}

	public void setLocalDispatchPeriod(int seconds) {
		dispatchPeriodSeconds = seconds;
	}

	/** dry run: hits are marked as not to be sent */
	public void a(boolean dryRun) {
		this.dryRun = dryRun;
	}

	/** a tracker with the settings of an XML resource, such as R.xml.track */
	public Tracker newTracker(int configResId) {
		return new Tracker(this, context.getResources().getXml(configResId));
	}
}
