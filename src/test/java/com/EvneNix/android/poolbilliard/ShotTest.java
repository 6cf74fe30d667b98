/*
 * Runs real shots through the physics. It pulls the power bar with Harness.pull and lets frames
 * run so the ball threads move the balls, then checks what changed. Rack balls scatter and the
 * turn passes, the cue ball travels farther on a harder pull, and holding a turn button rotates
 * the aim only while held.
 */
package com.EvneNix.android.poolbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.TextView;

import com.EvneNix.android.poolbilliard.physics.Ball;
import com.EvneNix.android.poolbilliard.physics.BallThread;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotTest {

	@Test
	public void strikeBreaksTheRackAndEndsTheTurn() {
		Harness h = Harness.start(true, 0);
		h.click(R.id.btn_restart_game);
		GameView game = h.game();
		// The balls are copied because a potted ball leaves game.balls; every entry except the
		// first is followed.
		List<Ball> rack = new ArrayList<>(game.balls.subList(1, game.balls.size()));
		double[][] before = positions(rack);
		// A pull of 1.0 is the full power bar.
		h.pull(1.0);
		assertTrue(h.settle());
		double[][] after = positions(rack);
		int moved = 0;
		// a potted ball leaves game.balls, so each rack ball is followed by itself
		for (int i = 0; i < before.length; i++)
			if (!game.balls.contains(rack.get(i)) || Math.hypot(after[i][0] - before[i][0], after[i][1] - before[i][1]) > 1)
				moved++;
		// At least 3 rack balls must have moved more than 1 px or left the table.
		assertTrue("rack balls moved: " + moved, moved >= 3);
		assertEquals(1, game.player1.shotCount);
		assertTrue(game.cueController.isVisible());
		// The turn change is checked only when nothing was potted, since under rule 0 a pot keeps
		// the turn.
		if (game.player1.pocketedCount == 0) {
			assertEquals(game.player2, game.currentPlayer);
			assertEquals("Player 2 turn", ((TextView) h.activity.findViewById(R.id.txt_player_2)).getText().toString());
		}
	}

	@Test
	public void harderPullSendsTheCueBallFarther() {
		Harness h = Harness.start(true, 0);
		h.click(R.id.btn_restart_game);
		// Both shots are played in the same game, one after the other, so the second starts
		// wherever the first left the selected cue ball.
		double light = pathOfShot(h, 0.1), hard = pathOfShot(h, 0.9);
		// The light shot must roll more than one diameter, and the hard one more than three times
		// as far.
		assertTrue("light " + light + ", hard " + hard, light > Ball.diameter && hard > light * 3);
	}

	@Test
	public void holdingTurnLeftTurnsTheAimUntilReleased() {
		Harness h = Harness.start(false, 0);
		h.click(R.id.btn_restart_game);
		GameView game = h.game();
		// The turn-left button exists only in the windowed layout, which is why this test starts
		// with fullscreen off; the touch lands 5 px inside its corner.
		float x = ScreenLayout.offsetX + ScreenLayout.turnLeftX + 5, y = ScreenLayout.offsetY + ScreenLayout.turnLeftY + 5;
		double start = game.cueController.getAimAngle();
		h.touch(MotionEvent.ACTION_DOWN, x, y);
		h.runUntil(() -> false, 500);
		double held = game.cueController.getAimAngle();
		// Half a second of holding must lower the angle by more than 2 degrees.
		assertTrue("turned to " + held, held < start - 2);
		h.touch(MotionEvent.ACTION_UP, x, y);
		// The first 200 ms after release let any pending turn step finish; the angle must then
		// stay exactly the same for another 300 ms.
		h.runUntil(() -> false, 200);
		double released = game.cueController.getAimAngle();
		h.runUntil(() -> false, 300);
		assertEquals(released, game.cueController.getAimAngle(), 0.0);
	}

	/** shoots straight down, away from the rack, and measures the cue ball's way */
	private static double pathOfShot(Harness h, double pull) {
		GameView game = h.game();
		Ball cueBall = game.cueController.getSelectedBall();
		game.cueController.setAimAngle(90);
		// The array holds the distance so far and the last position, so the lambda below can
		// update them.
		double[] path = { 0, cueBall.posX, cueBall.posY };
		h.pull(pull);
		// Waiting first for motion to start keeps the next wait from ending before the shot has
		// begun.
		h.runUntil(() -> BallThread.ballsMoving, 2000);
		h.runUntil(() -> {
			// Adding up the per-frame steps measures the whole path, bounces included, not just
			// the straight-line distance.
			path[0] += Math.hypot(cueBall.posX - path[1], cueBall.posY - path[2]);
			path[1] = cueBall.posX;
			path[2] = cueBall.posY;
			return !BallThread.ballsMoving && game.cueController.isVisible();
		}, 60000);
		assertNotEquals(0.0, path[0], 0.0);
		return path[0];
	}

	private static double[][] positions(List<Ball> balls) {
		double[][] result = new double[balls.size()][];
		for (int i = 0; i < result.length; i++)
			result[i] = new double[] { balls.get(i).posX, balls.get(i).posY };
		return result;
	}
}
