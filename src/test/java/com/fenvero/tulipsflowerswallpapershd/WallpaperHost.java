/*
 * Runs the real engine without a device. A fake holder gives out canvases over one bitmap, so each
 * frame paints into it. The result is written out once the main looper has run the frame loop.
 */
package com.fenvero.tulipsflowerswallpapershd;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the wallpaper with Robolectric as the host: the service's engine gets a 1080x1920 surface
 * whose canvas draws into a bitmap, is made visible and tapped once, and the frame drawn is saved
 * as target/wallpaper.png. Run it with: mvn test -Dtest=WallpaperHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {
	
	/** The window's part: a surface whose canvas draws into a bitmap. */
	static class BitmapSurface extends ShadowSurfaceView.FakeSurfaceHolder {
		final Bitmap bitmap;
		
		BitmapSurface(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		
		@Override
		public Canvas lockCanvas() {
			// A new canvas on each lock, all over one bitmap, so the last frame drawn is what
			// remains.
			return new Canvas(bitmap);
		}
	}
	
	@Test
	public void start() throws Exception {
		// Gives every sound source a 1000 ms length so the player a tap creates has media info to
		// work with.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		LiveWallpaperService.SceneEngine engine = (LiveWallpaperService.SceneEngine) Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
		BitmapSurface surface = new BitmapSurface(1080, 1920);
		engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		engine.onCommand(WallpaperManager.COMMAND_TAP, 540, 1500, 0, null, false);
		// Runs the posted frame loop through one second of clock time, about 25 frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Stops the frame loop and the sound the tap started.
		engine.onDestroy();
	}
}
