package com.EvneNix.android.poolbilliard;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.EvneNix.android.poolbilliard.physics.Ball;
import com.EvneNix.android.poolbilliard.physics.BallThread;
import com.EvneNix.android.poolbilliard.utils.App;
import com.EvneNix.android.poolbilliard.utils.GameSettings;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under test as StartApp does: the main looper goes on and the window is drawn each
 * frame, so the physics threads, which wait for drawn frames, run as on a phone.
 */
public class Harness {
	public final GameActivity activity;
	private final View screen;
	private Bitmap frame;

	/** starts the app with the layout and rules given in prefs, as the player left them */
	public static Harness start(boolean fullscreen, int rules) {
		App.prefs.edit().putBoolean("is_fullscreen", fullscreen).putInt("game_rules", rules).commit();
		GameSettings.load();
		return new Harness();
	}

	public Harness() {
		// the host's part: the music track decodes, a minute long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		screen = activity.getWindow().getDecorView();
		frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		runUntil(() -> dialogUp() && activity.findViewById(R.id.marker_progress).getVisibility() == View.GONE, 10000);
	}

	public GameView game() {
		ViewGroup root = activity.findViewById(R.id.root);
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof GameView)
				return (GameView) root.getChildAt(i);
		return null;
	}

	public boolean dialogUp() {
		View dialog = activity.findViewById(R.id.dlg_root);
		return dialog != null && dialog.getVisibility() == View.VISIBLE;
	}

	private long lastFrame;

	/** one frame, paced at 60 a second as on a phone */
	public void frame() {
		try {
			Thread.sleep(Math.max(1, 16 - (System.currentTimeMillis() - lastFrame)));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		lastFrame = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		if (frame.getWidth() != screen.getWidth() || frame.getHeight() != screen.getHeight())
			frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(frame));
	}

	/** draws frames until the condition holds or maxMs of frames have passed */
	public boolean runUntil(BooleanSupplier done, int maxMs) {
		return runUntil(done, maxMs, this);
	}

	/** runs the main looper, and draws frames when an app is up, until the condition holds */
	public static boolean runUntil(BooleanSupplier done, int maxMs, Harness app) {
		for (int ms = 0; ms < maxMs && !done.getAsBoolean(); ms += 16) {
			if (app != null) {
				app.frame();
			} else {
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
					return false;
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			}
		}
		return done.getAsBoolean();
	}

	public void click(int id) {
		activity.findViewById(id).performClick();
		frame();
	}

	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		game().onTouchEvent(event);
		event.recycle();
	}

	/** pulls the power bar to the given ratio; in fullscreen the release strikes */
	public void pull(double ratio) {
		float x = ScreenLayout.barLeft + ScreenLayout.barWidth / 2;
		float travel = ScreenLayout.barHeight - game().tutorialArrowBitmap.getHeight();
		float y = ScreenLayout.barTop + (float) (ScreenLayout.lastCueRatio * travel);
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x, y + (float) ((ratio - ScreenLayout.lastCueRatio) * travel));
		touch(MotionEvent.ACTION_UP, x, y + (float) ((ratio - ScreenLayout.lastCueRatio) * travel));
	}

	/** waits for a shot to run to its end: the balls stopped and the next turn set up */
	public boolean settle() {
		runUntil(() -> BallThread.ballsMoving || !game().cueController.isVisible(), 2000);
		boolean settled = runUntil(() -> !BallThread.ballsMoving && game().cueController.isVisible() || BallThread.gameOver, 60000);
		frame();
		return settled;
	}

	public Ball ball(int number) {
		for (Ball ball : game().balls)
			if (ball.number == number)
				return ball;
		throw new AssertionError("no ball " + number);
	}

	/** the cue ball hits the first ball, and the others drop */
	public void shot(Ball first, Ball... pocketed) {
		Ball cue = game().cueController.getSelectedBall();
		if (first != null) {
			cue.partner = first;
			cue.firstHitType = first.ballType;
			first.partner = cue;
		}
		for (Ball ball : pocketed) {
			ball.partner = ball.partner == null ? cue : ball.partner;
			ball.pocketed = true;
			game().onBallPocketed(ball);
		}
		game().updateTurn();
		frame();
	}

	/** pots every ball but the cue ball, the last shot ending the game */
	public int winSingleGame() {
		Ball cue = game().cueController.getSelectedBall();
		Ball last = ball(15);
		game().balls.retainAll(java.util.Arrays.asList(cue, last));
		game().balls.remove(last);
		shot(last, last);
		frame();
		return game().player1.roundPoints;
	}
}
