package com.EvneNix.android.poolbilliard;

import com.EvneNix.android.poolbilliard.utils.PausableThread;

/**
 * Turns the aim a step at a time while the turn-left or the turn-right button is held.
 */
public class CueRotateThread extends PausableThread {
	/** degrees per step */
	private static final double step = 0.3;
	/**
	 * At 0.3 degrees every 20 ms, holding a button turns the aim about 15 degrees a second.
	 */
	private static final long stepMillis = 20;

	private GameView game;

	public CueRotateThread(GameView game) {
		this.game = game;
	}

	@Override
	public void run() {
		while (running) {
			boolean left = game.turnLeftButton.isSelected(), right = game.turnRightButton.isSelected();
			// The thread ends by itself once neither turn button is held.
			if (!left && !right)
				break;
			game.cueController.addAngle(left ? -step : step);
			game.postInvalidate();
			// A false return ends the loop without another step.
			if (!sleepOrWait(stepMillis))
				break;
		}
	}
}
