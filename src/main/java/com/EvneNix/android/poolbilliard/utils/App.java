/*
 * Sets up process-wide state when the application starts and exposes it through static fields that
 * other classes read. onCreate runs a fixed sequence: a runtime library probe, preferences,
 * first-launch and install-version detection, a persisted pseudo device id with key material
 * derived from it, background analytics setup, a package-name check, and ad settings loaded from
 * preferences. When the network is up, a low-priority thread downloads a line-based config, stores
 * its values in preferences and game settings, and reports through onConfigResult. A handler
 * callback interrupts that thread after 17 seconds unless the download cancels the callback first.
 */
package com.EvneNix.android.poolbilliard.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.EvneNix.android.poolbilliard.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class App extends Application {

	/**
	 * Assigned in onCreate from the private "MyPrefs" file; every loader here reads it, so none of
	 * them may run before onCreate assigns it.
	 */
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor prefsEditor;

	
	/**
	 * pseudo device id
	 */
	public static String deviceId;
	
	/**
	 * key material derived from the device id and the salt
	 */	
	public static char[] keyChars;
	/**
	 * UTF-8 bytes of the persisted salt id, set by deriveKeyBytes.
	 */
	public static byte[] keyBytes;
	
	/**
	 * define first launch
	 */
	public static boolean hasStoredData = true;
	/**
	 * google analytics 
	 */	
	public static Tracker analyticsTracker = null;
	
	/**
	 * ad mediation order
	 */	
	public static ArrayList<String> interstitialStack = new ArrayList<String>();
	/**
	 * Filled by splitting a "|"-separated preference, so list order is stack order; the default
	 * "F|M|P" gives [F, M, P].
	 */
	public static ArrayList<String> bannerStack = new ArrayList<String>();
		
	/**
	 * Becomes true on the first onConfigResult call; later results still reload ad settings but
	 * are not reported to analytics again.
	 */
	public static boolean configApplied = false;
	/**
	 * True only when preferences were empty at checkFirstLaunch; it decides whether the install
	 * version code is written and whether the config may set the music track.
	 */
	static boolean freshInstall = false;
	/**
	 * Read from "keyEuPopupType" (default 0) and overwritten by the downloaded config.
	 */
	public static int euPopupType = 0;
	
	public static float defaultRatio = 0.5f; 
	public static boolean adsReady = true;
	public static boolean fullscreen = true; 
	public static boolean pendingFlag = false;
	
	/**
	 * oldInstall and newInstall are always opposite once checkInstallVersion has run.
	 */
	public static boolean oldInstall = false;
	public static boolean newInstall = true;	
	public static boolean modernVersion = true;
	/** what checkRuntime() found: the libraries the aim toggle and tap-to-aim need are there */
	public static boolean checkRuntime = false;
	
	/**
	 * Set together with configApplied; parseConfig checks it so the fullscreen choice is taken
	 * from the config only before the first result.
	 */
	public static boolean configLoaded = false;
	private static final Object configLock = new Object();	
	/**
	 * Created during class initialization with that thread's looper, so the config timeout runs on
	 * that thread; cancelConfigTimeout clears every pending callback on it.
	 */
	private static Handler handler = new Handler();
	
	/**
	 * Stays true until checkPackageName assigns the real comparison result.
	 */
	private static boolean packageOk = true;
	
	
	/**
	 * analytics lock
	 */	
	private static final Object analyticsLock = new Object();

	
	/**
	 * The order matters: prefs must exist before checkFirstLaunch, which sets freshInstall for
	 * checkInstallVersion, which sets oldInstall for resolveAndroidId inside initDeviceId;
	 * deviceId must exist before setupAnalytics because the tracker's user id is deviceId.
	 */
	@Override
	public void onCreate() {	
		
		// initialized in this order		
		checkRuntime();	
		super.onCreate();	
		LogUtils.logInfo("App", "onCreate");
		appContext = getApplicationContext();				
		prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		
		initHelpers();
		
		checkFirstLaunch();
		checkInstallVersion();
		initDeviceId();
		
		setupAnalytics();
		checkPackageName();
		
		// read ad config, apply privacy tip type
		loadAdConfig();
		// Runs here with stored values; onConfigResult runs it again only on the first successful
		// download, so the newly committed values are picked up.
		loadConfigDefaults();
		
		CacheCleaner.clearCacheIfNeeded();
		
		// load config from net
		if (NetworkUtils.isNetworkConnected())
			startConfigThread();
		else
			onConfigResult("cfg_offline");
					
		
	} // onCreate
	

	/**
	 * 
	 * @param mark
	 */	
	public static void onConfigResult(String mark)
	{		
		// Both the config thread and the offline path in onCreate call this, so the lock
		// serializes the reload and the one-time flags.
		synchronized (configLock) 
		{ 
			LogUtils.logInfo("App", "cfg " + mark);
			
			// Only a successful download re-reads the ad settings that parseConfig has just
			// committed; offline and error results keep the values loaded at startup.
			if ("cfg_ok".equals(mark))
			{
				App.loadAdConfig();				
				if (!App.configLoaded)
					App.loadConfigDefaults();		
			}
			
			// The first result of any kind is reported once with the fresh-install flag; later
			// calls skip the report.
			if (!configApplied)
			{
				AnalyticsTracker.trackConfig(freshInstall, mark);
				configApplied = true;
				configLoaded = true;
			}
		}
	}
	
	

	
	private static void loadConfigDefaults()
	{
		loadEuPopupType();	
		GameSettings.load();
		ScreenLayout.recalculateAll();
	}
	
	
	/**
	 * 
	 */
	private void checkInstallVersion()
	{
		// Example: stored code 15 or a missing key (default -1) gives oldInstall true and
		// modernVersion false; stored 17 gives oldInstall false and modernVersion true. A fresh
		// install stores the current code, so modernVersion then depends on that code being at
		// least 17.
		int curVCode = ScreenLayout.getVersionCode();
		int installVersionCode = 0;
		
		if (freshInstall)
		{
			installVersionCode = curVCode;
			// This local editor shadows the static prefsEditor.
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt("instVersionCode", installVersionCode);
			prefsEditor.commit();
			oldInstall = false; // obviously new
		}
		else
		{
			installVersionCode = prefs.getInt("instVersionCode", -1);
			oldInstall = (installVersionCode <= 15);
		}
		
		newInstall = !oldInstall;
		modernVersion = (installVersionCode >= 17);
	}
	
	
	
	// check if all libraries is OK
	//
	@SuppressLint("NewApi")
	private void checkRuntime()
	{
		// Starts true and is cleared if either probe throws; catching Throwable also covers
		// linkage errors such as a missing class or method.
		checkRuntime = true;
		// asyncTask
		try
		{ 
			
			Class.forName("android.os.AsyncTask");
			
			
		} catch (Throwable t) { checkRuntime = false; }
	
		
		// emptiness
		try
		{ 
			// Below API 9 this probe is skipped, so only the AsyncTask lookup can clear the flag.
			if (android.os.Build.VERSION.SDK_INT >= 9) 
			{
				String tmp = "";
				tmp.isEmpty();
			} 
		} catch (Throwable t) { checkRuntime = false; }	
	}
	
	
	
	
	


	/**
	 * 
	 */
	private void setupAnalytics()
	{
		// analytics tracker,  MUST be AFTER deviceId initialization
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) // API >= 14
		{
			try
			{				
				// Cleared first so startAnalyticsThread sees null and launches the setup thread.
				analyticsTracker = null;
				startAnalyticsThread(); 
			}
			catch (Throwable t)
			{
				// do not abort - release without google analytics
				LogUtils.logErrorThrowable("App", "", t);			
			}			
		}
	}
	
	



	/**
	 * 
	 */
	private static void loadEuPopupType() 
	{
		euPopupType = prefs.getInt("keyEuPopupType", 0);
	}

	
	
	/**
	 * this data loaded from prefs on App launch and could be replaced from config
	 */
	public static void loadAdConfig()
	{
		// adsReady is set to true after loading, whatever values the loaders found.
		loadInterstitialStack();
		loadBannerStack();
		loadAdId();		
		loadInterstitialLimits();
		
		App.adsReady = true;
	}
	
	

	/**
	 * 
	 */
	private static void loadInterstitialStack() 
	{
		String def = "P|F|M";		
		String tmp = prefs.getString("med_stack_interst", def);
		// split takes a regex, so the pipe is escaped; "P|F|M" becomes [P, F, M].
		String[] ts = tmp.split("\\|");
		App.interstitialStack = new ArrayList<String>(Arrays.asList(ts));
	}

	
	
	/**
	 * 
	 */
	private static void loadBannerStack() 
	{
		String def = "F|M|P";		
		String tmp = prefs.getString("med_stack_banner", def);
		String[] ts = tmp.split("\\|");
		App.bannerStack = new ArrayList<String>(Arrays.asList(ts));
	}
	

	
	/**
	 * 
	 */
	private static void loadAdId() 
	{
		try
		{
			// A value longer than 10 characters is decrypted and only the part before the first
			// "QQQ" is kept; a shorter value, or any exception while decrypting, falls back to
			// setDefaultAdId.
			String acUnitId = prefs.getString("M_adId", "Y62UkSMZMPDAk2YwT2lzbu10fGX3FlvrpBQ/a7FfPlw43N8ivCyoRQ==");			
			if (acUnitId != null && acUnitId.length() > 10)
			{
				acUnitId = Decryptor.decrypt(acUnitId);
				String[] t = acUnitId.split("QQQ");		
				acUnitId = t[0];
				AdUtils.admobUnitId = acUnitId;
			}
			else
			{
				setDefaultAdId();
			}			
		}		
		catch (Throwable t)
		{
			setDefaultAdId();
			LogUtils.logErrorThrowable("App", "", t);
		}
	}

	
	
	private static void setDefaultAdId() 
	{
		AdUtils.admobUnitId = ScreenLayout.REAL;
		LogUtils.logVerbose("App", "setDefault AM");
	}




	private static void loadInterstitialLimits() 
	{
		// Defaults are 30000 ms between interstitials and 9999 for both level counters.
		AdUtils.adIntervalMs = prefs.getLong("sMinWaitBetweenInterst", 30000);
		AdUtils.adGameInterval = prefs.getInt("sShowInterstAfterLevelFreq", 9999);
		AdUtils.firstAdGame = prefs.getInt("sShowInterstAfterLevelN", 9999);
	}

	
	

	/**
	 * The timeout is scheduled before the thread starts, so the whole fetch is covered, and each
	 * path inside run ends in onConfigResult.
	 */
	private void startConfigThread()
	{
		// limit config thread lifecycle by time
		scheduleConfigTimeout();
		
		configThread = new Thread() 
	    {
			public void run()
		    {
				try
				{
					// Connectivity is checked again because it may have changed since onCreate
					// checked it.
					if (NetworkUtils.isNetworkConnected()) // again, may be internet connection is now OFF
					{
						fetchConfig();
						onConfigResult("cfg_ok");						
					}
					else
					{
						cancelConfigTimeout();
						onConfigResult("cfg_offline");
					}					
				}
				catch (Throwable t)
				{	
					cancelConfigTimeout();	
					LogUtils.logErrorThrowable("App", "cfg error", t);
					// Any failure, including an interrupt from the timeout or a parse error, is
					// reported as "cfg_err".
					onConfigResult("cfg_err");
				}
		    }
		};		
		configThread.setName("configTh");
	    configThread.setPriority(Thread.MIN_PRIORITY);
	    configThread.start();
	}	
	
	
	private static Thread configThread = null;
	
	/**
	 * After 17 seconds this interrupts the config thread if it exists; fetchConfig cancels the
	 * callback once the response stream is open.
	 */
	private void scheduleConfigTimeout()
	{
		handler.postDelayed(
				new Runnable() 
				{
					public void run() 
					{
						if (configThread != null)
						{
							configThread.interrupt();
						}
					}
				}
			, 17 * 1000);
	}
	
	
	public static void interruptConfig()
	{
		if (configThread != null)
		{
			configThread.interrupt();
		}
	}
	
	/**
	 * Automatic redirects are disabled both process-wide and on this connection, and
	 * followRedirects handles them instead. The timeout is cancelled as soon as the input stream
	 * is open, so parsing is not interrupted.
	 */
	private void fetchConfig() throws Throwable
	{ 
		InputStream is = null;
		
		HttpURLConnection.setFollowRedirects(false);
		
		HttpURLConnection con =  (HttpURLConnection) new URL(ScreenLayout.CFG_URL) .openConnection();
		
		con.setConnectTimeout(15 * 1000);
		con.setReadTimeout(15 * 1000);
		con.setAllowUserInteraction(false);
		con.setDoOutput(false);		
		con.setInstanceFollowRedirects(false);
		
		con = followRedirects(con);
			
		is = con.getInputStream(); 
		
		cancelConfigTimeout();
				
		parseConfig(is); 
	}



	private static void cancelConfigTimeout() 
	{	
		handler.removeCallbacksAndMessages(null);
	}



	/**
	 * Follows 301, 302, 303 and a status of -1 for up to five hops. Each hop copies the previous
	 * response's Set-Cookie into a Cookie header and sends the previous URL as Referer. Example:
	 * 302 then 200 opens one new connection and returns it. After five hops the last connection is
	 * returned without its status being checked.
	 */
	private HttpURLConnection followRedirects(HttpURLConnection con) throws Throwable 
	{
		String cookie = null;
		boolean redirect = false;
		int status;
		String prevUrl = ScreenLayout.CFG_URL;
		int redirectCount = 0;
		
		do {
			
			status = con.getResponseCode();
			redirect = (status != HttpURLConnection.HTTP_OK &&
					(status == HttpURLConnection.HTTP_MOVED_TEMP
					|| status == HttpURLConnection.HTTP_MOVED_PERM
					|| status == HttpURLConnection.HTTP_SEE_OTHER
					|| status == -1));
			
			if (redirect)
			{
				String url = con.getHeaderField("Location");
				
				cookie = con.getHeaderField("Set-Cookie");		
				con = (HttpURLConnection) new URL(url).openConnection();
				con.setRequestProperty("Cookie", cookie);
				con.addRequestProperty("Referer", prevUrl);
								
				prevUrl = url;
				redirectCount++;
			}
			
		} while (redirect && redirectCount < 5);

		return con;
	}

	
	
	/**
	 * Reads 16 lines, and each value's meaning comes only from its position. The numbers are
	 * parsed before anything is committed, so a parse failure leaves preferences unchanged and
	 * propagates to the thread's catch.
	 */
	private void parseConfig(InputStream is) throws Throwable
	{
		// one value per line
		BufferedReader br = new BufferedReader(new InputStreamReader(is));		
		String stackInterst = br.readLine();
		String stackBanner = br.readLine();
		String acUnitId = br.readLine();
		String minTime = br.readLine();
		String maxAds = br.readLine(); 
		String someProb = br.readLine();
		String euTip = br.readLine();
		String insEtol = br.readLine();
		String insEtolNoAim = br.readLine();
		String insGtol = br.readLine();
		String insPtol = br.readLine();
		String rez1 = br.readLine();
		String rez2 = br.readLine();
		String rez3 = br.readLine();
		String isFull = br.readLine();	
		String newExtra = br.readLine();
		
		br.close();
			
		// fall back to the default stacks when the values are invalid
		if (!stackInterst.contains("M") && !stackInterst.contains("F") && !stackInterst.contains("P"))
			stackInterst = "P|F|M";
				
		if (!stackBanner.contains("M") && !stackBanner.contains("F") && !stackBanner.contains("P"))
			stackBanner = "F|M|P";
		
		long _minTime = Long.valueOf(minTime); 	
		int _maxAds = Integer.valueOf(maxAds);
		// The third number is stored under "sShowInterstAfterLevelN", which loadInterstitialLimits
		// reads into firstAdGame; maxAds feeds adGameInterval.
		int _callMod = Integer.valueOf(someProb);
		int _euTip = Integer.valueOf(euTip);		
		
		
		euPopupType = _euTip;
		SharedPreferences.Editor prefsEditor = prefs.edit();		

		prefsEditor.putString("med_stack_interst", stackInterst);
		prefsEditor.putString("med_stack_banner", stackBanner);
		// The ad id is stored as received; loadAdId decrypts it on the next load.
		prefsEditor.putString("M_adId", acUnitId);		
		prefsEditor.putLong("sMinWaitBetweenInterst", _minTime);
		prefsEditor.putInt("sShowInterstAfterLevelFreq", _maxAds);
		prefsEditor.putInt("sShowInterstAfterLevelN", _callMod);
		prefsEditor.putInt("keyEuPopupType", _euTip);
		
		// game tolerances and randomness
		GameSettings.tolAlpha = Float.valueOf(insEtol);
		GameSettings.tolAlphaNoAim = Float.valueOf(insEtolNoAim);
		GameSettings.tolGamma = Float.valueOf(insGtol);
		GameSettings.tolScalePool = Float.valueOf(insPtol);
		GameSettings.randEasy = Float.valueOf(rez1);
		GameSettings.randMedium = Float.valueOf(rez2);
		GameSettings.randHard = Float.valueOf(rez3);
		
		
		
		prefsEditor.putFloat("sTolAlpha", GameSettings.tolAlpha);
		prefsEditor.putFloat("sTolAlphaNoAim", GameSettings.tolAlphaNoAim);
		prefsEditor.putFloat("sTolGamma", GameSettings.tolGamma);
		prefsEditor.putFloat("sTolScalePool", GameSettings.tolScalePool);
		prefsEditor.putFloat("sRandEasy", GameSettings.randEasy);
		prefsEditor.putFloat("sRandMedium", GameSettings.randMedium);
		prefsEditor.putFloat("sRandHard", GameSettings.randHard);
	
		// The config sets fullscreen only for non-old installs, before any config result, and when
		// the user has no stored choice; any "1" in the line means true.
		if (!oldInstall && !configLoaded && !prefs.contains("is_fullscreen"))
		{
			fullscreen = isFull.contains("1");
			prefsEditor.putBoolean("is_fullscreen", fullscreen);
		}
		else
			LogUtils.logVerbose("App", "isFullscreen stays");
		
		
		// if user select track before config load, respect him, do not change it 		
		if (freshInstall && !prefs.contains("user_set_music_track"))
		{
			// Written only on a fresh install where the user has not yet picked a track.
			prefsEditor.putString("music_track", newExtra);	

		}

		
		// One commit writes every value gathered above.
		prefsEditor.commit();
		
	}
	
	
	/**
	 * Compares the package name with ScreenLayout.T_C, ignoring case; isPackageValid returns the
	 * result.
	 */
	private void checkPackageName()
	{
		// check Package
		packageOk = ScreenLayout.T_C.equalsIgnoreCase( getPackageName() );
	}

	
	public static boolean isPackageValid()
	{
		return packageOk;
	}
	
