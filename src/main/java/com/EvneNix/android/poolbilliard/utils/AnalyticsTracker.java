/*
 * Reports app and game events as analytics events: each public method first checks
 * App.isAnalyticsReady() (trackInterstitial checks only that App.analyticsTracker is non-null),
 * builds a string map with HitBuilders.EventBuilder and hands it to App.analyticsTracker. Game
 * start and end calls turn the mode, opponent difficulty and integer game config into short labels
 * through three shared name helpers, so start and result events use the same labels. trackGameEnd
 * picks a result method by mode, and the single-player branch sends three separate events.
 * trackConfig, trackFullscreenSetting, trackSetChange and trackClientError catch any Throwable and
 * log it instead of throwing.
 */
package com.EvneNix.android.poolbilliard.utils;

import com.EvneNix.android.poolbilliard.GameView.GameMode;
import com.EvneNix.android.poolbilliard.physics.CpuPlayer.Difficulty;
import com.EvneNix.android.poolbilliard.physics.Player;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

public class AnalyticsTracker {
    
    /**
     * Returns without sending when hasChange is false or analytics is not ready; otherwise sends
     * one event with "cfg" and configKey.
     */
    public static void trackConfig(boolean hasChange, String configKey) {
        if (!hasChange || !App.isAnalyticsReady()) {
            return;
        }
        try {
            App.analyticsTracker.a(new HitBuilders.EventBuilder()
                    .a("cfg")
                    .b(configKey)
                    .a());
        } catch (Throwable error) {
            LogUtils.logErrorThrowable("", "", error);
        }
    }

    /**
     * A ratio of -1 from SoundManager.getVolumeRatio() is treated as a missing volume and reported
     * as an "err"/"noVolume" event instead of a preferences event.
     */
    public static void trackSoundPrefs() {
        if (!App.isAnalyticsReady()) {
            return;
        }
        float volRatio = SoundManager.getVolumeRatio();
        if (volRatio != -1) {
            trackSoundVolume(volRatio);
        } else {
            trackNoVolumeError();
        }
    }

    /**
     * The ratio is scaled to a whole percentage and truncated, so 0.755 becomes 75.
     */
    private static void trackSoundVolume(float volRatio) {
        String track = GameSettings.musicTrack;
        String soundEnabled = SoundManager.soundEnabled ? "soundOn"
                : "soundOff";
        int intVol = (int) (volRatio * 100);
 
        Map<String, String> eventParams = new HitBuilders.EventBuilder()
                .a("prefs")
                .b(track)
                .c(soundEnabled)
                .a(intVol)
                .a();
        App.analyticsTracker.a(eventParams);
    }

    /**
     * With no volume available, the track and sound state are joined into one label, so a track
     * named off with sound disabled gives "off_soundOff".
     */
    private static void trackNoVolumeError() {
        String track = GameSettings.musicTrack;
        String soundEnabled = SoundManager.soundEnabled ? "soundOn"
                : "soundOff";
        String label = track + "_" + soundEnabled;
        Map<String, String> eventParams = new HitBuilders.EventBuilder()
                .a("err")
                .b("noVolume")
                .c(label)
                .a();
        App.analyticsTracker.a(eventParams);
    }
    
    /**
     * Games in GameMode.UNKNOWN are not reported. For other modes the label gets a "start_"
     * prefix, so PvC becomes "start_PvC", and the level is passed as a number.
     */
    public static void trackGameStart(int gameConfig, GameMode gameMode,
            Difficulty opponentDifficulty, int level) {
        if (!App.isAnalyticsReady() || gameMode == GameMode.UNKNOWN) {
            return;
        }
        String mode = "start_" + gameModeName(gameMode);
        String opponent = difficultyName(opponentDifficulty);
        String config = gameTypeName(gameConfig);
        Map<String, String> eventParams = new HitBuilders.EventBuilder()
                .a(mode)
                .b(config)
                .c(opponent)
                .a(level)
                .a();
        App.analyticsTracker.a(eventParams);
    }

