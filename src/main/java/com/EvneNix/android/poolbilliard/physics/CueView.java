/*
 * Draws the cue bitmap behind the selected ball, rotated by aimAngle and pulled back by a static
 * pullOffset, and can also draw aiming lines predicted by moving copies of every ball. Touch
 * handlers change aimAngle directly (aimAt, aimIfTouched) or by smoothed drag deltas (rotateAim),
 * and each change sets dirty so the next drawAim rebuilds the copies. Power state is static and
 * shared: updatePowerLimits must run before advancePull steps so that the limit and step sizes
 * exist, and clampPower resets pullOffset.
 */
package com.EvneNix.android.poolbilliard.physics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.EvneNix.android.poolbilliard.GameView;
import com.EvneNix.android.poolbilliard.R;
import com.EvneNix.android.poolbilliard.utils.App;
import com.EvneNix.android.poolbilliard.utils.BitmapUtils;
import com.EvneNix.android.poolbilliard.utils.GameSettings;
import com.EvneNix.android.poolbilliard.utils.LogUtils;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;

import java.util.ArrayList;

public class CueView {
	// draw pull variable
	private static double pullOffset;
	private static double pullStep;
	private static double pushStep;
	private static double pullLimit;
	/**
	 * Signed step added by each advancePull call; it starts at +pullStep and becomes -pushStep
	 * once the limit is reached.
	 */
	private static double pullDelta;

	// normal cue stroke and color
	private static int cueColor = 0xFFCB00;
	private static final float cueStroke = BitmapUtils
			.dpToPixelsFloat(1.8f);
	public static Paint linePaint = new Paint();
	public static Paint shadowPaint;

	private Bitmap cueBitmap;
	private double cueX;
	private double cueY;
	private double cueEndX;
	private double rotateY;
	private double cueBmpWidth;
	private double cueBmpHeight;
	private Ball selectedBall;

	private double aimAngle = 0f;
	/**
	 * Set by every aim, selection or visibility change; drawAim clears it and rebuilds the ghost
	 * balls only when it is set.
	 */
	public boolean dirty = true;

	private static final double cueRadius = (BitmapUtils
			.dpToPx(5f));
	/**
	 * Kept squared so that aimIfTouched can compare squared distances without a square root.
	 */
	private static final double cueRadiusSq = (cueRadius) * (cueRadius);
	/**
	 * Compared against a squared distance, so the touch radius is about 0.89 ball diameters, the
	 * square root of 0.8.
	 */
	private static final double touchDistance = .8
			* ScreenLayout.ballDiameterSq;

	private boolean visible = true;
	/**
	 * Damps rotation while the predicted line hits another ball, allowing finer aim.
	 */
	private static final double spinFactor = BitmapUtils
			.isSmallScreen() ? 0.4 : 0.5;
	private boolean clockwise = true;
	private double touchStartX;
	private double touchStartY;

	private ArrayList<Ball> balls;
	private double dragStartAngle;
	/**
	 * Last five rotation deltas, newest first; its zeros mean the first drag step is averaged down
	 * to one fifth.
	 */
	private double[] angleHistory = new double[5];
	/**
	 * Copies used only for aim prediction; updateGhostBalls points each copy's balls list here, so
	 * the simulated move sees only copies.
	 */
	private ArrayList<Ball> ghostBalls;

	private GameView game;
	/**
	 * Ghost copy of the selected ball, which stays null until the first updateGhostBalls call.
	 */
	private Ball cueBall;

	static {
		// Runs when the class loads, so App.getAppContext() must already be available by then.
		cueColor = ContextCompat.getColor(App.getAppContext(),
				R.color.player_white);
		
		linePaint.setColor(cueColor);
		linePaint.setAlpha(240);
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeWidth(cueStroke);

		shadowPaint = new Paint(linePaint);
		shadowPaint.setStrokeWidth(cueStroke * 3);
		shadowPaint.setColor(0xFF000000);
	}

	public CueView(GameView game, Bitmap cue) {
		this.game = game;
		this.cueBitmap = cue;
		this.balls = game.balls;
		// Assumes game.balls is non-empty; the first ball starts as the selected one.
		this.selectedBall = balls.get(0);
		this.ghostBalls = new ArrayList<Ball>();
		cueBmpWidth = cue.getWidth();
		cueBmpHeight = cue.getHeight();
		initPower();
	}

	/**
	 * Chooses the first ball in list order that is not pocketed, spotted, black, animating or
	 * outlined, then moves the ghost flag from the old selection to it; if none qualifies, returns
	 * to the menu.
	 */
	public void selectAvailableBall() {
		Ball selectBall = null;
		for (Ball ball : balls)
			if (!ball.pocketed && !ball.spotted && !ball.isBlack
					&& !ball.animating && !ball.outlined) {
				selectBall = ball;
				break;
			}

		if (selectBall != null) {
			selectedBall.ghost = false;
			this.selectedBall = selectBall;
			selectedBall.ghost = true;
			dirty = true;
		} else {
			LogUtils.logError("", "can't reset");
			game.returnToMenu();
		}
	}


