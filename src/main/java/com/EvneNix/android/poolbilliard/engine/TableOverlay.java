/*
 * Table geometry and its drawing. updateLayout derives all static geometry from ScreenLayout sizes
 * and Ball dimensions: inner playfield edges, middle-pocket points, cushion polygons, sixteen rack
 * points, and the screen positions of the table piece and shadow bitmaps. Most of this state is
 * static and public, so other code reads it directly, and it is rebuilt each time updateLayout
 * runs. An instance holds the bitmaps and draws the background, pieces, shadows, placement tint
 * and rail bars from that shared state.
 */
package com.EvneNix.android.poolbilliard.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;

import com.EvneNix.android.poolbilliard.GameView;
import com.EvneNix.android.poolbilliard.physics.Ball;
import com.EvneNix.android.poolbilliard.utils.App;
import com.EvneNix.android.poolbilliard.utils.BitmapUtils;
import com.EvneNix.android.poolbilliard.utils.GameSettings;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;

public class TableOverlay {
	private GameView game;
	private Bitmap[] tableBitmaps, shadowBitmaps;
	/**
	 * piecePositions holds 13 entries, one per tableBitmaps index, and pocketPositions holds 6,
	 * one per shadowBitmaps index. Both are in screen coordinates once updateLayout returns. The
	 * polygons and dotPoints stay in table coordinates without the screen offset.
	 */
	public static double[][] piecePositions, railPolygon, innerPolygon, dotPoints, pocketPositions, pocketPoints;
	private static double[] cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight;
	private static double[] innerTopLeft, innerTopRight, innerBottomLeft, innerBottomRight;
	private static double[] innerTopMid, innerBottomMid;
	public static double[] topLeftPocket, topMidPocket, topRightPocket;
	public static double[] bottomLeftPocket, bottomMidPocket, bottomRightPocket;
	private static double originX, originY, outerWidth, outerHeight;
	private static double borderWidth, cushionWidth, railWidth, gapWidth, cushionSpan;
	/**
	 * These edges exclude ScreenLayout.offsetX/offsetY, which is why draw adds the offset itself.
	 */
	public static double left, right, top, bottom, innerWidth, innerHeight, centerX, centerY;
	public static double pocketRadius, cushionRadius, cushionRadiusSq, middleReachSq;
	private static double cushionOffset;
	public static float markInset, railOffsetX, railOffsetY;
	private static RectF leftBar, rightBar;
	public static RectF topBounds = new RectF(), leftBounds = new RectF(), bottomBounds = new RectF(), rightBounds = new RectF();
	private boolean useSimpleDraw;
	/**
	 * True below API level 10; in that case draw fills a flat green rectangle instead of drawing
	 * the background bitmap.
	 */
	public static final boolean legacyApi = Build.VERSION.SDK_INT < 10;
	private RectF bitmapRect;
	private float[][] bitmapX, bitmapY;
	/**
	 * Each list indexes both tableBitmaps and piecePositions. The even pieces are drawn under the
	 * pocket shadows, and the odd pieces are drawn over them with smoothing.
	 */
	private int[] evenSlots = {2, 4, 6, 8, 10, 12}, oddSlots = {1, 3, 5, 7, 9, 11};
	/**
	 * Three density-independent pixels converted to pixels; piece 0 is placed this far up and left
	 * of the inner playfield corner.
	 */
	public static final float margin = BitmapUtils.dpToPx(3.0);
	private static final int greenColor = Color.rgb(74, 105, 41);
	private static final int darkGreenColor = Color.rgb(10, 74, 76);
	private static final int highlightColor = Color.argb(20, 255, 255, 255);

	/**
	 * updateLayout must have run before construction, because initBitmapRects reads
	 * piecePositions[0].
	 */
	public TableOverlay(GameView gamePanel, Bitmap[] tableBitmaps, Bitmap[] shadowBitmaps) {
		this.game = gamePanel;
		this.tableBitmaps = tableBitmaps;
		this.shadowBitmaps = shadowBitmaps;
		initBitmapRects();
		useSimpleDraw = legacyApi;
	}

	/**
	 * Builds a single-cell grid: with one row and one column the loops run once, so bitmapX[0][0]
	 * and bitmapY[0][0] equal piecePositions[0].
	 */
	private void initBitmapRects() {
		float x = (float) piecePositions[0][0];
		float y = (float) piecePositions[0][1];
		float width = tableBitmaps[0].getWidth();
		float height = tableBitmaps[0].getHeight();
		bitmapRect = new RectF(x, y, x + width, y + height);
		bitmapX = new float[1][1];
		bitmapY = new float[1][1];
		for (int i = 0; i < 1; ++i)
			for (int j = 0; j < 1; ++j) {
				bitmapX[i][j] = i * width + x;
				bitmapY[i][j] = j * height + y;
			}
	}

