package com.EvneNix.android.poolbilliard.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.EvneNix.android.poolbilliard.GameActivity;
import com.EvneNix.android.poolbilliard.R;

/**
 * Screen geometry of the table, the pockets and the control panel, and the motion constants that
 * follow from it. Sizes are in pixels; the reference screen is 800x480 (scale 1).
 */
public class ScreenLayout {

	/** hidden strings: ad unit ids and the warning's text are not reproduced here */
	public static final String stringTableA = "";
	public static final String stringTableC = "";
	public static final String stringTableD = "";
	public static final String stringTableE = "";
	public static final String REAL = "";

	/** the package App.checkPackageName expects: the code's own */
	public static final String T_C = GameActivity.class.getPackage().getName();

	/** config server, a setting (R.string.cfg_url) */
	public static String CFG_URL = App.getAppContext().getString(R.string.cfg_url);

	public static float screenLong, screenShort;
	public static float scale = 1, dpScale = 1;
	public static float leftPad, topPad, offsetX, offsetY;
	public static float outerWidth, outerHeight, railWidth, cornerSize, middleSize;
	/** lengths of the long and the short rail segments between the pockets */
	public static float innerWidth, innerHeight;
	public static float ballDiameter, ballDiameterSq;
	public static double cornerGap, cornerReach, cornerGapTight, cornerReachTight, middleReach, middleDepth, middleOffset, rackGap;
	public static float spacing;

	// control panel: strike, turn left, turn right, aim toggle, settings
	public static float panelX, strikeY, turnLeftX, turnLeftY, turnRightX, turnRightY;
	public static float aimModeX, aimModeY, settingsX, settingsY, arrowScale = 0.5f;
	/** the power bar that CueRenderer draws */
	public static float barLeft, barTop, barWidth, barHeight;

	// motion
	public static double friction = 0.985, restitution = 0.8, unitSquared;
	public static double speedLimit, defaultShotSpeed, lastCueRatio;
	public static double pullScale, pullLimit, pullStep, pushStep;

	private static final float panelShare = 0.15f;

	public static void recalculateAll() {
		computeBoardLayout();
		computePanelLayout();
		computeButtonPositions();
	}

	public static void computeBoardLayout() {
		DisplayMetrics dm = App.getAppContext().getResources().getDisplayMetrics();
		screenLong = Math.max(dm.widthPixels, dm.heightPixels);
		screenShort = Math.min(dm.widthPixels, dm.heightPixels);
		// A 480-pixel short side gives scale 1; a 1080-pixel one gives 2.25.
		scale = screenShort / 480f;
		// Screens narrower than 5:3 get smaller controls, so the table keeps its width.
		dpScale = Math.min(1f, screenLong / screenShort / (800f / 480f));

		// At 480 pixels a ball is 26.4 px across, a rail 31.2 px, a corner pocket 23.76 px and a
		// middle pocket 36.96 px.
		ballDiameter = screenShort * 0.055f;
		ballDiameterSq = ballDiameter * ballDiameter;
		railWidth = screenShort * 0.065f;
		cornerSize = ballDiameter * 0.9f;
		middleSize = ballDiameter * 1.4f;
		spacing = 8 * scale;

		leftPad = 0;
		topPad = 0;
		if (App.fullscreen) {
			outerHeight = screenShort;
			// In fullscreen the table is as tall as the screen, at most 2.1 times as wide, and
			// centred.
			outerWidth = Math.min(screenLong, outerHeight * 2.1f);
			offsetX = (screenLong - outerWidth) / 2;
			offsetY = 0;
		} else {
			float margin = spacing;
			// On 800x480 the table is 800 - 120 - 16 = 664 px wide and 464 px tall.
			outerWidth = screenLong - screenLong * panelShare * dpScale - margin * 2;
			outerHeight = screenShort - margin * 2;
			offsetX = margin;
			offsetY = margin;
		}
		// The middle pocket splits each long rail in two. On 800x480, (664 - 62.4 - 36.96) / 2 -
		// 23.76 = 258.56, and innerHeight is 464 - 62.4 - 47.52 = 354.08.
		innerWidth = (outerWidth - railWidth * 2 - middleSize) / 2 - cornerSize;
		innerHeight = outerHeight - railWidth * 2 - cornerSize * 2;

		// Corner pockets sit just outside the cushion corner and take a ball whose centre comes
		// within cornerReach of them; the pyramids' two-player tables have the tighter
		// cornerGapTight and cornerReachTight.
		cornerGap = ballDiameter * 0.15;
		cornerReach = ballDiameter * 1.1;
		cornerGapTight = ballDiameter * 0.1;
		cornerReachTight = ballDiameter * 0.95;
		middleDepth = ballDiameter * 0.25;
		middleReach = ballDiameter * 0.3;
		middleOffset = 0;
		// The gap is at least 1 px; at scale 1 it is 0.04 * 26.4, about 1.06 px.
		rackGap = Math.max(1, ballDiameter * 0.04);

		// This is (2 * scale) squared.
		unitSquared = 4 * scale * scale;
		pullScale = 6 * scale;
		pullLimit = 40 * scale;
		pullStep = 4 * scale;
		pushStep = 2 * scale;
	}