    /**
     * Both players are dereferenced before the mode check, so neither may be null. An early-black
     * event is sent first whenever either player potted the black early, in addition to the result
     * event. Any mode other than PvC and PvP, including SINGLE and UNKNOWN, goes to the
     * single-player branch with playerOne's round and total points.
     */
    public static void trackGameEnd(int gameConfig, GameMode gameMode,
            Difficulty opponentDifficulty, int level, long duration, Player playerOne, Player playerTwo) {
        if (!App.isAnalyticsReady()) {
            return;
        }
        if (playerOne.blackPottedEarly || playerTwo.blackPottedEarly) {
            trackBlackBallEarly(gameMode, level, duration);
        }

        if (gameMode == GameMode.PvC) {
            trackPvcResult(gameConfig, opponentDifficulty, duration, playerOne);
        } else if (gameMode == GameMode.PvP) {
            trackPvpResult(gameConfig, duration, playerOne, level);
        } else {
            trackSinglePlayerResult(gameConfig, playerOne.roundPoints, playerOne.totalPoints, duration);
        }
    }

    /**
     * The result label combines "pc_" with the outcome. For example, a lost game in config 2
     * against a HARD opponent yields "pc_gameLost", "pool" and "hard". Duration is converted to
     * whole seconds, so 95400 ms becomes 95.
     */
    private static void trackPvcResult(int gameConfig,
            Difficulty opponentDifficulty, long duration, Player playerOne) {
        // A winning player one counts as a win; otherwise a tie, or else a loss.
        String gameResult = playerOne.winner ? "gameWon"
                : playerOne.tied ? "gameTied" : "gameLost";
        String resultType = "pc_" + gameResult;
        String difficulty = difficultyName(opponentDifficulty);
        String gameTypeName = gameTypeName(gameConfig);
        Map<String, String> eventParams = new HitBuilders.EventBuilder()
                .a(resultType)
                .b(gameTypeName)
                .c(difficulty)
                .a(duration / 1000)
                .a();
        App.analyticsTracker.a(eventParams);
    }

    /**
     * Uses the same outcome rule as the PvC case but with a "2p_" prefix, and sends the level as a
     * label such as "s3" in place of a difficulty.
     */
    private static void trackPvpResult(int gameConfig, long duration,
            Player playerOne, int level) {
        String gameResult = playerOne.winner ? "gameWon"
                : playerOne.tied ? "gameTied" : "gameLost";
        String resultType = "2p_" + gameResult;
        String gameTypeName = gameTypeName(gameConfig);
        String levelName = "s" + level;
        Map<String, String> eventParams = new HitBuilders.EventBuilder()
                .a(resultType)
                .b(gameTypeName)
                .c(levelName)
                .a(duration / 1000)
                .a();
        App.analyticsTracker.a(eventParams);
    }
    
    /**
     * Sent alongside the normal result event. Here the mode label takes a "mode_" prefix, for
     * example "mode_2P" for PvP.
     */
    private static void trackBlackBallEarly(GameMode gameMode, int level,
            long duration) {
        String mode = "mode_" + gameModeName(gameMode);
        String levelName = "s" + level;
        Map<String, String> eventParams = new HitBuilders.EventBuilder()
                .a("blackBallEarly")
                .b(mode)
                .c(levelName)
                .a(duration / 1000)
                .a();
        App.analyticsTracker.a(eventParams);
    }

    /**
     * Sends three events that share one "1p_" label, such as "1p_freeP" for config 0: the round
     * score, the total points (passed in as highScore), and the duration.
     */
    private static void trackSinglePlayerResult(int gameConfig,
            int scoredPoints, int highScore, long duration) {
        String resultType = "1p_" + gameTypeName(gameConfig);
        trackScore(scoredPoints, resultType);
        trackHighScore(highScore, resultType);
        trackTime(duration, resultType);
    }

    private static void trackScore(int score, String resultType) {
        Map<String, String> eventParams = new HitBuilders.EventBuilder()
                .a(resultType)
                .b("score")
                .c("curScore")
                .a(score)
                .a();
        App.analyticsTracker.a(eventParams);
    }

    private static void trackHighScore(int highScore, String resultType) {
        Map<String, String> eventParams = new HitBuilders.EventBuilder()
                .a(resultType)
                .b("score")
                .c("highscore")
                .a(highScore)
                .a();
        App.analyticsTracker.a(eventParams);
    }

