/*
 * Each test starts a game through Harness with a rule index and a mode button, then fakes shots
 * with Harness.shot. That helper sets the first ball hit and the pocketed balls and calls
 * GameView's turn update, so each outcome is judged without running the physics. Assertions read
 * the players' score labels, the current player, penalty counts, dialog texts and stored prefs.
 * The h and game fields are set by start, or per pass in the loop test, before anything else uses
 * them.
 */
package com.EvneNix.android.poolbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.EvneNix.android.poolbilliard.physics.Ball;
import com.EvneNix.android.poolbilliard.physics.Player;
import com.EvneNix.android.poolbilliard.utils.App;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Scoring, fouls and turns under each rule set, as GameView judges a shot's outcome. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
	private Harness h;
	private GameView game;

	private void start(int rules, int modeButton) {
		h = Harness.start(true, rules);
		h.click(modeButton);
		game = h.game();
	}

	private String label(Player player) {
		return player.scoreView.getText().toString();
	}

	private String text(int id) {
		return ((TextView) h.activity.findViewById(id)).getText().toString();
	}

	@Test
	public void poolSuitsFoulsAndTheEarlyBlack() {
		// Under rule 2 the first pot decides the suits: potting 3 gives player 1 colorKey 1 and
		// player 2 colorKey 2, and player 1 keeps the turn with one point.
		start(2, R.id.btn_restart_game);
		Player p1 = game.player1, p2 = game.player2;
		h.shot(h.ball(3), h.ball(3));
		assertEquals(1, p1.colorKey);
		assertEquals(2, p2.colorKey);
		assertEquals("Red balls for this player", label(p1));
		assertSame(p1, game.currentPlayer);
		assertEquals(1, p1.getScore());

		// Player 1 is now on the reds, so hitting 9 first, with nothing potted, is a wrong-suit
		// foul that passes the turn.
		h.shot(h.ball(9));
		assertEquals("Foul: wrong suit hit", label(p1));
		assertEquals(1, p1.penaltyCount);
		assertSame(p2, game.currentPlayer);
		assertEquals("Player 2 turn", label(p2));

		// Player 2 hits and pots 10, but 4 drops as well, and that counts as a wrong-suit pot that
		// hands the turn back.
		h.shot(h.ball(10), h.ball(10), h.ball(4));
		assertEquals("Foul: wrong suit pocketed", label(p2));
		assertEquals(1, p2.penaltyCount);
		assertSame(p1, game.currentPlayer);

		// Given no first ball, the expected result is a no-hit foul by player 1.
		h.shot(null);
		assertEquals("Foul: no ball hit", label(p1));
		assertSame(p2, game.currentPlayer);

		// Potting 8 while most balls are still on the table loses the game for player 2, so the
		// dialog names player 1.
		h.shot(h.ball(8), h.ball(8));
		assertTrue(h.dialogUp());
		assertEquals("Player 1 wins", text(R.id.msg_level_welldone));
		assertEquals("Game lost The black ball was pocketed too early.", text(R.id.game_stats));
	}

	@Test
	public void pyramidPotsKeepTheTurnAndMissesPassIt() {
		start(0, R.id.btn_restart_game);
		Player p1 = game.player1, p2 = game.player2;
		// Under rule 0 a pot keeps the turn and scores one point, shown as 1:0.
		h.shot(h.ball(5), h.ball(5));
		assertSame(p1, game.currentPlayer);
		assertEquals(1, p1.getScore());
		assertEquals("1:0", text(R.id.txt_score));

		h.shot(h.ball(6));
		assertSame(p2, game.currentPlayer);
		// a legal shot: no ball in hand
		assertEquals(View.GONE, h.activity.findViewById(R.id.ball_chooser).getVisibility());

		h.shot(null);
		assertEquals("Foul: no ball hit", label(p2));
		assertEquals(0, p2.getScore());
		assertSame(p1, game.currentPlayer);
		// After the foul a pick of the ball to shoot with follows: picking another ball in the chooser makes it the cue ball.
		assertEquals(View.VISIBLE, h.activity.findViewById(R.id.ball_chooser).getVisibility());
		// The chooser's pick is passed to selectBallById; the test calls it directly instead of
		// tapping the chooser.
		game.selectBallById(7);
		assertSame(h.ball(7), game.cueController.getSelectedBall());
	}

	@Test
	public void afterAPyramidFoulATapOnAnotherBallMakesItTheCueBall() {
		// Each pass starts a fresh Harness, and only the press length differs between the two
		// layouts.
		for (boolean fullscreen : new boolean[] { true, false }) {
			h = Harness.start(fullscreen, 0);
			h.click(R.id.btn_restart_game);
			game = h.game();
			// no ball hit: a foul, and player 2 has the ball in hand
			h.shot(null);
			Ball other = h.ball(7);
			// posX and posY are a ball's top-left corner, so adding the radius reaches its centre,
			// and adding the layout offset turns table coordinates into screen coordinates.
			float x = (float) (other.posX + Ball.radius + ScreenLayout.offsetX);
			float y = (float) (other.posY + Ball.radius + ScreenLayout.offsetY);
			h.touch(MotionEvent.ACTION_DOWN, x, y);
			// windowed, the pick needs a press of over a second; fullscreen, a tap
			h.runUntil(() -> false, fullscreen ? 100 : 1100);
			h.touch(MotionEvent.ACTION_UP, x, y);
			assertSame(other, game.cueController.getSelectedBall());
		}
	}

	@Test
	public void moscowPocketedCueBallLetsABallBeTakenOff() {
		start(1, R.id.btn_restart_game);
		Ball cue = game.cueController.getSelectedBall();
		// Under rule 1 the cue ball itself is potted after hitting ball 2.
		h.shot(h.ball(2), cue);
		assertEquals("Take a ball off the table", label(game.currentPlayer));
		Player taker = game.currentPlayer;
		int before = taker.pocketedCount;
		// Picking 11 takes it off the table: it is marked pocketed and adds one to the taker's
		// pocketedCount.
		game.selectBallById(11);
		assertTrue(h.ball(11).pocketed);
		assertEquals(before + 1, taker.pocketedCount);
		// as after the shot, another ball becomes the only cue ball
		game.isCueBallValid(cue);
		assertFalse(cue.ghost);
	}

	@Test
	public void singleGameEndsWithScoreAndKeepsTheHighScore() {
		// At the game-type dialog, yes starts a single-player game, as isSinglePlayer confirms
		// later.
		start(0, R.id.btn_yes);
		int first = h.winSingleGame();
		assertTrue(h.dialogUp());
		assertEquals("You won!", text(R.id.msg_level_welldone));
		// On the first win the high score equals that win's own score, and the won-games counter
		// becomes 1.
		assertTrue(text(R.id.game_score).startsWith("Your score: " + first + ", High score: " + first));
		assertEquals(1, App.prefs.getInt("n_games_won", 0));

		h.click(R.id.btn_yes);
		assertFalse(h.dialogUp());
		assertTrue(game.isSinglePlayer());
		assertEquals(16, game.balls.size());
		// The second win comes after about 1.5 s more of frames and is expected to score below the
		// first, so the stored high score must stay at the first.
		h.runUntil(() -> false, 1500);
		int second = h.winSingleGame();
		assertTrue(second < first);
		assertTrue(text(R.id.game_score).endsWith("High score: " + first));
		assertEquals(first, App.prefs.getInt("high_score", 0));
	}

	@Test
	public void fifthWinOffersTheMarketPage() {
		// Registering the market intent with the shadow package manager lets it resolve to an
		// activity, so the rate button has a page to open.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + App.getAppContext().getPackageName()));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "market.app";
		store.activityInfo.name = "Store";
		shadowOf(App.getAppContext().getPackageManager()).addResolveInfoForIntent(market, store);
		start(0, R.id.btn_yes);
		// With 3 stored wins, the next two wins are the fourth and fifth. The rate button stays
		// hidden after the fourth, and after the fifth a click on it starts the market page.
		App.prefs.edit().putInt("n_games_won", 3).commit();
		h.winSingleGame();
		assertEquals(View.GONE, h.activity.findViewById(R.id.btn_rate_game).getVisibility());
		h.click(R.id.btn_yes);
		h.winSingleGame();
		h.click(R.id.btn_rate_game);
		assertEquals(market.getData(), shadowOf(h.activity).getNextStartedActivity().getData());
	}

	@Test
	public void quitMenu() {
		start(0, R.id.btn_restart_game);
		// Back is sent with a null KeyEvent and opens the quit dialog; no closes it again.
		h.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("Quit this game?", text(R.id.quit_game_title));
		h.click(R.id.btn_no);
		assertFalse(h.dialogUp());
		// The second Back opens the quit dialog again. After a pot, restart starts a fresh game
		// with no dialog up, and player 1's pocketed count is back to 0.
		h.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		h.shot(h.ball(1), h.ball(1));
		h.click(R.id.btn_restart_game);
		assertFalse(h.dialogUp());
		assertEquals(0, game.player1.pocketedCount);
		h.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Yes in the quit dialog leads back to the game-type dialog.
		h.click(R.id.btn_yes);
		assertEquals("Choose the game", text(R.id.game_type_title));
	}
}
