package com.EvneNix.android.poolbilliard.physics;

import com.EvneNix.android.poolbilliard.GameView;
import com.EvneNix.android.poolbilliard.engine.TableOverlay;
import com.EvneNix.android.poolbilliard.utils.GameSettings;
import com.EvneNix.android.poolbilliard.utils.LogUtils;
import com.EvneNix.android.poolbilliard.utils.PausableThread;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;

import java.util.ArrayList;
import java.util.Random;

/**
 * The CPU opponent: on each of its turns it picks a legal ball and a pocket with a clear path,
 * turns the cue to it and strikes. Easier levels let the aim stray more.
 */
public class CpuPlayer {

	public enum Difficulty { EASY, NORMAL, HARD, UNKNOWN }

	/** a pot: the ball, the aim (CueView degrees) and 180 minus the cut angle */
	public static class ShotCandidate {
		public Ball target;
		public double aimAngle;
		public double correction;
		double[] pocket;
	}

	/** set once the game is over: no turn is left to play */
	public boolean finished = false;

	private static final double maxCut = 75.0;
	private GameView game;
	private Difficulty difficulty;
	private Player player;
	private ArrayList<Ball> balls;
	private Random random = new Random();

	public CpuPlayer(GameView game, Difficulty difficulty, Player player) {
		this.game = game;
		this.difficulty = difficulty;
		this.player = player;
		this.balls = game.balls;
	}

	public void setDifficulty(Difficulty difficulty) {
		this.difficulty = difficulty;
	}

	public void setBalls(ArrayList<Ball> balls) {
		this.balls = balls;
	}

	public Runnable getRunnable() {
		return turn;
	}

	private Runnable turn = new Runnable() {
		@Override
		public void run() {
			try {
				// The runnable must run on a PausableThread; on any other thread the cast throws
				// and the failure is only logged below.
				playTurn((PausableThread) Thread.currentThread());
			} catch (Throwable t) {
				// Any failure ends the turn without a shot.
				LogUtils.logErrorThrowable("CpuPlayer", "", t);
			}
		}
	};

	private void playTurn(PausableThread thread) {
		if (BallThread.gameOver) {
			finished = true;
			return;
		}
		// The half-second pause comes before aiming. A false return means no shot this turn.
		if (!thread.sleepOrWait(500))
			return;
		CueView cue = game.cueController;
		ShotCandidate shot = chooseShot();
		double aim, speed;
		if (shot != null) {
			aim = shot.aimAngle;
			speed = potSpeed(shot);
		} else {
			// No pot: hit the nearest legal ball full, firmly.
			Ball target = nearestLegalBall(cue.getSelectedBall());
			// With no legal ball left, the cue keeps its current aim.
			aim = target == null ? cue.getAimAngle() : angleTo(cue.getSelectedBall(), target);
			speed = ScreenLayout.speedLimit * 0.5;
		}
		// Turn the cue where the player can see it.
		int steps = 30;
		// screenAngleDiff takes the shorter way round: from 170 to -170 the cue turns +20 degrees,
		// not -340.
		double start = cue.getAimAngle(), turnBy = ScreenLayout.screenAngleDiff(start, aim);
		for (int i = 1; i <= steps; i++) {
			cue.setAimAngle(start + turnBy * i / steps);
			game.postInvalidate();
			if (!thread.sleepOrWait(20))
				return;
		}
		// The game may have ended during the waits, so gameOver is checked again before striking.
		if (!thread.sleepOrWait(300) || BallThread.gameOver)
			return;
		// The aim error is normal with aimSpread as its standard deviation; on EASY about two
		// shots in three stray less than 4 degrees.
		game.startCueStrikeCpu(speed, random.nextGaussian() * aimSpread());
	}

	/** the standard deviation of the aim, in degrees */
	private double aimSpread() {
		switch (difficulty) {
			case EASY:
				return 4.0;
			case NORMAL:
				return 1.8;
			default:
				return 0.4;
		}
	}

	/**
	 * The speed that carries the cue ball to the contact and the target on to the pocket, with a
	 * margin: a ball at speed v rolls v * timeStep / (1 - damping) before it stops.
	 */
	private double potSpeed(ShotCandidate shot) {
		Ball cueBall = game.cueController.getSelectedBall();
		double[] pocket = shot.pocket;
		// This is the sum of the series of steps shrinking by damping. For instance, with a
		// timeStep of 1 and damping of 0.98 a ball rolls 50 times its speed.
		double reach = Ball.timeStep / (1.0 - Ball.damping);
		double toTarget = Math.hypot(shot.target.posX - cueBall.posX, shot.target.posY - cueBall.posY);
		// posX and posY are corners, so a radius is added to measure from the target's centre to
		// the pocket.
		double toPocket = Math.hypot(pocket[0] - shot.target.posX - Ball.radius, pocket[1] - shot.target.posY - Ball.radius);
		double cut = Math.toRadians(180.0 - shot.correction);
		// The target is given 1.6 times the speed that would just reach the pocket. A cut passes
		// on only a cosine share, which is floored at 0.3 so that cuts near 75 degrees (cos about
		// 0.26) stay finite.
		double atContact = (toPocket / reach) * 1.6 / Math.max(Math.cos(cut), 0.3);
		// The speed adds what the cue ball needs to reach the contact plus a tenth of the limit,
		// and is capped at the limit.
		double speed = atContact + toTarget / reach + ScreenLayout.speedLimit * 0.1;
		return Math.min(speed, ScreenLayout.speedLimit);
	}