    /**
     * The time event is labelled by GameSettings.gameSpeed, not by the game level, so speed 2
     * gives "s2". Duration is truncated to seconds.
     */
    private static void trackTime(long duration, String resultType) {
        String levelName = "s" + GameSettings.gameSpeed;
        Map<String, String> eventParams = new HitBuilders.EventBuilder()
                .a(resultType)
                .b("time")
                .c(levelName)
                .a((duration / 1000))
                .a();
        App.analyticsTracker.a(eventParams);
    }

    /**
     * Any value other than the three known modes, null included, maps to "unknown".
     */
    private static String gameModeName(GameMode mode) {
        return mode == GameMode.SINGLE ? "1p"
                : mode == GameMode.PvC ? "PvC"
                : mode == GameMode.PvP ? "2P" : "unknown";
    }

    /**
     * Null or any difficulty not listed falls back to "unknown".
     */
    private static String difficultyName(Difficulty difficulty) {
        return difficulty == Difficulty.EASY ? "easy"
                : difficulty == Difficulty.NORMAL ? "normal"
                : difficulty == Difficulty.HARD ? "hard" : "unknown";
    }

    /**
     * Only configs 0, 1 and 2 have names; any other integer, negatives included, gives "unknown".
     * trackSetChange also uses this for the old and new set numbers.
     */
    private static String gameTypeName(int gameConfig) {
        String gameTypeName = gameConfig == 0 ? "freeP"
                : gameConfig == 1 ? "mscP" : gameConfig == 2 ? "pool" : "unknown";
        return gameTypeName;
    }

    /**
     * Has no catch block, so an exception from building or sending reaches the caller.
     */
    public static void trackInterstitial(String name) {
        if (App.analyticsTracker != null) {
            App.analyticsTracker.a(new HitBuilders.EventBuilder()
                    .a("int")
                    .b(name).a());
        }
    }

    /**
     * The fullscreen flag is passed as 1 or 0 and the user kind as "newUser" or "oldUser". The
     * action string "set_chg" is shared with trackSetChange.
     */
    public static void trackFullscreenSetting(boolean fullScreen,
            boolean newUser) {
        boolean validTracker = App.isAnalyticsReady();
        try {
            if (validTracker) {
                String action = "set_chg";
                String category = "fscr";
                String type = newUser ? "newUser" : "oldUser";
                App.analyticsTracker.a(new HitBuilders.EventBuilder()
                        .a(action)
                        .b(category)
                        .c(type)
                        .a(fullScreen ? 1 : 0)
                        .a());
            }
        } catch (Throwable error) {
            LogUtils.logErrorThrowable("", "", error);
        }
    }

    /**
     * Switching from set 0 to set 2 gives "cur_freeP" and "new_pool". The number passed is 1 when
     * GameSettings.isCisLanguage() is true, else 0.
     */
    public static void trackSetChange(int oldSet, int newSet) {
        if (App.isAnalyticsReady()) {
            try {
                String action = "set_chg";
                String category = "cur_" + gameTypeName(oldSet);
                String type = "new_" + gameTypeName(newSet);
                App.analyticsTracker.a(new HitBuilders.EventBuilder()
                        .a(action)
                        .b(category)
                        .c(type)
                        .a(GameSettings.isCisLanguage() ? 1 : 0)
                        .a());
            }
            catch (Throwable error) {
                LogUtils.logErrorThrowable("", "", error);
            }
        }   
    }

    /**
     * Reports the app's package name and the language of the current resource locale under
     * "err_cln"; any failure while reading them is logged.
     */
    public static void trackClientError() {
        if (App.isAnalyticsReady()) {
            try {
                String appLang = App.getAppContext().getResources().getConfiguration().locale.getLanguage();
                String packageName = App.getAppContext().getPackageName();
                App.analyticsTracker.a(new HitBuilders.EventBuilder()
                        .a("err_cln")
                        .b(packageName)
                        .c(appLang)
                        .a());
            } catch (Throwable error) {
            	LogUtils.logErrorThrowable("", "", error);
            }
        }
    }
}
