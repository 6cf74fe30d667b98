/*
 * Plays a looping background track with one shared MediaPlayer. startMusic starts a low-priority
 * thread that prepares the player from a raw resource URI and starts it, seeking to the saved
 * position if the pause was short. pauseMusic records the position and releases the player on a
 * thread, either at once or after 500 ms through the handler. Both worker threads touch the player
 * only while holding lock. initHandler must run before startMusic or pauseMusic, since both use
 * handler.
 */
package com.EvneNix.android.poolbilliard.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.EvneNix.android.poolbilliard.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MusicPlayer {
	
	/**
	 * Guards player, released and savedPosition across the start thread, the release thread and
	 * savePosition.
	 */
	private static Object lock = new Object();
	
	private static Handler handler;
	private static MediaPlayer player;
	
	private static boolean musicEnabled = true;
	
	/**
	 * True while no prepared player exists. It becomes false after prepare() and true again on
	 * release, and canResume depends on it.
	 */
	private static boolean released = true;
	/**
	 * Wall-clock time of the last savePosition. resumePlayback seeks only if less than 5 s have
	 * passed since then.
	 */
	private static long pausedAt = 0;
	private static int savedPosition = 0;
	/**
	 * Makes startMusic restart even while the player is playing. It is set after a release or
	 * resetPosition and cleared when a start is launched.
	 */
	private static boolean needsReload = true;
	
	private static Runnable startRunnable 	= new Runnable() {
		@Override
		public void run() {
			try {
				synchronized (lock) {
					loadAndStart();
					resumePlayback();
				}	
			} catch (Throwable error) {
				LogUtils.logErrorThrowable("MusicUtils", "", error);
			}
		}
	};
	
	private static Runnable delayedReleaseRunnable = new Runnable() {
		@Override
		public void run() {
			releasePlayer();
		}
	};
	
	private static Runnable releaseRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				synchronized (lock) {
					releaseInternal();
				}	
			} catch (Throwable error) {
				LogUtils.logErrorThrowable("MusicUtils", "", error);
			}
		}
	};
	
	/**
	 * Per-track gain, multiplied by the user volume and keyed by track name as listed in the
	 * musicTrackComputer string array. "off" maps to resource 0 and gain 0.
	 */
	private static Map<String, Float> volumeByTrack = new HashMap<String, Float>();
	private static HashMap<String, Integer> trackIds = new HashMap<String, Integer>();
	static {
		// Only element 1 of musicTrackComputer is mapped to a raw resource here.
		Context ctx = App.getAppContext();
		final Resources res = ctx.getResources();
		String[] computerMusicTracks = res.getStringArray(R.array.musicTrackComputer);
		
		trackIds.put("off", 		0);
		trackIds.put(computerMusicTracks[1], R.raw.entertainer);

		volumeByTrack.put("off", 0f);
		volumeByTrack.put(computerMusicTracks[1], 1f);
	}
	
	/**
	 * Pending delayed releases are cancelled first, so a quick pause followed by a start does not
	 * release the new player. It returns early only when the player is already playing and no
	 * reload is pending; loading runs off the calling thread.
	 */
	public static void startMusic() {
		if (!musicEnabled) {
			return;
		}
		handler.removeCallbacksAndMessages(null);
		
        try {
        	synchronized (lock) {
        		if (player != null && player.isPlaying() && !needsReload) {
        			return;
        		}
        	}
        	needsReload = false;
        	Thread thread = new Thread(startRunnable);
        	thread.setName("runInitStartMusic");
        	thread.setPriority(Thread.MIN_PRIORITY);
    		thread.start();
		} catch (Throwable error) {
			LogUtils.logErrorThrowable("MusicUtils", "", error);
		}
	}

	/**
	 * A resource id of 0, as for "off", leaves the player untouched.
	 */
	private static void loadAndStart() throws Exception {
		if (trackResId(GameSettings.musicTrack) == 0) {
			return;
		}
		prepareTrack();
	}

	/**
	 * Each start either resets the existing player or creates a new one, then loads with
	 * prepare(), which blocks the worker thread rather than the caller.
	 */
	private static void prepareTrack() throws Exception {
		resetPlayer();
    	if (player == null) {
    		LogUtils.logError("MusicUtils","player is null");
    		return;
    	}
    	player.setDataSource(App.getAppContext(), 
        		buildResourceUri(GameSettings.musicTrack));
        player.setLooping(true);
        float volume = computeVolume();
        player.setVolume(volume, volume);
        player.prepare();
        released = false;
	}

	private static void resetPlayer() {
		if (player != null) {
			player.reset();
		} else {
			player = new MediaPlayer();
		}
	}

	/**
	 * The saved position is reused only if the pause lasted under 5000 ms and the position lies
	 * within the track. Paused at 42000 ms and restarted 3 s later, playback resumes at 42 s;
	 * restarted 6 s later, it starts from the beginning.
	 */
	private static void resumePlayback() {
		if (!canResume()) {
			return;
		}
		long now = System.currentTimeMillis();
		long pausedFor = now - pausedAt;
		int savedPos = savedPosition;
		if (pausedFor < 5000 && savedPos < player.getDuration()) {
			player.seekTo(savedPos);
		}
		player.start();
	}

	private static boolean canResume() {
		return !released && player != null && musicEnabled && !player.isPlaying();
	}
	
	/**
	 * Releases immediately when asked to or while AdUtils.interstitialShowing is true. Otherwise
	 * it waits 500 ms, and startMusic can cancel that wait.
	 */
	public static void pauseMusic(boolean immediately) {
		savePosition();
        if (AdUtils.interstitialShowing || immediately) {
        	releasePlayer();
        } else {
        	scheduleRelease();
        }
	}

	/**
	 * On failure both saved values are zeroed, so the next start plays from the top.
	 */
	private static void savePosition() {
		try {
        	pausedAt = System.currentTimeMillis();
        	synchronized (lock) {
        		if (player != null && !released) {
        			savedPosition = player.getCurrentPosition();
        		}
        	}
        	
        } catch (Throwable error) {
        	LogUtils.logErrorThrowable("MusicUtils", "", error);
        	pausedAt = 0;
        	savedPosition = 0;
        }
	}

	private static void scheduleRelease() {
		handler.postDelayed(delayedReleaseRunnable,  500);
	}
	
	/**
	 * The release runs on a new max-priority thread, so this method itself never waits on the
	 * lock.
	 */
	public static void releasePlayer() {
		try {	
			Thread thread = new Thread(releaseRunnable);
			thread.setName("runRelease");
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		} catch(Throwable error) {
			LogUtils.logErrorThrowable("MusicUtils", "", error);
		}
	}

	/**
	 * Saves the position before releasing so that a later start can resume. Setting player to null
	 * makes resetPlayer create a fresh MediaPlayer.
	 */
	private static void releaseInternal() {
		if (player != null && !released) {
			savePosition();
			player.release();
			player = null;
			released = true;
			needsReload = true;
		}
	}
	
	/**
	 * Only "off" disables playback. The track to play is read from GameSettings.musicTrack when
	 * loading.
	 */
	public static void setMusicTrack(String track) {
		musicEnabled = !track.equals("off");
	}
	
	/**
	 * The Handler binds to the calling thread's looper, so the calling thread must have one.
	 */
	public static void initHandler() {
		handler = new Handler();
	}
	
	/**
	 * The user volume (0–100) is scaled by the track gain and clamped to 0..1, so volume 60 with
	 * gain 1 gives 0.6.
	 */
	private static float computeVolume() {
		double musicVolGain = GameSettings.musicVolume / 100.0;
		float trackVol = volumeByTrack.get(GameSettings.musicTrack);
		return (float) Math.min(Math.max(trackVol * musicVolGain, 0.0), 1.0);
	}
	
	private static Uri buildResourceUri(String track) throws IOException {
		final Context ctx = App.getAppContext();
		int resId = trackResId(track);
		final Uri uri = new Uri.Builder()
		  .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
		  .authority(ctx.getPackageName())
		  .appendPath(String.valueOf(resId))
		  .build();
		 
		return uri;
	}

	private static int trackResId(String track) {
		final Integer resId = trackIds.get(track);
		return resId;
	}

	/**
	 * Makes the next startMusic reload the track and play it from the beginning.
	 */
	public static void resetPosition() {
		savedPosition = 0;
		needsReload = true;
	}
	
}
