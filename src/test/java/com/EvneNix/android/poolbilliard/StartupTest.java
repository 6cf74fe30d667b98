/*
 * Checks the first screen and the table layout. After startup, the game-type dialog is up over a
 * GameView with 16 balls. checkLayout starts a game and checks that table pieces, rail shadows,
 * controls and player labels lie within the screen, with 1 px to spare. It also checks that rack
 * spots and balls lie inside the playing field and that no two controls overlap each other or a
 * pocket. The windowed test further keeps every control off the table.
 */
package com.EvneNix.android.poolbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.widget.TextView;

import com.EvneNix.android.poolbilliard.engine.TableOverlay;
import com.EvneNix.android.poolbilliard.physics.Ball;
import com.EvneNix.android.poolbilliard.utils.App;
import com.EvneNix.android.poolbilliard.utils.GameSettings;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest {

	@Test
	public void startsToTheGameTypeDialogOverTheTable() {
		// A bare Harness uses whatever prefs are already stored instead of setting layout and
		// rules.
		Harness h = new Harness();
		assertTrue(h.dialogUp());
		assertEquals("Choose the game", ((TextView) h.activity.findViewById(R.id.game_type_title)).getText().toString());
		assertNotNull(h.game());
		assertEquals(16, h.game().balls.size());
	}

	@Test
	public void fullscreenTableFitsTheScreen() {
		checkLayout(Harness.start(true, 0));
	}

	@Test
	public void windowedTableLeavesRoomForTheButtons() {
		Harness h = Harness.start(false, 2);
		// The table's screen rectangle is the layout offset plus the outer width and height.
		RectF table = new RectF(ScreenLayout.offsetX, ScreenLayout.offsetY, ScreenLayout.offsetX + ScreenLayout.outerWidth,
				ScreenLayout.offsetY + ScreenLayout.outerHeight);
		for (RectF control : checkLayout(h))
			assertFalse("control over the table: " + control, RectF.intersects(table, control));
	}

	/** @return the controls' places */
	private List<RectF> checkLayout(Harness h) {
		h.click(R.id.btn_restart_game);
		GameView game = h.game();
		RectF screen = new RectF(0, 0, ScreenLayout.screenLong, ScreenLayout.screenShort);
		List<RectF> pockets = new ArrayList<RectF>();
		// Piece positions and bitmaps share an index, and the odd-indexed pieces are collected as
		// pockets for the overlap check below.
		for (int i = 0; i < game.tableBitmaps.length; i++) {
			RectF piece = at(TableOverlay.piecePositions[i][0], TableOverlay.piecePositions[i][1], game.tableBitmaps[i]);
			assertInside("table piece " + i, screen, piece);
			if (i % 2 == 1)
				pockets.add(piece);
		}
		for (int i = 0; i < game.railShadowBitmaps.length; i++)
			assertInside("rail shadow " + i, screen, at(TableOverlay.pocketPositions[i][0], TableOverlay.pocketPositions[i][1], game.railShadowBitmaps[i]));
		// The field is the playing area bounded by left, top, right and bottom, and its centre
		// must match centerX and centerY within 0.01.
		RectF field = new RectF((float) TableOverlay.left, (float) TableOverlay.top, (float) TableOverlay.right, (float) TableOverlay.bottom);
		assertEquals(field.centerX(), TableOverlay.centerX, 0.01);
		assertEquals(field.centerY(), TableOverlay.centerY, 0.01);
		// A rack spot is checked as a ball whose top-left corner sits on that point.
		for (double[] dot : TableOverlay.dotPoints)
			assertInside("rack spot", field, new RectF((float) dot[0], (float) dot[1], (float) (dot[0] + Ball.diameter), (float) (dot[1] + Ball.diameter)));
		for (Ball ball : game.balls)
			assertInside("ball " + ball.number, field, new RectF((float) ball.posX, (float) ball.posY, (float) (ball.posX + Ball.diameter), (float) (ball.posY + Ball.diameter)));

		List<RectF> controls = new ArrayList<RectF>();
		controls.add(button(ScreenLayout.settingsX, ScreenLayout.settingsY, game.settingsBitmap));
		// The power bar's rectangle is used as it stands, with no offset added, while each button
		// goes through button(), which adds the offset.
		controls.add(new RectF(ScreenLayout.barLeft, ScreenLayout.barTop, ScreenLayout.barLeft + ScreenLayout.barWidth,
				ScreenLayout.barTop + ScreenLayout.barHeight));
		// These four buttons are checked only in the windowed layout, so in fullscreen only the
		// settings button and the bar are checked.
		if (!App.fullscreen) {
			controls.add(button(ScreenLayout.panelX, ScreenLayout.strikeY, game.strikeBitmap));
			controls.add(button(ScreenLayout.turnLeftX, ScreenLayout.turnLeftY, game.turnLeftBitmap));
			controls.add(button(ScreenLayout.turnRightX, ScreenLayout.turnRightY, game.turnRightBitmap));
			controls.add(button(ScreenLayout.aimModeX, ScreenLayout.aimModeY, game.aimByTargetBitmap));
		}
		// Starting j at i + 1 checks each pair of controls once.
		for (int i = 0; i < controls.size(); i++) {
			assertInside("control " + i, screen, controls.get(i));
			for (int j = i + 1; j < controls.size(); j++)
				assertFalse("controls " + i + " and " + j + " overlap", RectF.intersects(controls.get(i), controls.get(j)));
			for (RectF pocket : pockets)
				assertFalse("control " + i + " over a pocket", RectF.intersects(controls.get(i), pocket));
		}
		for (TextView label : new TextView[] { game.player1.scoreView, game.player2.scoreView }) {
			// measure(0, 0) passes MeasureSpec mode UNSPECIFIED with size 0, giving the label its
			// natural size, which is then checked from its left edge at top 0.
			label.measure(0, 0);
			assertInside("label", screen, new RectF(label.getLeft(), 0, label.getLeft() + label.getMeasuredWidth(), label.getMeasuredHeight()));
		}
		return controls;
	}

	private static RectF at(double x, double y, Bitmap bitmap) {
		return new RectF((float) x, (float) y, (float) x + bitmap.getWidth(), (float) y + bitmap.getHeight());
	}

	private static RectF button(float x, float y, Bitmap bitmap) {
		return at(x + ScreenLayout.offsetX, y + ScreenLayout.offsetY, bitmap);
	}

	private static void assertInside(String what, RectF outer, RectF inner) {
		// The outer rectangle grows by 1 px on each side to absorb float rounding; for a 1280 px
		// wide screen, a right edge up to 1281 still passes.
		RectF grown = new RectF(outer.left - 1, outer.top - 1, outer.right + 1, outer.bottom + 1);
		assertTrue(what + " " + inner + " outside " + outer, grown.contains(inner));
	}
}
