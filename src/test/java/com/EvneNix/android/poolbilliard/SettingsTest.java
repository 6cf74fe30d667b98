/*
 * Changes each setting in the in-game dialog and checks that it takes effect at once. It then sets
 * the static settings to other values and runs App.onCreate and a new activity on the same prefs.
 * Each choice must come back from storage, both in the statics and in the dialog's widgets.
 */
package com.EvneNix.android.poolbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.EvneNix.android.poolbilliard.utils.App;
import com.EvneNix.android.poolbilliard.utils.GameSettings;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;
import com.EvneNix.android.poolbilliard.utils.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	@Test
	public void choicesMadeInTheDialogHoldAfterARestart() {
		Harness h = Harness.start(true, 0);
		// Settings are opened from a running single-player game, so the table and its settings
		// button are laid out.
		h.click(R.id.btn_yes);
		openSettings(h);
		h.click(R.id.check_music);
		h.click(R.id.check_sounds);
		h.click(R.id.check_aiming_lines);
		((SeekBar) h.activity.findViewById(R.id.pref_game_speed)).setProgress(2);
		((Spinner) h.activity.findViewById(R.id.game_rules_spinner)).setSelection(2);
		// The spinner's choice reaches GameSettings through the main looper, so frames run until
		// rule two is active, for up to 1 s.
		h.runUntil(() -> GameSettings.isRulesTwo(), 1000);
		h.click(R.id.check_fullscreen);
		h.click(R.id.btn_ok);
		assertFalse(h.dialogUp());
		assertFalse(App.fullscreen);
		assertFalse(SoundManager.soundEnabled);
		// Speed progress 2 gives a multiplier of 1.5.
		assertEquals(1.5f, GameSettings.speedMultiplier, 0f);

		// The app starts again on the same prefs, its settings as in a new process.
		App.fullscreen = true;
		SoundManager.soundEnabled = true;
		GameSettings.gameRules = 0;
		GameSettings.setGameSpeed(1);
		GameSettings.aimingLines = 2;
		GameSettings.musicTrack = "off";
		((App) RuntimeEnvironment.getApplication()).onCreate();
		h = new Harness();
		h.click(R.id.btn_yes);
		assertFalse(App.fullscreen);
		// A positive offsetX shows that the windowed layout was applied.
		assertTrue(ScreenLayout.offsetX > 0);
		assertFalse(SoundManager.soundEnabled);
		assertTrue(GameSettings.isRulesTwo());
		assertEquals(2, GameSettings.gameSpeed);
		assertFalse(GameSettings.hasAimingLines());
		// musicTrack was set to "off" above, so "track_1" here comes from the reloaded prefs, as
		// does the checked music box below.
		assertEquals("track_1", GameSettings.musicTrack);
		openSettings(h);
		assertTrue(((CheckBox) h.activity.findViewById(R.id.check_music)).isChecked());
		assertFalse(((CheckBox) h.activity.findViewById(R.id.check_sounds)).isChecked());
		assertFalse(((CheckBox) h.activity.findViewById(R.id.check_fullscreen)).isChecked());
		assertEquals(2, ((Spinner) h.activity.findViewById(R.id.game_rules_spinner)).getSelectedItemPosition());
	}

	private static void openSettings(Harness h) {
		// The settings button is hit 2 px inside its corner, at its layout position plus the
		// screen offset.
		float x = ScreenLayout.offsetX + ScreenLayout.settingsX + 2, y = ScreenLayout.offsetY + ScreenLayout.settingsY + 2;
		h.touch(MotionEvent.ACTION_DOWN, x, y);
		h.touch(MotionEvent.ACTION_UP, x, y);
		h.frame();
		assertTrue(h.dialogUp());
	}
}