	public void selectBall(Ball ball)
	{
		if (selectedBall != null) {
			selectedBall.ghost = false;
			selectedBall.alpha = 255;
		}
		
		ball.ghost = true;
		selectedBall = ball;
		dirty = true;
	}
	
	public Ball getSelectedBall() {
		return selectedBall;
	}

	private void initPower() {
		if(App.fullscreen) clampPower(0.05);
		else  clampPower(App.defaultRatio);
	}

	/**
	 * Clamps the power ratio to its minimum, scales it and resets the pull offset.
	 */
	public static double clampPower(double d) {
		// Example: in fullscreen, d = 0.02 is raised to 0.05 and scaled to 0.5; otherwise d = 0.1
		// is raised to 0.25 and left unscaled.
		if(App.fullscreen) {
			if(d < 0.05) d = 0.05;
			d *= 10;
		}	
		else{
			if(d < 0.25) d = 0.25;
		}
		pullOffset = d * ScreenLayout.pullScale;
		return d;
	}

	public static void updatePowerLimits() {
		double d = clampPower(App.defaultRatio);
			
		// A larger ratio gives a longer and faster pull; pullDelta is reset to a positive value so
		// the next advancePull draws the cue back first.
		pullLimit = d * ScreenLayout.pullLimit;
		pullStep = d * ScreenLayout.pullStep;
		pushStep = d * ScreenLayout.pushStep;
				
		pullDelta = pullStep;
	}
	
	/**
	 * Moves the cue one step; the cue is drawn back until the limit is
	 * reached, then pushed towards the ball. Returns false once it arrives.
	 */
	public boolean advancePull() {
		// In fullscreen the cue never draws back and instead pushes in from the offset that
		// clampPower set.
		if (pullOffset >= pullLimit || App.fullscreen)
			pullDelta = -pushStep;
		pullOffset += pullDelta;
			
		if (pullOffset < 0) {
			pullOffset = 0;
			return false;
		}	
		
		return true;
	}

	public void draw(Canvas c, Paint drawAlphaPaint) {
		if (!visible) return;
	
		// The pivot (cueEndX, rotateY) is in bitmap coordinates; after translation by (cueX, cueY)
		// it lands at posX + radius, posY + radius, so the cue turns about the ball centre.
		cueEndX = cueBmpWidth + pullOffset + Ball.radius;
		rotateY = cueBmpHeight / 2;
		cueX = selectedBall.posX - cueBmpWidth - pullOffset;
		cueY = selectedBall.posY + Ball.radius - (cueBmpHeight / 2);
		
		Matrix bitmapMatrix = new Matrix();
		bitmapMatrix.setTranslate((float) cueX + ScreenLayout.offsetX,
				(float) cueY + ScreenLayout.offsetY);
		Matrix rotateMatrix = new Matrix();
		rotateMatrix.setRotate((float) aimAngle, (float) cueEndX,
				(float) rotateY);
		Matrix mat = new Matrix();
		// setConcat(a, b) applies b first, so the bitmap is rotated about the pivot and then
		// translated onto the table.
		mat.setConcat(bitmapMatrix, rotateMatrix);
		c.drawBitmap(cueBitmap, mat, drawAlphaPaint);

		if (GameSettings.hasAimingLines())
			drawAim(c);

		// The paint comes from the caller, so its alpha is restored here.
		drawAlphaPaint.setAlpha(255);
	}

	private void drawAim(Canvas c) {
		if (dirty) {
			dirty = false;
			updateGhostBalls();
		}
		int color = game.currentPlayer == null ? 0xFFFFFFFF
				: game.currentPlayer.displayColor;
		linePaint.setColor(color);
		drawAimLines(c, linePaint);
	}

	private void drawAimLines(Canvas c, Paint linePaint) {
		drawCueLine(c, linePaint);

		cueBall.drawBall(c, linePaint);

		Ball target = cueBall.partner;
		if (target != null) {
			target.drawDirection(c, linePaint);
		}
		cueBall.drawDirection(c, linePaint);
	}

	public Ball updateGhostBalls() {
		// Removing the list from itself empties it before the rebuild.
		ghostBalls.removeAll(ghostBalls);
		
		for (Ball ball : balls) {
			Ball copy = new Ball(ball);
			copy.outlined = true;
			ghostBalls.add(copy);
		}

		for (Ball ball : ghostBalls) {
			ball.balls = ghostBalls;
			// The ghost flag on a copy marks the selected ball's copy as the one to simulate.
			if (ball.ghost) {
				cueBall = ball;
			}
		}

		// Falls back to the first copy when no copy is flagged ghost, rather than keeping a copy
		// from an earlier refresh.
		if (cueBall == null || !ghostBalls.contains(cueBall))
			cueBall = ghostBalls.get(0);

		cueBall.setVelocity(40000, aimAngle);
		cueBall.move();	//straight shot line for aiming line

		// Returns the partner of the moved copy, or null when none is set.
		return cueBall.partner;
	}

