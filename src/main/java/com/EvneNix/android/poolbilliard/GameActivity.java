/*
 * Runs the pool game screen. At start-up it either waits for remote configuration, polling every
 * 100 ms for up to 3 s and then finishing in a ConfigLoadTask, or starts at once. It then prepares
 * ads, shows the EU consent banner or dialog and builds the game view. Every in-game dialog is a
 * layout inflated into the root view by openDialog and removed by dismissDialog. setScreenState
 * records which dialog is up in screenState and pauses the game threads, and the back and menu key
 * handlers branch on that code. Settings changed in the preferences dialog are written straight to
 * App.prefs and mirrored into static fields of GameSettings, SoundManager and App.
 */
package com.EvneNix.android.poolbilliard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.EvneNix.android.poolbilliard.GameView.GameMode;
import com.EvneNix.android.poolbilliard.physics.Ball;
import com.EvneNix.android.poolbilliard.physics.BallThread;
import com.EvneNix.android.poolbilliard.physics.CpuPlayer.Difficulty;
import com.EvneNix.android.poolbilliard.physics.Player;
import com.EvneNix.android.poolbilliard.engine.CueRenderer;
import com.EvneNix.android.poolbilliard.engine.TableOverlay;
import com.EvneNix.android.poolbilliard.utils.AdUtils;
import com.EvneNix.android.poolbilliard.utils.AnalyticsTracker;
import com.EvneNix.android.poolbilliard.utils.App;
import com.EvneNix.android.poolbilliard.utils.BitmapUtils;
import com.EvneNix.android.poolbilliard.utils.CacheCleaner;
import com.EvneNix.android.poolbilliard.utils.GameSettings;
import com.EvneNix.android.poolbilliard.utils.LogUtils;
import com.EvneNix.android.poolbilliard.utils.MarketHelper;
import com.EvneNix.android.poolbilliard.utils.MusicPlayer;
import com.EvneNix.android.poolbilliard.utils.NetworkUtils;
import com.EvneNix.android.poolbilliard.utils.NumberPicker;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;
import com.EvneNix.android.poolbilliard.utils.SoundManager;
import com.EvneNix.android.poolbilliard.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Main Activity class
 * 
 */
public class GameActivity extends BaseActivity {

	/** UI fields */
	private static AdUtils adsHelper;
	private ProgressBar progressBar;
	/**
	 * The overlay layout currently inflated by inflateDialog, or null when no dialog is up. Most
	 * dialog helpers look up their buttons inside it, so they must run after openDialog.
	 */
	private ViewGroup dialogView;
	private GameView gameView;

	/** logging tag */
	private static String TAG = GameActivity.class.getSimpleName();

	/** screen state to use in onKeyDown */
	private int screenState = 0;

	/**
	 * Static, so App.markAppLaunched runs once per process rather than once per activity instance,
	 * even across recreations.
	 */
	private static boolean firstLaunch = true;
	/**
	 * Kept so onDestroy can cancel a config load that is still running.
	 */
	private ConfigLoadTask configTask;

	/**
	 * Stays UNKNOWN until a mode button is pressed. While it is UNKNOWN, setupGameView opens the
	 * game type dialog instead of setting a mode.
	 */
	private GameMode gameType = GameMode.UNKNOWN;
	/**
	 * The fullscreen value last applied to the layout. applyFullscreen compares it with
	 * App.fullscreen so the layout is recomputed only on a real change.
	 */
	private boolean fullscreenState;
	/**
	 * Time of the previous isDoubleTap call in epoch milliseconds. It starts at 0, so the first
	 * call never counts as a double tap.
	 */
	private long lastBackTime;	
	
	
	public static boolean adsShown = false;

	public static long startupDelay = 0;

	/** Config runnable */
	private Runnable configPollRunnable = new Runnable() {
		public void run() {
			// pollConfig reposts this runnable itself, so each run is one 100 ms polling step.
			pollConfig();
		}
	};

	/** UI fields */
	private boolean progressShown = false;

	/** Cookie banner state flag */
	boolean cookieBannerShown = false;

	/** polling counters */
	private long waitedMillis = 0;
	
	/** main handler for config polling */
	private Handler mainHandler = new Handler();

	
	/** auxiliary handler */ 
	private Handler pauseHandler = new Handler();

	/**
	 * Posted by scheduleStop with a 300 ms delay and removed in onResume, so a pause followed by a
	 * quick resume keeps the game threads alive.
	 */
	private Runnable stopGameRunnable = new Runnable() {
		public void run() {
			if (gameView != null)
				gameView.destroyThreads();
		}
	};

