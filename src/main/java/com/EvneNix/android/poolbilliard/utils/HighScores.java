package com.EvneNix.android.poolbilliard.utils;

import android.content.SharedPreferences;

/**
 * The best single-player score, kept in prefs.
 */
public class HighScores {

	/**
	 * Stores points when they beat the kept score.
	 * @return the high score after this game
	 */
	public static int updateHighScore(int points) {
		int best = App.prefs.getInt("high_score", 0);
		// Only a strictly higher score is written; an equal one leaves prefs untouched.
		if (points > best) {
			best = points;
			SharedPreferences.Editor editor = App.prefs.edit();
			editor.putInt("high_score", best);
			// commit writes synchronously, so the score is stored when this returns.
			editor.commit();
		}
		return best;
	}
}