	/**
	 * updatePockets must run before updateCushions, because the cushion polygons reuse the
	 * topMidPocket and bottomMidPocket arrays. The widths add back up: with outerWidth 1000,
	 * border 50, middleSize 60 and cornerSize 40, innerWidth is 900 and gapWidth is (900-60)/2-40
	 * = 380, so 40+380+60+380+40 = 900.
	 */
	public static void updateLayout() {
		originX = ScreenLayout.leftPad;
		originY = ScreenLayout.topPad;
		outerWidth = ScreenLayout.outerWidth;
		outerHeight = ScreenLayout.outerHeight;
		borderWidth = ScreenLayout.railWidth;
		cushionWidth = ScreenLayout.cornerSize;
		railWidth = ScreenLayout.middleSize;
		innerWidth = outerWidth - borderWidth * 2;
		innerHeight = outerHeight - borderWidth * 2;
		centerX = originX + borderWidth + innerWidth * .5;
		centerY = originY + borderWidth + innerHeight * .5;
		gapWidth = (innerWidth - railWidth) / 2 - cushionWidth;
		cushionSpan = innerHeight - cushionWidth * 2;
		left = originX + borderWidth;
		right = left + innerWidth;
		top = originY + borderWidth;
		bottom = top + innerHeight;
		updateRects();
		updatePockets();
		updateCushions(false);
		double dotX1 = left + innerWidth * 0.25 - Ball.radius * 2;
		double dotX2 = left + innerWidth * 0.75 - Ball.radius - Ball.radius * 2;
		double dotY = top + innerHeight * 0.5 - Ball.radius;
		// sin(30°) is 0.5, so two points in the same rack column are exactly dotSpacing apart.
		// With a spacing of 20, stepX ≈ 17.32 and stepY = 10, and each column i holds i+1 points
		// spaced 20 apart vertically.
		double dotSpacing = Ball.diameter + ScreenLayout.rackGap;
		double stepX = Math.cos(Math.PI / 6) * dotSpacing;
		double stepY = Math.sin(Math.PI / 6) * dotSpacing;
		// Entry 0 stands alone at a quarter of the length; entries 1 to 15 form a triangle of
		// columns with 1, 2, 3, 4 and 5 points, starting at dotX2 and extending right.
		dotPoints = new double[][] {
				{ dotX1, dotY },
				{ dotX2, dotY },
				{ dotX2 + stepX * 1, dotY + stepY * 1 },
				{ dotX2 + stepX * 1, dotY - stepY * 1 }, { dotX2 + stepX * 2, dotY + stepY * 2 }, { dotX2 + stepX * 2, dotY },
				{ dotX2 + stepX * 2, dotY - stepY * 2 },
				{ dotX2 + stepX * 3, dotY + stepY * 3 }, { dotX2 + stepX * 3, dotY + stepY * 1 }, { dotX2 + stepX * 3, dotY - stepY * 1 }, { dotX2 + stepX * 3, dotY - stepY * 3 },
				{ dotX2 + stepX * 4, dotY + stepY * 4 }, { dotX2 + stepX * 4, dotY + stepY * 2 }, { dotX2 + stepX * 4, dotY }, { dotX2 + stepX * 4, dotY - stepY * 2 }, { dotX2 + stepX * 4, dotY - stepY * 4 } };
		markInset = ScreenLayout.railWidth * .2f;
		// Set to zero, so every ± cushionOffset term below adds nothing.
		cushionOffset = 0;
		// Index 0 is the background and index 1 is the outer corner. Indices 2 to 5 run left to
		// right along the top, 6 is on the right side, 7 to 10 run right to left along the bottom,
		// and 11 and 12 are on the left side. Index 3 sits a further 1% of the border higher.
		piecePositions = new double[][] {
				{ originX + borderWidth - margin, originY + borderWidth - margin },
				{ originX, originY },
				{ left + cushionWidth - cushionOffset, originY },
				{ left + cushionWidth + gapWidth + cushionOffset, originY - borderWidth * 0.01f },
				{ left + cushionWidth + gapWidth + railWidth - cushionOffset, originY },

				{ left + cushionWidth + gapWidth * 2 + railWidth + cushionOffset, originY },
				{ right, top + cushionWidth - cushionOffset },
				{ left + cushionWidth + gapWidth * 2 + railWidth + cushionOffset, top + cushionWidth + cushionSpan + cushionOffset },
				{ left + cushionWidth + gapWidth + railWidth - cushionOffset, bottom }, { left + cushionWidth + gapWidth + cushionOffset, bottom },
				{ left + cushionWidth - cushionOffset, bottom },

				{ originX, top + cushionWidth + cushionSpan + cushionOffset },
				{ originX, top + cushionWidth - cushionOffset } };
		double outerX = markInset;
		railOffsetX = ScreenLayout.middleSize * 0.31923077f;
		// The middle shadows line up with piece 4 shifted left by railOffsetX, and the inner ones
		// with piece 3 shifted left by railOffsetY.
		double middleX = piecePositions[4][0] - railOffsetX;
		railOffsetY = ScreenLayout.cornerSize + ScreenLayout.innerWidth;
		double innerX = piecePositions[3][0] - railOffsetY;
		pocketPositions = new double[][] {
				{ left, top },
				{ right - outerX, top },
				{ innerX, top },
				{ middleX, top },
				{ innerX, bottom - outerX },
				{ middleX, bottom - outerX } };
		// The arrays are recreated on every updateLayout call, so the offset is never added twice.
		for (int i = 0; i < piecePositions.length; i++) {
			piecePositions[i][0] += ScreenLayout.offsetX;
			piecePositions[i][1] += ScreenLayout.offsetY;
		}
		for (int i = 0; i < pocketPositions.length; i++) {
			pocketPositions[i][0] += ScreenLayout.offsetX;
			pocketPositions[i][1] += ScreenLayout.offsetY;
		}
		float inset = ScreenLayout.railWidth * .25f;
		// Bars are placed from already-shifted piecePositions, so they must be built after the
		// offset loops.
		float x = (float) piecePositions[3][0];
		float y = (float) piecePositions[2][1] + ScreenLayout.railWidth;
		// leftBar is a strip of height inset whose bottom sits one rail width below piece 2's top.
		// rightBar starts at piece 8's top and extends inset downward. Both are one middle piece
		// wide and start at the x of pieces 3 and 9.
		leftBar = new RectF(x, y - inset, x + ScreenLayout.middleSize, y);
		x = (float) piecePositions[9][0];
		y = (float) piecePositions[8][1];
		rightBar = new RectF(x, y, x + ScreenLayout.middleSize, y + inset);
	}

