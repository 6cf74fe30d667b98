/*
 * Decodes, scales and mirrors every bitmap the game view draws, and stores the results in fields
 * of the given GameView. Sizes come from ScreenLayout, so it must be laid out before loadGraphics
 * runs. loadGraphics stores the view in a static field first, because loadArrows later writes the
 * aim-dot offsets through that field. The table is kept as a 13-slot array: felt in slot 0, rails
 * in the even slots and pockets in the odd ones. Mirrored pieces are made with Matrix transforms
 * of one decoded image, and several slots share a single Bitmap instance.
 */
package com.EvneNix.android.poolbilliard.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.EvneNix.android.poolbilliard.GameView;
import com.EvneNix.android.poolbilliard.R;
import com.EvneNix.android.poolbilliard.engine.TableOverlay;
import com.EvneNix.android.poolbilliard.physics.Ball;

public class GraphicsLoader {

	/**
	 * Set by loadGraphics and read only by loadArrows, so loadArrows is valid only during a
	 * loadGraphics call.
	 */
	private static GameView game;
	
	public static void loadGraphics(GameView game) {
		// Must precede loadArrows further down, which dereferences this field.
		GraphicsLoader.game = game;
		float s = ScreenLayout.scale;
		Resources res = game.getResources();
		 
		game.tableBitmaps = loadTable(res);
		game.railShadowBitmaps = loadRailShadows(res);
		// Run after the largest bitmaps, the felt and rail images, are built.
		System.gc();
		
		game.ballSprites = loadBalls(res);
		game.ballShadowBitmap = loadBallShadow(res);
		
		// The cue takes two separate factors of the screen scale instead of one.
		game.cueShaftBitmap = BitmapUtils.decodeScaledBitmap(res, R.drawable.cue, 0.25f * s, 0.2f * s);
		game.strikeBitmap = BitmapUtils.decodeScaledBitmap(res, R.drawable.btn_go_up, s * 0.25f * ScreenLayout.dpScale);
		
		float iconScale = ScreenLayout.arrowScale * ScreenLayout.dpScale;
		game.turnLeftBitmap = BitmapUtils.decodeScaledBitmap(res, R.drawable.turn_left_up, iconScale * s);
		game.turnRightBitmap = BitmapUtils.decodeScaledBitmap(res, R.drawable.turn_right_up, iconScale * s);
		game.aimByCueBitmap = BitmapUtils.decodeScaledBitmap(res, R.drawable.aim_by_cue, iconScale * s);
		game.aimByTargetBitmap = BitmapUtils.decodeScaledBitmap(res, R.drawable.aim_by_target, iconScale * s);
		// The settings icon shrinks by half in fullscreen and by a quarter otherwise; with
		// iconScale * s = 2 that gives 1 or 0.5.
		game.settingsBitmap = BitmapUtils.decodeScaledBitmap(res, App.fullscreen ? R.drawable.settings_up_fscr : R.drawable.settings_up, iconScale * s / (App.fullscreen ? 2f : 4f));
		
		game.aimDotBitmaps = loadArrows(res);
		game.tutorialArrowBitmap = BitmapUtils.decodeScaledBitmap(res, R.drawable.arrow_tutorial, iconScale * s);
		
		System.gc();
		
	}
	 
	/**
	 * Paints a tint rectangle and then draws the source over it on a new ARGB_8888 bitmap of the
	 * same size.
	 */
	private static Bitmap tintBitmap(Bitmap source, int tintColor, float tintStrength) {
		int width = source.getWidth();
		int height = source.getHeight();
		
		Bitmap tinted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tinted);
		
		Paint paint = new Paint();
		paint.setColor(tintColor);
		// tintStrength sets the rectangle's share of each side, so 0.5 colours only the top-left
		// quarter.
		canvas.drawRect(new RectF(0.0f, 0.0f, 0.0f + width * tintStrength, 0.0f + height * tintStrength), paint);
		// The same paint is reused, so the bitmap is drawn with the tint colour's alpha.
		canvas.drawBitmap(source, 0.0f, 0.0f, paint);
		
