// Stand-in for the Facebook Audience Network SDK: its test device list.
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {

	static final Set<String> testDevices = new HashSet<String>();

	public static void addTestDevice(String deviceIdHash) {
		testDevices.add(deviceIdHash);
	}
}
