package com.EvneNix.android.poolbilliard.utils;

import com.EvneNix.android.poolbilliard.physics.Ball;

import java.util.Locale;

/**
 * The player's settings and the rules in force, kept in prefs, and the CPU tolerances that the
 * config may replace.
 */
public class GameSettings {

	/** 0 free pyramid, 1 Moscow pyramid, 2 pool */
	public static int gameRules = 0;
	public static int gameSpeed = 1;
	public static float speedMultiplier = 1f;
	/** 2 on, 0 off */
	public static int aimingLines = 2;
	public static String musicTrack = "off";
	public static int musicVolume = 80;
	public static boolean soundDefaultOn = true;

	// CPU aim tolerances (degrees) and randomness (0..1)
	public static float tolAlpha = 4f;
	public static float tolAlphaNoAim = 6f;
	public static float tolGamma = 10f;
	public static float tolScalePool = 0.7f;
	public static float randEasy = 0.1f;
	public static float randMedium = 0.4f;
	public static float randHard = 0.8f;

	public static void load() {
		// Each read falls back to the field's current value, so a missing key leaves it unchanged.
		gameRules = App.prefs.getInt("game_rules", gameRules);
		// This goes through setGameSpeed so that speedMultiplier follows the stored speed.
		setGameSpeed(App.prefs.getInt("game_speed", gameSpeed));
		musicTrack = App.prefs.getString("music_track", musicTrack);
		// The track is applied at once, not only stored.
		MusicPlayer.setMusicTrack(musicTrack);
		aimingLines = App.prefs.getInt("aiming_lines", aimingLines);
		// soundDefaultOn is used only when the key has never been stored.
		SoundManager.soundEnabled = App.prefs.getBoolean("is_sound_on", soundDefaultOn);
		App.fullscreen = App.prefs.getBoolean("is_fullscreen", App.fullscreen);
		tolAlpha = App.prefs.getFloat("sTolAlpha", tolAlpha);
		tolAlphaNoAim = App.prefs.getFloat("sTolAlphaNoAim", tolAlphaNoAim);
		tolGamma = App.prefs.getFloat("sTolGamma", tolGamma);
		tolScalePool = App.prefs.getFloat("sTolScalePool", tolScalePool);
		randEasy = App.prefs.getFloat("sRandEasy", randEasy);
		randMedium = App.prefs.getFloat("sRandMedium", randMedium);
		randHard = App.prefs.getFloat("sRandHard", randHard);
	}

	/** 0 slow, 1 normal, 2 fast */
	public static void setGameSpeed(int speed) {
		gameSpeed = speed;
		// Speed 0 gives 0.5, 1 gives 1.0 and 2 gives 1.5. Nothing bounds the input, so 3 would
		// give 2.0.
		speedMultiplier = 0.5f * (speed + 1);
	}

	public static boolean hasAimingLines() {
		// Any positive value counts as on, not only 2.
		return aimingLines > 0;
	}

	public static boolean isRulesOne() {
		return gameRules == 1;
	}

	public static boolean isRulesTwo() {
		return gameRules == 2;
	}

	public static boolean isRulesZeroOrOne() {
		return gameRules == 0 || gameRules == 1;
	}

	/** the pyramids, where the player picks the ball to shoot with */
	public static boolean isStandardRules() {
		return isRulesZeroOrOne();
	}

	/**
	 * Whether a pocketed cue ball comes back to the table: under pool it is always ball 0; under
	 * the pyramids any ball may be the cue ball, and a pocketed one stays out.
	 */
	public static boolean allowsShot(Ball ball) {
		return isRulesTwo() && ball.number == 0;
	}

	public static boolean isCisLanguage() {
		// The language is read on every call, so a change of the default locale takes effect at
		// once.
		String lang = Locale.getDefault().getLanguage();
		return lang.equals("ru") || lang.equals("uk") || lang.equals("be") || lang.equals("kk");
	}
}
