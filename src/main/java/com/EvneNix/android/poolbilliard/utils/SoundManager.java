package com.EvneNix.android.poolbilliard.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.EvneNix.android.poolbilliard.R;

/**
 * Sound effects: 0 the strike, 1 two balls colliding, 2 a pocketed ball, 3 a win.
 */
public class SoundManager {

	public static boolean soundEnabled = true;

	private static final int[] soundResIds = { R.raw.strike, R.raw.collision, R.raw.pocket, R.raw.win };
	private static final Object lock = new Object();
	private static SoundPool soundPool;
	private static int[] soundIds = new int[soundResIds.length];

	public static void initAsync() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					// A second init while a pool exists does nothing.
					if (soundPool == null) {
						// At most four effects play at the same time.
						SoundPool pool = new SoundPool.Builder().setMaxStreams(4).build();
						for (int i = 0; i < soundResIds.length; i++)
							soundIds[i] = pool.load(App.getAppContext(), soundResIds[i], 1);
						// The pool is published only after every id is filled, and play holds the
						// same lock, so it never meets a pool with unset ids.
						soundPool = pool;
					}
				}
			}
		});
		thread.setName("initSounds");
		thread.start();
	}

	public static void releaseAsync() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (soundPool != null) {
						soundPool.release();
						// Cleared so that play stays silent until the next init.
						soundPool = null;
					}
				}
			}
		});
		thread.setName("releaseSounds");
		thread.start();
	}

	/**
	 * @param loop how many times the sound repeats after the first play
	 */
	public static void playSound(int sound, int loop) {
		play(sound, 1f, loop);
	}

	/** A hit as loud as its force, the fastest shot being full volume. */
	public static void playBallCollision(float force) {
		if (force > 0)
			play(1, (float) Math.min(1.0, force / ScreenLayout.speedLimit), 0);
	}

	private static void play(int sound, float volume, int loop) {
		synchronized (lock) {
			// Calls made while sound is off, or before init has finished, are dropped, not queued.
			if (soundEnabled && soundPool != null)
				soundPool.play(soundIds[sound], volume, volume, 1, loop, 1f);
		}
	}

	/** The music stream's volume over its maximum, or -1 when it can't be read. */
	public static float getVolumeRatio() {
		try {
			AudioManager am = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
			// The cast comes before the division, or integer division would give 0 below the
			// maximum. For example, 7 of 15 gives about 0.47.
			return (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		} catch (Throwable t) {
			return -1;
		}
	}
}