	/** Ad counting and visibility fields */
	private static boolean adsAllowed = !App.hasStoredData;
	/**
	 * Static, so the count that countGame uses to space ads carries over when the activity is
	 * recreated.
	 */
	private static int gameCounter = 0;
	
	
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);		
		LogUtils.logDebug(TAG, "onCreate");
		fullscreenState = App.fullscreen;
		
		// setupWindow calls requestWindowFeature, which Android accepts only before
		// setContentView, so this order must stay.
		setupWindow();
		setContentView(R.layout.main);
		// While this screen is up, the hardware volume keys adjust the music stream rather than
		// the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// sound manager setup
		SoundManager.initAsync();

		progressBar = (ProgressBar) findViewById(R.id.marker_progress);
		
		// init ads manager
		if (savedState != null && adsHelper != null) {
			// A restored instance reuses the static AdUtils and points it at this activity. A
			// fresh start creates a new one.
			adsHelper.setTopActivity(this, true);
		} else {			
			adsHelper = new AdUtils(this, true);
		}
		// Recomputed on each create. When App.hasStoredData is true, checkStartup skips the config
		// wait and showEuPopupIfNeeded shows nothing.
		adsAllowed = !App.hasStoredData;

		// mark the first launch
		if (firstLaunch) {
			App.markAppLaunched();
			firstLaunch = false;
		}

		// Only with a network is there config to wait for. Offline, the game and the consent popup
		// are set up straight away.
		if (NetworkUtils.isNetworkConnected()) {
			checkStartup();			
		} else {			
			refreshGame();
			showEuPopupIfNeeded();
		}
	}

	private void checkStartup() {
		// Entered from onCreate and again when ConfigLoadTask finishes. The first branch raises
		// the progress bar and polls. The second hides it, prepares the interstitial and builds
		// the game.
		if (!App.configApplied && adsAllowed) {
			// config not loaded yet, show progress and spawn config task
			showProgress();
			pollConfig();
		} else {
			// config applied or ads disabled
			hideProgress();
			loadAds();
			finishStartup();
			// Drops any polling step still queued, since start-up is now complete.
			mainHandler.removeCallbacksAndMessages(null);
		}
	}

	private void finishStartup() {
		// With popup type 2 the consent dialog is shown before the game view is built. Otherwise
		// the game view is built first and the popup follows.
		App.configLoaded = true;
		if (App.euPopupType == 2) {
			showEuPopupIfNeeded();
			refreshGame();
		} else {
			refreshGame();
			showEuPopupIfNeeded();
		}
	}

	private void pollConfig() {
		// Thirty steps of 100 ms make the 3000 ms limit. The status passed to the task tells
		// whether the wait timed out or the config arrived first. waitedMillis is not reset here,
		// so once it reaches 3000 any later call goes straight to this branch. The back key sets
		// it to 3000 to end the wait early.
		if (waitedMillis >= 3000 || App.configApplied) {
			// timeout or config applied
			mainHandler.removeCallbacksAndMessages(configPollRunnable);
			String status = "cfg_timeout";
			if (waitedMillis < 3000) {
				// config applied before the timeout
				status = "cfg_unknown";
			}
			// A new task is created each time because an AsyncTask instance can execute only once.
			configTask = new ConfigLoadTask();
			configTask.execute(status);
		} else {
			// continue polling
			waitedMillis += 100;
			mainHandler.postDelayed(configPollRunnable, 100);
		}
	}
	
	private void showProgress() {
		// Guarded so that repeated calls during start-up raise the bar only once.
		if (!progressShown) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.bringToFront();
			progressShown = true;
		}
	}
	
	private void showEuPopupIfNeeded() {
		// consent popup
		boolean hasShown = App.prefs.contains("sHasShownEuPopup");
		if (!hasShown && adsAllowed) {
			int popupType = App.euPopupType;

			// banner (1) is replaced by dialog (2) on small screens
			if (popupType == 1 && BitmapUtils.isSmallScreen()) {
				App.euPopupType = 2;
				popupType = App.euPopupType;
			}

			// Only users in Europe get a popup, and only for types 1 and 2. Any other type shows
			// nothing and leaves the key unset, so the check repeats on later starts.
			if (NetworkUtils.isInEurope(this)) {
				if (popupType == 1) {
					showCookieBanner();
					cookieBannerShown = true;
				} else if (popupType == 2) {
					showCookieDialog();
				}
			}
		}
	}
	
	private void showCookieDialog() {
		// OK and cancel (back or a touch outside) both store the shown flag, so the dialog appears
		// once however it is closed.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.cookies_title)
		.setMessage(R.string.cookies_msg)
		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			// just dismiss
			public void onClick(DialogInterface dialog, int which) {
				Editor e = App.prefs.edit();				
				e.putBoolean("sHasShownEuPopup", true);
				e.commit();
				dialog.dismiss();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// just dismiss
			@Override
			public void onCancel(DialogInterface dialog) {
				Editor e = App.prefs.edit();				
				e.putBoolean("sHasShownEuPopup", true);
				e.commit();
			}
		}).show();
	}

	private void showCookieBanner() {
		// The banner and its button are both made visible and share one listener. The
		// cookieBannerShown check makes a later click do nothing once the first click has hidden
		// the banner.
		View cookieLayout = findViewById(R.id.llt_cookie_banner);
		cookieLayout.setVisibility(View.VISIBLE);
		
		View button = findViewById(R.id.btn_cookie_banner);
		button.setVisibility(View.VISIBLE);

		cookieLayout.bringToFront();

		OnClickListener hideListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cookieBannerShown) {
					hideCookieBanner();
				}
			}
		};

		cookieLayout.setOnClickListener(hideListener);
		button.setOnClickListener(hideListener);
		
		tintView(button);
	}
	
	private void tintView(View view) {
		try {
			// MULTIPLY by gray 200/255 scales each channel to about 78%; for example, a white
			// background becomes 0xc8c8c8. Any failure, such as a view without a background, is
			// ignored and the button keeps its look.
			int fgColor = Color.rgb(0xc8, 0xc8, 0xc8);
			view.getBackground().setColorFilter(fgColor, PorterDuff.Mode.MULTIPLY);
		} catch (Throwable ignored) {
			// nothing to do
		}
	}

	/**
	 * Hides the banner layout and stores the shown flag. It is called from the banner clicks, the
	 * back key and dismissDialog, and does nothing once the banner is gone.
	 */
	void hideCookieBanner() {
		if (cookieBannerShown) {
			findViewById(R.id.llt_cookie_banner).setVisibility(View.GONE);
			cookieBannerShown = false;
			Editor e = App.prefs.edit();
			e.putBoolean("sHasShownEuPopup", true);
			e.commit();
		}
	}
	
	/**
	 * Called at start-up, on resume once config is applied or ads are off, and after each game
	 * over.
	 */
	private void loadAds() {
		// ad loader
		adsHelper.prepareInterstitial(this);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		LogUtils.logDebug(TAG, "onResume");
		// Cancels a stop still pending from onPause so the threads survive a short pause.
		pauseHandler.removeCallbacks(stopGameRunnable);
		
		// game resume
		if(gameView != null && !BallThread.gameOver)
			gameView.startThreads();
		
		// music playback
		MusicPlayer.startMusic();

		// ads
		if (adsHelper != null) {
			// Before the config is applied, and while ads are allowed, preparing the interstitial
			// is left to checkStartup.
			if (App.configApplied || !adsAllowed) {
				loadAds();			
			}
			adsHelper.onResume(this);		
		}
	}

	@Override
	public void onPause() {
		// The threads are destroyed at once when the activity is finishing. Otherwise they are
		// destroyed 300 ms later unless onResume cancels the stop.
		scheduleStop();
		MusicPlayer.pauseMusic(isFinishing());

		if (adsHelper != null) {
			adsHelper.onPause(this);
			stopAds();
		}
		super.onPause();
	}

	private void scheduleStop() {
		if (isFinishing() && gameView != null) {
			gameView.destroyThreads();
		} else {
			// schedule stop after 300 ms
			pauseHandler.postDelayed(stopGameRunnable, 300);
		}
	}
	
	/** Hide shown ad */
	protected void stopAds() {
		adsHelper.cancelShowingAd();		
	}

	/**
	 * An ad is requested on game counts firstGame, firstGame+step, and so on. For example,
	 * firstGame=3 and step=2 give games 3, 5, 7. A step of 0 would throw ArithmeticException.
	 */
	private void countGame() {
		gameCounter++;
		int step = AdUtils.adGameInterval;
		int firstGame = AdUtils.firstAdGame;
		boolean show = gameCounter >= firstGame && ((gameCounter - firstGame) % step == 0);
		if (show) {
			// canRate was set by showWinDialog just before this call, so no ad is requested when
			// the same dialog offers a rating.
			if (adsHelper != null) {
				// only show ad if rating is not offered
				if (!canRate) {
					adsHelper.requestShowAd(this);
					// to avoid showing ad twice (before and after restart)
					adsHelper.showInProgress = true;
				}
			}
		}
	}

	private void setupGameView() {
		// Game view - instantiate when needed
		if (gameView == null) {
			// The view is created and added to root only on the first call, and the ball chooser
			// is set up together with it. Later calls only restart the game.
			gameView = new GameView(this);
			View v = findViewById(R.id.root);
			((ViewGroup) v).addView(gameView);
			gameView.setVisibility(View.VISIBLE);
			findViewById(R.id.ball_chooser).setVisibility(View.VISIBLE);
			setupBallChooser();
		}
		// Every call restarts the game, including refreshes after a settings change.
		gameView.restartGame();
		
		// show game selection dialog
		if (gameType == GameMode.UNKNOWN) {
			showGameTypeDialog();	
		} else {
			gameView.setGameMode(gameType);
		}
		// Rebuilt after the restart from gameView.balls.
		refreshBallList();
	}
	
	private void showGameTypeDialog() {		
		// openDialog first removes any dialog already up, so this can replace the difficulty
		// dialog when back is pressed there.
		openDialog(R.layout.dlg_choose_game_type);
		TextView message = (TextView) dialogView.findViewById(R.id.game_type_title);
		message.setVisibility(View.VISIBLE);
		message.setText(R.string.game_type);
		message.setGravity(Gravity.CENTER_HORIZONTAL);
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_gameTypeTitle));
		bindGameTypeButtons();
		// State 3 makes back finish the activity.
		setScreenState(3);
		
		// Consuming every touch on the overlay keeps taps from reaching the game view beneath it.
		dialogView.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				return true;
			}
		});
	}
	
	/**
	 * Relabels the shared layout's yes, no and restart buttons as single, versus computer and
	 * two-player. Single and two-player start at once through onModeChosen. Versus computer first
	 * opens the difficulty dialog, with gameType already set to PvC.
	 */
	private void bindGameTypeButtons() {
		OnClickListener playerListener = new OnClickListener() {	
			@Override
			public void onClick(View v) {
				try {
					gameType = GameMode.SINGLE;
					onModeChosen(v);
				} catch (Throwable err) {
					LogUtils.logErrorThrowable(TAG, "1 player btn", err);
				}
			}
		};
		OnClickListener cpuListener = new OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					gameType = GameMode.PvC;
					showDifficultyDialog();
				} catch (Throwable err) {
					LogUtils.logErrorThrowable(TAG, "pvc btn", err);
				}
			}
		};
		OnClickListener twoListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					gameType = GameMode.PvP;
					onModeChosen(v);
				} catch (Throwable err) {
					LogUtils.logErrorThrowable(TAG, "pvp btn", err);
				}				
			}
		};
		
		// Vertical, so the three buttons stack.
		LinearLayout buttonBox = (LinearLayout) dialogView.findViewById(R.id.btm_buttons);
		buttonBox.setOrientation(LinearLayout.VERTICAL);
		
		LayoutParams llParams;
		Button btnSingle = (Button) dialogView.findViewById(R.id.btn_yes);
		btnSingle.setVisibility(View.VISIBLE);
		btnSingle.setText(R.string.mode_P1);
		btnSingle.setTypeface(btnSingle.getTypeface(), Typeface.NORMAL);
		btnSingle.setOnClickListener(playerListener);
		// The first button's LayoutParams, widened to fill the width, is the single object set on
		// all three buttons.
		llParams = (LayoutParams) btnSingle.getLayoutParams();
		llParams.width = LayoutParams.MATCH_PARENT;		
		btnSingle.setLayoutParams(llParams);
		
		Button btnPvC = (Button) dialogView.findViewById(R.id.btn_no);
		btnPvC.setVisibility(View.VISIBLE);
		btnPvC.setText(R.string.mode_PvC);
		btnPvC.setTypeface(btnPvC.getTypeface(), Typeface.NORMAL);
		btnPvC.setOnClickListener(cpuListener);
		btnPvC.setLayoutParams(llParams);
		
		Button btnPvP = (Button) dialogView.findViewById(R.id.btn_restart_game);
		btnPvP.setVisibility(View.VISIBLE);
		btnPvP.setText(R.string.mode_PvP);
		btnPvP.setTypeface(btnPvP.getTypeface(), Typeface.NORMAL);
		btnPvP.setOnClickListener(twoListener);
		btnPvP.setLayoutParams(llParams);
	}
	
	/**
	 * Reuses the game type layout with difficulty labels. State 4 makes back return to the game
	 * type dialog.
	 */
	private void showDifficultyDialog() {		
		openDialog(R.layout.dlg_choose_game_type);
		TextView message = (TextView) dialogView.findViewById(R.id.game_type_title);
		message.setText(R.string.difficulty_level);
		message.setGravity(Gravity.CENTER_HORIZONTAL);
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_gameTypeTitle));
		bindDifficultyButtons();
		setScreenState(4);
		
		dialogView.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				return true;
			}
		});
	}
	
	/**
	 * Each button sets the CPU difficulty on the existing game view and then starts the game
	 * through onModeChosen. gameType is already PvC from the previous dialog.
	 */
	private void bindDifficultyButtons() {
		OnClickListener easyListener = new OnClickListener() {	
			@Override
			public void onClick(View v) {
				try {
					gameView.setDifficulty(Difficulty.EASY);
					onModeChosen(v);
				} catch (Throwable err) {
					LogUtils.logErrorThrowable(TAG, "Easy", err);
				}
			}
		};
		OnClickListener normalListener = new OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					gameView.setDifficulty(Difficulty.NORMAL);
					onModeChosen(v);
				} catch (Throwable err) {
					LogUtils.logErrorThrowable(TAG, "Normal", err);
				}
			}
		};
		OnClickListener hardListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					gameView.setDifficulty(Difficulty.HARD);
					onModeChosen(v);
				} catch (Throwable err) {
					LogUtils.logErrorThrowable(TAG, "Hard", err);
				}				
			}
		};
		
		LinearLayout buttonBox = (LinearLayout) dialogView.findViewById(R.id.btm_buttons);
		buttonBox.setOrientation(LinearLayout.VERTICAL);
		
		LayoutParams llParams;
		Button btnEasy = (Button) dialogView.findViewById(R.id.btn_yes);
		btnEasy.setVisibility(View.VISIBLE);
		btnEasy.setText(R.string.dif_easy);
		btnEasy.setTypeface(btnEasy.getTypeface(), Typeface.NORMAL);
		btnEasy.setOnClickListener(easyListener);
		llParams = (LayoutParams) btnEasy.getLayoutParams();
		llParams.width = LayoutParams.MATCH_PARENT;		
		btnEasy.setLayoutParams(llParams);
		
		Button btnNormal = (Button) dialogView.findViewById(R.id.btn_no);
		btnNormal.setVisibility(View.VISIBLE);
		btnNormal.setText(R.string.dif_normal);
		btnNormal.setTypeface(btnNormal.getTypeface(), Typeface.NORMAL);
		btnNormal.setOnClickListener(normalListener);
		btnNormal.setLayoutParams(llParams);
		
		Button btnHard = (Button) dialogView.findViewById(R.id.btn_restart_game);
		btnHard.setVisibility(View.VISIBLE);
		btnHard.setText(R.string.dif_hard);
		btnHard.setTypeface(btnHard.getTypeface(), Typeface.NORMAL);
		btnHard.setOnClickListener(hardListener);
		btnHard.setLayoutParams(llParams);
	}
	
	/**
	 * Detaching the listener first keeps a second tap from starting the game twice. refreshGame
	 * then sees a known gameType, so setupGameView sets the mode instead of reopening the game
	 * type dialog.
	 */
	private void onModeChosen(View btn) {
		detachClick(btn);
		dismissDialog();
		refreshGame();
		if (adsHelper != null)
			adsHelper.cancelShowingAd();
	}
	
	private void detachClick(View btn) {
		if (btn != null)
			btn.setOnClickListener(null);
	}
	
	@Override
	public void onDestroy() {
		if (dialogActive) 
			dismissDialog();
		
		// A config poll still queued stops here, also when the activity is only being recreated:
		// the new one polls for itself.
		mainHandler.removeCallbacksAndMessages(null);
		
		SoundManager.releaseAsync();
		if (adsHelper != null) {
			adsHelper.onDestroy(this);
		}
		
		// With cancel(true), onPostExecute, and with it checkStartup and the music start, does not
		// run for this destroyed instance.
		if (configTask != null)
			configTask.cancel(true);
		
		// Marks config as loaded and interrupts App's config work, whatever stage start-up had
		// reached.
		App.configLoaded = true;
		App.interruptConfig();
		
		super.onDestroy();
	}

	/** A list of ball numbers for the list */
	private ArrayList<String> ballNumbers = new ArrayList<String>();
	
	/** Ball chooser */
	NumberPicker ballChooser = null;
	
	/**
	 * The chooser's title text. It is set in setupBallChooser, and the listener ignores a
	 * selection equal to it.
	 */
	private String ballChooserTitle;
	
	/** Listener on ball chooser */
	private NumberPicker.OnValueChangeListener ballChooserListener = new NumberPicker.OnValueChangeListener() {
		
		@Override
		public void onValueChanged(int ballIndex) {		
			// An entry equal to the title is skipped. Any other entry is parsed as a ball number;
			// for example, "7" selects ball 7. The list is then rebuilt so the newly selected ball
			// drops out of it. A parse or selection failure is only logged.
			String label = ballNumbers.get(ballIndex).toString();
			if (!label.equals(ballChooserTitle)) {				
				try  {
					int number = Integer.valueOf(label);
					gameView.selectBallById(number);
					gameView.invalidate();
					refreshBallList();
				} catch (Throwable ex) {
					LogUtils.logErrorThrowable("", "", ex);
				}				
			}
		}
	};
	
	private void setupBallChooser() {
		ballChooser = (NumberPicker) findViewById(R.id.ball_chooser);
		if (ballChooser != null) {
			// The title is stored as it is set so the listener can compare against it.
			ballChooser.setTitle(ballChooserTitle = getString(R.string.select_ball_spinner));
			ballChooser.setListener(ballChooserListener);
			ballChooser.bringToFront();			
			// Hidden here even though setupGameView has just made the chooser view visible.
			ballChooser.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Posted through runOnUiThread, so it may be called from any thread. Any failure while
	 * rebuilding finishes the activity.
	 */
	public void refreshBallList() {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				try {
					fillBallList();
					// Re-bind the ball numbers to the ball chooser
					ballChooser.setArray(ballNumbers);
					ballChooser.dismissDialog();
				} catch (Throwable ex) {
					finish();
				}
			}
		});		
	}
	
	private void fillBallList() {
		// Lists every ball still on the table except the selected one. Sorting as integers before
		// converting keeps numeric order, giving 2, 9, 10 rather than the string order 10, 2, 9.
		ballNumbers.clear();
		Ball cueBall = gameView.cueController.getSelectedBall();
		ArrayList<Integer> numbers = new ArrayList<Integer>();
   		for (Ball ball : gameView.balls) {
			if (!ball.equals(cueBall) && !ball.pocketed)
				numbers.add(ball.number);			
		}
		Collections.sort(numbers);
		for (Integer n : numbers) {
			ballNumbers.add(String.valueOf(n));
		}
	}
	
	/**
	 * Shows the game over dialog on the UI thread after a short pause.
	 */
	void onGameOver(final int score, final int highScore, final long durationMs) {
				// The 500 ms sleep runs on the calling thread before the dialog is posted to the
				// UI thread. If this is called on the UI thread, the screen freezes for that time.
				sleepMillis(500);
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						showGameOver(score, highScore, durationMs);
					}
				});				
	}

	/**
	 * Show game over dialog
	 */
	private void showGameOver(int score, int highScore, long durationMs) {
		// shouldCountWin decides both the win sound and whether a rating can be offered.
		// showWinDialog must run before countGame, because it sets the canRate flag that countGame
		// reads.
		boolean canAddWin = gameView.shouldCountWin();		
		if (canAddWin)
			SoundManager.playSound(3, 0);

		showWinDialog(score, highScore, durationMs, canAddWin);
		
		loadAds();
		countGame();
	}
	
	/**
	 * Show the game won dialog
	 */
	private void showWinDialog(int score, int highScore, long durationMs, boolean doAdd) {
		if (!isFinishing()) {
			openDialog(R.layout.dlg_game_won);
			// canRate is set here and read later by bindWinButtons and countGame. A rating offer
			// is recorded at once and counts towards the ask limit.
			canRate = canShowRate(doAdd);
			if (gameType == GameMode.SINGLE) {
				fillSingleStats(score, highScore, durationMs);
			} else {
				fillStats(durationMs);
			}
			if (canRate) {
				dialogView.findViewById(R.id.txt_rate_game).setVisibility(View.VISIBLE);
				recordRateAsk();
			}
			// State 2 means back, on key up, restarts the game.
			setScreenState(2);
			bindWinButtons();
		}
	}
	
	private void fillStats(long durationMs) {
		Player player1 = gameView.player1;
		Player player2 = gameView.player2;
		int message = R.string.game_draw;		
		// When the game is not tied, player1 either is the winner or has lost. A tie keeps the draw
		// message.
		if (!player1.tied && !player2.tied) {
			if (player1.winner)				
				if (gameType == GameMode.PvC) {
					message = R.string.victory_msg;
				} else {
					message = R.string.p1_wins;
				}
			else
				if (gameType == GameMode.PvC) {
					message = R.string.cpu_wins;
				} else {
					message = R.string.p2_wins;
				}
		}
		((TextView) dialogView.findViewById(R.id.msg_level_welldone)).setText(getString(message));
		TextView statsLabels = (TextView) dialogView.findViewById(R.id.game_stats);
		TextView statsLabelsNum = (TextView) dialogView.findViewById(R.id.game_stats_nums);
		TextView gameScore = (TextView) dialogView.findViewById(R.id.game_score);
		
		// A black potted too early by either player replaces the statistics with the black-ball loss
		// explanation.
		if (!player1.blackPottedEarly && !player2.blackPottedEarly) {
			String secondsLabel = getString(R.string.duration_seconds);					
			String formattedPeriod = TimeFormatter.formatDuration(secondsLabel,	durationMs);																	
			String statsLabelsString = getString(R.string.game_duration) + "\n"
					+ getString(R.string.num_strikes) + "\n" + getString(R.string.num_balls);
			// Each value row pairs player1 with player2; for example, 12 shots against 9 gives
			// "12-9". The rows line up one per line with the labels built above.
			String statsLabelsNumString = formattedPeriod + "\n" + player1.shotCount+ "-" + player2.shotCount + "\n" + player1.getTotal() + "-" + player2.getTotal();
			// The fouls row is added only under the second rule set or when the game is tied.
			if (GameSettings.isRulesTwo() || player1.tied) {
				statsLabelsString += "\n" + getString(R.string.num_fouls);
				statsLabelsNumString += "\n" + player1.penaltyCount + "-" + player2.penaltyCount;
			}
			statsLabels.setText(statsLabelsString);
			statsLabelsNum.setText(statsLabelsNumString);
			statsLabelsNum.setVisibility(View.VISIBLE);
			gameScore.setVisibility(View.GONE);
		} else {
			// The periods are stripped from the title before it is joined with the explanation.
			// The numbers column is left as the layout sets it.
			String statsLabelsString = getString(R.string.blackball_lose_title).replaceAll("\\.", "");
			statsLabels.setText(statsLabelsString + " " + getString(R.string.blackball_lose_expl));
			gameScore.setVisibility(View.GONE);
		}
	}
	
	private void fillSingleStats(int score, int highScore, long durationMs) {
		((TextView) dialogView.findViewById(R.id.msg_level_welldone)).setText(
				gameView.currentPlayer.winner ? R.string.victory_msg : R.string.blackball_lose_title);
		TextView statsLabels = (TextView) dialogView.findViewById(R.id.game_stats);
		TextView gameScore = (TextView) dialogView.findViewById(R.id.game_score);
		// Only player1's early black decides which layout is used, while the title follows
		// currentPlayer.winner. Score and high score are shown only when the black was not potted
		// early.
		if (!gameView.player1.blackPottedEarly) {
			String secondsLabel = getString(R.string.duration_seconds);					
			String formattedPeriod = TimeFormatter.formatDuration(secondsLabel,	durationMs);
			String durationString = getString(R.string.game_duration) + ": " + formattedPeriod;
			
			String statsLabelsString = getString(R.string.num_strikes) + ": " + gameView.player1.shotCount +  "\n" 
					+ getString(R.string.num_balls) + ": " + gameView.player1.getTotal();
			statsLabels.setText(durationString + "\n" + statsLabelsString);			
			String scoreString = getString(R.string.your_score) + ": " + score + ", " + 
					getString(R.string.highscore) + ": " + highScore;
			gameScore.setVisibility(View.VISIBLE);
			gameScore.setText(scoreString);
		} else {
			statsLabels.setText(R.string.blackball_lose_expl);
			gameScore.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Carries the 500 ms delayed reveal of a dialog queued by showBoardDelayed.
	 */
	private Handler showDelayHandler = new Handler();

	private void setScreenState(int i) {
		// Codes are 1 quit, 2 game over, 3 game type, 4 difficulty, 5 settings, and 0 none (set by
		// dismissDialog). Besides storing the code, this reveals the dialog, brings it in front of
		// the game view and pauses the game threads. dismissDialog's resumeThreads is its
		// counterpart.
		this.screenState = i;
		// show dialog
		showBoard();
		dialogActive = true;
		dialogView.bringToFront();		
		gameView.pauseThreads();
	}
	
	private void showBoard() {
		// compute delay
		long now = System.currentTimeMillis();
		long timeSinceAd = now - AdUtils.lastShownTime;
		long interval = AdUtils.adIntervalMs;
		// The reveal waits 500 ms only when an ad network is ready, an ad is flagged as showing,
		// the device is online, and more than AdUtils.adIntervalMs has passed since the last ad.
		// For example, with a 60000 ms interval and the last ad 90000 ms ago, the dialog is
		// delayed. Otherwise it appears at once.
		boolean showDelayed = adsHelper != null 
				&& adsHelper.isAnyNetworkReady() 
				&& adsHelper.adShowing 
				&& NetworkUtils.isNetworkConnected() 
				&& timeSinceAd > interval;
		
		if (showDelayed) {
			showBoardDelayed();
		} else {
			dialogView.setVisibility(View.VISIBLE);
		}
	}
	
	private void showBoardDelayed() {
		showDelayHandler.postDelayed(showDialogRunnable, 500);
	}
	
	private Runnable showDialogRunnable = new Runnable() {		
		@Override
		public void run() {
			// The posted runnable is not removed anywhere in this class, so it reveals whatever
			// dialogView is current 500 ms later, or nothing if no dialog is left.
			if (dialogView != null) {				
				dialogView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private void bindWinButtons() {
		// With a rating offer, the first button reads as declining and shrinks to the two-button
		// size. OK detaches its listener on the first tap and restarts the game.
		int textFirst = canRate ? R.string.btn_dont_rate : R.string.ok;
		Button btnOk = (Button) dialogView.findViewById(R.id.btn_yes);
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setText(textFirst);
		btnOk.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_btn_ok_only));
		btnOk.setTypeface(btnOk.getTypeface(), Typeface.NORMAL);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					v.setOnClickListener(null);
					restartGame();
				} catch (Throwable err) {
					LogUtils.logErrorThrowable(TAG, "restart", err);
				}
			}
		});
		
		// rate app button
		if (canRate) {
			Button btnRate = (Button) dialogView.findViewById(R.id.btn_rate_game);
			btnRate.setVisibility(View.VISIBLE);
			btnRate.setText(R.string.btn_rate_game);
			btnOk.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_btn_ok));
			btnRate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_btn_rate));
			btnRate.setTypeface(btnRate.getTypeface(), Typeface.NORMAL);
			btnRate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setOnClickListener(null);
					// The rating is recorded even if opening the store failed, since rateApp only
					// logs errors.
					rateApp();
					recordRated();					
				}
			});																												
		}
	}
	
	private void rateApp() {
		try {
			MarketHelper.openMarketPage(this, App.getAppContext().getPackageName());
		} catch (Throwable ex) {			
			LogUtils.logErrorThrowable(TAG, "", ex);
		}
	}
	
	/** Flag that we are allowed to offer rating */
	private boolean canRate = false;
	/**
	 * Every condition must hold: the device is online, the app was never rated, no ask in the last
	 * 2 days, at most 4 asks so far, a store app is installed, at least 4 games won, and this
	 * game's win is counted.
	 */
	private boolean canShowRate(boolean doAdd) {
		boolean hasNetwork = NetworkUtils.isNetworkConnected();
		boolean notRated = !hasRated();
		boolean notAskedRecently = !recentlyAsked();
		boolean notAskedTooOften = !askedTooOften();
		boolean hasAppStore = MarketHelper.isMarketInstalled();
		boolean hasWon = enoughWins();
		return hasNetwork && notRated && notAskedRecently 
				&& notAskedTooOften && hasAppStore && hasWon && doAdd;
	}

	private boolean hasRated() {
		int numTimesRated = App.prefs.getInt("sNumTimesRatedApp", 0);
		// One recorded rating is enough to stop all further asks.
		boolean hasRated = numTimesRated >= 1;
		return hasRated;
	}

	/**
	 * Check if we asked her to rate app recently
	 * @return true if asked less than 2 days ago
	 */
	private boolean recentlyAsked() {
		long now = System.currentTimeMillis();
		long whenAsked = App.prefs.getLong("when_asked_to_rate", 0);
		// Converts milliseconds to days; for example, an ask 36 hours ago gives 1.5 days, which is
		// still recent. With no stored time the default 0 gives decades, so a first ask is never
		// blocked.
		double days = (now - whenAsked) / 1000. / 3600. / 24.;
		boolean recentlyAsked = days < 2.;
		return recentlyAsked;
	}

	/**
	 * Check if we have asked too many times
	 * @return true if asked more than 4 times
	 */
	private boolean askedTooOften() {
		int numTimesAsked = App.prefs.getInt("n_asked_to_rate", 0);
		// recordRateAsk increments the counter, so asks stop after the fifth: a count of 4 still
		// allows one, 5 does not.
		boolean ask = numTimesAsked > 4;
		return ask;
	}

	/** 
	 * Check if the player has won enough games to be asked for a rating
	 * @return true if at least 4 games won
	 */
	private boolean enoughWins() {
		return gameView.gamesWon >= 4;
	}

	/**
	 * Stores the ask time and increments the counter in one commit. These values feed
	 * recentlyAsked and askedTooOften.
	 */
	private void recordRateAsk() {
		long now = System.currentTimeMillis();
		Editor e = App.prefs.edit();
		e.putLong("when_asked_to_rate", now);
		int numTimesAsked = App.prefs.getInt("n_asked_to_rate", 0);
		e.putInt("n_asked_to_rate", numTimesAsked + 1);
		e.commit();
	}

	private void recordRated() {
		int numTimesRated = App.prefs.getInt("sNumTimesRatedApp", 0);
		Editor e = App.prefs.edit();
		e.putInt("sNumTimesRatedApp", numTimesRated + 1);
		e.commit();
	}

	/**
	 * showInProgress is true only when countGame has already requested an ad for this game over,
	 * so that ad is not requested again. It is then cleared so the next restart requests normally.
	 */
	private void restartGame() {
		adsHelper.cancelShowingAd();
		// to avoid showing ad twice (before and after restart)
		if (!adsHelper.showInProgress) {
			adsHelper.requestShowAd(this);
		}
		adsHelper.showInProgress = false;
		// refreshGame builds the new game before dismissDialog resumes the threads.
		refreshGame();
		dismissDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. A visible cookie banner is hidden first. With a dialog up, the
		// action follows screenState, and state 2 is left to onKeyUp. With no dialog, back opens
		// the quit dialog; before the game view exists, it instead sets waitedMillis to 3000 so
		// the next config poll stops waiting.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (cookieBannerShown) {
				hideCookieBanner();
			} else if (dialogActive) {
				// From the quit dialog, back counts as quitting: an ad is requested and the game
				// type dialog opens.
				if (screenState == 1)
					quitGame();
				else if (screenState == 3) // choose game type dialog
					finish();
				else if (screenState == 4) {
					dismissDialog();
					showGameTypeDialog();
				} else if (screenState == 5)
					dismissDialog();
			} else {
				if (gameView != null)
					showQuitDialog();
				else
					waitedMillis = 3000;
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void quitGame() {
		adsHelper.requestShowAd(this);
		showGameTypeDialog();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu opens settings. Back is consumed here as well and acts only on the game over
		// dialog, where it restarts the game.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showPrefDialog();
			handled = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (dialogActive) {
					if (screenState == 2) {
						restartGame();						
					}
				}

				handled = true;
			} else {
				handled = super.onKeyUp(keyCode, event);
			}
		}
		return handled;
	}
	
	private void showQuitDialog() {
		if (!this.isFinishing()) {
			openDialog(R.layout.dlg_quit_game);
			TextView message = (TextView) dialogView.findViewById(R.id.quit_game_title);
			message.setText(R.string.exit_dlg_msg);
			message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_quitGameTitle));
			setScreenState(1);
			bindQuitButtons();
		}
	}
	
	private void bindQuitButtons() {
		OnClickListener noListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					v.setOnClickListener(null);
					dismissDialog();
					if (adsHelper != null) {
						adsHelper.cancelShowingAd();	
					}
				} catch (Throwable err) {
				}
			}
		};
		
		// Clears any click listener on the first dlg_root view in the window, so taps on the
		// overlay background do nothing.
		findViewById(R.id.dlg_root).setOnClickListener(null);
		Button btnNo = (Button) dialogView.findViewById(R.id.btn_no);
		btnNo.setVisibility(View.VISIBLE);
		btnNo.setText(R.string.exit_dlg_no);		
		btnNo.setTypeface(btnNo.getTypeface(), Typeface.NORMAL);
		btnNo.setOnClickListener(noListener);
		
		Button btnNew = (Button) dialogView.findViewById(R.id.btn_yes);
		btnNew.setVisibility(View.VISIBLE);
		btnNew.setText(R.string.exit_dlg_yes);
		btnNew.setTypeface(btnNew.getTypeface(), Typeface.NORMAL);
		btnNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					v.setOnClickListener(null);
					// Quitting leads back to mode selection rather than closing the activity.
					quitGame();	
				} catch (Throwable err) {
				}
			}
		});
		
		Button btnRestart = (Button) dialogView.findViewById(R.id.btn_restart_game);
		btnRestart.setVisibility(View.VISIBLE);
		btnRestart.setText(R.string.exit_dlg_restart);
		btnRestart.setTypeface(btnRestart.getTypeface(), Typeface.NORMAL);
		btnRestart.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					v.setOnClickListener(null);
					restartGame();	
				} catch (Throwable err) {
				}				
			}
		});
	}

	/**
	 * Whether we are showing any dialog now
	 */
	private boolean dialogActive = false;

	/**
	 * True from setScreenState until dismissDialog, so other code can tell whether an overlay
	 * dialog is up.
	 */
	public boolean isDialogShowing() {
		return dialogActive;
	}
	
	private void openDialog(int layout) {
		// Any current dialog is dismissed first, so at most one overlay is attached.
		if (dialogView != null || dialogActive) {
			dismissDialog();
		}
		inflateDialog(layout);
	}
	
	private void inflateDialog(int layout) {
		ViewGroup rootView = (ViewGroup) findViewById(R.id.root);
		// Inflated with root's layout params but not attached. It is added only when no view with
		// id dlg_root is already in the window.
		dialogView = (ViewGroup) getLayoutInflater().inflate(layout, rootView, false);
		if (dialogView != null) {
			if (findViewById(R.id.dlg_root) == null) {
				rootView.addView(dialogView);
			}
		}
	}

	/** Show dialog view */
	public void showDialogView() {
		if (dialogView != null) 
			dialogView.setVisibility(View.VISIBLE);
	}
	
	/** Close any active dialog */
	private void dismissDialog() {
		// Detaches the overlay, resumes the game threads and resets screenState to 0, but only
		// when a dialog was inflated and root exists. The cookie banner is hidden in either case.
		if (dialogView != null) {
			ViewGroup rootView = (ViewGroup) findViewById(R.id.root);
			if (rootView != null) {
				rootView.removeView(dialogView);
				dialogActive = false;
				gameView.resumeThreads();
				screenState = 0;			
				dialogView = null;			
				if (gameView != null)
					gameView.invalidate();
			}
		}
		if (cookieBannerShown)
			hideCookieBanner();
	}

	/** 
	 * Display game settings dialog
	 */
	void showPrefDialog() {
		// Needs a game view, since the speed and rules options act on it. Each bind loads the
		// stored value into its control before attaching the listener, so the initial state is not
		// written back. The rules spinner, whose first callback is filtered separately, is the
		// exception.
		if (gameView != null) {
			openDialog(R.layout.pref_dialog);
			ViewGroup root = dialogView;
			
			root.findViewById(R.id.root_scrl).setBackgroundResource(R.drawable.dialog_pref_bg);

			// music mode
			final CheckBox cbMusic = (CheckBox) root
					.findViewById(R.id.check_music);
			bindMusic(cbMusic);

			// sounds mode
			final CheckBox cbSounds = (CheckBox) root
					.findViewById(R.id.check_sounds);
			bindSound(cbSounds);			

			// game speed
			final SeekBar gameSpeedBar = (SeekBar) root.findViewById(R.id.pref_game_speed);
			bindSpeed(gameSpeedBar);
			
			// game rules
			bindRules();
			
			// fullscreen mode
			bindFullscreen();
			
			// reset & OK buttons
			bindPrefButtons(root, cbSounds, cbMusic, gameSpeedBar);						
			
			bindAimingLines();
			
			// State 5 means back simply closes the settings.
			setScreenState(5);
		}
	}
	
	private void bindAimingLines() {
		CheckBox cbAiming = (CheckBox) dialogView.findViewById(R.id.check_aiming_lines);
		// Stored as 2 for on and 0 for off, with a default of 2.
		GameSettings.aimingLines = App.prefs.getInt("aiming_lines", 2);
		cbAiming.setChecked(GameSettings.hasAimingLines());
		cbAiming.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GameSettings.aimingLines = isChecked ? 2 : 0;
				App.prefsEditor = App.prefs.edit();
				App.prefsEditor.putInt("aiming_lines", GameSettings.aimingLines);
				App.prefsEditor.commit();
			}
		});
	}
	
	private void bindSound(final CheckBox cbSounds) {
		SoundManager.soundEnabled = App.prefs.getBoolean("is_sound_on", GameSettings.soundDefaultOn);
		cbSounds.setChecked(SoundManager.soundEnabled);
		cbSounds.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SoundManager.soundEnabled = isChecked;
				App.prefsEditor = App.prefs.edit();
				App.prefsEditor.putBoolean("is_sound_on", isChecked);
				App.prefsEditor.commit();
				CacheCleaner.maybeShowDialog();					
			}
		});
	}
	
	private void bindSpeed(SeekBar gameSpeedBar) {
		ViewGroup root = dialogView;
		// game speed
		final boolean isSP = gameView != null && gameView.isSinglePlayer();
		if (isSP) {
			gameSpeedBar.setVisibility(View.VISIBLE);
			root.findViewById(R.id.txt_pref_game_speed).setVisibility(View.VISIBLE);
			root.findViewById(R.id.space_game_speed).setVisibility(View.GONE);
			// The stored speed defaults to 1, the same value the reset button restores.
			GameSettings.setGameSpeed(App.prefs.getInt("game_speed", 1));
			gameSpeedBar.setProgress(GameSettings.gameSpeed);
			OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// do nothing
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// do nothing
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					GameSettings.setGameSpeed(progress);
					App.prefsEditor = App.prefs.edit();
					App.prefsEditor.putInt("game_speed", progress);
					App.prefsEditor.commit();
					CueRenderer.onGameSpeedChanged();
				}
			};
			gameSpeedBar.setOnSeekBarChangeListener(seekListener);										
		} else {
			gameSpeedBar.setVisibility(View.GONE);
			root.findViewById(R.id.txt_pref_game_speed).setVisibility(View.GONE);
			root.findViewById(R.id.space_game_speed).setVisibility(View.VISIBLE);
		}
	}
	
	private void bindMusic(final CheckBox cbMusic) {
		// The track name "off" means no music. The checkbox maps to "track_1" or "off".
		GameSettings.musicTrack = App.prefs.getString("music_track", "off");
		cbMusic.setChecked(!GameSettings.musicTrack.equals("off"));
		cbMusic.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				String track = isChecked ? "track_1" : "off";
				setMusicTrack(track);
			}
		});
	}
	
	private void setMusicTrack(String track) {
		// Does nothing when the track is unchanged. Turning music on restarts the track from the
		// beginning, and turning it off releases the player. The choice and a one-time
		// user_set_music_track flag are written through the shared App.prefsEditor as it was last
		// assigned, without calling edit() here.
		if (!GameSettings.musicTrack.equals(track)) {					
			GameSettings.musicTrack = track;
			MusicPlayer.setMusicTrack(track);
			if (!track.equalsIgnoreCase("off")) {
				MusicPlayer.resetPosition();
				MusicPlayer.startMusic();
			} else {
				MusicPlayer.releasePlayer();
				MusicPlayer.setMusicTrack("off");
			}
			setFlagIfAbsent("user_set_music_track");
			App.prefsEditor.putString("music_track", GameSettings.musicTrack);
			App.prefsEditor.commit();
		}
	}
	
	private void setFlagIfAbsent(String flagName) {
		try {
			if (!App.prefs.contains(flagName)) {
				App.prefsEditor.putBoolean(flagName, true);
				App.prefsEditor.commit();
			}
		} catch (Throwable ex) {
			LogUtils.logErrorThrowable(TAG, "error: ", ex);
		}
	}
	
	private void bindFullscreen() {
		// The stored value overrides App.fullscreen before the checkbox shows it.
		App.fullscreen = App.prefs.getBoolean("is_fullscreen", App.fullscreen);			
		final CheckBox cbFullscreen = (CheckBox) dialogView.findViewById(R.id.check_fullscreen);
		cbFullscreen.setChecked(App.fullscreen);
		cbFullscreen.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A change within 500 ms of the previous one is undone with setChecked. Otherwise
				// a real change goes through refreshGame, whose applyFullscreen saves it and
				// recomputes the layout.
				if (isDoubleTap()) {
					cbFullscreen.setChecked(!isChecked);
				} else if (isChecked != App.fullscreen) {					
					App.fullscreen = isChecked;
					refreshGame();
					AnalyticsTracker.trackFullscreenSetting(isChecked, App.newInstall);
				}
			}
		});
	}
	
	private void bindPrefButtons(ViewGroup root, final CheckBox cbSounds, final CheckBox cbMusic, final SeekBar gameSpeedBar) {
		// The OK button, the close button and its container all close the dialog.
		OnClickListener listener1 = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialogActive)	
					dismissDialog();											
			}
		};
		
		root.findViewById(R.id.btn_ok).setOnClickListener(listener1);
		root.findViewById(R.id.btn_ok_close).setOnClickListener(listener1);
		root.findViewById(R.id.llt_ok_close).setOnClickListener(listener1);
		
		View resetButton = root.findViewById(R.id.btn_reset);		
		OnClickListener resetListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reset works through the controls themselves: setChecked and setProgress fire the
				// listeners that save the values, but only for controls whose value changes. The
				// speed bar has no listener outside single-player. Fullscreen, rules and aiming
				// lines are not reset.
				cbMusic.setChecked(true);
				cbSounds.setChecked(true);
				gameSpeedBar.setProgress(1);
			}
		};
		resetButton.setOnClickListener(resetListener);
	}
	
	/**
	 * Every call updates lastBackTime, so each call is compared with the previous one; for
	 * example, calls at 1000 ms and 1400 ms give true.
	 */
	private boolean isDoubleTap() {
		long now = System.currentTimeMillis();
		long diff = now - lastBackTime;
		lastBackTime = now;
		return diff < 500;
	}

	void refreshGame() {
		// Applies a changed fullscreen setting before rebuilding the game, so the new layout is
		// computed first, then reloads the tutorial flag.
		applyFullscreen();
		setupGameView();
		gameView.loadTutorialFlag();
	}
	
	private void applyFullscreen() {
		// Runs only when the setting changed since it was last applied. It saves the value,
		// recomputes the layout and reinitialises an existing game view.
		if (fullscreenState != App.fullscreen) {
			fullscreenState = App.fullscreen;
			App.prefsEditor = App.prefs.edit();
			App.prefsEditor.putBoolean("is_fullscreen", App.fullscreen);
			App.prefsEditor.commit();
			applyDisplaySettings();
			if (gameView != null)
				gameView.initialize();
		}
	}

	/**
	 * Bind the game rules spinner
	 */
	private Spinner bindRules() {
		// game rules
		Spinner gameRules = (Spinner) dialogView
				.findViewById(R.id.game_rules_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.game_rules_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		gameRules.setAdapter(adapter);
		// The position in the rules array is the stored rules index.
		gameRules.setSelection(GameSettings.gameRules);
		gameRules.setOnItemSelectedListener(new OnItemSelectedListener() {

			protected Adapter selectedAdapter = null;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner reports an initial selection once an adapter is attached. The first
				// callback for each adapter only records that adapter, so opening the dialog
				// changes nothing. Later selections are saved even when unchanged, but sprites are
				// reloaded and the game restarted only when the rules differ.
				if (selectedAdapter != parent.getAdapter()) {
					selectedAdapter = parent.getAdapter();
				} else {
					int before = GameSettings.gameRules;
					boolean rulesChange = GameSettings.gameRules != position;
					GameSettings.gameRules = position;
					App.prefsEditor = App.prefs.edit();
					App.prefsEditor.putInt("game_rules", GameSettings.gameRules);
					App.prefsEditor.commit();
					if (rulesChange) {
						gameView.loadBallSprites();
						refreshGame();
						AnalyticsTracker.trackSetChange(before, GameSettings.gameRules);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return gameRules;
	}

	/**
	 * An interrupt ends the sleep early and is otherwise ignored.
	 */
	private void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignore) {}
	}

	@SuppressLint("NewApi")
	private void setupWindow() {
		// Removes the title bar and sets the fullscreen window flag. On API 16 and later it also
		// hides the status bar through a system UI flag and hides the action bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {			
			getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			ActionBar actionBar = getActionBar();
			if (actionBar != null)
				actionBar.hide();				
		}		
		// Board and panel layout is computed here at start-up and again by applyFullscreen when
		// the setting changes.
		applyDisplaySettings();
	}
	
	/** Apply display settings - update board's size and position */
	public void applyDisplaySettings() {
		ScreenLayout.computeBoardLayout();
		TableOverlay.updateLayout();
		ScreenLayout.computePanelLayout();
		ScreenLayout.computeButtonPositions();
	}
	
	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Loading task
	 */
	private class ConfigLoadTask extends AsyncTask {
		/**
		 * doInBackground runs on a worker thread and passes the status string to
		 * App.onConfigResult; the result is always 0. onPostExecute runs on the UI thread,
		 * re-enters checkStartup and then starts the music.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			Long res = loadConfig((String) params[0]);
			return res;
		}

		@Override
		protected void onPostExecute(Object result) {
			onConfigLoaded((Long) result);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			onConfigProgress((Integer[]) values);
		}

		protected Long loadConfig(String... values) {
			App.onConfigResult(values[0]);
			return 0L;
		}

		protected void onConfigProgress(Integer... values) {
			// do nothing
		}

		protected void onConfigLoaded(Long result) {
			checkStartup();
			MusicPlayer.startMusic();
		}
	}
}