	/**
	 * The best pot for the player from the cue ball where it lies: a legal ball, a pocket, a clear
	 * way for both balls and a cut under maxCut. The shortest and straightest wins.
	 */
	public ShotCandidate chooseShot() {
		Ball cueBall = game.cueController.getSelectedBall();
		ShotCandidate best = null;
		double bestScore = Double.MAX_VALUE;
		double r = Ball.radius, d = Ball.diameter;
		// posX and posY are the top-left corners; adding a radius gives the centres.
		double cx = cueBall.posX + r, cy = cueBall.posY + r;
		for (Ball ball : balls) {
			if (ball == cueBall || ball.pocketed || !isLegal(ball))
				continue;
			double bx = ball.posX + r, by = ball.posY + r;
			for (double[] pocket : TableOverlay.railPolygon) {
				double px = pocket[0] - bx, py = pocket[1] - by;
				double toPocket = Math.hypot(px, py);
				// This gives the unit direction from the target's centre to the pocket.
				px /= toPocket;
				py /= toPocket;
				// Middle pockets only take a ball that comes at them steeply.
				boolean middle = pocket == TableOverlay.topMidPocket || pocket == TableOverlay.bottomMidPocket;
				if (middle && Math.abs(py) < 0.5)
					continue;
				// the cue ball's centre at the contact
				double gx = bx - px * d, gy = by - py * d;
				// Contact points the cue ball can't reach inside the cushions are skipped.
				if (gx < TableOverlay.left + r || gx > TableOverlay.right - r || gy < TableOverlay.top + r
						|| gy > TableOverlay.bottom - r)
					continue;
				double aim = Math.toDegrees(Math.atan2(gy - cy, gx - cx));
				// The cut is the angle between the cue ball's path and the target's path to the
				// pocket; 0 is a full-ball hit.
				double cut = Math.abs(ScreenLayout.screenAngleDiff(aim, Math.toDegrees(Math.atan2(py, px))));
				// Both paths must be free of other balls: cue ball to contact, and target to
				// pocket.
				if (cut > maxCut || !isClear(cx, cy, gx, gy, cueBall, ball) || !isClear(bx, by, pocket[0], pocket[1], cueBall, ball))
					continue;
				double toTarget = Math.hypot(gx - cx, gy - cy);
				// Each degree of cut costs 0.3 diameters, so a 30-degree cut counts as 9 extra
				// diameters of travel.
				double score = toTarget + toPocket + cut * d * 0.3;
				if (score < bestScore) {
					bestScore = score;
					best = new ShotCandidate();
					best.target = ball;
					best.aimAngle = aim;
					// Stored as 180 minus the cut; potSpeed turns it back into the cut.
					best.correction = 180.0 - cut;
					best.pocket = pocket;
				}
			}
		}
		return best;
	}

	/**
	 * Under pool the player's suit, or before suits any ball but the black, and the black once the
	 * suit is cleared; under the pyramids any ball.
	 */
	private boolean isLegal(Ball ball) {
		if (!GameSettings.isRulesTwo())
			return true;
		if (!player.isColorAssigned())
			return !ball.isBlack;
		if (player.isOut())
			return ball.isBlack;
		return ball.ballType == player.colorKey;
	}

	/** whether a ball's centre can go from (x1, y1) to (x2, y2) without touching another ball */
	private boolean isClear(double x1, double y1, double x2, double y2, Ball cueBall, Ball target) {
		double dx = x2 - x1, dy = y2 - y1, len2 = dx * dx + dy * dy;
		for (Ball ball : balls) {
			if (ball == cueBall || ball == target || ball.pocketed)
				continue;
			double bx = ball.posX + Ball.radius, by = ball.posY + Ball.radius;
			// t is the nearest point of the segment to the ball, clamped to its ends; a
			// zero-length path tests the start point.
			double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((bx - x1) * dx + (by - y1) * dy) / len2));
			double ex = x1 + t * dx - bx, ey = y1 + t * dy - by;
			// Centres closer than two radii mean contact; 4 r squared is (2r) squared.
			if (ex * ex + ey * ey < Ball.radiusSquared * 4)
				return false;
		}
		return true;
	}

	private Ball nearestLegalBall(Ball cueBall) {
		Ball nearest = null;
		double min = Double.MAX_VALUE;
		for (Ball ball : balls) {
			if (ball == cueBall || ball.pocketed || !isLegal(ball))
				continue;
			double dist = Math.hypot(ball.posX - cueBall.posX, ball.posY - cueBall.posY);
			if (dist < min) {
				min = dist;
				nearest = ball;
			}
		}
		return nearest;
	}

	private static double angleTo(Ball from, Ball to) {
		return Math.toDegrees(Math.atan2(to.posY - from.posY, to.posX - from.posX));
	}
}
