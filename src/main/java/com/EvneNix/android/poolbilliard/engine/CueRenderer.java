package com.EvneNix.android.poolbilliard.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;

import com.EvneNix.android.poolbilliard.GameView;
import com.EvneNix.android.poolbilliard.physics.CueView;
import com.EvneNix.android.poolbilliard.physics.Player;
import com.EvneNix.android.poolbilliard.utils.App;
import com.EvneNix.android.poolbilliard.utils.GameSettings;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;

/**
 * The power bar: a cue that the player drags down to pull. The pull ratio (0..1) is
 * App.defaultRatio; it sets the speed of a human shot, ScreenLayout.defaultShotSpeed. The bar lies
 * on the right rail in fullscreen and in the panel otherwise.
 */
public class CueRenderer {
	/** the lightest pull still gives this share of the full speed */
	private static final double minPower = 0.1;
	/** full speed on the reference screen at normal game speed */
	private static final double baseSpeed = 450.0;
	private static final int trackColor = 0x60000000;

	private GameView game;
	private Bitmap shaft, arrow;
	public boolean engaged = false;
	private float dragStartY;
	private double dragStartRatio;

	public CueRenderer(GameView game, Bitmap cueShaft, Bitmap arrow) {
		this.game = game;
		Matrix upright = new Matrix();
		upright.postRotate(90f);
		// The shaft is turned a quarter turn so it stands upright in the vertical bar.
		this.shaft = Bitmap.createBitmap(cueShaft, 0, 0, cueShaft.getWidth(), cueShaft.getHeight(), upright, true);
		this.arrow = arrow;
	}

	/**
	 * The pull ratio in force, 0..1. The shot speed and the speed limit follow it and the game
	 * speed.
	 */
	public static double computeRatio() {
		// Clamped so a stored ratio outside 0..1 can't give more than full speed or less than the
		// minimum.
		double ratio = Math.max(0.0, Math.min(1.0, App.defaultRatio));
		ScreenLayout.speedLimit = computeSpeedLimit();
		// Ratio 0 gives 10% of the limit, 0.5 gives 0.1 + 0.9 * 0.5 = 55%, and 1 gives the full
		// limit.
		ScreenLayout.defaultShotSpeed = ScreenLayout.speedLimit * (minPower + (1.0 - minPower) * ratio);
		return ratio;
	}

	/** the speed of the hardest shot, which no ball may pass */
	public static double computeSpeedLimit() {
		// Scale 1 at normal speed (multiplier 1) gives 450; fast speed (1.5) on a 1080-pixel short
		// side (scale 2.25) gives 1518.75.
		return baseSpeed * ScreenLayout.scale * GameSettings.speedMultiplier;
	}

	public static void onGameSpeedChanged() {
		ScreenLayout.lastCueRatio = computeRatio();
	}

	public void setRatio(double ratio) {
		App.defaultRatio = (float) ratio;
		CueView.clampPower(ratio);
		ScreenLayout.lastCueRatio = computeRatio();
	}

	public void setOffset(double offset) {
		setRatio(offset);
	}

	private float travel() {
		// The handle moves over the bar's height less the arrow's height.
		return ScreenLayout.barHeight - arrow.getHeight();
	}

	private float handleY() {
		// Ratio 0 puts the shaft at the top of the bar; ratio 1 moves it down by the whole travel.
		return ScreenLayout.barTop + (float) (ScreenLayout.lastCueRatio * travel());
	}

	public void draw(Canvas canvas, Paint paint) {
		float left = ScreenLayout.barLeft, top = ScreenLayout.barTop;
		float right = left + ScreenLayout.barWidth, bottom = top + ScreenLayout.barHeight;
		// setColor also replaces the alpha, so the caller's alpha is saved here and restored
		// before the shaft is drawn.
		int alpha = paint.getAlpha();
		paint.setColor(trackColor);
		canvas.drawRect(left, top, right, bottom, paint);
		paint.setAlpha(alpha);
		canvas.save();
		// A shaft pulled far down would reach past the bar, so drawing is clipped to it.
		canvas.clipRect(left, top, right, bottom);
		canvas.drawBitmap(shaft, left + (ScreenLayout.barWidth - shaft.getWidth()) / 2, handleY(), paint);
		canvas.restore();
	}

	/** an arrow beside the bar that slides down: drag the cue down to pull */
	public void drawTutorial(Canvas canvas, Paint paint) {
		// The phase runs 0..1 every 1.5 s, and the arrow slides over the top half of the travel.
		float phase = (SystemClock.uptimeMillis() % 1500) / 1500f;
		float x = ScreenLayout.barLeft - arrow.getWidth() - ScreenLayout.spacing;
		canvas.drawBitmap(arrow, x, ScreenLayout.barTop + phase * travel() / 2, paint);
	}

	public boolean isTouchOnHandle(float x, float y) {
		// The handle's hit area is two spacings wider than the bar on each side.
		float margin = ScreenLayout.spacing * 2;
		return ScreenLayout.isInsideRect(x, y, ScreenLayout.barLeft - margin, ScreenLayout.barTop,
				ScreenLayout.barWidth + margin * 2, ScreenLayout.barHeight);
	}

	/** a finger that strays farther than this from the bar cancels the pull */
	public boolean isInDragZone(float x, float y) {
		float margin = ScreenLayout.barWidth * 3;
		return ScreenLayout.isInsideRect(x, y, ScreenLayout.barLeft - margin, 0,
				ScreenLayout.barWidth + margin * 2, ScreenLayout.screenShort);
	}

	public void startDrag(float y, Player player) {
		engaged = true;
		dragStartY = y;
		// Kept so that cancelDrag can go back to the pull in force when the drag began.
		dragStartRatio = App.defaultRatio;
	}

	public void dragTo(float y, Player player) {
		// The drag is relative to where it began: moving the finger one full travel changes the
		// ratio by 1.
		double ratio = dragStartRatio + (y - dragStartY) / travel();
		setRatio(Math.max(0.0, Math.min(1.0, ratio)));
		if (player != null)
			player.scale = App.defaultRatio;
		game.postInvalidate();
	}

	/** back to the pull before the drag: none in fullscreen, where a release strikes */
	public void cancelDrag() {
		setRatio(App.fullscreen ? 0.0 : dragStartRatio);
		engaged = false;
	}

	public void resetDrag() {
		engaged = false;
	}

	public void finishAim() {
		ScreenLayout.lastCueRatio = computeRatio();
	}
}
