/*
 * Screen button drawn from one or two bitmaps at a position shifted by the ScreenLayout offset.
 * select and deselect flip a pressed flag that draw reads to choose a bitmap or tint, and contains
 * tests a touch point against a box sized from the active bitmap.
 */
package com.EvneNix.android.poolbilliard.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import com.EvneNix.android.poolbilliard.utils.ScreenLayout;

public class ButtonSprite {
	/**
	 * Set to zero again by deselect.
	 */
	public float fadeLevel = 0;
	private float drawX, drawY;
	private int bitmapWidth, bitmapHeight;
	private boolean pressed = false, expandedHit = false;
	private Bitmap normalBitmap, activeBitmap;
	private ColorFilter highlightFilter;

	public ButtonSprite(Bitmap normalBitmap, Bitmap activeBitmap, float x, float y, boolean expandedHit) {
		this.normalBitmap = normalBitmap;
		this.activeBitmap = activeBitmap;
		// The screen offset is added once here, so draw and contains work in screen coordinates.
		drawX = ScreenLayout.offsetX + x;
		drawY = ScreenLayout.offsetY + y;
		// Width and height come from activeBitmap only, so activeBitmap must be non-null even when
		// normalBitmap is null.
		bitmapWidth = activeBitmap.getWidth();
		bitmapHeight = activeBitmap.getHeight();
		this.expandedHit = expandedHit;
		// Multiplies each colour channel by 200/255 with no additive part, which darkens the
		// bitmap by about a fifth.
		highlightFilter = new LightingColorFilter(Color.rgb(200, 200, 200), 0);
	}

	/**
	 * Render button to canvas
	 *
	 * @param canvas Graphic canvas
	 */
	public void draw(Canvas canvas, Paint paint) {
		// While pressed, a button with expandedHit or no normalBitmap shows activeBitmap darkened.
		// Otherwise it swaps to normalBitmap. An unpressed button always shows activeBitmap.
		if (pressed)
			if (expandedHit || normalBitmap == null) {
				paint.setColorFilter(highlightFilter);
				canvas.drawBitmap(activeBitmap, drawX, drawY, paint);
				// The filter is cleared so the shared Paint does not darken whatever is drawn
				// next.
				paint.setColorFilter(null);
			} else
				canvas.drawBitmap(normalBitmap, drawX, drawY, paint);
		else
			canvas.drawBitmap(activeBitmap, drawX, drawY, paint);
	}

	public void select() {
		pressed = true;
	}

	public void deselect() {
		pressed = false;
		fadeLevel = 0;
	}

	public boolean isSelected() {
		return pressed;
	}

	/**
	 * With expandedHit the box grows by spacing on every side; for example, a 100x40 bitmap with
	 * spacing 10 gives a 120x60 box. Otherwise the box keeps the bitmap's left, right and top
	 * edges and extends 2*spacing below the bottom.
	 */
	public boolean contains(float x, float y) {
		return expandedHit ? ScreenLayout.isInsideRect(x, y, drawX - ScreenLayout.spacing, drawY - ScreenLayout.spacing, bitmapWidth + ScreenLayout.spacing * 2, bitmapHeight + ScreenLayout.spacing * 2)
				: ScreenLayout.isInsideRect(x, y, drawX, drawY, bitmapWidth, bitmapHeight + ScreenLayout.spacing * 2);
	}
}