	private void drawCueLine(Canvas c, Paint linePaint) {
		// The line starts 1.05 radii from the centre along the aim, just outside the ball edge,
		// and ends at the moved copy's centre.
		double a = aimAngle * Math.PI / 180;
		double d = Ball.radius * 1.05;
		double dx = Math.cos(a) * d;
		double dy = Math.sin(a) * d;
		float startX = (float) (selectedBall.posX + Ball.radius + dx)
				+ ScreenLayout.offsetX;
		float startY = (float) (selectedBall.posY + Ball.radius + dy)
				+ ScreenLayout.offsetY;
		float endX = (float) (cueBall.posX + Ball.radius) + ScreenLayout.offsetX;

		float endY = (float) (cueBall.posY + Ball.radius)
				+ ScreenLayout.offsetY;
		c.drawLine(startX, startY, endX, endY, linePaint);
	}

	public void setTouchStart(double x, double y) {
		dragStartAngle = angleTo(x, y);
		touchStartX = x;
		touchStartY = y;
	}

	public void aimAt(double x, double y)
	{
		// Touches within touchDistance of the ball centre are ignored, since the angle from a
		// point that close swings sharply.
		if (isTouchingBall(x, y))
			return;
		aimAngle = angleTo(x, y);
		// Resets the drag base so that later rotateAim deltas are measured from the new aim.
		dragStartAngle = aimAngle;
		dirty = true;
	}

	private boolean isTouchingBall(double x, double y) {
		double bx = selectedBall.posX + Ball.radius + ScreenLayout.offsetX;
		double by = selectedBall.posY + Ball.radius + ScreenLayout.offsetY;
		double dx = x - bx;
		double dy = y - by;
		return ((dx * dx) + (dy * dy)) < touchDistance;
	}

	/**
	 * Returns degrees from the ball's screen centre to the point, in the atan2 range of -180 to
	 * 180; when clockwise is false the vector is negated, which turns the result by 180°.
	 */
	private double angleTo(double x, double y) {
		double cx = selectedBall.posX + Ball.radius + ScreenLayout.offsetX;
		double cy = selectedBall.posY + Ball.radius + ScreenLayout.offsetY;
		double dx = x - cx;
		double dy = y - cy;
		if (!clockwise) {
			dx = -dx;
			dy = -dy;
		}
		return Math.toDegrees(Math.atan2(dy, dx));
	}

	public void rotateAim(double x, double y) {
		double angle = angleTo(x, y);
		double delta = ScreenLayout.screenAngleDiff(dragStartAngle, angle);
		if (cueBall != null && cueBall.partner != null) {
			delta *= spinFactor;
		}
		// Example: with an all-zero history, a delta of 10 yields 2 on this call.
		delta = smoothAngle(delta);
		aimAngle += delta;
		// Stores the raw touch angle rather than the smoothed aim, so the next delta follows the
		// finger.
		dragStartAngle = angle;
		dirty = true;
	}

	private double smoothAngle(double delta) {
		pushAngle(delta);
		return averageAngle();
	}

	private void pushAngle(double delta) {
		// Shifts entries toward the end and drops the oldest one.
		for (int i = angleHistory.length - 1; i > 0; i--) {
			angleHistory[i] = angleHistory[i - 1];
		}
		angleHistory[0] = delta;
	}

	private double averageAngle() {
		double a = 0;
		double n = angleHistory.length;

		for (int i = 0; i < n; i++) {
			a += angleHistory[i];
		}
		return a / n;
	}

	public void resetAngleHistory() {
		for (int i = 0; i < angleHistory.length; i++) {
			angleHistory[i] = 0;
		}
	}

	public void aimIfTouched(double x, double y) {
		double dx = x - touchStartX;
		double dy = y - touchStartY;
		// A finger that moved less than cueRadius from the drag start counts as a tap and aims
		// straight at the point.
		if (((dx * dx) + (dy * dy)) < cueRadiusSq) {
			// Considered a touch: set angle based on current touch location
			aimAngle = angleTo(x, y);
			dirty = true;
		}
	}

	public void addAngle(double a)
	{
		aimAngle += a;
		dirty = true;
	}

	public void setAimAngle(double angle) {
		aimAngle = angle;
		dirty = true;
	}

	public double getAimAngle() {
		return aimAngle;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean newVisible) {
		visible = newVisible;
		if (visible) {
			dirty = true;
		}
	}

	public boolean isClockwise() {
		return clockwise;
	}

	public void setClockwise(boolean clockwise) {
		this.clockwise = clockwise;
	}

}
