/*
 * Runs a game of pool inside one Android view. It holds the ball list, the two players, the
 * on-screen buttons and the worker threads (ball physics, cue strike, cue rotation, CPU player).
 * onDraw paints the table, balls, cue and buttons and decides how much to redraw next.
 * onTouchEvent turns touches into aiming, rotating, striking, cue-ball dragging and ball choosing.
 * While a shot runs, onBallPocketed and reportFoul set shared flags (turnChanged, foulCharged,
 * foulCommitted, whiteBallRemovalMode). updateTurn then reads those flags to end the game or hand
 * over the turn, and picks which thread runs next. restartGame clears the players and the CPU
 * player, and setGameMode creates them.
 */
package com.EvneNix.android.poolbilliard;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.EvneNix.android.poolbilliard.engine.ButtonSprite;
import com.EvneNix.android.poolbilliard.engine.CueRenderer;
import com.EvneNix.android.poolbilliard.engine.TableOverlay;
import com.EvneNix.android.poolbilliard.physics.Ball;
import com.EvneNix.android.poolbilliard.physics.BallThread;
import com.EvneNix.android.poolbilliard.physics.CpuPlayer;
import com.EvneNix.android.poolbilliard.physics.CueView;
import com.EvneNix.android.poolbilliard.physics.Player;
import com.EvneNix.android.poolbilliard.physics.ShotThread;
import com.EvneNix.android.poolbilliard.utils.App;
import com.EvneNix.android.poolbilliard.utils.AnalyticsTracker;
import com.EvneNix.android.poolbilliard.utils.BitmapUtils;
import com.EvneNix.android.poolbilliard.utils.GameSettings;
import com.EvneNix.android.poolbilliard.utils.GraphicsLoader;
import com.EvneNix.android.poolbilliard.utils.HighScores;
import com.EvneNix.android.poolbilliard.utils.LogUtils;
import com.EvneNix.android.poolbilliard.utils.PausableThread;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;
import com.EvneNix.android.poolbilliard.utils.SoundManager;

import java.util.ArrayList;

public class GameView extends View {
	private String logTag = "";
	public ArrayList<Ball> balls;
	/**
	 * Resolved once per instance from the app context; initialize uses it as the background
	 * outside fullscreen.
	 */
	private final int defaultBackground = ContextCompat.getColor(App.getAppContext(),
			R.color.bg_blue);
	/**
	 * Static and set by initialize: opaque black in fullscreen, otherwise defaultBackground.
	 * drawTableBackground paints the bands around the table with it.
	 */
	public static int backgroundColor;
	public CueView cueController;
	/**
	 * A new ShotThread is made for every strike, human or CPU; this field only keeps the latest
	 * one so it can be paused, resumed or interrupted.
	 */
	public ShotThread cueStrikeThread;
	private CueRotateThread cueRotateThread;
	private BallThread ballThread;
	private PausableThread cpuThread;
	/**
	 * Running mean of the milliseconds between onDraw calls, kept by updateFrameTiming and reset
	 * to 15 by resetFrameTiming.
	 */
	public static double averageFrameTime = 15.0;
	private Paint paint;

	private Resources resources;
	public TableOverlay tableRenderer;
	public CueRenderer cueRenderer;
	/**
	 * aimingActive is set by every touch and keeps updateInvalidate redrawing while a turn button
	 * is held. shotInProgress runs from a strike or CPU turn until updateTurn, and blocks touch
	 * handling. redrawFull chooses a whole-view repaint over a table-only one.
	 */
	private boolean aimingActive = false, shotInProgress = false,
			redrawFull = true;
	/**
	 * Reused by every onDraw call to read the canvas clip without allocating.
	 */
	private Rect clipBounds = new Rect();
	
	public enum GameMode {SINGLE, PvP, PvC, UNKNOWN}
	/**
	 * Static; true only after setGameMode in PvP or PvC. It gates player switching, the turn label
	 * and the score label.
	 */
	public static boolean gameStarted = false;
	GameMode mode = GameMode.UNKNOWN;
	/**
	 * Set when the shooter pocketed a ball without a foul. updateTurn then keeps the same player
	 * instead of switching, so true means the turn stays.
	 */
	private boolean turnChanged = false;
	public boolean touchDisabled = false, gameOverFlag = false;
	private boolean aimModeEnabled = false;
	private CpuPlayer cpuPlayer;
	private CpuPlayer.Difficulty difficulty = CpuPlayer.Difficulty.UNKNOWN;
	/**
	 * currentPlayer and otherPlayer each point at player1 or player2, and switchPlayer swaps both
	 * together.
	 */
	public Player player1, currentPlayer, otherPlayer;
	Player player2;
	private TextView player1Label, player2Label, scoreLabel;
	private ViewGroup pvpLayout;
	/**
	 * One shared runnable that marks a full redraw and invalidates. invalidateOnUiThread posts it
	 * so the request runs on the UI thread.
	 */
	private Runnable invalidateRunnable = new Runnable() {
		public void run() {
			redrawFull = true;
			invalidate();
		}
	};

	/**
	 * The stored difficulty is used when setGameMode builds a CPU player and in analytics; an
	 * existing CPU player is updated at once.
	 */
	public void setDifficulty(CpuPlayer.Difficulty d) {
		difficulty = d;
		if (cpuPlayer != null) {
			cpuPlayer.setDifficulty(difficulty);
		}
	}

	/**
	 * Only acts in a CPU game. It copies player1's scale into App.defaultRatio and hands it to the
	 * cue renderer. At the call in setGameMode it runs before the new players are built, so it
	 * reads the players of the previous game.
	 */
	private void syncCueAngle() {
		if (player2 != null && player2.cpuControlled && player1 != null && cueRenderer != null) {
			App.defaultRatio = player1.scale;
			ScreenLayout.lastCueRatio = CueRenderer.computeRatio();
			cueRenderer.setRatio(App.defaultRatio);
		}
	}

	/**
	 * Builds fresh players (player1 moves first), names them from string resources, and flags
	 * player2 as CPU-controlled only in PvC. In two-player modes the speed is capped at 1 (a
	 * stored 3 becomes 1, a 0 stays 0). Single mode reloads the saved "game_speed" preference,
	 * defaulting to 1.
	 */
	void setGameMode(GameMode g) {
		mode = g;
		syncCueAngle();
		player1 = new Player(player1Label, 2, 3);
		player2 = new Player(player2Label, 4, 5);
		currentPlayer = player1;
		otherPlayer = player2;
		int p1TurnResId, p2TurnResId;
		if (mode.equals(GameMode.PvP)) {
			p1TurnResId = R.string.p1_Turn;
			p2TurnResId = R.string.p2_Turn;
		} else {
			p1TurnResId = R.string.yourTurn;
			p2TurnResId = R.string.cpuTurn;
		}
		player1.name = resources.getString(p1TurnResId);
		player2.name = resources.getString(p2TurnResId);
		player2.cpuControlled = mode.equals(GameMode.PvC);

		if (mode.equals(GameMode.PvP) || mode.equals(GameMode.PvC)) {//pvp and pvc
			gameStarted = true;
			showPlayerLabel(currentPlayer);
			pvpLayout.setVisibility(VISIBLE);
			pvpLayout.bringToFront();
			player1.layoutScore();
			player2.layoutScore();
			//always use max normal speed
			GameSettings.setGameSpeed(Math.min(GameSettings.gameSpeed, 1));
		} else {//single player
			GameSettings.setGameSpeed(App.prefs.getInt("game_speed", 1));
		}
		// Only PvC gets a CPU player, and it plays as player2; in other modes cpuPlayer stays as
		// resetState left it.
		if (mode.equals(GameMode.PvC)) {
			cpuPlayer = new CpuPlayer(this, difficulty, player2);
		}
		turnChanged = false;
		ScreenLayout.lastCueRatio = CueRenderer.computeRatio();
		TableOverlay.updateCushions(gameStarted);
	}