		return tinted;
	}

	/**
	 * Width is the sum and height the larger of the two, so 100x50 plus 80x60 gives 180x60; the
	 * uncovered area stays transparent.
	 */
	private static Bitmap appendRight(Bitmap left, Bitmap right) {
		Bitmap result = Bitmap.createBitmap(
				left.getWidth() + right.getWidth(),
				Math.max(left.getHeight(), right.getHeight()),
				Bitmap.Config.ARGB_8888
				);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		
		canvas.drawBitmap(left, 0.0f, 0.0f, paint);
		// The right image starts exactly where the left one ends.
		canvas.drawBitmap(right, left.getWidth(), 0.0f, paint);
		
		return result;
	}
	
	private static Bitmap appendBelow(Bitmap top, Bitmap bottom) {
		Bitmap result = Bitmap.createBitmap(
				Math.max(top.getWidth(), bottom.getWidth()),
				top.getHeight() + bottom.getHeight(),
				Bitmap.Config.ARGB_8888
				);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		
		canvas.drawBitmap(top, 0.0f, 0.0f, paint);
		canvas.drawBitmap(bottom, 0.0f, top.getHeight(), paint);
		
		return result;
	}
	
	/**
	 * Scaling by -1 on both axes equals a half turn, so the size stays w by h.
	 */
	private static Bitmap rotate180(Bitmap source) {
		int w = source.getWidth();
		int h = source.getHeight();
		
		Matrix matrix = new Matrix();
		matrix.postScale(-1f, -1f);
		
		return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
	}
	
	private static Bitmap flipVertical(Bitmap source) {
		int w = source.getWidth();
		int h = source.getHeight();
		
		Matrix matrix = new Matrix();
		matrix.postScale(1f, -1f);
		
		return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
	}
	
	private static Bitmap flipHorizontal(Bitmap source) {
		int w = source.getWidth();
		int h = source.getHeight();
		
		Matrix matrix = new Matrix();
		matrix.postScale(-1f, 1f);
		
		return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
	}
	
	/**
	 * For 90 or 270 degrees the result has width and height swapped.
	 */
	private static Bitmap rotateBitmap(Bitmap source, float angleDegrees) {
		int w = source.getWidth();
		int h = source.getHeight();
		
		Matrix matrix = new Matrix();
		matrix.postRotate(angleDegrees);
		
		return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
	}

	/**
	 * Returns the aim arrow in four orientations: as decoded, vertically flipped, and turned by 90
	 * and 270 degrees. It also writes the matching draw offsets into game.aimDotOffsets.
	 */
	private static Bitmap[] loadArrows(Resources res) {
		// borderSpace is the ball radius and gap is a fifth of it, so the ball spans 0 to 2 *
		// borderSpace on each axis.
		double borderSpace = ScreenLayout.ballDiameter / 2.0f;
		double gap = borderSpace * 0.2;
		
		Bitmap[] result = new Bitmap[4];
		Bitmap arrow = BitmapUtils.decodeBitmapToSize(res, R.drawable.arrow, ScreenLayout.ballDiameter * 0.6f, ScreenLayout.ballDiameter * 0.3f);
		int w = arrow.getWidth();
		int h = arrow.getHeight();
		
		result[0] = arrow;
		
		Matrix m = new Matrix();
		m.postScale(1f, -1f);
		result[1] = Bitmap.createBitmap(arrow, 0, 0, w, h, m, true);
		
		m = new Matrix();
		m.postRotate(90f);
		result[2] = Bitmap.createBitmap(arrow, 0, 0, w, h, m, true);
		
		m = new Matrix();
		m.postRotate(270f);
		result[3] = Bitmap.createBitmap(arrow, 0, 0, w, h, m, true);
		
		// Row i holds the x and y offsets for result[i].
		game.aimDotOffsets = new float[4][2];
		
		// w / 2 is integer division, so an odd width rounds down. Example: diameter 40 gives r =
		// 20 and gap = 4. A 24x12 arrow then gets offsets (8, -16), (8, 44), (44, 8) and (-16, 8).
		game.aimDotOffsets[0][0] = (float)(borderSpace - w / 2);
		game.aimDotOffsets[0][1] = (float)(-gap - h);
		
		game.aimDotOffsets[1][0] = game.aimDotOffsets[0][0];
		game.aimDotOffsets[1][1] = (float)(borderSpace * 2.0 + gap);
		
		game.aimDotOffsets[2][0] = (float)(borderSpace * 2.0 + gap);
		// A rotated arrow is h wide and w tall, so w centres it vertically and h sets the left
		// arrow's x.
		game.aimDotOffsets[2][1] = (float)(borderSpace - w / 2);
		
		game.aimDotOffsets[3][0] = (float)(-gap - h);
		game.aimDotOffsets[3][1] = game.aimDotOffsets[2][1];
		
		// Moves all four offsets into screen coordinates.
		for (int i = 0; i < 4; i++) {
			game.aimDotOffsets[i][0] += ScreenLayout.offsetX;
			game.aimDotOffsets[i][1] += ScreenLayout.offsetY;
		}
		
		return result;
	}
	
	/**
	 * Slot layout: 0 is the felt, 2, 4, 8 and 10 the long rails, 6 and 12 the side rails, and 1,
	 * 3, 5, 7, 9 and 11 the pockets. Rails and pockets fill disjoint slots, so their order here
	 * does not matter.
	 */
	public static Bitmap[] loadTable(Resources res) {
		Bitmap[] bitmaps = new Bitmap[13];
		
		loadFelt(res, bitmaps);
		loadRails(res, bitmaps);
		loadMiddlePockets(res, bitmaps);
		loadCornerPockets(res, bitmaps);
		
		return bitmaps;
	}

	private static void loadRails(Resources res, Bitmap[] bitmaps) {
		// Wood rails are used only in fullscreen on a non-legacy API; every other case gets the
		// plain rails.
		if (App.fullscreen && !TableOverlay.legacyApi) {
			loadWoodRails(res, bitmaps);
		} else {
			loadPlainRails(res, bitmaps);
		}
	}
	
	private static void loadFelt(Resources res, Bitmap[] bitmaps) {
		// Felt spans the outer size minus both rails plus a margin on each side; outer 1000, rail
		// 50 and margin 5 give 910.
		float fieldW = ScreenLayout.outerWidth - ScreenLayout.railWidth * 2.0f + 2.0f * TableOverlay.margin;
		float fieldH = ScreenLayout.outerHeight - ScreenLayout.railWidth * 2.0f + 2.0f * TableOverlay.margin;
		
		if (App.fullscreen) {
			bitmaps[0] = BitmapUtils.decodeBitmapToSize(res, R.drawable.table_field_blue, fieldW / 1, fieldH / 1);
		} else {
			// Large screens decode at half size and then tile the image 2x2 back to roughly full
			// size.
			float factor = BitmapUtils.isLargeScreen() ? 2f : 1f;
			Bitmap tmp = BitmapUtils.decodeBitmapToSize(res, R.drawable.table_field, fieldW / factor, fieldH / factor);
			
			bitmaps[0] = tmp;
			// Both intermediates are recycled once copied, and slot 0 ends holding only the tiled
			// result.
			if (BitmapUtils.isLargeScreen()) {
				// Tile the half-size field into a 2x2 grid
				Bitmap stacked = appendBelow(tmp, tmp);
				tmp.recycle();
				bitmaps[0] = appendRight(stacked, stacked);
				stacked.recycle();
			} else {
				// On other screens slot 0 holds the field decoded at full size.
				bitmaps[0] = BitmapUtils.decodeBitmapToSize(res, R.drawable.table_field, fieldW / factor, fieldH / factor);
			}
		}
		System.gc();
	}
	
	private static void loadPlainRails(Resources res, Bitmap[] bitmaps) {
		// Indexed by slot number; only the even entries, the rail drawables, are read, and each
		// odd entry just holds its own index.
		int[] resIds = new int[] {
			0,
			1, R.drawable.rail1,
			3, R.drawable.rail2,
			5, R.drawable.rail3,
			7, R.drawable.rail4,
			9, R.drawable.rail5,
			11, R.drawable.rail6
		};
		
		// Long rails are innerWidth by railWidth, and side rails railWidth by innerHeight.
		int[] topRails = new int[] { 2, 4, 8, 10 };
		int[] sideRails = new int[] { 6, 12 };
		
		for (int i : topRails) {
			bitmaps[i] = BitmapUtils.decodeBitmapToSize(res, resIds[i], ScreenLayout.innerWidth, ScreenLayout.railWidth);
		}
		for (int i : sideRails) {
			bitmaps[i] = BitmapUtils.decodeBitmapToSize(res, resIds[i], ScreenLayout.railWidth, ScreenLayout.innerHeight);
		}
		
	}
	
	/**
	 * One wood rail is decoded for each direction; the bottom and left ones are its mirrors.
	 */
	private static void loadWoodRails(Resources res, Bitmap[] bitmaps) {
		Bitmap top = BitmapUtils.decodeBitmapToSize(res, R.drawable.rail_wood, ScreenLayout.innerWidth, ScreenLayout.railWidth);
		// Decoded lying flat at innerHeight by railWidth, then turned to stand railWidth wide.
		Bitmap side = rotateBitmap(BitmapUtils.decodeBitmapToSize(res, R.drawable.rail_wood, ScreenLayout.innerHeight, ScreenLayout.railWidth), 90f);
		bitmaps[2] = top;
		bitmaps[4] = top;
		// Slots 2 and 4 share one instance, as do 8 and 10, so recycling one slot also frees its
		// partner.
		bitmaps[8] = flipVertical(top);
		bitmaps[10] = bitmaps[8];
		bitmaps[6] = side;
		bitmaps[12] = flipHorizontal(side);
	}

	/**
	 * Slots 3 and 9: the top and bottom middle pockets, as wide as the pocket and as deep as the
	 * rail.
	 */
	private static void loadMiddlePockets(Resources res, Bitmap[] bitmaps) {
		Bitmap top = BitmapUtils.decodeBitmapToSize(res, R.drawable.pocket_middle, ScreenLayout.middleSize, ScreenLayout.railWidth);
		bitmaps[3] = top;
		// The bottom pocket is the top one mirrored, so its mouth faces the other way.
		bitmaps[9] = flipVertical(top);
	}

	/**
	 * Slots 1, 5, 7 and 11, clockwise from the top left: each covers the rail corner and the pocket
	 * mouth beside it.
	 */
	private static void loadCornerPockets(Resources res, Bitmap[] bitmaps) {
		// Square pieces, so every flip and rotation below keeps the same size.
		float size = ScreenLayout.railWidth + ScreenLayout.cornerSize;
		Bitmap topLeft = BitmapUtils.decodeBitmapToSize(res, R.drawable.pocket_corner, size, size);
		bitmaps[1] = topLeft;
		bitmaps[5] = flipHorizontal(topLeft);
		// rotate180 equals flipping on both axes, so the four slots cover all four mirror
		// combinations.
		bitmaps[7] = rotate180(topLeft);
		bitmaps[11] = flipVertical(topLeft);
	}

	/**
	 * One shadow per TableOverlay.pocketPositions entry: the left and right cushions' down the
	 * whole field, then the top and bottom ones from the left corner to the middle pocket and from
	 * the middle pocket to the right corner.
	 */
	private static Bitmap[] loadRailShadows(Resources res) {
		float inset = TableOverlay.markInset;
		// The side shadows run the rail length plus both corner pockets.
		float fieldHeight = ScreenLayout.innerHeight + ScreenLayout.cornerSize * 2;
		Bitmap side = BitmapUtils.decodeBitmapToSize(res, R.drawable.rail_shadow, inset, fieldHeight);
		Bitmap left = BitmapUtils.decodeBitmapToSize(res, R.drawable.rail_shadow, TableOverlay.railOffsetY, inset);
		Bitmap right = BitmapUtils.decodeBitmapToSize(res, R.drawable.rail_shadow, TableOverlay.railOffsetY + TableOverlay.railOffsetX, inset);
		// Order matters to readers: the side shadow and its mirror, then the two top segments,
		// then their vertical mirrors.
		return new Bitmap[] { side, flipHorizontal(side), left, right, flipVertical(left), flipVertical(right) };
	}

	/**
	 * One sprite array per ball number 0 to 15, in the colours of the rules in force: under pool
	 * the white cue ball, reds 1-7, the black 8 and yellows 9-15; under the pyramids all white.
	 */
	public static Bitmap[][] loadBalls(Resources res) {
		float d = ScreenLayout.ballDiameter;
		Bitmap white = BitmapUtils.decodeBitmapToSize(res, R.drawable.ball_white, d, d);
		// Every slot starts as a one-element array sharing the white bitmap, so any ball not
		// overwritten below stays white.
		Bitmap[][] sprites = new Bitmap[16][];
		for (int i = 0; i < sprites.length; i++)
			sprites[i] = new Bitmap[] { white };
		if (GameSettings.isRulesTwo()) {
			Bitmap red = BitmapUtils.decodeBitmapToSize(res, R.drawable.ball_red, d, d);
			Bitmap yellow = BitmapUtils.decodeBitmapToSize(res, R.drawable.ball_yellow, d, d);
			for (int i = 1; i <= 7; i++) {
				sprites[i] = new Bitmap[] { red };
				// i + 8 maps 1..7 onto 9..15, leaving 0 white and 8 for the black ball.
				sprites[i + 8] = new Bitmap[] { yellow };
			}
			sprites[8] = new Bitmap[] { BitmapUtils.decodeBitmapToSize(res, R.drawable.ball_black, d, d) };
		}
		return sprites;
	}

	private static Bitmap loadBallShadow(Resources res) {
		// The shadow is the black ball image at the ball's diameter.
		return BitmapUtils.decodeBitmapToSize(res, R.drawable.ball_black, ScreenLayout.ballDiameter, ScreenLayout.ballDiameter);
	}
	
}
