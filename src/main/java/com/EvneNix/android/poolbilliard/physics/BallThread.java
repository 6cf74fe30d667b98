/*
 * Runs the ball simulation on its own thread: each pass moves every active ball, drops pocketed
 * ones from the active list, then blocks until the view reports a drawn frame. When the view's
 * touchDisabled flag marks a shot, the pass first resolves the selected ball's hit on its partner
 * and spreads that ball's lost energy over the other balls using fixed per-slot tables. Once all
 * balls stop and the cue is hidden, it refreshes the ball list and may end the turn; with one or
 * no active ball left it ends the game.
 */
package com.EvneNix.android.poolbilliard.physics;

import com.EvneNix.android.poolbilliard.GameActivity;
import com.EvneNix.android.poolbilliard.GameView;
import com.EvneNix.android.poolbilliard.engine.CueRenderer;
import com.EvneNix.android.poolbilliard.utils.GameSettings;
import com.EvneNix.android.poolbilliard.utils.LogUtils;
import com.EvneNix.android.poolbilliard.utils.PausableThread;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;
import com.EvneNix.android.poolbilliard.utils.SoundManager;

import java.util.ArrayList;

public class BallThread extends PausableThread {
	ArrayList<Ball> activeBalls;
	ArrayList<Ball> pocketedBalls = new ArrayList<Ball>();

	/**
	 * Maps a position in activeBalls to a row of shotTable; in each row the first value is used as
	 * an angle and the second scales the power.
	 */
	public static final int[] ballNumbers;
	private static final double[][] shotTable;
	private static final int[] cushionIndexes;
	private static final int[] sideIndexes;

	public static boolean ballsMoving = false;
	public static boolean gameOver = false;

	/**
	 * Stays true across passes until the balls stop, so the ball list is refreshed only once per
	 * settled shot.
	 */
	private boolean ballsRemoved = false;

	private GameView game;

	private GameActivity activity;

	static {
		ballNumbers = new int[] { 0, 1, 11, 15, 13, 12, 14, 2, 3, 4, 6, 7, 10, 8, 9, 5 };
		shotTable = new double[][] { { 0.0, 1.78 }, { 0.0, 1.2 }, { -40.1, 1.57 },
				{ 40.1, 1.57 }, { -43.8, 1.42 }, { 0.0, 0.12 },
				{ 43.8, 1.42 }, { -82.1, 1.31 }, { -161.8, 0.25 },
				{ 161.8, 0.25 }, { 82.1, 1.31 }, { -150.0, 5.6 },
				{ -178.2, 2.56 }, { 180.0, 2.63 }, { 178.2, 2.56 },
				{ 150.0, 5.6 } };

		// The two slot sets are disjoint; slots in neither set get a factor of 1.
		cushionIndexes = new int[] { 3, 6, 9, 10, 14, 15 };
		sideIndexes = new int[] { 2, 4, 7, 8, 11, 12 };
	}

	public BallThread(GameView game, GameActivity activity) {
		this.game = game;
		this.activity = activity;
		refreshActiveBalls();
	}

	public void refreshActiveBalls() {
		if (game == null || game.balls == null || game.balls.size() <= 0)
			return;
		activeBalls = new ArrayList<Ball>();
		for (Ball ball : game.balls) {
			// Ghost balls stay active even when spotted; other spotted balls are left out.
			if (ball != null && (ball.ghost || !ball.spotted))
				activeBalls.add(ball);
		}
		for (Ball ball : activeBalls) {
			// Every active ball shares this same list instance.
			ball.balls = activeBalls;
		}
	}

	private void updateBall(Ball ball) {
		if (ball.pocketed && !ball.spotted) {
			ball.placeAtPocket();
			// A pocketed ghost ball stays active only when the settings allow a shot with it.
			if (!ball.ghost || !GameSettings.allowsShot(ball))
				pocketedBalls.add(ball);
			if (!ball.animating)
				ball.buildTrail(ball.posX, ball.posY);
		}
	}

	@Override
	public void run() {
		while (running) {
			try {
				pocketedBalls.clear();
				Ball.updateSizes();
				if (game.touchDisabled) {
					applyShot();
					// Cleared right after applyShot so each flagged shot is applied once.
					game.touchDisabled = false;
				}
				for (Ball ball : activeBalls) {
					ball.move();
					updateBall(ball);
				}
				if (pocketedBalls.size() > 0) {
					activeBalls.removeAll(pocketedBalls);
					ballsRemoved = true;
				}
				// The static gameOver flag keeps endGame from being called twice; the speed limit
				// is refreshed before the game ends.
				if ((activeBalls.size() <= 1) && (!gameOver)) {
					gameOver = true;
					running = false;
					refreshPhysicsTolerance();
					game.endGame();
					return;
				}
				boolean moving = false;
				for (Ball ball : activeBalls) {
					if (!ball.isStopped()) {
						moving = true;
						break;
					}
				}
				ballsMoving = moving;
				if (!moving) {
					if (ballsRemoved) {
						onBallsPocketed();
					}
					if (isCueStopped()) {
						maybeEndTurn();
					}
				}
				// Clearing the flag and then waiting ties the simulation to one step per drawn
				// frame.
				game.drewFrame = false;
				waitUntilReady();
			} catch (Throwable t) {
				// An interrupted wait is ignored and the loop continues while running is true.
				if ((t != null) && (!(t instanceof InterruptedException)))
					LogUtils.logErrorThrowable("BallThread", "", t);
			}
		}
	}

