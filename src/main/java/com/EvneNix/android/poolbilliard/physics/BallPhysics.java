package com.EvneNix.android.poolbilliard.physics;

import com.EvneNix.android.poolbilliard.utils.LogUtils;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;

import java.util.List;

/**
 * Static helpers for ball hit tests, trajectory prediction and elastic collision response.
 */
public class BallPhysics {

	public static boolean isPointInBall(double px, double py, Ball ball) {
		double dx = px - ball.posX;
		double dy = py - ball.posY;
		// Compares against the full diameter, so a point counts as inside when it lies within two
		// radii of the centre.
		return dx * dx + dy * dy < ScreenLayout.ballDiameterSq;
	}

	static Ball findBallAt(Ball source, double px, double py, List<Ball> balls) {
		Ball ball = null;
		for (Ball b : balls) {
			if ((source != b) && (isPointInBall(px, py, b))) {
				ball = b;
				break;
			}
		}
		return ball;
	}

	/**
	 * Solves |A + t·n − B| = diameter along A's unit direction n, giving the distance t at which A
	 * first touches B. A contact point that overlaps another ball or lies out of bounds is
	 * reported as invalid.
	 */
	private static CollisionHit predictBallCollision(Ball aball, Ball bball, boolean move, List<Ball> balls) {
		CollisionHit hit = new CollisionHit();
		double ax = aball.posX;
		double ay = aball.posY;
		double bx = bball.posX;
		double by = bball.posY;

		double dx = bx - ax;
		double dy = by - ay;

		double vx = aball.velocityX;
		double vy = aball.velocityY;
		double vel = vx * vx + vy * vy;
		vel = Math.sqrt(vel);
		if (vel < 0.0001D) {// ball is not moving
			hit.valid = false;
		} else {
			double ny = vy / vel;
			double nx = vx / vel;

			double a = dx * nx + dy * ny;

			double b = dx * dx + dy * dy - ScreenLayout.ballDiameterSq;

			double d = a * a - b;
			if (d < 0.0D)// trajectory doesn't touch the other ball
				hit.valid = false;
			else {
				double sq = Math.sqrt(d);
				// The smaller root is the first touch. Scaling by 0.999 stops just short of
				// contact so the balls do not overlap.
				double c = Math.min(a + sq, a - sq);
				c *= 0.999D;
				double x = nx * c + ax;
				double y = c * ny + ay;
				boolean collision = findBallAt(aball, x, y, balls) != null;
				boolean bordered = Ball.isOutOfBounds(x, y);
				if ((collision) || (bordered)) {
					hit.valid = false;
				} else {
					hit.distance = c;
					hit.hitX = x;
					hit.hitY = y;
					hit.valid = true;

					if (move)
						aball.setPosition(x, y);
				}
			}
		}

		return hit;
	}

	/**
	 * Finds the nearest ball the given ball would hit on its current trajectory,
	 * with the contact point lying between the ball and the target point.
	 * 
	 * @return the contact, or null when no such ball is found
	 */
	public static Ball.Contact findTargetContact(Ball ball, double tx, double ty, List<Ball> balls) {
		Ball targetBall = null;
		Ball.Contact contact = null;
		double bx = ball.posX;
		double by = ball.posY;
		CollisionHit targetCollision = null;
		// Start at infinity so the first valid hit always becomes the nearest.
		double distance = Double.POSITIVE_INFINITY;
		for (Ball aball : balls) {
			if (aball.equals(ball)) {
				//skipping oneself
				continue;
			}
			//there is no collision by default
			boolean collision = false;

			//trajectory of ball
			CollisionHit hit = predictBallCollision(ball, aball, false, balls);

			if (hit.valid) {
				double hx = hit.hitX;
				double hy = hit.hitY;
				// has collision

				boolean hitX = (hx <= tx && hx >= bx) || (hx <= bx && hx >= tx);
				// Both coordinates must lie between the ball and the target, that is, inside their
				// bounding box.
				boolean hitY = (hy <= ty && hy >= by) || (hy <= by && hy >= ty);

				//the contact point must lie within the box spanned by the ball and the target point
				collision = hitX && hitY;
			}

			if (collision) {
				if ((Math.abs(hit.distance) < Math.abs(distance)) && hit.valid && Math.abs(hit.distance) >= 0) {
					distance = hit.distance;
					targetCollision = hit;
					targetBall = aball;
				}
			}

		}
		if (targetBall != null) {
			contact = ball.new Contact();
			contact.ball = targetBall;
			contact.hitX = targetCollision.hitX;
			contact.hitY = targetCollision.hitY;
		}
		return contact;
	}