// ----------------------------------------------------------------------------------------------------

	
	private void initDeviceId()
	{
		// A stored id is reused; otherwise a new one is generated and persisted before the key
		// material is derived.
		deviceId = readDeviceId();
		if (deviceId == null)
		{
			deviceId = generateDeviceId();
			saveDeviceId();
		}
		deriveKeyChars(deviceId);
	}
	
	private static String readDeviceId()
	{
		return prefs.getString("pseudo_device_id", null);
	}
	
	
	/**
	 * time is a double, so concatenation prints values this large in scientific form such as
	 * 1.5E12; the suffix after "_" is an integer from 0 to 99999.
	 */
	private String generateDeviceId()
	{
		// generate pseudo-device id
		double time = System.currentTimeMillis();
		double salt = Math.random() * Math.pow(10, 5);
		return "" + time + "_" + (int)salt;
	}
	

	private static void saveDeviceId()
	{
		try
		{
			SharedPreferences.Editor geo = prefs.edit();
			geo.putString("pseudo_device_id", deviceId);
			geo.commit();
		}
		catch (Throwable t)
		{
			LogUtils.logErrorThrowable("App", "", t);
		}
	}

	
	private void deriveKeyChars(String devId)
	{		
		// Example: id "abc" gives keyChars "abc.:.abc"; keyBytes come from the persisted salt id.
		String key = devId + ".:." + devId;
		keyChars =  key.toCharArray();
		
		deriveKeyBytes(devId);
	}
	
	private void deriveKeyBytes(String devId)
	{		
		// the salt is persisted, so it is resolved only once
		String salt = getSaltId();
		try
		{
			keyBytes = salt.getBytes("utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			keyBytes = salt.getBytes();
		}
	}
	

	/**
	 * The first call resolves and stores "salt_id"; later launches reuse the stored value even if
	 * oldInstall changes.
	 */
	private String getSaltId() 
	{
		String androidId = prefs.getString("salt_id", null);
		if (androidId == null)
		{
			androidId = resolveAndroidId();
			
			putPref("salt_id", androidId);
			
		}
		return androidId;
	}
	
	/**
	 * Only old installs query ANDROID_ID; a null result or one shorter than 2 characters becomes
	 * ".:." plus deviceId, which is why deviceId must be set before this runs.
	 */
	private String resolveAndroidId()
	{
		String androidId = null;	
		
		// only old installs use ANDROID_ID, others fall back to the pseudo device id
		if (oldInstall)
		{
			androidId = Settings.Secure.getString(getAppContext().getContentResolver(), "android_id");
		}
		
		if (androidId == null || androidId.length() < 2)
			androidId = ".:." + deviceId;
		return androidId;
	}
		

	private void putPref(String key, String val) 
	{
		try
		{
			SharedPreferences.Editor geo = prefs.edit();
			geo.putString(key, val);
			geo.commit();	
		}
		catch (Throwable ert)
		{
			LogUtils.logError("App", "" + ert);
		}

	}
	
// ----------------------------------------------------------------------------------------------------


	public static Context getAppContext() 
	{
		return appContext;
	}
	
	private static Context appContext;
	
	
	private void startAnalyticsThread()
	{
		if (analyticsTracker == null)
		{
			Thread thr = new Thread(analyticsSetupTask);
			thr.setName("setupGA");
		    thr.setPriority(Thread.MIN_PRIORITY);
		    thr.start();
		}		
	}
	
	
	private Runnable analyticsSetupTask = new Runnable() 
	{

		@Override
		public void run() 
		{
			// The lock and the null re-check ensure that concurrent setup threads create only one
			// tracker.
			synchronized (App.analyticsLock) 
			{ 
				if (analyticsTracker == null) 
				{
					try
					{
						initTracker();
						
					} catch (Throwable ex) {
						
						LogUtils.logErrorThrowable("App", "", ex);
					}
				}
			}
			
		}		
	};
	

	private void initTracker()
	{
		// Configures the tracker from R.xml.track, with a local dispatch period of 120 seconds and
		// deviceId as the user id.
		GoogleAnalytics instance = GoogleAnalytics.getInstance( (Context) this);			
		instance.enableAutoActivityReports(this);
		instance.setLocalDispatchPeriod(120);
		instance.a(false);					

		Tracker tr = instance.newTracker(R.xml.track);
		tr.set("&uid", deviceId);

		tr.a(true);
		tr.b(true);
		
		// Assigned last, so isAnalyticsReady turns true only after configuration finishes.
		analyticsTracker = tr;
	}
	
	
	
	/**
	 * Any stored key means not fresh; if reading fails, data is assumed to exist. freshInstall
	 * comes from the check made before the launch flag is written, so only the first launch after
	 * install or data clearing counts as fresh.
	 */
	private static void checkFirstLaunch() 
	{
		try
		{
			hasStoredData = prefs.getAll().keySet().size() > 0;			
			if (hasStoredData)
				freshInstall = false;
			// after full app uninstall or data cleaning preferences become empty
			
			if (!prefs.contains("flag_has_app_launched"))
			{ 
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean("flag_has_app_launched", true);
				ed.commit();
			}


		} catch (Throwable t) {
			
			LogUtils.logError("App", "" + t);
			hasStoredData = true; /* force finding data */
			
		}

		freshInstall = !hasStoredData; // if nothing is installed preferences does not exist
		
	}	
	
	
	/**
	 * Acts only while hasStoredData is false, then persists the launch flag.
	 */
	public static void markAppLaunched()
	{
		if (!hasStoredData)
		{ 
			hasStoredData = true;
			try
			{
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean("flag_has_app_launched", true);
				ed.commit();
			}
			catch (Throwable ert)
			{
				LogUtils.logError("App", "" + ert);
			}
		}
	}
		


	
	

	private void initHelpers()
	{
		MusicPlayer.initHandler();
	}
		
	
	public static boolean isAnalyticsReady() 
	{ 
		return analyticsTracker != null; 
	} 





	
}