	public static void computePanelLayout() {
		float u = scale * dpScale;
		if (App.fullscreen) {
			// The power bar lies on the right rail, the settings button on the left one.
			barWidth = railWidth;
			barLeft = offsetX + outerWidth - railWidth;
			barTop = offsetY + railWidth + cornerSize + spacing;
			// The bar spans the rail between the corner pockets, with a spacing kept free at each
			// end.
			barHeight = outerHeight - (railWidth + cornerSize + spacing) * 2;
			panelX = 0;
		} else {
			// The 100*u panel column is centred in the space right of the table: on 800x480, 8 +
			// 664 + (800 - 672 - 100) / 2 = 686.
			panelX = offsetX + outerWidth + (screenLong - offsetX - outerWidth - 100 * u) / 2;
			barWidth = 30 * u;
			barLeft = panelX + 35 * u;
			barTop = 180 * u;
			// The bar stops 90*u above the bottom, above the strike button at 70*u.
			barHeight = screenShort - barTop - 90 * u;
		}
	}

	/**
	 * ButtonSprite adds offsetX and offsetY to these, so they are given relative to the offsets.
	 */
	public static void computeButtonPositions() {
		float u = scale * dpScale;
		if (App.fullscreen) {
			settingsX = (railWidth - 28 * u) / 2;
			settingsY = railWidth + cornerSize + spacing;
		} else {
			settingsX = panelX - offsetX;
			// This puts the button 10*u below the screen top once ButtonSprite adds offsetY back.
			settingsY = 10 * u - offsetY;
		}
		aimModeX = panelX - offsetX;
		aimModeY = 60 * u - offsetY;
		turnLeftX = panelX - offsetX;
		turnLeftY = 120 * u - offsetY;
		turnRightX = turnLeftX + 52 * u;
		turnRightY = turnLeftY;
		strikeY = screenShort - 70 * u - offsetY;
	}

	public static int getVersionCode() {
		try {
			Context ctx = App.getAppContext();
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			LogUtils.logErrorThrowable("ScreenLayout", "", e);
			// On failure the version is 0, so the cache key becomes date_cleared_cache_0.
			return 0;
		}
	}

	public static String getClearedCacheKey() {
		// The key includes the version code, so each version code gets its own key.
		return "date_cleared_cache_" + getVersionCode();
	}

	/**
	 * The signed turn from angle a to angle b in degrees, within -180..180.
	 */
	public static double screenAngleDiff(double a, double b) {
		// Java's % keeps the sign of b - a, so d lies in -360..360 before folding. From 170 to
		// -170, d is -340 and becomes +20.
		double d = (b - a) % 360;
		if (d > 180)
			d -= 360;
		else if (d < -180)
			d += 360;
		return d;
	}

	public static boolean isInsideRect(float x, float y, float left, float top, float width, float height) {
		// All four edges count as inside.
		return x >= left && x <= left + width && y >= top && y <= top + height;
	}
}