	/**
	 * Settles a finished shot. If the game is over it calls endGame. Otherwise it charges fouls,
	 * clears per-shot ball data, passes the turn unless turnChanged is set, and records the ball
	 * count for the next turn's pocketing check. It then shows any placement or removal prompt and
	 * picks the thread for the next turn.
	 */
	public void updateTurn() {

		if (isTurnComplete()) {
			endGame();
		} else {

			// Both foul checks must come before resetBallCollisions, which clears the partner and
			// firstHitType values they read. They must also come before ballCountAtTurnStart is
			// refreshed below, because hasBallsPocketed compares against the old count.
			checkFoulNoBallHit();
			checkWrongSuitHit();
			
			resetBallCollisions();

			// Cleared on the shooter before any switch, so the next shot starts with no foul
			// charged.
			currentPlayer.foulCharged = false;
			currentPlayer.colorAssigned = false;

			// Example: the shooter pockets an own-suit ball with no foul, so markTurnChanged sets
			// turnChanged and the same player shoots again.
			if (!turnChanged) {
				switchPlayer();
				updateCueRenderer();
				showCurrentPlayerOnUi();
			}
					
			invalidateOnUiThread();

			ballCountAtTurnStart = balls.size();
			// Cue-ball placement follows a no-contact foul only under standard rules. The prompts
			// below are shown only to a human player.
			cueBallPlacementMode = foulCommitted && GameSettings.isStandardRules();
			if (whiteBallRemovalMode && !currentPlayer.cpuControlled) {
				LogUtils.logVerbose(logTag, "mayRemoveWhite");
				showPlayerText(R.string.select_white_ball_to_remove, currentPlayer);
				showCueBallPrompt();
			} else if (cueBallPlacementMode && !currentPlayer.cpuControlled) {
				LogUtils.logVerbose(logTag, "chooseCueBall");
				showCueBallPrompt();
			}

			turnChanged = false;
			shotInProgress = false;
			cueController.setVisible(true);

			// Runs last, after shotInProgress was cleared above, because a CPU turn sets it back
			// to true.
			updateThreadsAfterTurn();
			
		}
	}

