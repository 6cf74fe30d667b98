// Stand-in for the Google Analytics SDK (v4): a tracker that logs each hit with its fields.
package com.google.android.gms.analytics;

import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Logs each hit, merged with the fields from set() and the tracking id read from the XML config,
 * unlike the real Google Analytics tracker, which sends hits to Google Analytics.
 */
public class Tracker {

	private final GoogleAnalytics analytics;
	private final Map<String, String> settings = new HashMap<String, String>();
	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker(GoogleAnalytics analytics, XmlResourceParser config) {
		this.analytics = analytics;
		try {
			for (int e = config.getEventType(); e != XmlPullParser.END_DOCUMENT; e = config.next()) {
				if (e == XmlPullParser.START_TAG && config.getAttributeValue(null, "name") != null)
					settings.put(config.getAttributeValue(null, "name"), config.nextText());
			}
		} catch (Exception ex) {
			Log.e("GAv4", "bad tracker config", ex);
		} finally {
			config.close();
		}
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	/** exception reporting */
	public void a(boolean enabled) {
		settings.put("ga_reportUncaughtExceptions", String.valueOf(enabled));
	}

	/** advertising id collection */
	public void b(boolean enabled) {
		settings.put("ga_advertisingIdCollection", String.valueOf(enabled));
	}

	/** send a hit */
	public void a(Map<String, String> hit) {
		Map<String, String> all = new TreeMap<String, String>(fields);
		all.putAll(hit);
		all.put("&tid", String.valueOf(settings.get("ga_trackingId")));
		Log.i("GAv4", (analytics.dryRun ? "dry run hit " : "hit ") + all);
	}
}