	/**
	 * Fills four screen rectangles around the table outline, each overlapping the table edge by
	 * one pixel. topBounds runs from the screen's left edge to the table's left edge at full
	 * height. rightBounds runs from the table's right edge to screenLong. leftBounds spans the
	 * table width above its top, and bottomBounds spans it below its bottom.
	 */
	private static void updateRects() {
		float offsetX = ScreenLayout.offsetX;
		float offsetY = ScreenLayout.offsetY;
		float x = (float) (offsetX + originX);
		float y = (float) (originY + offsetY);
		float x2 = x + ScreenLayout.outerWidth;
		float y2 = y + ScreenLayout.outerHeight;
		topBounds.set(0, 0, x + 1, ScreenLayout.screenShort);
		rightBounds.set(x2 - 1, 0, ScreenLayout.screenLong, ScreenLayout.screenShort);
		leftBounds.set(x - 1, 0, x2 + 1, y + 1);
		bottomBounds.set(x - 1, y2 - 1, x2 + 1, ScreenLayout.screenShort);
	}

	/**
	 * Tight gaps apply only when GameSettings.isRulesZeroOrOne() is true and pocketModeActive is
	 * set. Each outer corner is pushed cornerGap outside the playfield. The six-vertex outline
	 * then runs clockwise through the corners and the two middle-pocket points. innerPolygon moves
	 * every vertex one ball radius toward the inside, and moves the middle points only vertically.
	 */
	public static void updateCushions(boolean pocketModeActive) {
		boolean altGaps = GameSettings.isRulesZeroOrOne() && pocketModeActive;
		double cornerGap;
		if (altGaps)
			cornerGap = ScreenLayout.cornerGapTight;
		else
			cornerGap = ScreenLayout.cornerGap;
		cornerTopLeft = new double[] { left - cornerGap, top - cornerGap };
		cornerTopRight = new double[] { right + cornerGap, top - cornerGap };
		cornerBottomRight = new double[] { right + cornerGap, bottom + cornerGap };
		cornerBottomLeft = new double[] { left - cornerGap, bottom + cornerGap };
		// The polygons share the pocket point arrays rather than copying them, so replacing
		// topMidPocket later does not update railPolygon until updateCushions runs again.
		railPolygon = new double[][] { cornerTopLeft, topMidPocket, cornerTopRight, cornerBottomRight, bottomMidPocket, cornerBottomLeft };
		pocketPoints = new double[][] { topMidPocket, bottomMidPocket };
		double squeeze = Ball.radius;
		innerTopLeft = new double[] { cornerTopLeft[0] + squeeze, cornerTopLeft[1] + squeeze };
		innerTopMid = new double[] { topMidPocket[0], topMidPocket[1] + squeeze };
		innerTopRight = new double[] { cornerTopRight[0] - squeeze, cornerTopRight[1] + squeeze };
		innerBottomRight = new double[] { cornerBottomRight[0] - squeeze, cornerBottomRight[1] - squeeze };
		innerBottomMid = new double[] { bottomMidPocket[0], bottomMidPocket[1] - squeeze };
		innerBottomLeft = new double[] { cornerBottomLeft[0] + squeeze, cornerBottomLeft[1] - squeeze };
		innerPolygon = new double[][] { innerTopLeft, innerTopMid, innerTopRight, innerBottomRight, innerBottomMid, innerBottomLeft };
		cushionRadius = altGaps ? ScreenLayout.cornerReachTight : ScreenLayout.cornerReach;
		cushionRadiusSq = cushionRadius * cushionRadius;
	}

