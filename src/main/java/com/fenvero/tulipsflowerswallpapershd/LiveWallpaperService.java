/*
 * Runs the wallpaper: each engine takes the shared WallpaperScene for its surface size, redraws it
 * on a main-looper loop while visible, and turns taps into a sound and one tap particle.
 * onSurfaceChanged must run first, since drawFrame and the tap handler use the holder, size and
 * scene it sets. Each frame applies queued setting changes, rotates the gallery background when
 * due, then paints background, particles, tap particle, fog and overlay in that order.
 */
package com.fenvero.tulipsflowerswallpapershd;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

/**
 * The app's start: Android runs this live wallpaper service, whose engine creates the scene for
 * the surface's size and draws it while it is visible.
 */
public class LiveWallpaperService extends WallpaperService {
	
	/**
	 * 40 ms from the end of one draw to the start of the next, so at most 25 frames a second.
	 */
	private static final int FRAME_MS = 40;
	
	@Override
	public Engine onCreateEngine() {
		return new SceneEngine();
	}
	
	class SceneEngine extends Engine {
		
		private final Handler handler = new Handler(Looper.getMainLooper());
		private final Random random = new Random();
		/**
		 * Reposts itself after each draw, so a single post keeps frames coming until
		 * removeCallbacks.
		 */
		private final Runnable frameLoop = new Runnable() {
			@Override
			public void run() {
				drawFrame();
				handler.postDelayed(this, FRAME_MS);
			}
		};
		private WallpaperScene scene;
		private SurfaceHolder holder;
		private int width;
		private int height;
		// the index in backgroundNames of the gallery background shown
		private int shown;
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.holder = holder;
			this.width = width;
			this.height = height;
			scene = WallpaperScene.getInstance(getApplicationContext(), width, height);
			scene.onSizeChanged(width, height);
			// Resetting the index and the clock makes the first gallery switch wait a full
			// periodMs after a surface change.
			shown = 0;
			scene.lastTime = SystemClock.uptimeMillis();
			drawFrame();
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			// Removing first stops repeated visible calls from starting a second loop beside the
			// first.
			handler.removeCallbacks(frameLoop);
			if (visible)
				handler.post(frameLoop);
		}
		
		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			// A tap places only one kind of particle: sparks win over fireworks, and fireworks
			// over stamps.
			if (WallpaperManager.COMMAND_TAP.equals(action) && scene != null) {
				scene.playSound(getApplicationContext());
				if (scene.sparksEnabled)
					touch(scene.sparkBitmaps, scene.sparkConfigs, x, y);
				else if (scene.fireworksEnabled)
					touch(scene.fireworkBitmaps, scene.fireworkConfigs, x, y);
				else if (scene.stampsEnabled)
					touch(scene.stampBitmaps, scene.stampConfigs, x, y);
			}
			return null;
		}
		
		@Override
		public void onDestroy() {
			handler.removeCallbacks(frameLoop);
			if (scene != null)
				scene.stopSound();
			super.onDestroy();
		}
		
		// one particle of a random bitmap of the kind, centred on the tap, in place of the one before
		private void touch(ArrayList<Bitmap> bitmaps, ArrayList<SpriteConfig> configs, int x, int y) {
			if (bitmaps.isEmpty())
				return;
			int i = random.nextInt(bitmaps.size());
			Particle particle = new Particle(getApplicationContext(), 0, bitmaps.get(i), configs.get(i), width, height, width, height);
			// Centres one frame on the tap: a 200-px strip of 2 frames, 100 high, tapped at (540,
			// 1500) gives x 490 and y 1450.
			particle.x = x - bitmaps.get(i).getWidth() / configs.get(i).getFrameCount() / 2;
			particle.y = y - bitmaps.get(i).getHeight() / 2;
			// Clearing first leaves only the newest tap particle on screen.
			scene.extraParticles.clear();
			scene.extraParticles.add(particle);
		}
		
		void drawFrame() {
			if (!scene.changedKeys.isEmpty()) {
				// Snapshots and empties the queue before applying, so keys added meanwhile wait
				// for the next frame.
				ArrayList<String> keys = new ArrayList<String>(scene.changedKeys);
				scene.changedKeys.clear();
				scene.applyChanges(keys);
			}
			long now = SystemClock.uptimeMillis();
			if (scene.useGallery && now - scene.lastTime >= scene.periodMs) {
				scene.lastTime = now;
				// If no load has finished yet, the current background stays and the same next name
				// is queued again.
				if (scene.loadedBackground != null) {
					scene.defaultBackground = scene.loadedBackground;
					scene.loadedBackground = null;
					shown = (shown + 1) % scene.backgroundNames.size();
				}
				// With two names and shown now 1, the loader fetches index (1 + 1) % 2 = 0,
				// wrapping round.
				scene.new BackgroundLoader().execute(scene.backgroundNames.get((shown + 1) % scene.backgroundNames.size()));
			}
			Canvas canvas = holder.lockCanvas();
			if (canvas == null)
				return;
			if (scene.backgrounds.isEmpty()) {
				// Shifting by xOffset centres a wider background: 1440 wide on a 1080 screen gives
				// an offset of 180.
				canvas.drawBitmap(scene.defaultBackground, -scene.xOffset, 0, null);
			} else {
				for (Bitmap background : scene.backgrounds.values())
					canvas.drawBitmap(background, -scene.xOffset, 0, null);
			}
			for (Particle particle : scene.particles)
				particle.draw(canvas);
			for (Particle particle : scene.extraParticles)
				particle.draw(canvas);
			if (scene.fogEnabled)
				canvas.drawBitmap(scene.fogBitmap, (width - scene.fogBitmap.getWidth()) / 2, 0, null);
			if (scene.overlayEnabled || scene.glassEnabled)
				canvas.drawBitmap(scene.effectOverlay, 0, 0, null);
			holder.unlockCanvasAndPost(canvas);
		}
	}
}
