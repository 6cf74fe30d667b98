/*
 * Tests the computer opponent in two ways. The first plays a real shot through Harness, which
 * draws frames so the physics threads run. After player 1's light shot passes the turn, the
 * opponent must strike a ball other than the black first, with no penalty. The second calls
 * chooseShot directly on a two-ball list: first with a straight pot open, then under pool rules
 * with the target swapped for a ball of the other suit.
 */
package com.EvneNix.android.poolbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.EvneNix.android.poolbilliard.engine.TableOverlay;
import com.EvneNix.android.poolbilliard.physics.Ball;
import com.EvneNix.android.poolbilliard.physics.BallThread;
import com.EvneNix.android.poolbilliard.physics.CpuPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CpuPlayerTest {

	@Test
	public void cpuTakesItsTurnAndStrikesALegalBall() {
		Harness h = Harness.start(true, 2);
		h.click(R.id.btn_no);
		h.click(R.id.btn_restart_game);
		GameView game = h.game();
		// An aim of 90 with a 0.2 pull is a light shot; the test expects it to hand the turn to
		// player 2.
		game.cueController.setAimAngle(90);
		h.pull(0.2);
		assertTrue(h.settle());
		assertSame(game.player2, game.currentPlayer);
		Ball cue = game.cueController.getSelectedBall();
		Ball[] first = new Ball[1];
		// The first non-null cue.partner is kept, so later contacts in the same shot cannot
		// overwrite the ball struck first. The wait ends when player 2 has shot once, the balls
		// have stopped and the cue shows again, or after 20 s.
		assertTrue(h.runUntil(() -> {
			if (first[0] == null)
				first[0] = cue.partner;
			return game.player2.shotCount == 1 && !BallThread.ballsMoving && game.cueController.isVisible();
		}, 20000));
		assertNotNull(first[0]);
		assertFalse(first[0].isBlack);
		assertEquals(0, game.player2.penaltyCount);
	}

	@Test
	public void chooseShotFindsAStraightPotOrNone() {
		Harness h = Harness.start(true, 0);
		h.click(R.id.btn_restart_game);
		GameView game = h.game();
		Ball cue = game.cueController.getSelectedBall();
		Ball target = game.balls.get(5);
		// Placing the cue ball two steps and the target one step from the top-left corner on each
		// axis puts both on the diagonal to the corner pocket.
		double step = Ball.diameter * 3;
		cue.setPosition(TableOverlay.left + step * 2, TableOverlay.top + step * 2);
		target.setPosition(TableOverlay.left + step, TableOverlay.top + step);
		ArrayList<Ball> balls = new ArrayList<Ball>();
		balls.add(cue);
		balls.add(target);
		CpuPlayer cpu = new CpuPlayer(game, CpuPlayer.Difficulty.HARD, game.player1);
		cpu.setBalls(balls);
		CpuPlayer.ShotCandidate shot = cpu.chooseShot();
		assertSame(target, shot.target);
		// From cue to target dx = dy = -step, and atan2(-1, -1) is -135 degrees, allowed within 1
		// degree.
		assertEquals(-135.0, shot.aimAngle, 1.0);
		assertEquals(180.0, shot.correction, 1.0);

		// Under pool, a player on the reds has no shot at a yellow.
		game.player1.assignColor(1);
		// gameRules is static, so the same cpu instance judges by pool rules from here on, with no
		// restart.
		com.EvneNix.android.poolbilliard.utils.GameSettings.gameRules = 2;
		for (Ball yellow : game.balls)
			if (yellow.number == 12)
				balls.set(1, yellow);
		// Ball 12 sits where ball 5 was, so only the suit has changed, and the null answer comes
		// from the suit rule, not the geometry.
		balls.get(1).setPosition(TableOverlay.left + step, TableOverlay.top + step);
		assertNull(cpu.chooseShot());
	}
}
