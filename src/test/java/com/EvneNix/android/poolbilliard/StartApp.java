package com.EvneNix.android.poolbilliard;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.EvneNix.android.poolbilliard.utils.App;
import com.EvneNix.android.poolbilliard.utils.GameSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a phone would: the Application from the manifest, then the launcher activity,
 * with the main looper running and the window drawn each frame until startup is done (progress
 * gone, game type dialog up). Writes what the screen shows to a PNG and prints its path.
 * -Dfullscreen=false starts it as if the player had turned fullscreen off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// the host's part: the music track decodes, a minute long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		if (System.getProperty("fullscreen") != null) {
			App.prefs.edit().putBoolean("is_fullscreen", Boolean.parseBoolean(System.getProperty("fullscreen"))).commit();
			GameSettings.load();
		}
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = controller.get();
		View screen = activity.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		for (int ms = 0; ms < 10000 && !isStarted(activity); ms += 16) {
			drawFrame(screen, frame);
			Thread.sleep(2);
		}
		drawFrame(screen, frame);
		File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("started: " + (isStarted(activity) ? "game type dialog up" : "not done") + "; screen: " + png);
	}

	private static boolean isStarted(GameActivity activity) {
		View dialog = activity.findViewById(R.id.dlg_root);
		return activity.findViewById(R.id.marker_progress).getVisibility() == View.GONE
				&& dialog != null && dialog.getVisibility() == View.VISIBLE;
	}

	private static void drawFrame(View screen, Bitmap frame) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		frame.eraseColor(0);
		screen.draw(new Canvas(frame));
	}
}
