/*
 * Judges whether the device appears to be in Europe by checking, in order, the SIM country, the
 * network country and the default time zone, returning true on the first match. Also reports
 * whether the active network is connected, and maps integer codes 0–3 to short error messages.
 */
package com.EvneNix.android.poolbilliard.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

public class NetworkUtils {
    
    /**
     * Leans toward true: any exception in the time-zone check returns true, and a throw in either
     * telephony block makes the final answer true even when nothing matched.
     */
    public static boolean isInEurope(final Context ctx) {
        // Stays true when a telephony lookup fails
        boolean lookupFailed = true;
        try {
            TelephonyManager mgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = mgr.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                simCountry = simCountry.toUpperCase(Locale.ENGLISH);
                if (EuCountry.isEuCountry(simCountry)) {
                    return true;
                }
            }
            // Reached only when the SIM check ran without throwing and found no match.
            lookupFailed = false;
        } catch (Exception error) {
        }

        try {
            TelephonyManager mgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // The network country is consulted only for phone types other than CDMA and NONE.
            boolean phoneTypeCdma = mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
            boolean phoneTypeNone = mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
            if (!phoneTypeCdma && !phoneTypeNone) {
                String networkCountry = mgr.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    networkCountry = networkCountry.toUpperCase(Locale.ENGLISH);
                    if (EuCountry.isEuCountry(networkCountry)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            lookupFailed = true;
        }

        try {
            String asciiTimeZone = TimeZone.getDefault().getID().toLowerCase(Locale.ENGLISH);
            // Any zone ID shorter than 10 characters counts as European, for example "utc" or
            // "gmt". IDs containing "euro", such as "europe/paris", also match.
            if (asciiTimeZone.length() < 10) {
            	return true;
            }
            if (asciiTimeZone.contains("euro")) {
                return true;
            }
        } catch (Exception e) {
            return true;
        }
        
        return lookupFailed;
    }
    
    /**
     * Returns false when there is no active network, or when any error occurs, which is logged.
     */
    public static boolean isNetworkConnected() {
        boolean isConnected = false;
        try {
        	ConnectivityManager cm = (ConnectivityManager) App.getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isConnected = (activeNetwork != null)
                    ? activeNetwork.isConnected()
                    : false;
        } catch (Throwable error) {
        	LogUtils.logErrorThrowable("", "", error);
        }
        return isConnected;
    }
    
    /**
     * Unknown codes yield an empty string.
     */
    public static String errorMessage(int error) {
		String message = "";
		switch (error) {
        case 0:
            message = "Internal error";
            break;
        case 1:
            message = "Invalid request";
            break;
        case 2:
            message = "Network Error";
            break;
        case 3:
            message = "No fill";
            break;
        }
		return message;
	}
    
    /**
     * The list holds two-letter codes, including entries such as UK, EL, TR and RS. isEuCountry
     * checks only membership in this set.
     */
    private enum EuCountry {
        AT, BE, BG, HR, CY, CZ, DK, EE, FI, FR, DE, GR, HU, IE, IT, LV, LT, LU, MT, NL, PL, PT, RO,
        SK, SI, ES, SE, GB, GF, PF, TF,
        EL,
        UK,
        ME, IS, AL, RS, TR, MK;

        /**
         * Scans every constant by name, ignoring case. Null input returns false, because
         * equalsIgnoreCase(null) is false.
         */
        public static boolean isEuCountry(final String countryIso) {
            boolean isEuCountry = false;
            for (EuCountry country : EuCountry.values()) {
                if (country.name().equalsIgnoreCase(countryIso)) {
                    isEuCountry = true;
                    break;
                }
            }
            return isEuCountry;
        }
    }

}