	/**
	 * Resolves the collision between two balls and links them as partners<br>
	 * 
	 * @return the collision force, or 0 when either ball is pocketed
	 */
	public static float resolveCollision(Ball ball1, Ball ball2) {
		float force = 0;
		if (!ball1.pocketed && !ball2.pocketed) {
			double vel1X = ball1.velocityX;
			double vel1Y = ball1.velocityY;
			double vel2X = ball2.velocityX;
			double vel2Y = ball2.velocityY;

			double lengthSquared = (ball1.posX - ball2.posX) * (ball1.posX - ball2.posX)
					+ (ball1.posY - ball2.posY) * (ball1.posY - ball2.posY);

			// Dot product of relative velocity and the centre offset. Dividing by the squared
			// distance gives the impulse along the line of centres for equal masses.
			double impact = (vel1X - vel2X) * (ball1.posX - ball2.posX) + (vel1Y - vel2Y)
					* (ball1.posY - ball2.posY);

			double factor = impact / lengthSquared;

			// Each result loses 1% of speed per collision.
			ball1.velocityX = ((vel1X - factor * (ball1.posX - ball2.posX)) * 0.99f);
			ball1.velocityY = ((vel1Y - factor * (ball1.posY - ball2.posY)) * 0.99f);
			ball2.velocityX = ((vel2X + factor * (ball1.posX - ball2.posX)) * 0.99f);
			ball2.velocityY = ((vel2Y + factor * (ball1.posY - ball2.posY)) * 0.99f);

			//cap speeds to the current speed limit
			if (!ball1.outlined && !ball2.outlined) {
				// Each component is compared with the limit in either direction.
				double speedLimit = ScreenLayout.speedLimit * 1.01;
				if (Math.abs(ball1.velocityX) > speedLimit || Math.abs(ball1.velocityY) > speedLimit) {
					double velZ = Math.sqrt(ball1.velocityX * ball1.velocityX + ball1.velocityY * ball1.velocityY);
					ball1.velocityX = ball1.velocityX / velZ * speedLimit;
					ball1.velocityY = ball1.velocityY / velZ * speedLimit;
				}
				if (Math.abs(ball2.velocityX) > speedLimit || Math.abs(ball2.velocityY) > speedLimit) {
					double velZ = Math.sqrt(ball2.velocityX * ball2.velocityX + ball2.velocityY * ball2.velocityY);
					ball2.velocityX = ball2.velocityX / velZ * speedLimit;
					ball2.velocityY = ball2.velocityY / velZ * speedLimit;
				}
			}

			// Centres closer than one diameter mean the balls overlap. Random jitter helps them
			// separate.
			if (lengthSquared < ScreenLayout.ballDiameterSq)
				reportDeadlock(ball1, ball2);

			// firstHitType records the type of the first ball hit, because it is only set while
			// partner is still null.
			if (ball1.partner == null) {
				ball1.firstHitType = ball2.ballType;
			}
			if (ball2.partner == null) {
				ball2.firstHitType = ball1.ballType;
			}
			ball1.partner = ball2;
			ball2.partner = ball1;

			// Impact speed divided by the ball diameter. It is positive when the balls approach,
			// and is used as the sound strength.
			force = (float) -(impact / (2.0D * Ball.radius));
		}
		return force;
	}

	private static void reportDeadlock(Ball ball1, Ball ball2) {
		jitterBall(ball1);
		jitterBall(ball2);
		LogUtils.logError("", "deadlock: " + ball1.number + " : " + ball2.number + "   tol:" + ball1.speedTolerance);
		LogUtils.logError("", ball1.toString() + "  " + ball2.toString());
	}

	private static void jitterBall(Ball ball) {
		// Multiplies each component by a random factor within ±speedTolerance/2. Doubling the
		// tolerance makes repeated overlaps shake harder.
		ball.velocityX *= (Math.random() - 0.5D) * ball.speedTolerance + 1.0D;
		ball.velocityY *= (Math.random() - 0.5D) * ball.speedTolerance + 1.0D;
		ball.speedTolerance *= 2.0D;
	}

	private static class CollisionHit {
		public boolean valid;
		double distance;
		double hitX;
		double hitY;
	}
}