	private void waitUntilReady() throws InterruptedException {
		synchronized (this) {
			while (!game.drewFrame)
				wait();
		}
	}

	private void applyShot() {
		Ball ball = game.cueController.getSelectedBall();
		Ball ballHit = ball.partner;
		// Squared speed before the collision; after the subtraction below it holds the squared
		// speed the selected ball lost.
		double mag2 = ball.velocityX * ball.velocityX + ball.velocityY * ball.velocityY;
		double mag = Math.sqrt(ball.velocityX * ball.velocityX + ball.velocityY * ball.velocityY);
		SoundManager.playBallCollision(BallPhysics.resolveCollision(ball, ballHit));
		mag2 -= ball.velocityX * ball.velocityX + ball.velocityY * ball.velocityY;
		// Direction from the selected ball to its partner in degrees, from atan2, so between -180
		// and 180.
		double angle = Math.atan2(ballHit.posY - ball.posY, ballHit.posX - ball.posX) * 180.0D / Math.PI;
		double dampingLeft = dampingFactor(angle, -30.0D);
		double dampingRight = dampingFactor(angle, 30.0D);
		int ballCount = Math.min(ballNumbers.length, activeBalls.size());
		// Positions 0 and 1 are skipped, and the count is capped at the 16 table entries.
		for (int i = 2; i < ballCount; i++) {
			Ball ball2 = activeBalls.get(i);
			int rackSlot = ballNumbers[i];
			double mag2Factor = selectFactor(dampingRight, dampingLeft, rackSlot);
			double power = mag2Factor * (shotTable[rackSlot][1] * mag * 0.1D);
			double angleDegrees = shotTable[rackSlot][0];
			// Turns the table angle by 180 degrees: -40.1 becomes 139.9, 161.8 becomes -18.2.
			if (angleDegrees < 0.0D)
				angleDegrees += 180.0D;
			else
				angleDegrees += -180.0D;
			ball2.setVelocity(power, angleDegrees);
		}
		normalizeEnergy(mag2, ball);
	}

	private void normalizeEnergy(double energyLoss, Ball ball) {
		double mag2 = 0.0D;
		for (Ball otherBall : activeBalls) {
			if (otherBall != ball)
				mag2 += otherBall.velocityX * otherBall.velocityX + otherBall.velocityY * otherBall.velocityY;
		}
		// Scales the other balls so their summed squared speed equals the energy lost: total 8 and
		// loss 2 give a factor of 0.5, and 8 times 0.25 is 2.
		double mag2Factor = Math.sqrt(mag2 / energyLoss);
		mag2Factor = 1.0D / mag2Factor;
		for (Ball otherBall : activeBalls) {
			if (otherBall != ball) {
				otherBall.velocityX *= mag2Factor;
				otherBall.velocityY *= mag2Factor;
			}
		}
	}

	private double selectFactor(double shotFactor, double sideFactor, int rackSlot) {
		double factor = 1.0D;
		if (contains(cushionIndexes, rackSlot))
			factor = shotFactor;
		else if (contains(sideIndexes, rackSlot))
			factor = sideFactor;
		return factor;
	}

	private boolean contains(int[] table, int value) {
		boolean result = false;
		for (int i = 0; i < table.length; i++) {
			if (table[i] == value) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Peaks at 2 when angle equals -direction; angle 0 with direction 30 gives x = 2.5, x cubed
	 * 15.625, and 2 / 1.9375 ≈ 1.03.
	 */
	private double dampingFactor(double angle, double direction) {
		double x = (angle + direction) / 12.0D;
		return 2.0D / (0.06D * Math.abs(Math.pow(x, 3.0D)) + 1.0D);
	}

	private void maybeEndTurn() {
		boolean anyPending = hasPendingBalls();
		if (!anyPending)
			endTurn();
	}

	private boolean hasPendingBalls() {
		// Fewer active than total balls means some were pocketed this turn, so the turn is not
		// ended here.
		boolean anyPending = game.balls.size() > activeBalls.size();
		if (!anyPending) {
			anyPending = anyBallInPocket();
		}
		return anyPending;
	}

	private boolean anyBallInPocket() {
		boolean anyPending = false;
		for (Ball ball : activeBalls) {
			if (ball.animating) {
				anyPending = true;
				break;
			}
		}
		return anyPending;
	}

	public boolean isCueStopped() {
		// The cue counts as stopped once its controller is no longer visible.
		return !game.cueController.isVisible();
	}

	private void endTurn() {
		LogUtils.logVerbose("BallThread", "endTurn");
		refreshPhysicsTolerance();
		Ball cueBall = findCueBall();
		game.isCueBallValid(cueBall);
		game.updateTurn();
	}

	private Ball findCueBall() {
		// The first ghost ball in the list, or null if none is active.
		Ball cueBall = null;
		for (Ball ball : activeBalls) {
			if (ball.ghost) {
				cueBall = ball;
				break;
			}
		}
		return cueBall;
	}

	private void onBallsPocketed() {
		activity.refreshBallList();
		ballsRemoved = false;
	}

	/**
	 * Refreshes the speed limit
	 * 
	 * @see {@link ScreenLayout#speedLimit}
	 * @see {@link CueRenderer#computeSpeedLimit()}
	 */
	private void refreshPhysicsTolerance() {
		ScreenLayout.speedLimit = CueRenderer.computeSpeedLimit();
	}

}