	/**
	 * The chooser view is changed through runOnUiThread, so this is usable from whatever thread
	 * calls updateTurn.
	 */
	private void showCueBallPrompt() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setPromptMargin();
				activity.ballChooser.setVisibility(VISIBLE);
			}
		});
	}
	
	/**
	 * In fullscreen the chooser is shifted right past the left pad, rail and corner; otherwise it
	 * sits at the left edge.
	 */
	private void setPromptMargin() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) activity.ballChooser.getLayoutParams();
		if (App.fullscreen) {
			lp.leftMargin = (int) (ScreenLayout.leftPad + ScreenLayout.railWidth + ScreenLayout.cornerSize);
		} else {
			lp.leftMargin = 0;
		}
	}

	/**
	 * Only a human turn moves the cue renderer: offset 0 in fullscreen, otherwise the player's
	 * scale.
	 */
	private void updateCueRenderer() {
		if (!currentPlayer.cpuControlled) {//only update cueRenderer if turn changes to player
			double offset = App.fullscreen ? 0 : currentPlayer.scale;
			cueRenderer.setOffset(offset);
		}
	}

	private void invalidateOnUiThread() {
		activity.runOnUiThread(invalidateRunnable);
	}

	/**
	 * On a CPU turn the ball thread is stopped, the CPU thread is made if needed and started, and
	 * shotInProgress is set so touches are ignored while the CPU plays. Human turns just stop the
	 * ball thread.
	 */
	private void updateThreadsAfterTurn() {
		boolean usePlayerThread = currentPlayer != null && currentPlayer.cpuControlled && cpuPlayer != null
				&& !cpuPlayer.finished;
		if (usePlayerThread) {
			stopBallThread();
			ensureCpuThread();
			startThread(cpuThread);
			shotInProgress = true;
		} else {
			stopBallThread();
		}
	}

	/**
	 * The game ends when one ball or none is left, or when the pocket limit is reached. Under
	 * rules two it ends when either player holds the winner flag, and under other rules in
	 * two-player modes when the shooter's score reaches 8. Single mode under other rules ends only
	 * by ball count or pocket limit.
	 */
	private boolean isTurnComplete() {
		if (balls.size() <= 1 || isPocketLimitReached()) {
			return true;
		} else if (GameSettings.isRulesTwo()) {
			return currentPlayer.winner || otherPlayer.winner;
		} else if (mode != GameMode.SINGLE) {
			return currentPlayer.getScore() >= 8;			
		}
		return false;
	}

	/**
	 * Applies only in rule set 1 while a white ball is waiting to be removed: at most two balls
	 * left, or, outside single mode, the shooter's score already at 7.
	 */
	private boolean isPocketLimitReached() {
		boolean mayRemoveWhite = GameSettings.gameRules == 1 && whiteBallRemovalMode;
		boolean remainingRuleTwo = mayRemoveWhite && balls.size() <= 2;
		boolean remainingRuleOne = mayRemoveWhite && mode != GameMode.SINGLE &&
				currentPlayer.getScore() >= 7;
		return remainingRuleTwo || remainingRuleOne;
	}


	/**
	 * Checked only under rules two once the shooter has a suit.
	 */
	private void checkWrongSuitHit() {
		if (GameSettings.isRulesTwo() && currentPlayer.isColorAssigned()
				&& isCueBallHitWrongSuit()) {
			reportFoul(R.string.foul_hit_wrong_suit);
		}
	}

	private boolean isCueBallHitWrongSuit() {
		Ball cueBall = cueController.getSelectedBall();
		return cueBall.partner != null && cueBall.firstHitType != currentPlayer.colorKey
				&& !currentPlayer.isOut() && !currentPlayer.colorAssigned;
	}

	/**
	 * Sets foulCommitted on every call, so its value always reflects the last shot. updateTurn
	 * then uses it to decide cue-ball placement.
	 */
	private void checkFoulNoBallHit() {
		if (!hasBallContact()) {
			reportFoul(R.string.foul_no_ball_hit);
			foulCommitted = true;
		} else {
			foulCommitted = false;
		}
	}

	/**
	 * Any ball still carrying a partner from this shot counts as contact. Failing that, a drop in
	 * ball count counts as contact too.
	 */
	private boolean hasBallContact() {
		for (Ball b : balls) {
			if (b.partner != null) {
				return true;
			}
		}
		return hasBallsPocketed();
	}

	/**
	 * Example: 16 balls at the start of the turn and 15 now gives true.
	 */
	private boolean hasBallsPocketed() {
		return balls.size() < ballCountAtTurnStart;
	}

	/**
	 * Clears the per-shot contact data on every ball so the next shot's checks start fresh.
	 */
	private void resetBallCollisions() {
		for (Ball b : balls) {
			b.partner = null;
			b.firstHitType = -1;
			b.speedTolerance = 0.0001;
		}
	}

	/**
	 * Outside PvP and PvC gameStarted is false, so player1 keeps every turn. Both references flip
	 * together, so they stay opposite once setGameMode has set them to player1 and player2.
	 */
	private void switchPlayer() {

		if (gameStarted && player1 != null && player2 != null) {
			currentPlayer = currentPlayer.equals(player1) ? player2 : player1;
			otherPlayer = otherPlayer.equals(player1) ? player2 : player1;
		} else {
			LogUtils.logVerbose(logTag, "not switching player");
		}
	}

	private void refreshScoreDisplay() {
		if (gameStarted) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showScore();
				}
			});
		}
	}

	/**
	 * Shows the scores as "player1:player2", for example "3:5", then centres the label and fades
	 * it out. It touches views, so it must run on the UI thread.
	 */
	private void showScore() {
		pvpLayout.setVisibility(VISIBLE);
		int score1 = player1.getScore(), score2 = player2.getScore();
		scoreLabel.setVisibility(VISIBLE);
		scoreLabel.setText(score1 + ":" + score2);
		centerLabel(scoreLabel);
		scoreLabel.bringToFront();
		fadeOutLabel(scoreLabel);
	}

	private void showCurrentPlayerOnUi() {
		if (gameStarted) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showPlayerLabel(currentPlayer);
				}
			});
		}
	}

	/**
	 * Must run on the UI thread. setGameMode calls it directly and showCurrentPlayerOnUi posts it.
	 */
	public void showPlayerLabel(Player player) {
		player.scoreView.setText(player.name);
		player.scoreView.setTextColor(player.color);
		player.scoreView.setVisibility(VISIBLE);
		player.layoutScore();
		fadeOutLabel(player.scoreView);
	}

	/**
	 * The arguments are final so the posted runnable can capture them; all view work happens on
	 * the UI thread.
	 */
	public void showPlayerText(final int stringResId, final Player player) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pvpLayout.setVisibility(VISIBLE);
				pvpLayout.bringToFront();
				player.scoreView.setText(stringResId);
				player.scoreView.setTextColor(player.color);
				player.scoreView.setVisibility(VISIBLE);
				player.layoutScore();
				fadeOutLabel(player.scoreView);
			}
		});
	}

	/**
	 * measure(0, 0) measures with unspecified bounds to get the label's natural width. Example:
	 * piece x positions 300 and 500 and a width of 60 give a left margin of 400 - 30 = 370.
	 */
	private void centerLabel(TextView label) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) label.getLayoutParams();
		label.measure(0, 0);
		double w = label.getMeasuredWidth();
		// The score is centred horizontally midway between piecePositions 3 and 4.
		double newX = (TableOverlay.piecePositions[3][0] + TableOverlay.piecePositions[4][0]) / 2.0;
		newX -= w * 0.5;
		lp.gravity = Gravity.TOP;
		lp.setMargins((int) newX, 0, 0, 0);
		label.setLayoutParams(lp);
	}

	/**
	 * Chains two animations: a 1 s fade-in, whose end starts a 1.2 s fade-out after a 2 s delay
	 * (plus the fade-in's start offset, 0 by default), whose end hides the label. A label stays
	 * about 4.2 s in all. setFillAfter keeps each end alpha between the steps.
	 */
	private void fadeOutLabel(final TextView label) {
		final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		Animation.AnimationListener fadeInListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fadeOut.setDuration(1200);
				fadeOut.setFillAfter(true);
				fadeOut.setStartOffset(2000 + fadeIn.getStartOffset());
				label.startAnimation(fadeOut);
			}
		};
		fadeIn.setDuration(1000);
		fadeIn.setFillAfter(true);
		fadeIn.setAnimationListener(fadeInListener);

		Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				label.setVisibility(GONE);
			}
		};
		fadeOut.setAnimationListener(fadeOutListener);
		label.startAnimation(fadeIn);
	}

	/**
	 * A pocketed ball with no partner is reported as a pocketed cue ball. Other balls follow rules
	 * two or the basic rules. The score display is refreshed only if the shooter's score changed,
	 * judged by comparing before and after.
	 */
	public void onBallPocketed(Ball ball) {
		int score = currentPlayer.getScore();
		if (ball.partner == null) {
			reportFoul(R.string.foul_pocketed_cueball);
		} else if (GameSettings.isRulesTwo()) {
			handleSuitPocketing(ball);
		} else {
			handleBasicPocketing(ball);
		}
		if (currentPlayer.getScore() != score) {
			refreshScoreDisplay();
		}
	}

	/**
	 * Under rules two, handles one pocketed ball. A ghost ball is a foul. The black wins for a
	 * shooter who is out and loses otherwise. The first suit ball assigns the suits. An own-suit
	 * ball uses up a life and keeps the turn. A wrong-suit ball is a foul and takes a life from
	 * the opponent.
	 */
	private void handleSuitPocketing(Ball ball) {
		countPocketed(ball);
		if (ball.ghost) {
			reportFoul(R.string.foul_pocketed_cueball);
		} else if (ball.isBlack) {
			if (currentPlayer.isOut()) {
				currentPlayer.winner = true;
				// -1 puts the winner's lives below zero once the black is potted legally.
				currentPlayer.lives = -1;
			} else {
				currentPlayer.blackPottedEarly = true;
				otherPlayer.winner = true;
				reportFoul(R.string.foul_pocketed_black8_too_early);
			}
		} else if (!currentPlayer.isColorAssigned()) {
			currentPlayer.assignColor(ball.ballType);
			otherPlayer.assignColor(ball.getGroup());
			// Counted after assignColor, so getNumSBalls uses the shooter's new colorKey.
			currentPlayer.lives = getNumSBalls();
			showPlayerText(getSuitMessage(ball.ballType), currentPlayer);
			markTurnChanged();
		} else if (ball.ballType == currentPlayer.colorKey) {//hit
			currentPlayer.lives--;
			markTurnChanged();
			if (currentPlayer.isOut()) {
				// Once the shooter's own suit runs out, resetColor is called on them, and later
				// black handling goes through the isOut branch.
				currentPlayer.resetColor();
			}
		} else {//hit wrong balls
			reportFoul(R.string.foul_pocketed_wrong_suit);
			otherPlayer.lives--;
		}
	}

	/**
	 * A foul already charged this shot stops the shooter from keeping the turn. A foul reported
	 * later clears turnChanged again inside reportFoul.
	 */
	private void markTurnChanged() {
		if (!currentPlayer.foulCharged) {
			turnChanged = true;
		}
	}

	/**
	 * Ball type 1 picks the red message and any other type the yellow one. The "you" wording is
	 * used only when player1 shoots outside PvP.
	 */
	private int getSuitMessage(int ballType) {
		int result;
		if (mode != GameMode.PvP && currentPlayer.equals(player1)) {
			result = ballType == 1 ? R.string.you_chose_suit_red : R.string.you_chose_suit_yellow;
		} else {
			result = ballType == 1 ? R.string.player_chose_suit_red : R.string.player_chose_suit_yellow;
		}
		return result;
	}

	private void countPocketed(Ball ball) {
		if (ball.ghost) {
			currentPlayer.foulCount += 1;
		} else {
			currentPlayer.pocketedCount += 1;
		}
	}

	/**
	 * Counts balls of the shooter's colorKey that are not pocketed; it depends on assignColor
	 * having run first.
	 */
	private int getNumSBalls() {
		int count = 0;
		for (Ball ball : balls) {
			if (currentPlayer.colorKey == ball.ballType && !ball.pocketed) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Outside rules two, a ghost ball counts as a foul pocketing and, under rules one, starts
	 * white-ball removal mode. Any other ball counts as pocketed. markTurnChanged runs in both
	 * cases.
	 */
	private void handleBasicPocketing(Ball ball) {
		if (ball.ghost) {
			currentPlayer.foulCount += 1;
			if (GameSettings.isRulesOne()) {
				whiteBallRemovalMode = true;
			}
		} else {
			currentPlayer.pocketedCount += 1;
			if (GameSettings.gameRules == 2 && !currentPlayer.isColorAssigned()) {
				currentPlayer.assignColor(ball.ballType);
			}
		}
		markTurnChanged();
	}

	/**
	 * Logs the foul, shows its message on the shooter's label, and charges it once per shot. Under
	 * rules two it also sets cueVisible, which makes onDraw draw the selected ball again on top.
	 */
	public void reportFoul(int messageId) {
		LogUtils.logWarning(logTag, activity.getString(messageId));
		showPlayerText(messageId, currentPlayer);
		// foulCharged marks a foul already charged this turn, so several fouls in one shot add
		// only one to penaltyCount. A foul also clears turnChanged, which gives the turn to the
		// other player. updateTurn clears the mark.
		if (!currentPlayer.foulCharged) {
			currentPlayer.penaltyCount++;
			currentPlayer.foulCharged = true;
			turnChanged = false;
		}
		if (GameSettings.isRulesTwo()) {
			cueVisible = true;
		}
	}

	/**
	 * Counts the shot, then starts the ball thread or refreshes the running one, and hides the
	 * aim. In fullscreen the cue ratio drops to 0. postInvalidate is used because it may be called
	 * off the UI thread.
	 */
	public void endTurnFromCue() {
		if (currentPlayer != null) {
			currentPlayer.shotCount++;
		}
		ensureBallThread();
		startThread(ballThread);
		cueController.setVisible(false);
		if (App.fullscreen) {
			cueRenderer.setRatio(0.0d);
		}
		postInvalidate();
		SoundManager.playSound(0, 0);
	}

	private GameActivity activity;

	/**
	 * The activity must already have its layout set, because initialize looks up label views
	 * through it.
	 */
	public GameView(GameActivity gameActivity) {
		super(gameActivity);
		activity = gameActivity;
		resources = App.getAppContext().getResources();
		requestFocus();
		setFocusableInTouchMode(true);
		initialize();

	}

	/**
	 * The renderers and buttons are built from the bitmap fields after
	 * GraphicsLoader.loadGraphics(this) has run. computeTableLayout runs last, using the
	 * ScreenLayout values.
	 */
	public void initialize() {
		paint = new Paint();
		// Sets the paint's flag bits to the complement of the anti-alias and bitmap-filter bits,
		// so those two are off for the cheap draw passes.
		paint.setFlags(~(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		backgroundColor = App.fullscreen ? 0xff000000 : defaultBackground;
		GraphicsLoader.loadGraphics(this);

		tableRenderer = new TableOverlay(this, tableBitmaps, railShadowBitmaps);
		cueRenderer = new CueRenderer(this, cueShaftBitmap, tutorialArrowBitmap);

		strikeButton = new ButtonSprite(null, strikeBitmap, ScreenLayout.panelX,
				ScreenLayout.strikeY, true);
		turnLeftButton = new ButtonSprite(null, turnLeftBitmap, ScreenLayout.turnLeftX, ScreenLayout.turnLeftY,
				true);
		turnRightButton = new ButtonSprite(null, turnRightBitmap, ScreenLayout.turnRightX, ScreenLayout.turnRightY,
				true);

		// aimModeButton exists only when aim mode is enabled; every use is guarded by
		// aimModeEnabled or a null check.
		aimModeEnabled = App.checkRuntime && !App.fullscreen;
		if (aimModeEnabled) {
			aimModeButton = new ButtonSprite(aimByCueBitmap, aimByTargetBitmap, ScreenLayout.aimModeX,
					ScreenLayout.aimModeY, false);
		}

		settingsButton = new ButtonSprite(null, settingsBitmap, ScreenLayout.settingsX,
				ScreenLayout.settingsY,
				true);

		player1Label = (TextView) activity.findViewById(R.id.txt_player_1);
		player2Label = (TextView) activity.findViewById(R.id.txt_player_2);
		scoreLabel = (TextView) activity.findViewById(R.id.txt_score);
		pvpLayout = (ViewGroup) activity.findViewById(R.id.llt_pvp);
		shadowsEnabled = true;
		computeTableLayout();
	}

	/**
	 * Computes the table rectangle used for partial invalidation and for deciding when to redraw
	 * everything. Example at scale 2: pads of 40 x 24 px. Outside fullscreen they inset all four
	 * sides; in fullscreen only the right and bottom edges.
	 */
	private void computeTableLayout() {
		int x1 = (int) ScreenLayout.leftPad, y1 = (int) ScreenLayout.topPad, x2 = x1
				+ (int) ScreenLayout.outerWidth, y2 = y1 + (int) ScreenLayout.outerHeight;
		int posX = (int) ScreenLayout.offsetX, posY = (int) ScreenLayout.offsetY;
		int padWidth = (int) (20.0f * ScreenLayout.scale), padHeight = (int) (12.0f * ScreenLayout.scale);
		int padLeft = App.fullscreen ? 0 : padWidth;
		int padTop = !App.fullscreen ? padHeight : 0;
		tableBounds = new Rect(padLeft + x1 + posX, padTop + y1 + posY, x2 + posX - padWidth, y2
				+ posY - padHeight);
		tableWidth = tableBounds.width();
		tableHeight = tableBounds.height();
	}

	/**
	 * Must run before setupBalls, which indexes ballSprites by ball number.
	 */
	public void loadBallSprites() {
		ballSprites = GraphicsLoader.loadBalls(activity.getResources());

	}

	public Bitmap[] tableBitmaps;
	public Bitmap[] railShadowBitmaps;
	public Bitmap[] aimDotBitmaps;
	public float[][] aimDotOffsets;
	public Bitmap ballShadowBitmap;
	public Bitmap cueShaftBitmap;//used by cuerenderer
	public Bitmap tutorialArrowBitmap;//used by cuerenderer
	public Bitmap strikeBitmap;
	public Bitmap turnLeftBitmap;
	public Bitmap turnRightBitmap;
	public Bitmap aimByCueBitmap;
	public Bitmap aimByTargetBitmap;
	public Bitmap settingsBitmap;
	ButtonSprite turnLeftButton;
	ButtonSprite turnRightButton;
	private ButtonSprite strikeButton;
	private ButtonSprite aimModeButton;
	private ButtonSprite settingsButton;
	private Rect tableBounds;
	private float tableWidth, tableHeight;

	public Bitmap[][] ballSprites;
	/**
	 * Set in resetState, so endGame measures time from the start of the game, not from the current
	 * turn.
	 */
	private long turnStartTime;
	/**
	 * Ball count when the current turn began; hasBallsPocketed compares the live count to it.
	 */
	private int ballCountAtTurnStart;
	public boolean foulCommitted = false;
	/**
	 * cueBallPlacementMode lets the human pick another ball as cue ball after a foul;
	 * whiteBallRemovalMode waits for the human to choose a ball to remove.
	 */
	private boolean cueBallPlacementMode = false, whiteBallRemovalMode = false;
	public boolean cueVisible = true, cueDragged = false;
	/**
	 * Loaded from and saved to the "n_games_won" preference by saveGamesWon; zero keeps the first
	 * rack unmirrored in addRandomRackBalls.
	 */
	public int gamesWon = 0;

	/**
	 * Creates the cue ball first, at index 0 and dot point 0, then the rack, then reorders the
	 * rack. Only after that is the CueView built and the cue ball selected, and the CPU player
	 * given the list. The ball count is recorded last so the first turn's pocketing check has a
	 * baseline.
	 */
	private void setupBalls() {
		balls = new ArrayList<>();
		Ball cueBall = new Ball(this, ballSprites[0], 0.0, 0.0, TableOverlay.dotPoints[0], 0);
		balls.add(cueBall);
		addBallsToRack();
		sortBallsForRack();

		Ball.shadowImage = ballShadowBitmap;

		cueController = new CueView(this, cueShaftBitmap);
		if (aimModeButton != null) {
			// The cue turns clockwise unless the aim-mode button is selected.
			cueController.setClockwise(!aimModeButton.isSelected());
		}
		cueController.selectBall(cueBall);
		if (cpuPlayer != null) {
			cpuPlayer.setBalls(balls);
		}
		ballCountAtTurnStart = balls.size();
	}

	/**
	 * With 15 or more balls, rebuilds the order from BallThread.ballNumbers, whose values index
	 * the old order. The new list is filled before the old one is emptied, and the same ArrayList
	 * object is kept.
	 */
	private void sortBallsForRack() {
		if (balls.size() >= 15) {
			ArrayList<Ball> newBalls = new ArrayList<>();
			
			for (int i = 0; i < BallThread.ballNumbers.length; i++) {
				int index = BallThread.ballNumbers[i];
				newBalls.add(balls.get(index));
			}
			balls.removeAll(balls);
			balls.addAll(newBalls);
		}
	}

	/**
	 * Under rule sets other than 2, adds one ball per remaining dot point, numbered by its dot
	 * index.
	 */
	private void addBallsToRack() {
		if (GameSettings.gameRules != 2) {
			int last = TableOverlay.dotPoints.length - 1;
			for (int i = 1; i <= last; i++) {
				Ball ball = new Ball(this, ballSprites[i], 0.0, 0.0, TableOverlay.dotPoints[i], i);
				balls.add(ball);
			}
		} else {
			addRandomRackBalls();
		}
	}

	/**
	 * Places balls 1 to 15 on dots 1 to 15 in this fixed order. After at least one won game,
	 * roughly 30% of racks are mirrored: n becomes 16 - n (1 to 15, 9 to 7) while 8 stays on its
	 * dot.
	 */
	private void addRandomRackBalls() {
		int[] numbers = { 1, 9, 2, 3, 8, 10, 11, 4, 12, 5, 6, 13, 14, 7, 15 };

		boolean firstGame = gamesWon <= 0;
		boolean randomFlag = Math.random() > 0.7 && !firstGame;
		for (int i = 0; i < numbers.length; i++) {
			int n = numbers[i];
			if (randomFlag && n != 8) {
				n = 15 - n + 1;
			}
			Ball ball = new Ball(this, ballSprites[n], 0.0, 0.0, TableOverlay.dotPoints[i + 1], n);
			balls.add(ball);
		}
	}

	/**
	 * Threads are stopped before state is reset and balls rebuilt, so no worker touches the old
	 * list during setup; they are started only once the new balls exist.
	 */
	void restartGame() {
		LogUtils.logVerbose(logTag, "restartGame");
		destroyThreads();
		resetState();
		resetFrameTiming();
		setupBalls();
		startThreads();
		invalidate();
		AnalyticsTracker.trackGameStart(GameSettings.gameRules, mode, difficulty,
				GameSettings.gameSpeed);

	}

	/**
	 * Returns every per-game flag to its start value, hides the ball chooser and drops the players
	 * and the CPU player. The cue ratio goes to 0 in fullscreen and to App.defaultRatio otherwise.
	 */
	private void resetState() {
		BallThread.gameOver = false;
		BallThread.ballsMoving = false;

		turnStartTime = System.currentTimeMillis();
		foulCommitted = false;
		cueBallPlacementMode = false;
		whiteBallRemovalMode = false;
		cueVisible = true;
		cueDragged = false;

		flashCounter = 0;
		touchDisabled = false;
		gameOverFlag = false;

		aimingActive = false;
		redrawFull = true;

		shotInProgress = false;
		activity.ballChooser.setVisibility(GONE);
		cpuPlayer = null;
		currentPlayer = null;
		player1 = null;
		player2 = null;
		otherPlayer = null;
		turnChanged = false;

		gameStarted = false;
		double ratio = App.fullscreen ? 0.0f : App.defaultRatio;
		cueRenderer.setRatio(ratio);
	}

	/**
	 * Restarts the ball thread if balls are still moving, or the CPU thread if it is the CPU's
	 * turn. If the selected cue ball is missing or pocketed, isCueBallValid repairs it and
	 * updateTurn settles the turn.
	 */
	public void startThreads() {
		LogUtils.logVerbose(logTag, "createAndStartThreads");
		if (BallThread.ballsMoving) {
			ensureBallThread();
			startThread(ballThread);
		} else if (currentPlayer != null && currentPlayer.cpuControlled) {
			ensureCpuThread();
			startThread(cpuThread);
		}
		if (isCueBallValid(cueController.getSelectedBall())) {
			updateTurn();
		}
	}

	/**
	 * Returns true when it had to repair the cue ball, not when the ball is fine. A missing ball,
	 * or a pocketed one that may not be shot, makes the controller pick another. A pocketed ball
	 * that may still be shot is released and shown again.
	 */
	public boolean isCueBallValid(Ball cueBall) {
		if (cueBall == null || (cueBall.pocketed && !GameSettings.allowsShot(cueBall))) {
			LogUtils.logInfo(logTag, "cueBall was removed - choose new cueBall");
			cueController.selectAvailableBall();
			return true;
		} else if (cueBall.pocketed && GameSettings.allowsShot(cueBall)) {
			LogUtils.logInfo(logTag, "resetCueBallIfInHole");
			cueBall.release();
			cueVisible = true;
			return true;
		}
		return false;
	}

	/**
	 * A Java thread cannot be started twice, so a dead or missing ball thread is replaced. A live
	 * one only refreshes its set of active balls.
	 */
	private void ensureBallThread() {
		if (!(ballThread != null && ballThread.isAlive())) {
			ballThread = new BallThread(this, activity);
			ballThread.setName("ballThread");
			LogUtils.logVerbose(logTag, "createBallThread");
		} else {
			ballThread.refreshActiveBalls();
		}
	}

	/**
	 * Needs a non-null cpuPlayer when no live CPU thread exists, because the new thread wraps its
	 * runnable.
	 */
	private void ensureCpuThread() {
		if (!(cpuThread != null && cpuThread.isAlive())) {
			Runnable runnable = cpuPlayer.getRunnable();
			cpuThread = new PausableThread(runnable);
			cpuThread.setName("cpuPlayerThread");
			LogUtils.logVerbose(logTag, "createCpuPlayerThread");
		}
	}

	/**
	 * Marks the thread running, and calls start only if it is not yet alive, so an existing live
	 * thread is reused.
	 */
	private void startThread(PausableThread thread) {
		if (thread != null) {
			thread.setRunning(true);
			if (!thread.isAlive()) {
				thread.start();
			}
		}
	}

	public void destroyThreads() {
		LogUtils.logVerbose(logTag, "destroyThreads");
		stopBallThread();
		stopCueRotateThread();
		stopCueStrikeThread();
		stopCpuThread();
	}

	/**
	 * Keeps the reference; ensureBallThread replaces the thread once it is no longer alive.
	 */
	private void stopBallThread() {
		if (ballThread != null) {
			ballThread.setRunning(false);
			ballThread.interrupt();
			LogUtils.logVerbose(logTag, "stopBallThread");
		}
	}

	private void stopCueRotateThread() {
		if (cueRotateThread != null) {
			cueRotateThread.setRunning(false);
			cueRotateThread.interrupt();
			LogUtils.logVerbose(logTag, "stopCRThread");
		}
	}

	private void stopCueStrikeThread() {
		if (cueStrikeThread != null) {
			cueStrikeThread.interrupt();
			LogUtils.logVerbose(logTag, "stopCSThread");
		}
	}

	/**
	 * Drops the reference, so the next ensureCpuThread builds a new thread from the current
	 * cpuPlayer.
	 */
	private void stopCpuThread() {
		if (cpuThread != null) {
			cpuThread.interrupt();
			cpuThread = null;
			LogUtils.logVerbose(logTag, "stopCpuPlayerThread");
		}
	}

	/**
	 * Winners are decided first because scoring, the win counter and analytics all read the winner
	 * flags. Only a winning single player gets points and a high-score update; every other outcome
	 * reports zeros.
	 */
	public void endGame() {
		determineWinnerSingle();
		BallThread.gameOver = true;
		long timeSpent = System.currentTimeMillis() - turnStartTime;
		if (mode == GameMode.SINGLE) {
			if (player1.winner) {
				player1.roundPoints = computeScore(timeSpent);
				player1.totalPoints = HighScores.updateHighScore(player1.roundPoints);
				activity.onGameOver(player1.roundPoints, player1.totalPoints, timeSpent);
			} else {
				activity.onGameOver(0, 0, timeSpent);
			}
		} else {
			activity.onGameOver(0, 0, timeSpent);
		}
		saveGamesWon();
		reportResults(timeSpent);
		stopCueThreads();
	}

	/**
	 * Rereads the stored count before incrementing it and writes it back with commit, which saves
	 * at once.
	 */
	private void saveGamesWon() {
		if (shouldCountWin()) {
			gamesWon = App.prefs.getInt("n_games_won", 0);
			SharedPreferences.Editor edit = App.prefs.edit();
			gamesWon++;
			edit.putInt("n_games_won", gamesWon);
			edit.commit();
		}
	}

	public boolean shouldCountWin() {
		// A win is not counted when the CPU player won, or in single mode when player1 potted the
		// black too early.
		boolean wonByAi = player2.winner && player2.cpuControlled;
		boolean wonByRuleTwo = player1.blackPottedEarly && mode == GameMode.SINGLE;
		return !wonByAi && !wonByRuleTwo;
	}

	/**
	 * Single mode decides player1's win from the scores; other modes go through
	 * determineWinnerPvP.
	 */
	private void determineWinnerSingle() {
		if (mode == GameMode.SINGLE) {
			// In single mode the player wins only if player2 has not won and the player has a higher
			// score than player2.
			player1.winner = !player2.winner && player1.getScore() > player2.getScore();
		} else {
			determineWinnerPvP();
		}
	}

	/**
	 * A player already flagged as winner wins outright. Otherwise the higher score wins unless the
	 * other side is flagged. Example: 5 to 3 with player2.winner set gives player2 the win.
	 */
	private void determineWinnerPvP() {
		int p1Score = player1.getScore(), p2Score = player2.getScore();
		// Equal scores with neither side a winner mark the game as tied.
		if (p1Score == p2Score && !player1.winner && !player2.winner) {
			player1.tied = true;
			player2.tied = true;
		} else if ((p1Score > p2Score && !player2.winner) || player1.winner) {
			player1.winner = true;
		} else {
			player2.winner = true;
		}
	}

	private void reportResults(long timeSpent) {
		AnalyticsTracker.trackGameEnd(GameSettings.gameRules, mode, difficulty,
				GameSettings.gameSpeed, timeSpent, player1, player2);
		AnalyticsTracker.trackSoundPrefs();
	}

	private void stopCueThreads() {
		setStop(ballThread);
		setStop(cueRotateThread);
	}

	private void setStop(PausableThread thread) {
		if (thread != null) {
			thread.setRunning(false);
		}
	}

	/**
	 * Example: 100 s gives 40000 x 100^-0.8, about 1004.8. A speed multiplier of 2 halves that,
	 * otherwise it is unchanged. With multiplier 1, 20 shots and 2 penalties give 1004.8 - 2 - 2 =
	 * 1000.8. Rules two multiply by 10, and no aiming lines with multiplier at most 2 doubles it.
	 * The result never falls below 7 and is truncated to int (1000 here).
	 */
	private int computeScore(double timeSpent) {
		double extra = currentPlayer.shotCount, rem = currentPlayer.penaltyCount;
		double base = Math.pow(timeSpent / 1000.0, -0.8) * 40000.0;
		base = GameSettings.speedMultiplier > 0 ? base / GameSettings.speedMultiplier : base;
		double penaltyFactor = 1.0;
		double result = base - extra * 0.1 - penaltyFactor * rem;
		result = GameSettings.isRulesTwo() ? result * 10 : result;
		result = !GameSettings.hasAimingLines() && GameSettings.speedMultiplier <= 2.0f ? result * 2 : result;
		result = result < 7.0 ? 7.0 : result;
		return (int) (result);
	}

	private long previousFrameTime = 0, currentFrameTime = 0;
	private int frameSampleCount = 1;

	private void resetFrameTiming() {
		previousFrameTime = 0;
		currentFrameTime = 0;
		frameSampleCount = 1;
		averageFrameTime = 15;
	}

	/**
	 * Uses the gap between the two previous frames, since currentFrameTime is updated only after
	 * the average. The first two calls are skipped while previousFrameTime is 0, and gaps of 50 ms
	 * or more are ignored. Example: average 15, sample count 3, gap 18 gives (18 + 2 x 15) / 3 =
	 * 16. The weight of the old mean stops growing at 39 of 40.
	 */
	private void updateFrameTiming() {
		double diff = currentFrameTime - previousFrameTime;
		if (previousFrameTime != 0 && diff < 50.0) {
			averageFrameTime = (diff + (frameSampleCount - 1) * averageFrameTime) / frameSampleCount;
		}
		frameSampleCount = Math.min(frameSampleCount + 1, 40);
		previousFrameTime = currentFrameTime;
		currentFrameTime = System.currentTimeMillis();
	}

	private boolean shadowsEnabled;
	/**
	 * Cleared at the start of onDraw and set only when a frame completes; a frame that throws
	 * leaves it false.
	 */
	public boolean drewFrame = false;

	/**
	 * Draws back to front: background bands, table, pocket removal, shadows at alpha 80, pieces,
	 * balls, then cue and buttons. Aim dots and the tutorial come next. Last, the next redraw is
	 * scheduled and the ball thread unpaused. Any Throwable is logged so a drawing error does not
	 * escape.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		try {
			paint.setAlpha(0xff);
			paint.setFlags(~(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			drewFrame = false;
			updateFrameTiming();
			canvas.getClipBounds(clipBounds);
			// A clip larger than the table means a full-view invalidate, so everything outside the
			// table must be repainted too.
			if (clipBounds.width() > tableWidth || clipBounds.height() > tableHeight) {
				redrawFull = true;
			}
			if (redrawFull && !App.fullscreen) {
				drawTableBackground(canvas);
			}
			tableRenderer.draw(canvas, paint);

			boolean stillMoving = removeBallsInHoles();
			if (shadowsEnabled) {
				paint.setAlpha(80);
				for (Ball ball : balls) {
					ball.drawShadow(canvas, paint);
				}
				paint.setAlpha(0xff);
			}

			tableRenderer.drawPieces(canvas, paint);

			// Anti-aliasing and filtering are used only on full redraws; table-only frames during
			// a shot skip them.
			if (redrawFull) {
				paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			} else {
				paint.setFlags(~(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			}

			for (Ball ball : balls) {
				ball.drawBall(canvas, paint);
			}
			// Under rules two the selected ball is drawn a second time so it sits above the
			// others.
			if (cueVisible && GameSettings.isRulesTwo()) {
				Ball selectedBall = cueController.getSelectedBall();
				selectedBall.drawBall(canvas, paint);
			}

			paint.setAlpha(0xff);
			if (redrawFull) {
				paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				cueController.draw(canvas, paint);
				if (!App.fullscreen) {
					strikeButton.draw(canvas, paint);
					turnLeftButton.draw(canvas, paint);
					turnRightButton.draw(canvas, paint);
					if (aimModeEnabled) {
						aimModeButton.draw(canvas, paint);
					}
				}
				settingsButton.draw(canvas, paint);
				cueRenderer.draw(canvas, paint);
				paint.setFlags(~(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			} else if (App.fullscreen) {
				paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				settingsButton.draw(canvas, paint);
				cueRenderer.draw(canvas, paint);
				paint.setFlags(~(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			}
			if (cueVisible && !shotInProgress && !cueDragged) {
				drawAimDots(canvas, paint);
			}
			if (showTutorial && !activity.isDialogShowing()) {
				cueRenderer.drawTutorial(canvas, paint);
				if (!activity.isDialogShowing()) invalidate();
			}
			updateInvalidate(stillMoving);

			drewFrame = true;
			// Unpauses the ball thread after every completed frame.
			resumeThread(ballThread);

		} catch (Throwable t) {
			LogUtils.logErrorThrowable(logTag, "", t);
		}
	}

	/**
	 * Paints the four bands around the table; onDraw skips this in fullscreen.
	 */
	private void drawTableBackground(Canvas canvas) {
		paint.setColor(backgroundColor);
		canvas.drawRect(TableOverlay.topBounds, paint);
		canvas.drawRect(TableOverlay.rightBounds, paint);
		canvas.drawRect(TableOverlay.leftBounds, paint);
		canvas.drawRect(TableOverlay.bottomBounds, paint);
	}

	private boolean showTutorial = false;

	/**
	 * Shows the tutorial on the first two fullscreen games with a known mode: the stored counter
	 * goes 0 to 1, then 1 to 2, and from 2 on the tutorial is off.
	 */
	public void loadTutorialFlag() {
		if (App.fullscreen && mode != GameMode.UNKNOWN) {
			int n = App.prefs.getInt("nShowTutorial", 0);
			showTutorial = n < 2;
			if (showTutorial) {
				App.prefsEditor.putInt("nShowTutorial", n + 1);
				App.prefsEditor.commit();
			}
		} else {
			showTutorial = false;
		}

	}

	/**
	 * Frames since the aim dots began flashing. resetAfterStrike and resetState set it to 0, and
	 * past 200 the dots stop drawing.
	 */
	private int flashCounter;

	/**
	 * Gives a fade-in then fade-out over 200 frames. Example: 50 gives 127 and 100 gives 255. From
	 * 101 the value falls by 2.55 a frame (150 gives 127). 200 gives 0. Above 200 the result is
	 * 255. Each call below 201 advances the counter.
	 */
	private int computeFlashAlpha() {
		int alpha;
		if (flashCounter > 200) {
			alpha = 0xff;
		} else {
			boolean increase = flashCounter < 100.0;
			boolean shortPeriod = flashCounter > 100.0;
			double min = (increase || shortPeriod) ? 0.0 : 200.0;
			double factor = (255.0 - min) / 100.0;
			int mod = (int) (flashCounter % 200.0);
			double greyValue;
			if (mod < 100.0) {
				greyValue = min + mod * factor;
			} else {
				greyValue = 255.0 - (mod - 100.0) * factor;
			}

			double value = Math.max(greyValue, 0);
			value = Math.min(value, 0xff);
			flashCounter++;
			alpha = (int) (value);
		}
		return alpha;
	}

	/**
	 * Draws each flashing dot at its offset from the cue ball. It keeps invalidating so the flash
	 * continues, until the counter passes 200 or the cue ball is pocketed.
	 */
	private void drawAimDots(Canvas canvas, Paint paint) {
		Ball cueBall = cueController.getSelectedBall();
		if (flashCounter > 200 || cueBall.pocketed) {
			return;
		}
		int alpha = computeFlashAlpha();
		for (int i = 0; i < aimDotBitmaps.length; i++) {
			if (isAimDotHidden(i)) {
				continue;
			}
			float ballX = (float) (cueBall.posX + aimDotOffsets[i][0]);
			float ballY = (float) (cueBall.posY + aimDotOffsets[i][1]);
			paint.setAlpha(alpha);
			canvas.drawBitmap(aimDotBitmaps[i], ballX, ballY, paint);
		}
		if (!activity.isDialogShowing()) {
			invalidate();
		}
		paint.setAlpha(0xff);

	}

	/**
	 * The aim angle is in degrees. Dots 0 and 1 hide when the absolute cosine is under 0.25, that
	 * is between about 75.5 and 104.5 degrees. The other dots hide when the absolute sine is under
	 * 0.25, near horizontal aims.
	 */
	private boolean isAimDotHidden(int index) {
		double angle = cueController.getAimAngle();
		angle = angle / 180.0 * Math.PI;
		boolean dot0or1 = index == 0 || index == 1;
		if (dot0or1) {
			return Math.abs(Math.cos(angle)) < 0.25;
		} else {
			return Math.abs(Math.sin(angle)) < 0.25;
		}
	}

	/**
	 * With no dialog open: animating balls repaint the whole view. During a shot with the cue
	 * hidden, only the table rectangle is repainted. Aiming repaints everything until neither turn
	 * button is held.
	 */
	private void updateInvalidate(boolean stillMoving) {
		boolean dialogVisible = activity.isDialogShowing();
		if (!dialogVisible) {
			if (stillMoving) {
				invalidate();
			} else if (shotInProgress) {
				if (!cueController.isVisible()) {
					redrawFull = false;
					invalidate(tableBounds);
				} else {
					redrawFull = true;
					invalidate();
				}
			} else if (aimingActive) {
				redrawFull = true;
				invalidate();
				if (!(turnLeftButton.isSelected() || turnRightButton.isSelected())) {
					aimingActive = false;
				}
			}
		}
	}

	/**
	 * Removes at most one ball per frame and stops iterating right after the removal. A true
	 * return keeps frames coming so the remaining balls are handled on later frames.
	 */
	private boolean removeBallsInHoles() {
		boolean stillMoving = false;
		for (Ball ball : balls) {
			if (ball.isReadyToPlace()) {
				balls.remove(ball);
				stillMoving = true;
				break;
			} else if (ball.animating) {
				stillMoving = true;
				break;
			}
		}
		return stillMoving;
	}

	/**
	 * Setting partner to the ball itself gives it a non-null partner, which this class's partner
	 * checks count as contact. The ball is placed at the pocket nearest to it. Removal mode ends
	 * and the chooser is hidden; two or fewer balls left ends the game.
	 */
	private void putBallInHole(Ball ball) {
		ball.partner = ball;
		LogUtils.logInfo(logTag, ball.number + " selected and put inHole");
		ball.pocketed = true;
		ball.holeIndex = nearestPocketIndex(ball);
		ball.placeAtPocket();
		ball.pocket();
		whiteBallRemovalMode = false;
		activity.ballChooser.setVisibility(GONE);
		if (balls.size() <= 2) {
			endGame();
		}
	}

	/**
	 * Ball positions are top-left corners, so each pocket centre is shifted by the radius before
	 * comparing squared distances. Ties keep the lower index, and an empty pocket table returns 0.
	 */
	private int nearestPocketIndex(Ball ball) {
		double minDist = Double.MAX_VALUE;
		int minIndex = 0;
		for (int i = 0; i < TableOverlay.pocketPositions.length; i++) {
			double hx = TableOverlay.pocketPositions[i][0] - Ball.radius;
			double hy = TableOverlay.pocketPositions[i][1] - Ball.radius;
			double dx = hx - ball.posX, dy = hy - ball.posY;
			double d = dx * dx + dy * dy;
			if (d < minDist) {
				minDist = d;
				minIndex = i;
			}
		}
		return minIndex;
	}

	/**
	 * Returns the first ball with that number, or null when none is in the list.
	 */
	private Ball findBallById(int n) {
		Ball result = null;
		for (Ball b : balls) {
			if (b.number == n) {
				result = b;
				break;
			}
		}
		return result;
	}

	/**
	 * Acts only on a present, non-ghost, unpocketed ball. Removal mode pockets it, placement mode
	 * makes it the cue ball, and any other state does nothing.
	 */
	public void selectBallById(int i) {
		Ball ball = findBallById(i);
		if (!isSelectable(ball)) {
			return;
		}

		if (whiteBallRemovalMode) {
			putBallInHole(ball);
		} else if (cueBallPlacementMode) {
			cueController.selectBall(ball);
		}
	}

	private boolean isSelectable(Ball ball) {
		return ball != null && !ball.ghost && !ball.pocketed;
	}

	/**
	 * Moves the cue ball by the finger's movement, halved when the finger is within 60 dp of its
	 * centre. When canPlaceFreely is true, x is limited to the left quarter: left 100 and width
	 * 800 allow up to 300 minus a diameter minus 1. The drag origin advances only on accepted
	 * positions, so a rejected step is added to the next one.
	 */
	private void dragCueBall(float x, float y) {
		Ball cueBall = cueController.getSelectedBall();
		if (cueBall != null) {

			double dx = (x - touchStartX), dy = (y - touchStartY);
			boolean dragHitsBall = isWithinCueBallRadius(cueBall, x, y);
			if (dragHitsBall) {
				dx *= 0.5;
				dy *= 0.5;
			}
			double newX = dx + cueBall.posX, newY = dy + cueBall.posY;

			double right = TableOverlay.left + TableOverlay.innerWidth / 4.0;
			right = canPlaceFreely() ? right : TableOverlay.right;
			double clampedX = Math.min(Math.max(newX, TableOverlay.left + 1), right - Ball.diameter - 1.0);
			double clampedY = Math.min(Math.max(newY, TableOverlay.top + 1), TableOverlay.bottom
					- Ball.diameter - 1.0);
			cueBall.balls = balls;
			if (cueBall.isValidPosition(clampedX, clampedY)) {
				cueBall.posX = clampedX;
				cueBall.posY = clampedY;
				cueController.dirty = true;
				touchStartX = x;
				touchStartY = y;
			}
		}
	}

	private boolean isWithinCueBallRadius(Ball cueBall, float x, float y) {
		double dx = x - (cueBall.posX + Ball.radius);
		double dy = y - (cueBall.posY + Ball.radius);
		double distanceSq = dx * dx + dy * dy;
		return distanceSq < cueBallHitRadiusSq;
	}

	/**
	 * Free placement applies outside rules two, before both players exist, and until either player
	 * has taken a shot, i.e. while the combined shotCount is 0.
	 */
	public boolean canPlaceFreely() {
		return currentPlayer == null || otherPlayer == null
				|| !GameSettings.isRulesTwo()
				|| (currentPlayer.shotCount + otherPlayer.shotCount) < 1;
	}

	/**
	 * Pauses only the CPU and strike threads; interrupts are ignored and any other error is
	 * logged.
	 */
	public void pauseThreads() {
		try {
			pauseThread(cpuThread);
			pauseThread(cueStrikeThread);
		} catch (Throwable t) {
			if (t != null && !(t instanceof InterruptedException)) {
				LogUtils.logErrorThrowable(logTag, "", t);
			}
		}
	}

	public void resumeThreads() {
		try {
			resumeThread(cpuThread);
			resumeThread(cueStrikeThread);
		} catch (Throwable t) {
			if (t != null && !(t instanceof InterruptedException)) {
				LogUtils.logErrorThrowable(logTag, "", t);
			}
		}
	}

	private void pauseThread(PausableThread thread) {
		if (thread != null) {
			thread.pause();
		}
	}

	private void resumeThread(PausableThread thread) {
		if (thread != null) {
			thread.unpause();
		}
	}

	/**
	 * touchStartX/Y anchor cue-ball drags. cueRotateStartX/Y hold the down point in placement mode
	 * for the tap-distance check on release.
	 */
	private float touchStartX, touchStartY, cueRotateStartX, cueRotateStartY;
	private boolean dragBallEnabled;
	/**
	 * Thresholds are given in dp and converted to pixels once; squared forms avoid square roots in
	 * distance checks.
	 */
	private final float dragThreshold = BitmapUtils.dpToPixelsFloat(7.0);
	private final float dragThresholdSq = dragThreshold * dragThreshold;
	private final double cueBallHitRadius = BitmapUtils.dpToPixelsFloat(60.0);
	private final double cueBallHitRadiusSq = cueBallHitRadius * cueBallHitRadius;
	private Ball touchedBall;
	private long touchDownTime;
	private float ballSelectRadius = BitmapUtils.dpToPixelsFloat(40.0);
	private long touchStartTime;
	private final float tapRadius = BitmapUtils.dpToPixelsFloat(36.0);
	private boolean touchHitsButton;

	/**
	 * Every event marks aiming active and forces a full redraw. An open dialog swallows the event.
	 * During a shot the buttons are released and down, move and up do nothing beyond the settings
	 * button. The method returns true in every path.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			aimingActive = true;
			redrawFull = true;
			settingsButton.deselect();
			invalidate();

			if (activity.isDialogShowing()) {
				return true;
			}
			float x = event.getX(), y = event.getY();

			if (shotInProgress && !App.fullscreen) {
				strikeButton.deselect();
				turnLeftButton.deselect();
				turnRightButton.deselect();
			}

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Remembered so that a move which began on a button does not rotate the aim.
					touchHitsButton = isTouchOnButton(x, y);
					if (settingsButton.contains(x, y)) {
						settingsButton.select();
						activity.showPrefDialog();
						return true;
					}
					if (shotInProgress) {
						break;
					}
					// Removal mode is cleared first. The touched ball is used, or else the first
					// selectable one; if none exists the touch falls through to normal handling.
					if (whiteBallRemovalMode) {
						whiteBallRemovalMode = false;
						Ball ball = findBallAtTouch(x, y);
						if (!isSelectable(ball)) {
							ball = findFirstSelectable();
						}
						if (isSelectable(ball)) {
							putBallInHole(ball);
							break;
						}
					} else if (cueBallPlacementMode) {
						// Down time and the touched ball are stored so ACTION_UP can tell a
						// deliberate tap on a ball.
						touchDownTime = System.currentTimeMillis();// start measuring
						// time
						touchedBall = findBallNear(x, y, tapRadius);
						cueRotateStartX = x;
						cueRotateStartY = y;
					}
					// Touching the ghost ball starts a cue-ball drag handled by ACTION_MOVE.
					if (cueVisible) {
						Ball selectedBall = findBallNear(x, y, ballSelectRadius);
						if (selectedBall != null) {
							if (selectedBall.ghost) {
								cueDragged = true;
								touchStartX = x;
								touchStartY = y;
								return true;
							}
						}
					}
					if(!App.fullscreen){
						if (strikeButton.contains(x, y) && !strikeButton.isSelected() && !shotInProgress) {
							strikeButton.select();
							startCueStrikeHuman();
							stopCueRotateThread();
							activity.ballChooser.setVisibility(GONE);
							invalidate();
							return true;
						} else if (turnLeftButton.contains(x,y) && !App.fullscreen) {
							turnLeftButton.select();
							startCueRotate();
							return true;
						} else if (turnRightButton.contains(x,y) && !App.fullscreen) {
							turnRightButton.select();
							startCueRotate();
							return true;
						}
					}
					if (aimModeEnabled && aimModeButton.contains(x, y)) {
						cueController.setClockwise(!cueController.isClockwise());
						if (cueController.isClockwise()) {
							aimModeButton.deselect();
						} else {
							aimModeButton.select();
						}
						return true;
					}
					
	                if (settingsButton.contains(x, y)) {
	                    settingsButton.select();
	                    activity.showPrefDialog();
	                    return true;
	                }
					
					// A touch on the cue handle starts a cue drag for the current player;
					// otherwise, with drag aiming enabled, a tap on the table aims at that point.
					if (cueRenderer.isTouchOnHandle(x, y)) {
						cueRenderer.startDrag(y, currentPlayer);
						return true;
					} else {
						dragBallEnabled = App.checkRuntime && !App.fullscreen;
						if (dragBallEnabled && isTapOnTable(x, y)) {
							cueController.aimAt(x, y);
							return true;
						}
					}
					// Any other touch becomes the origin for rotateAim on later moves; with
					// App.pendingFlag the time is kept for tap detection.
					cueController.setTouchStart(x, y);
					if (App.pendingFlag) {
						touchStartTime = System.currentTimeMillis();
					}
					return true;
				case MotionEvent.ACTION_MOVE:
					if (shotInProgress) {
						break;
					}
					if (cueDragged) {
						dragCueBall(x, y);
						break;
					}
					if (!cueRenderer.engaged) {
						if (!touchHitsButton) {
							cueController.rotateAim(x, y);
						}
					} else {
						// Leaving the drag zone cancels the cue drag and turns the rest of the
						// gesture into aim rotation from this point.
						if (cueRenderer.isInDragZone(x, y)) {
							cueRenderer.dragTo(y, currentPlayer);
						} else {
							cueRenderer.cancelDrag();
							cueRenderer.resetDrag();
							cueController.setTouchStart(x, y);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					if (shotInProgress) {
						break;
					}
					if (!App.fullscreen) {
						strikeButton.deselect();
						turnLeftButton.deselect();
						turnRightButton.deselect();
					}
					settingsButton.deselect();
					cueDragged = false;
					// A fullscreen release strikes only when App.defaultRatio is above 0.03;
					// otherwise the cue drag is cancelled.
					boolean shouldStrike = App.defaultRatio > 0.03;
					if (App.fullscreen && !shotInProgress && cueRenderer.engaged) {
						if (shouldStrike) {
							startCueStrikeHuman();
							stopCueRotateThread();
							activity.ballChooser.setVisibility(GONE);
						} else {
							cueRenderer.cancelDrag();
						}
						cueRenderer.resetDrag();
						invalidate();
					} else if (App.pendingFlag && !shotInProgress && isTapOnTable(x, y)) {
						long tapTime = System.currentTimeMillis() - touchStartTime;
						// Releases under 150 ms count as a tap that aims at a touched ball.
						if (tapTime < 150) {//ms
							cueController.aimIfTouched(x, y);
						}
					} else if (cueBallPlacementMode) {
						// Switches cue ball only when the tapped ball differs from the selected
						// one and matches the ball under the finger at touch-down. The press time
						// must also pass isShotTimeValid, and the finger must have moved less than
						// 7 dp.
						long shotTime = System.currentTimeMillis() - touchDownTime;
						Ball ball = findBallNear(x, y, tapRadius);
						Ball selectedBall = cueController.getSelectedBall();
						boolean isDifferentBall = ball != null && ball != selectedBall;
						boolean isSameBall = ball == touchedBall;
						boolean isShortPress = isShotTimeValid(shotTime);
						boolean isNearTouchStart = isNearTouchStart(x, y);
						if (isDifferentBall && isSameBall && isShortPress && isNearTouchStart) {
							cueController.selectBall(ball);
						}
					}
					cueRenderer.finishAim();
					cueRenderer.resetDrag();
					cueController.resetAngleHistory();
					break;
			}
		} catch (Exception e) {
			LogUtils.logErrorThrowable(logTag, "error ontouch:", e);
		}
		return true;
	}

	private boolean isTouchOnButton(float x, float y) {
		boolean result;
		if (App.fullscreen) {
			result = settingsButton.contains(x, y);
		} else {
			result = strikeButton.contains(x, y) || turnLeftButton.contains(x, y) || turnRightButton.contains(x, y) || (aimModeEnabled && aimModeButton.contains(x, y))
					|| settingsButton.contains(x, y);
		}
		return result;
	}

	/**
	 * With drag aiming a press must last over 1 s. On a new install a press of 1 s or more is
	 * rejected. Otherwise any length passes. Example: 1200 ms passes with drag aiming but fails on
	 * a new install without it.
	 */
	private boolean isShotTimeValid(long touchingTime) {
		if (dragBallEnabled) {
			return touchingTime > 1000L;
		} else if (App.newInstall && touchingTime >= 1000L) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isNearTouchStart(float x, float y) {
		float dx = x - cueRotateStartX, dy = y - cueRotateStartY;
		return dx * dx + dy * dy < dragThresholdSq;
	}

	/**
	 * Builds a new rotate thread only when none is alive, then marks it running.
	 */
	private void startCueRotate() {
		if (!(cueRotateThread != null && cueRotateThread.isAlive())) {
			cueRotateThread = new CueRotateThread(this);
			cueRotateThread.setName("cueRotateThread");
			LogUtils.logVerbose(logTag, "createCRThread");
		}
		startThread(cueRotateThread);
	}

	/**
	 * Converts the touch into table coordinates and finds the ball whose centre is nearest. It
	 * returns that ball only when it lies within hitRadius; ties keep the earlier ball and an
	 * empty list gives null.
	 */
	private Ball findBallNear(float touchX, float touchY, double hitRadius) {
		float x = touchX - ScreenLayout.offsetX;
		float y = touchY - ScreenLayout.offsetY;
		int minIndex = 0, i = 0;
		double centerOffset = Ball.radius;
		double threshold = hitRadius * hitRadius;

		double minDistSq = Double.POSITIVE_INFINITY;

		for (Ball ball : balls) {
			double dx = ball.posX + centerOffset - x, dy = ball.posY + centerOffset - y;
			double distanceSq = dx * dx + dy * dy;
			if (distanceSq < minDistSq) {
				minDistSq = distanceSq;
				minIndex = i;
			}
			i++;
		}
		return minDistSq < threshold ? balls.get(minIndex) : null;
	}

	/**
	 * A radius of twice the inner table width makes this return the nearest ball wherever the
	 * touch lands.
	 */
	private Ball findBallAtTouch(float touchX, float touchY) {
		return findBallNear(touchX, touchY, TableOverlay.innerWidth * 2.0);
	}

	private Ball findFirstSelectable() {
		for (Ball ball : balls) {
			if (ball != null && !ball.ghost && !ball.pocketed) {
				return ball;
			}
		}
		return null;
	}

	/**
	 * A new ShotThread per strike; the shot state below is set right after the thread starts.
	 */
	private void startCueStrikeHuman() {
		cueStrikeThread = new ShotThread(this);
		cueStrikeThread.setName("cueStrikeThreadHmn");
		cueStrikeThread.start();
		resetAfterStrike();
	}

	public void startCueStrikeCpu(double speed, double aimOffset) {
		cueStrikeThread = new ShotThread(this, speed, aimOffset);
		cueStrikeThread.setName("cueStrikeThreadCPU");
		cueStrikeThread.start();
		resetAfterStrike();
	}

	/**
	 * Marks a shot in progress, hides the cue, makes the selected ball fully opaque and restarts
	 * the aim-dot flash for the next aim.
	 */
	private void resetAfterStrike() {
		shotInProgress = true;
		redrawFull = true;
		cueVisible = false;
		cueDragged = false;
		cueController.getSelectedBall().alpha = 255;
		flashCounter = 0;
	}

	/**
	 * Accepts any point from the view origin to the table's outer right and bottom edges including
	 * the offset; the left and top pads are not excluded.
	 */
	private boolean isTapOnTable(float x, float y) {
		return x >= 0.0f
				&& x <= ScreenLayout.leftPad + ScreenLayout.outerWidth + ScreenLayout.offsetX
				&& y >= 0.0f
				&& y <= ScreenLayout.topPad + ScreenLayout.outerHeight + ScreenLayout.offsetY;
	}

	public boolean isSinglePlayer() {
		return mode == GameMode.SINGLE;
	}

	public void returnToMenu() {
		activity.refreshGame();
	}

	/**
	 * Also true in single mode, not only against an easy CPU.
	 */
	public boolean isVsCpuEasy() {
		return mode != null && (mode.equals(GameMode.SINGLE) || (mode.equals(GameMode.PvC) && difficulty.equals(CpuPlayer.Difficulty.EASY)));
	}

	public boolean isVsCpuNormal() {
		return mode != null && difficulty != null &&
				(mode.equals(GameMode.PvC) && difficulty.equals(CpuPlayer.Difficulty.NORMAL));
	}

}
