/*
 * Loads one full-screen interstitial at a time by walking an ordered list of network codes copied
 * from App.interstitialStack, then shows whichever loaded ad is ready. prepareInterstitial starts
 * a round. tryNextNetwork takes the head code, arms a 20 s failure timeout and starts that
 * network's load, and the SDK callbacks go to onNetworkLoaded or onLoadFailed, which stop the
 * chain or move to the next code. requestShowAd runs tryShowAd on the UI thread, which enforces a
 * minimum gap between ads and then shows a ready ad or briefly polls while loads are pending. Show
 * and close callbacks update the static timing fields and start the next round.
 */
package com.EvneNix.android.poolbilliard.utils;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;

import com.EvneNix.android.poolbilliard.GameActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;

public class AdUtils
{
    private static final String TAG = "AdUtils";
    /**
     * Static, so the gap is shared by every instance; it is set when a show call succeeds and
     * again when the ad closes.
     */
    public static long lastShownTime = 0;
    /**
     * Minimum gap checked in tryShowAd. With lastShownTime at 0 the first request passes at once,
     * while a request 10 000 ms after a close is ignored because 10 000 < 30 000.
     */
    public static long adIntervalMs = 30000;

    public static int adGameInterval = 9999;
    public static int firstAdGame = 9999;

    public static String admobUnitId = ScreenLayout.stringTableA;

    private String facebookPlacementId;

    private InterstitialAd admobInterstitial;
    private MoPubInterstitial mopubInterstitial;
    private com.facebook.ads.InterstitialAd facebookInterstitial;

    /**
     * Set only by onNetworkLoaded and cleared by the release methods and resetFlags; any of the
     * three being true makes canLoadInterstitial refuse a new round.
     */
    private boolean admobLoaded = false;
    private boolean facebookLoaded = false;
    private boolean mopubLoaded = false;

    /**
     * Goes false when tryNextNetwork finds the queue empty or the device offline, which stops
     * tryShowAd and the wait retry from polling.
     */
    private boolean networksRemain = true;
    /**
     * Codes that already failed in this round, so a timeout and a listener error for the same code
     * advance the queue only once; resetState empties it.
     */
    private ArrayList<String> failedNetworks = new ArrayList<String>();
    /**
     * Working copy of the network order for the current round; codes are taken off the front as
     * they are tried.
     */
    private ArrayList<String> networkQueue;
    private Handler waitHandler = new Handler();
    /**
     * Set when any network reports its ad opened; it stops wait polling until resetState clears
     * it.
     */
    private boolean adShown = false;
    private boolean topVisible = true;

    /**
     * Delay between polls in scheduleWaitRetry, also added to waitedMs on each poll.
     */
    private final long waitStepMs = 40;

    /**
     * Milliseconds spent polling for a ready ad; only resetState sets it back to 0.
     */
    private int waitedMs = 0;
    public boolean showInProgress = false;

    /**
     * Static flag for an ad being on screen between onInterstShown and onInterstClosed; the close
     * handling uses it to act only once.
     */
    public static boolean interstitialShowing = false;

    private Handler failHandler = new Handler();
    private Activity activity;
    /**
     * True from the start of a round until a network loads or the chain ends, which keeps
     * prepareInterstitial from starting a second round.
     */
    private boolean loadingInProgress = false;
    private String lastNetwork = "";
    /**
     * Set when a show is requested and cleared by resetFlags or cancelShowingAd.
     */
    public boolean adShowing = false;


    public AdUtils(Activity activity, boolean topVisible){
        this.activity = activity;
        setTopActivity(activity, topVisible);
        initAdIds();


    }

    private void initAdIds() {
        // The static unit id is copied once, in the constructor, so later changes to admobUnitId
        // do not reach an existing instance.
        admobAdUnitId = admobUnitId;
        facebookPlacementId = "YOUR_FACEBOOK_PLACEMENT_ID";
    }

    public void setTopActivity(Activity activity, boolean topVisible) {
        LogUtils.logVerbose(TAG, "setTopActivity " + topVisible);
        this.activity = activity;
        this.topVisible = topVisible;
    }

