/*
 * Carries out one shot: it steps the cue pull every 20 ms until advancePull returns false, hides
 * the cue, resets pullOffset, then gives the selected ball its velocity, flags the balls as moving
 * and ends the turn. The aim angle first gets the break spread from addRandomSpread and then
 * adjustAim, which adds a fixed offset for a CPU player or, for a human, may pull the angle toward
 * the hard CPU's chosen shot when tolerances allow. Any throwable is logged and ends the run.
 */
package com.EvneNix.android.poolbilliard.physics;

import com.EvneNix.android.poolbilliard.GameView;
import com.EvneNix.android.poolbilliard.engine.TableOverlay;
import com.EvneNix.android.poolbilliard.utils.App;
import com.EvneNix.android.poolbilliard.utils.GameSettings;
import com.EvneNix.android.poolbilliard.utils.LogUtils;
import com.EvneNix.android.poolbilliard.utils.PausableThread;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;

import java.util.Random;

public class ShotThread extends PausableThread {
	private final int pullStepMillis = 20;

	private GameView game;
	private double speed = 0;
	/**
	 * Added to the aim only when the current player is cpuControlled.
	 */
	private double aimOffset = 0;

	public ShotThread(GameView gameView) {
		game = gameView;
		LogUtils.logDebug("CST", "CSThread created");
	}

	public ShotThread(GameView gameView, double speed, double aimOffset) {
		this(gameView);
		this.speed = speed;
		this.aimOffset = aimOffset;
	}

	@Override
	public void run() {
		try {
			// Has to run before the loop so that advancePull has its limit and step sizes.
			CueView.updatePowerLimits();

			while (game.cueController.advancePull())
				sleepOrWait(pullStepMillis);

			game.cueController.setVisible(false);

			CueView.clampPower(App.defaultRatio);
		
			// A speed of zero means the default shot speed is used.
			double ballSpeed = speed == 0 ? ScreenLayout.defaultShotSpeed
					: speed;
		
			double aimAngle = game.cueController.getAimAngle();
			Ball ball = game.cueController.getSelectedBall();
			ball.setVelocity(ballSpeed, adjustAim(addRandomSpread(aimAngle, ball)));
			BallThread.ballsMoving = true;
			game.endTurnFromCue();
									
		} catch (Throwable t) {
			LogUtils.logErrorThrowable("", "", t);
		}
	}

	/**
	 * On a CPU shot the preset aim offset is added, otherwise the
	 * aim may be corrected towards the hard CPU's shot.
	 */
	private double adjustAim(double suggestedAngle) {
		return game.currentPlayer.cpuControlled ? aimOffset + suggestedAngle
				: applyHardAim(suggestedAngle);
	}

	private double applyHardAim(double suggestedAngle) {
		// Reruns the ghost simulation and takes the ball the aim line is predicted to hit.
		Ball aimedBall = game.cueController.updateGhostBalls();

		if (aimedBall == null && GameSettings.hasAimingLines())
			return suggestedAngle;
		
		Player player = game.currentPlayer;
		CpuPlayer ai = new CpuPlayer(game, CpuPlayer.Difficulty.HARD, player);
		CpuPlayer.ShotCandidate hardShot = ai.chooseShot();
		if (hardShot == null)
			return suggestedAngle;

		// Without aiming lines, the predicted hit is assumed to be the hard shot's target.
		if (!GameSettings.hasAimingLines())
			aimedBall = hardShot.target;

		// correct aim
		if (hardShot.target != null
				&& aimedBall.number == hardShot.target.number) {

			// Nearly axis-aligned angles are left uncorrected.
			if (!isAxisAligned(suggestedAngle)) {
				final double tolAlpha = getPocketTolerance();

				// is suggestedAngle within the pocket tolerance?
				final boolean inPocket = Math.abs(ScreenLayout.screenAngleDiff(
						suggestedAngle, hardShot.aimAngle)) < tolAlpha;

				final boolean followRail;
				if (!GameSettings.hasAimingLines()) {
					followRail = true;
				} else {
					double travelAngle = Math.atan2(aimedBall.velocityY, aimedBall.velocityX)
							* (180.0 / Math.PI);
					if (isAxisAligned(travelAngle))
						return suggestedAngle;
					// Example: if the suggested and travel angles differ by 30°, the cut angle is
					// 150.
					double cutAngle = 180 - Math.abs(ScreenLayout.screenAngleDiff(
							suggestedAngle, travelAngle));
					final double tolGamma = getSideTolerance();
					followRail = Math.abs(ScreenLayout.screenAngleDiff(cutAngle,
							hardShot.correction)) < tolGamma;
				}

				if (inPocket && followRail) {
					double tolRandom = getAimTolerance();
					// Example: tolRandom 0.6 and a random draw of 0.5 give 0.8, so the aim moves
					// 80% of the way to the hard shot's angle.
					double factor = tolRandom
							+ ((1 - tolRandom) * Math.random());
					factor = Math.max(0, Math.min(1, factor));
					suggestedAngle += factor
							* ScreenLayout.screenAngleDiff(suggestedAngle,
									hardShot.aimAngle);
				}
			}
		}
		return suggestedAngle;
	}

	public static boolean isAxisAligned(double suggestedAngle) {
		// Folds the angle into 0 to 45 degrees from the nearest axis; for example, -93 becomes -3,
		// then 87, then 3, which is under 3.1, so the result is true.
		double deg = suggestedAngle % 90;
		if (deg < 0)
			deg = (90 + deg) % 90;
		if (deg > 45)
			deg = 90 - deg;
		return deg < 3.1;
	}

	/**
	 * A value from 0 to 1. Randomly add the angle delta to the aim angle
	 */
	private double getAimTolerance() {
		return game.isVsCpuEasy() ? GameSettings.randEasy
				: game.isVsCpuNormal() ? GameSettings.randMedium : GameSettings.randHard;
	}

	private double getPocketTolerance() {
		return (GameSettings.hasAimingLines() ?
				   GameSettings.tolAlpha : GameSettings.tolAlphaNoAim)
		   * (GameSettings.isRulesTwo() ? GameSettings.tolScalePool : 1);
	}

	private double getSideTolerance() {
		return GameSettings.isRulesZeroOrOne()? GameSettings.tolGamma : GameSettings.tolGamma * GameSettings.tolScalePool;
	}

	private double addRandomSpread(double defaultAngle, Ball ball) {
		// The spread is added only when the ball is exactly on the first dot point, the angle is
		// zero and player1 has taken no shot yet.
		boolean addSpread = ball.posX == TableOverlay.dotPoints[0][0];
		// The spread runs from -1.5 to 1.5 degrees, or -1 to 1 in fullscreen.
		if (defaultAngle == 0 && game.player1 != null && game.player1.shotCount == 0 && addSpread) {
			Random rng = new Random(System.currentTimeMillis());
			double spread = App.fullscreen ? 2 : 3;
			defaultAngle += (rng.nextDouble() - 0.5) * spread;
		}
		return defaultAngle;
	}
}
