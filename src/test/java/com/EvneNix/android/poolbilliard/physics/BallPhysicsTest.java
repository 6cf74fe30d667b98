/*
 * Tests how single balls move on the table GameActivity laid out, without frames or threads. Balls
 * are built directly and stepped by calling move() in loops. The tests cover travel that does not
 * depend on frame time, rebound from a cushion, capture by a corner pocket and the top middle
 * pocket, and speed passed on in a full hit. Every ball shares one list so that collisions between
 * them can be found.
 */
package com.EvneNix.android.poolbilliard.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.EvneNix.android.poolbilliard.GameView;
import com.EvneNix.android.poolbilliard.Harness;
import com.EvneNix.android.poolbilliard.engine.TableOverlay;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** The motion rules the shots rest on, on the table GameActivity lays out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BallPhysicsTest {
	private Harness h;
	/**
	 * Every test ball points at this same list, so the balls can find each other when they
	 * collide.
	 */
	private ArrayList<Ball> balls = new ArrayList<Ball>();

	@Before
	public void setUp() {
		h = Harness.start(true, 0);
	}

	private Ball ball(double x, double y, double vx, double vy) {
		// Each ball uses sprite 1 and is numbered by its place in the list, counting from 1.
		Ball ball = new Ball(h.game(), h.game().ballSprites[1], vx, vy, new double[] { x, y }, balls.size() + 1);
		ball.outlined = true;
		ball.balls = balls;
		balls.add(ball);
		return ball;
	}

	/**
	 * The balls are stepped in turn, 300 times each, so they move together.
	 */
	private static void run(Ball... moving) {
		for (int i = 0; i < 300; i++)
			for (Ball ball : moving)
				ball.move();
	}

	@Test
	public void aBallRollsAsFarAtAnyFrameTime() {
		double[] distances = new double[2];
		// 14 ms last, the frame time that the physics start from
		for (int i = 0; i < 2; i++) {
			// Integer division gives 28 ms and then 14 ms, and updateSizes is called after each
			// change so that Ball picks up the new frame time.
			GameView.averageFrameTime = 28 / (i + 1);
			Ball.updateSizes();
			balls.clear();
			double x = TableOverlay.left + Ball.diameter;
			Ball ball = ball(x, TableOverlay.top + TableOverlay.innerHeight / 2, 40, 0);
			// The ball moves until it stops, up to 1000 steps.
			for (int frames = 0; frames < 1000 && !ball.isStopped(); frames++)
				ball.move();
			distances[i] = ball.posX - x;
		}
		// The two distances must agree within 5% of the one at 14 ms.
		assertEquals(distances[1], distances[0], distances[1] * 0.05);
	}

	@Test
	public void cushionSendsTheBallBackSlower() {
		double y = TableOverlay.top + TableOverlay.innerHeight / 2;
		// The ball starts three diameters from the left cushion, moving left at 200.
		Ball ball = ball(TableOverlay.left + Ball.diameter * 3, y, -200, 0);
		// Stepping ends as soon as velocityX turns positive, or after 100 steps.
		for (int i = 0; i < 100 && ball.velocityX < 0; i++)
			ball.move();
		assertTrue(ball.velocityX > 0);
		// The rebound speed may not exceed 200 times restitution, plus a tiny epsilon for
		// rounding.
		assertTrue(ball.velocityX < 200 * ScreenLayout.restitution + 1e-9);
		assertTrue(ball.posX >= TableOverlay.left);
		assertEquals(y, ball.posY, 1e-9);
		assertFalse(ball.pocketed);
	}

	@Test
	public void pocketsTakeBallsRunningIntoThem() {
		Ball corner = ball(TableOverlay.left + Ball.diameter * 3, TableOverlay.top + Ball.diameter * 3, -150, -150);
		double[] mid = TableOverlay.topMidPocket;
		// Subtracting the radius lines the ball's centre up with the pocket's x, since posX is the
		// ball's left edge.
		Ball middle = ball(mid[0] - Ball.radius, TableOverlay.top + Ball.diameter * 4, 0, -150);
		run(corner, middle);
		assertTrue(corner.pocketed);
		// holeIndex indexes railPolygon, and the corner ball must have gone into the pocket at
		// entry 0.
		assertSame(TableOverlay.railPolygon[corner.holeIndex], TableOverlay.railPolygon[0]);
		assertTrue(middle.pocketed);
		assertSame(TableOverlay.topMidPocket, TableOverlay.railPolygon[middle.holeIndex]);
	}

	@Test
	public void fullHitPassesTheSpeedOn() {
		double y = TableOverlay.top + TableOverlay.innerHeight / 2;
		Ball cue = ball(TableOverlay.left + Ball.diameter * 3, y, 100, 0);
		Ball target = ball(TableOverlay.left + Ball.diameter * 6, y, 0, 0);
		// Stepping goes on until the target starts moving, for up to 100 steps.
		for (int i = 0; i < 100 && target.isStopped(); i++) {
			cue.move();
			target.move();
		}
		assertSame(target, cue.partner);
		assertSame(cue, target.partner);
		// After a straight full hit the cue ball almost stops, below 5, and the target takes 80 to
		// 100 of the 100 speed, with no sideways speed.
		assertTrue(Math.abs(cue.velocityX) < 5);
		assertTrue(target.velocityX > 80 && target.velocityX < 100);
		assertEquals(0, target.velocityY, 1e-6);
	}
}