    /**
     * Ads are attempted only on API 14 or newer and while NetworkUtils reports a connection.
     */
    public boolean isAdsAvailable(){
        return isApi14() && NetworkUtils.isNetworkConnected();
    }

    private String admobAdUnitId;


    /**
     * A round can start only when none is running and no network holds a loaded ad.
     */
    public boolean canLoadInterstitial()
    {
        return !loadingInProgress && !isAnyNetworkLoaded();
    }

    /**
     * Returns true when a round starts, and also when canLoadInterstitial refuses because work is
     * pending or an ad is loaded. Returns false when ads are unavailable or the package check
     * fails.
     */
    public boolean prepareInterstitial(Activity activity)
    {
        this.activity = activity;
        LogUtils.logInfo(TAG, "setupInterstitial");
        boolean result = false;

        // If the package check fails, the error is reported and the activity is finished instead
        // of loading.
        if (!App.isPackageValid())
        {
            AnalyticsTracker.trackClientError();
            this.activity.finish();
        }
        else
        {
            if (canLoadInterstitial())
            {
                if (isAdsAvailable())
                {
                    // Releases old ad objects and clears flags first, so stale loaded flags cannot
                    // mix with the new queue.
                    resetState();
                    loadingInProgress = true;
                    // Copied so that removing tried codes leaves App.interstitialStack intact.
                    networkQueue = new ArrayList<String>(App.interstitialStack);

                    postNextNetwork();

                    result = true;
                }
            }
            else
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * tryNextNetwork is always reached through runOnUiThread, so each step of the chain runs on
     * the UI thread whichever thread reported the previous failure.
     */
    private void postNextNetwork()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                tryNextNetwork();
            }
        });
    }

    public boolean isAnyNetworkLoaded()
    {
        return admobLoaded || facebookLoaded || mopubLoaded;
    }

    /**
     * Takes one code per call. For example, with a queue of M, F, P on API 16 and App.adsReady
     * false, M is loaded; if it fails, F is skipped without a load and P is tried next.
     */
    private void tryNextNetwork()
    {
        // An empty queue or a lost connection ends the round with nothing loaded.
        if (networkQueue == null || networkQueue.isEmpty() || !NetworkUtils.isNetworkConnected())
        {
            networksRemain = false;
            loadingInProgress = false;
            return;
        }

        lastNetwork = networkQueue .get(0);

        LogUtils.logVerbose(TAG, "trying interst: " + lastNetwork);

        // Removes the head entry that was just read.
        networkQueue.remove(lastNetwork);

        // The timeout is armed before the load starts, so a network that never calls back still
        // advances the chain after 20 s.
        scheduleFailTimeout(lastNetwork);

        if (lastNetwork.equals("M") && isApi14())
        {
            createAdmob();
        }
        else if (lastNetwork.equals("F") && isApi15() && App.adsReady)
        {
            loadFacebook();
        }
        else if (lastNetwork.equals("P") && isApi16() && App.isPackageValid())
        {
            loadMopub();
        }
        else
        {
            // A code that is unknown or not allowed on this device is skipped: its timeout is
            // dropped and the next code is posted.
            cancelFailTimeout();
            postNextNetwork();
        }
    }

    private void scheduleFailTimeout(final String network) {
        // The timeout is 20 000 ms per network. When it fires, the runnable reports a failure for
        // that code through the same path as a listener error.
        int timeMs = 20000;
        failHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoadFailed(network);
            }
        }, timeMs);
        LogUtils.logVerbose(TAG, "scheduleLoadFail");
    }

    private void cancelFailTimeout() {
        LogUtils.logVerbose(TAG, "cancelFail");
        // Removes every pending runnable on failHandler, so whatever timeout is armed is dropped.
        failHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Unknown codes are logged and ignored, leaving the timeout and loadingInProgress untouched.
     */
    private void onNetworkLoaded(String network) {
        if (network.equals("M"))
            admobLoaded = true;
        else if (network.equals("F"))
            facebookLoaded = true;
        else if (network.equals("P"))
            mopubLoaded = true;
        else {
            LogUtils.logWarning(TAG, "unknown network onAdLoaded");
            return;
        }
        LogUtils.logDebug(TAG, network + " interst loaded");
        loadingInProgress = false;

        cancelFailTimeout();
    }

    /**
     * Handles both listener errors and timeouts: it releases the failed network's ad object, then
     * posts the next code.
     */
    private void onLoadFailed(String network)
    {
        cancelFailTimeout();
        // A repeat failure for the same code in this round is dropped, so the queue is not
        // advanced twice.
        if (failedNetworks.contains(network))
            return;
        failedNetworks.add(network);
        LogUtils.logDebug(TAG, network + " interst failed");
        loadingInProgress = false;

        releaseNetwork(network);
        postNextNetwork();
    }

    private void releaseNetwork(String network){
        if (network.equals("M"))
            releaseAdmob();
        else if (network.equals("F"))
            releaseFacebook();
        else if (network.equals("P"))
            releaseMopub();
        else
            LogUtils.logWarning(TAG, "unknown network onLoadFail");
    }

    private void releaseAdmob() {
        if(admobInterstitial != null){
            try {
                // No destroy call is made here; detaching the listener keeps later events from
                // this object out of the chain.
                admobInterstitial.setAdListener(null);
            }
            catch (Throwable t) {
                LogUtils.logErrorThrowable(TAG, "", t);
            }
        }
        // The reference and the flag are cleared even when the SDK call above throws.
        admobInterstitial = null;
        admobLoaded = false;
    }


    private void releaseFacebook() {
        if(facebookInterstitial != null){
            try {
                facebookInterstitial.destroy();
            }
            catch (Throwable t) {
                LogUtils.logErrorThrowable(TAG, "", t);
            }
        }
        facebookInterstitial = null;
        facebookLoaded = false;
    }

    private void releaseMopub() {

        if(mopubInterstitial != null){
            try {
                mopubInterstitial.destroy();
            }
            catch (Throwable t) {
                LogUtils.logErrorThrowable(TAG, "", t);
            }
        }
        mopubInterstitial = null;
        mopubLoaded = false;
    }

    private void createAdmob()
    {
        try
        {
            // Built on the application context, so the ad object holds no activity reference.
            admobInterstitial = new InterstitialAd(App.getAppContext());
            admobInterstitial.setAdUnitId(admobAdUnitId);
            admobInterstitial.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    onNetworkLoaded("M");
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    LogUtils.logDebug(TAG, "Cant load admob interst: " + NetworkUtils.errorMessage(errorCode));
                    onLoadFailed("M");
                }

                @Override
                public void onAdClosed()
                {
                    onInterstClosed();
                }

                @Override
                public void onAdOpened()
                {
                    onInterstShown("M");
                }
            });
            loadAdmobRequest();
        }
        catch (Throwable t)
        {
            // Any exception while creating or loading counts as a failure of this code, so the
            // chain moves on.
            LogUtils.logErrorThrowable(TAG, "", t);
            onLoadFailed("M");
        }
    }

    private void loadAdmobRequest() {
        AdRequest adRequest = buildAdRequest();
        if (admobInterstitial != null)
            admobInterstitial.loadAd(adRequest);
    }

    /**
     * Builds the request used for every AdMob load and registers the listed test devices on it.
     */
    static AdRequest buildAdRequest() {
        return new AdRequest.Builder()
            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            .addTestDevice("F58F3F4AF4A886BEF36650CBDE41DAF5")
            .addTestDevice("A1E96920699A174B1F7C6FB6EFE76929")
            .addTestDevice("66802C8286F407E7FD7D935A32E110AA")
            .addTestDevice("BC5E4C7A449770BB636CA09B64CD5FB7")
            .addTestDevice("BD2FD5F07A952D3ACB793EA7ACA19860")
            .addTestDevice("7869154AA5A1544FE892562F0C7A6047")
            .addTestDevice("B402E70D6EA92B12D7AFD74FC1271D04")
            .addTestDevice("FB68B787D96379694264BE9A3286D3E4")
            .addTestDevice("34553FE63DD67AF68458578053240091")
            .addTestDevice("AE984DEA172F9E7008E4A3119043A055")
            .addTestDevice("8E46885C736BB02E701FAF29C9E182FA")
            .addTestDevice("0A490D1815F26ECAE71E4109997C12A0")
            .build();
    }

    private void loadFacebook()
    {
        try
        {
            // Destroys any earlier Facebook object before a new one is created.
            releaseFacebook();
            addFacebookTestDevices();

            facebookInterstitial = new com.facebook.ads.InterstitialAd(App.getAppContext(), facebookPlacementId);
            facebookInterstitial.setAdListener(new FacebookAdListener());

            facebookInterstitial.loadAd();
        }
        catch (Throwable t)
        {
            LogUtils.logErrorThrowable(TAG, "Cant load fb interst: ", t);
            onLoadFailed("F");
        }
    }

    static void addFacebookTestDevices()
    {
        com.facebook.ads.AdSettings.addTestDevice("99a942da9fe10e5b18e7370196b68bfb");
        com.facebook.ads.AdSettings.addTestDevice("2a558fa9d259de8f72f55f352db8d075");
        com.facebook.ads.AdSettings.addTestDevice("1012a7b855c812bb3f0ae1073ad1ab2d");
        com.facebook.ads.AdSettings.addTestDevice("c79fa4b187d0760e13b3700572345dc0");
        com.facebook.ads.AdSettings.addTestDevice("7e1907048b8d3d8d39b51c999907a581");
        com.facebook.ads.AdSettings.addTestDevice("b4019091ca7c0b1f7a0aea4a3a0dd5e6");
        com.facebook.ads.AdSettings.addTestDevice("083d807aa3d0bdce6542dd97b2064454");
        com.facebook.ads.AdSettings.addTestDevice("ed5bfa12d38e88ec2446f17812920354");
        com.facebook.ads.AdSettings.addTestDevice("a127f648a4860150c323ba5b4b1f8b31");
    }

    private void loadMopub() {
        // Returning here leaves armed the 20 s timeout from tryNextNetwork, which later reports
        // this code as failed.
        if (!NetworkUtils.isNetworkConnected())
            return;
        try
        {
            releaseMopub();
            mopubInterstitial = new MoPubInterstitial(App.getAppContext(), "YOUR_MOPUB_AD_UNIT_ID");
            mopubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
                    onNetworkLoaded("P");
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
                    LogUtils.logVerbose(TAG, "mopub interstitial failed to load: " + (moPubErrorCode != null ? moPubErrorCode.toString() : ""));
                    onLoadFailed("P");
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
                    LogUtils.logVerbose(TAG, "mopub Interstitial shown.");
                    onInterstShown("P");
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
                    LogUtils.logVerbose(TAG, "mopub Interstitial clicked.");
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
                    onInterstClosed();
                }
            });
            mopubInterstitial.load();
        }
        catch (Throwable t)
        {
            LogUtils.logErrorThrowable("", "error: ", t);
            onLoadFailed("P");
        }
    }

    /**
     * Null activities are ignored. For the others it marks a show as requested and runs tryShowAd
     * on the UI thread; waitRunnable re-enters this method for each poll.
     */
    public void requestShowAd(final Activity activity) {
        if (activity != null) {
            adShowing = true;
            this.activity = activity;
            activity.runOnUiThread(new Runnable() { //ensuring show ad in UI thread
                @Override
                public void run() {
                    tryShowAd();
                }
            });
        }
    }

    /**
     * AdMob and Facebook need both their loaded flag and the SDK's own loaded state. MoPub counts
     * as ready on its flag alone.
     */
    public boolean isAnyNetworkReady() {
        boolean isMopubReady = false, isAdmobReady = false, isFbReady = false;

        if (admobLoaded && admobInterstitial != null)
            isAdmobReady = admobInterstitial.isLoaded();

        if (facebookLoaded && facebookInterstitial != null)
            isFbReady = facebookInterstitial.isAdLoaded();

        if (mopubLoaded && mopubInterstitial != null)
            isMopubReady = true;

        boolean adAvailable = isMopubReady || isAdmobReady || isFbReady;

        return  adAvailable;
    }

    private void tryShowAd() {
        LogUtils.logWarning(TAG, "tryShowAdFscr");

        if (isApi14() && NetworkUtils.isNetworkConnected()) {
            try {

                long interval = AdUtils.adIntervalMs;

                // Inside the gap nothing happens, not even polling, so a later requestShowAd is
                // needed.
                if (System.currentTimeMillis() - AdUtils.lastShownTime >= interval){
                    boolean adAvailable = isAnyNetworkReady();

                    LogUtils.logDebug(TAG, "adAvailable " + adAvailable);

                    if (adAvailable) {
                        showReadyNetwork();
                    }
                    else {
                        LogUtils.logError(TAG, "none of ad networks can show interstitials");
                        // Clearing the loaded flags lets the prepareInterstitial call below start
                        // a fresh round.
                        resetFlags();
                        showInProgress = false;
                        // There are three cases. If loads are still pending, it polls. If no round
                        // is running, it starts one. If a round is flagged as loading but nothing
                        // is left to try or an ad was already shown, it just clears the flag.
                        if (loadingInProgress && networksRemain && !adShown) {
                            LogUtils.logWarning(TAG, "not all adNetworks failed to load yet. Need to wait longer");
                            scheduleWaitRetry();
                        }
                        else if (!loadingInProgress) {
                            prepareInterstitial(activity);
                        }
                        else {
                            loadingInProgress = false;
                        }
                    }
                }
            }
            catch (Throwable t) {
                LogUtils.logErrorThrowable(TAG, "error: ", t);
                showInProgress = false;
            }
        }
    }

    /**
     * Shows the first ready network in the fixed order AdMob, Facebook, MoPub. AdMob's show
     * returns nothing, so the time is recorded unconditionally. The other two record it only when
     * show returns true; otherwise a new round is requested.
     */
    private void showReadyNetwork() {
        String selectedNetwork = "";

        try
        {
            long timeNow = System.currentTimeMillis();

            boolean activityAlive = activity != null && !activity.isFinishing();

            boolean isAdmobReady = false, isFbReady = false, isMopubReady = false;

            if (admobLoaded && admobInterstitial != null)
                isAdmobReady = admobInterstitial.isLoaded();

            if (facebookLoaded && facebookInterstitial != null)
                isFbReady = facebookInterstitial.isAdLoaded();

            // MoPub is shown only while the activity is not finishing.
            if (mopubLoaded && mopubInterstitial != null && activityAlive)
                isMopubReady = true;

            if (isAdmobReady) {
                selectedNetwork = "M";
                admobInterstitial.show();
                AdUtils.lastShownTime = timeNow;
            }
            else if (isFbReady) {
                selectedNetwork = "F";
                if (facebookInterstitial.show())
                    AdUtils.lastShownTime = timeNow;
                else{
                    onShowError("F");
                }
            }
            else if (isMopubReady) {
                selectedNetwork = "P";
                if (mopubInterstitial.show())
                    AdUtils.lastShownTime = timeNow;
                else{
                    onShowError("P");
                }
            }
            else
                onShowError("");
        }
        catch (Throwable t){
            LogUtils.logErrorThrowable(TAG, "show int " + selectedNetwork, t);
            onShowError(selectedNetwork);
        }
    }

    private void onShowError(String network) {
        LogUtils.logWarning(TAG, "show Ad error: " + network);
        // Starting a new round here does nothing further while a load is running or a loaded flag
        // is still set.
        prepareInterstitial(activity);
    }

    /**
     * Polls every 40 ms while nothing is shown, networks remain and the activity is alive.
     * waitedMs goes 0, 40, 80, 120, 160: four polls are posted, and the fifth call, seeing 160 ≥
     * 150, stops polling and asks for a new round.
     */
    private void scheduleWaitRetry() {
        LogUtils.logVerbose(TAG, "msWaitedForAd: " + waitedMs);
        boolean activityAlive = activity != null && !activity.isFinishing();
        if (!adShown && networksRemain && activityAlive) {
            if (topVisible) {}
            if (waitedMs < 150) {
                waitHandler.postDelayed(waitRunnable, waitStepMs);
                waitedMs += waitStepMs;
            }
            else {
                LogUtils.logWarning(TAG, "timeout, couldnt show ads");
                waitHandler.removeCallbacksAndMessages(null);
                prepareInterstitial(activity);
            }
        }
    }

    /**
     * Each poll re-enters requestShowAd, so tryShowAd repeats its interval and readiness checks.
     */
    private Runnable waitRunnable = new Runnable() {
        public void run() {
            if (!adShown && networksRemain)
                requestShowAd(activity);
        }
    };

    /**
     * Once an ad is on screen, this ends any polling and the armed timeout, then reports the
     * network to AnalyticsTracker.
     */
    private void onInterstShown(String network) {
        LogUtils.logWarning(TAG, "onInterstShown: " + network);
        adShown = true;
        interstitialShowing = true;

        waitHandler.removeCallbacksAndMessages(null);
        cancelFailTimeout();
        AnalyticsTracker.trackInterstitial(network);
    }

    /**
     * Acts only once per shown ad because it clears interstitialShowing. The gap restarts from the
     * close time, and a new round starts if the activity is still alive. notifyGameClosed runs
     * whether or not an ad was showing.
     */
    private void onInterstClosed() {
        if (interstitialShowing) {
            LogUtils.logWarning(TAG, "onInterstClosed ");

            AdUtils.lastShownTime = System.currentTimeMillis();
            interstitialShowing = false;
            resetFlags();

            if (activity != null && !activity.isFinishing())
                prepareInterstitial(activity);
        }
        notifyGameClosed();
    }

    private void notifyGameClosed() {
        if (activity != null && activity instanceof GameActivity) {
            ((GameActivity)activity).showDialogView();
        }
    }

    /**
     * Clears the loaded flags without releasing SDK objects; resetState does both.
     */
    private void resetFlags() {
        admobLoaded = false;
        facebookLoaded = false;
        mopubLoaded = false;
        adShowing = false;
    }

    private void resetState()
    {
        LogUtils.logVerbose(TAG, "resetOnCreate");

        releaseAdmob();
        releaseMopub();
        releaseFacebook();

        resetFlags();
        waitedMs = 0;
        adShown = false;
        networksRemain = true;
        failedNetworks.removeAll(failedNetworks);
        lastNetwork = "";
        loadingInProgress = false;
    }

    private boolean isApi14() {
        return Build.VERSION.SDK_INT >= 14;
    }

    private boolean isApi15() {
        return Build.VERSION.SDK_INT >= 15;
    }

    private boolean isApi16() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /**
     * Stops pending polls only; a load in progress and its timeout are left running.
     */
    public void cancelShowingAd() {
        LogUtils.logDebug(TAG, "cancelShowingAd");
        waitHandler.removeCallbacksAndMessages(null);
        adShowing = false;
    }

    /**
     * Treats returning to the activity as a close, using the stored activity rather than the
     * argument. If interstitialShowing is still set, the full close handling runs; otherwise only
     * notifyGameClosed acts.
     */
    public void onResume(Activity activity){
        onInterstClosed();
    }

    public void onPause(Activity activity){}

    /**
     * State and pending retries are released only when the game activity is actually finishing,
     * not on a configuration change.
     */
    public void onDestroy(Activity activity) {
        LogUtils.logVerbose(TAG, "onDestroy: interstShowing " + interstitialShowing);

        if (activity != null && activity instanceof GameActivity)
        {
            if (activity.isFinishing()) {
                resetState();
                cancelFailTimeout();
                cancelShowingAd();
            }
        }
    }

    /**
     * Facebook interstitial callbacks
     */
    private class FacebookAdListener implements com.facebook.ads.InterstitialAdListener {
        @Override
        public void onAdLoaded(com.facebook.ads.Ad ad) {
            onNetworkLoaded("F");
        }

        @Override
        public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
            LogUtils.logWarning(TAG, "FB interst failed to load: " + (error != null ? error.getErrorMessage() : ""));
            onLoadFailed("F");
        }


        @Override
        public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
            onInterstShown("F");
        }

        @Override
        public void onAdClicked(com.facebook.ads.Ad ad) {
            LogUtils.logInfo(TAG, "Interstitial clicked");
        }

        @Override
        public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
            LogUtils.logInfo(TAG, "Interstitial Dismissed");
            // The Facebook object is destroyed on dismissal, before the close handling starts the
            // next round.
            releaseFacebook();
            onInterstClosed();
        }

        @Override
        public void onLoggingImpression(com.facebook.ads.Ad ad) {
        }
    }
}