	private static void updatePockets() {
		double offset = ScreenLayout.middleOffset;
		double depth = ScreenLayout.middleDepth;
		double spread = 1.3 * Ball.radius;
		// Both middle points sit at the centre of the middle rail piece plus middleOffset, depth
		// beyond the edge. Their side points lie on the edge 1.3 radii either way; a radius of 10
		// puts them 26 apart.
		topMidPocket = new double[] { left + cushionWidth + gapWidth + railWidth / 2 + offset, top - depth };
		topLeftPocket = new double[] { topMidPocket[0] - spread, top };
		topRightPocket = new double[] { topMidPocket[0] + spread, top };
		bottomMidPocket = new double[] { left + cushionWidth + gapWidth + railWidth / 2 + offset, bottom + depth };
		bottomLeftPocket = new double[] { bottomMidPocket[0] - spread, bottom };
		bottomRightPocket = new double[] { bottomMidPocket[0] + spread, bottom };
		pocketRadius = Ball.diameter;
		middleReachSq = ScreenLayout.middleReach * ScreenLayout.middleReach;
	}

	/**
	 * shadowBitmaps needs at least as many entries as pocketPositions (six), and tableBitmaps
	 * needs indices up to 12.
	 */
	public void drawPieces(Canvas canvas, Paint paint) {
		for (int i : evenSlots)
			canvas.drawBitmap(tableBitmaps[i], (float) piecePositions[i][0], (float) piecePositions[i][1], paint);
		for (int i = 0; i < pocketPositions.length; i++)
			canvas.drawBitmap(shadowBitmaps[i], (float) pocketPositions[i][0], (float) pocketPositions[i][1], paint);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		for (int i : oddSlots)
			canvas.drawBitmap(tableBitmaps[i], (float) piecePositions[i][0], (float) piecePositions[i][1], paint);
		paint.setFlags(~(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
	}

	/**
	 * The background goes first, the placement tint next, and the rail bars last, so the bars sit
	 * on top.
	 */
	public void draw(Canvas canvas, Paint paint) {
		if (useSimpleDraw) {
			paint.setColor(greenColor);
			canvas.drawRect(bitmapRect, paint);
		} else
			canvas.drawBitmap(tableBitmaps[0], bitmapX[0][0], bitmapY[0][0], paint);
		// While the cue ball is dragged with free placement allowed, this tints the left quarter
		// of the table.
		if (game.cueDragged && game.canPlaceFreely()) {
			// left and top are in table coordinates, so the screen offset is added to match the
			// shifted background.
			float tintRight = (float) (left + innerWidth * 0.25 + ScreenLayout.offsetX);
			float tintLeft = (float) (left + ScreenLayout.offsetX);
			float tintTop = (float) (top + ScreenLayout.offsetY);
			float tintBottom = (float) (bottom + ScreenLayout.offsetY);
			paint.setColor(highlightColor);
			canvas.drawRect(tintLeft, tintTop, tintRight, tintBottom, paint);
			// highlightColor has an alpha of 20, and later bitmap draws with this Paint would use
			// that alpha unless it is reset to opaque.
			paint.setAlpha(255);
		}
		drawRails(canvas, paint);
	}

	private void drawRails(Canvas canvas, Paint paint) {
		// In fullscreen the bars are the darker teal; otherwise they match the flat green fill.
		paint.setColor(App.fullscreen ? darkGreenColor : greenColor);
		canvas.drawRect(leftBar, paint);
		canvas.drawRect(rightBar, paint);
	}
}
