/*
 * Checks the scene and engine against the shipped assets under Robolectric. Each test clears the
 * shared scene, sets preferences as the settings would, and starts the engine on a bitmap surface.
 * It then inspects the particle list, backgrounds and drawn pixels. Changes made after start take
 * effect only on the next drawFrame, which the tests call themselves because the frame loop is
 * never made visible. Sound is followed through ShadowMediaPlayer hooks, and background loads
 * through waitTasks.
 */
package com.fenvero.tulipsflowerswallpapershd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperSceneTest {
	
	/**
	 * Asset names whose tokens the tests read back: 5pr, 2fr, 1wd, 1ngr and 200ms come back as
	 * percent 5, two frames, wind 1, gravity -1 and 200 ms.
	 */
	static final String BUTTERFLY = "sprite_4_butterfly_5pr_2fr_1wd_1ngr_200ms.png";
	static final String RAIN = "sprite_rain_2pr_20gr.png";
	static final String DROPS = "sprite_drops_bubble_3pr.png";
	static final String SNOWFALL = "sprite_snowfall_2pr_5gr.png";
	static final String CLOCK = "sprite_1_clock1_set1_30pr.png";
	static final String OBJECT = "sprite_0_object1_10pr_n25pos25pos.png";
	/**
	 * Pixel colours expected from the set1 and set2 backgrounds.
	 */
	static final int SET1 = Color.rgb(135, 206, 235);
	static final int SET2 = Color.rgb(0, 110, 110);
	
	private final Context context = RuntimeEnvironment.getApplication();
	private LiveWallpaperService.SceneEngine engine;
	private WallpaperHost.BitmapSurface surface;
	private WallpaperScene scene;
	/**
	 * volatile because the media-player hooks may write these from another thread before the test
	 * reads them.
	 */
	private volatile ShadowMediaPlayer player;
	private volatile byte[] played;
	
	@Before
	public void reset() throws Exception {
		// Clears the static scene so getInstance builds a new one from this test's preferences
		// rather than handing back the previous test's scene.
		Field instance = WallpaperScene.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Runs when a player gets its data source, so played captures exactly the bytes handed
		// over.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			played = cached();
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		// Keeps the shadow of the newest player for the state and volume checks.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
	}
	
	private void start(int width, int height) {
		engine = (LiveWallpaperService.SceneEngine) Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
		resize(width, height);
		// Returns the scene the engine has just built, since getInstance shares one.
		scene = WallpaperScene.getInstance(context, width, height);
	}
	
	private void resize(int width, int height) {
		surface = new WallpaperHost.BitmapSurface(width, height);
		engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, width, height);
	}
	
	// writes a preference as the settings would
	private void set(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else
			editor.putString(key, (String) value);
		editor.commit();
	}
	
	private void tap() {
		engine.onCommand(WallpaperManager.COMMAND_TAP, 540, 1500, 0, null, false);
	}
	
	/**
	 * Matches by substring, so a prefix such as sprite_2_arrow2_ counts every hand. particle below
	 * needs the exact name and throws if none matches.
	 */
	private long count(String tag) {
		return scene.particles.stream().filter(p -> p.getConfig().getTag().contains(tag)).count();
	}
	
	private Particle particle(String tag) {
		return scene.particles.stream().filter(p -> p.getConfig().getTag().equals(tag)).findFirst().get();
	}
	
	// waits for the AsyncTasks queued so far, then runs what they posted
	private static void waitTasks() throws Exception {
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this empty task completes only
		// after everything queued before it. The 10 s limit fails a load that hangs, and idle then
		// runs what those tasks posted to the main thread.
		FutureTask<Void> task = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(task);
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	// the sound file that the player is handed, read while it is there
	private byte[] cached() {
		File[] files = context.getCacheDir().listFiles((dir, name) -> name.startsWith("TCL"));
		// Exactly one such file must exist when the player is given a source.
		assertEquals(1, files.length);
		try {
			return Files.readAllBytes(files[0].toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	private byte[] asset(String name) throws Exception {
		return AssetUtils.readBytes(context.getAssets().open(name));
	}
	
	@Test
	public void sceneBuildsFromTheAssetsAndDefaultPreferences() {
		scene = WallpaperScene.getInstance(context, 1080, 1920);
		assertTrue(scene.ready);
		assertEquals(1920, scene.defaultBackground.getHeight());
		assertEquals(SET1, scene.defaultBackground.getPixel(0, 0));
		for (String tag : new String[] {CLOCK, "sprite_2_arrow1_hour_set1_30pr.png", "sprite_2_arrow1_minute_set1_30pr.png",
				"sprite_2_arrow1_second_set1_30pr.png", OBJECT, "sprite_3_layer1_10pr_0pos40pos.png"})
			assertEquals(tag, 1, count(tag));
		assertEquals(10, count(BUTTERFLY));
		assertEquals(50, count(RAIN));
		assertEquals(10, count(DROPS));
		assertEquals(0, count("_random"));
		assertEquals(0, count("_snowfall"));
		// 76 = 6 single sprites + 10 butterflies + 50 rain + 10 drops.
		assertEquals(76, scene.particles.size());
	}
	
	@Test
	public void startDrawsTheBackgroundAndTheSprites() {
		// Moving sprites are off so random placements cannot cover the sampled pixels.
		for (String moving : new String[] {BUTTERFLY, RAIN, DROPS})
			set(moving + "Enabled", false);
		start(1080, 1920);
		assertEquals(SET1, surface.bitmap.getPixel(20, 20));
		assertEquals(Color.WHITE, surface.bitmap.getPixel(540, 1150));
		assertEquals(Color.rgb(200, 0, 0), surface.bitmap.getPixel(180, 1440));
	}
	
	@Test
	public void backgroundFollowsTheScreenAndTheChosenSet() throws Exception {
		set("listBackground", "ground_2_set2_vert.png");
		start(1080, 1920);
		// Both portrait names are listed whatever is chosen; the choice decides which one is shown
		// and which clock set is loaded.
		assertEquals(Arrays.asList("ground_1_set1_vert.png", "ground_2_set2_vert.png"), scene.backgroundNames);
		assertEquals(SET2, scene.defaultBackground.getPixel(0, 0));
		// Scaled to 1440 wide at 1920 high and offset by (1440 - 1080) / 2 = 180 to centre it.
		assertEquals(1440, scene.defaultBackground.getWidth());
		assertEquals(180, scene.xOffset);
		assertEquals(1, count("sprite_1_clock1_set2_30pr.png"));
		assertEquals(1, count("sprite_2_arrow1_hour_set2_30pr.png"));
		assertEquals(0, count(CLOCK));
		// Clears the scene again so the second start reads the new preference.
		reset();
		set("listBackground", "ground_3_set1_vert.png");
		start(1080, 1920);
		assertEquals(SET1, scene.defaultBackground.getPixel(0, 0));
	}
	
	@Test
	public void backgroundsAreCroppedOrFittedForEachShape() {
		start(2400, 1000);
		assertEquals(Arrays.asList("ground_1_set1_hor.png", "ground_2_set2_hor.png"), scene.backgroundNames);
		assertEquals(2400, scene.defaultBackground.getWidth());
		assertEquals(1000, scene.defaultBackground.getHeight());
		// At 2400x1000 the landscape background fits exactly, so there is no offset. On 1000x1000
		// it is 2000 wide and shifted by (2000 - 1000) / 2 = 500.
		assertEquals(0, scene.xOffset);
		resize(1000, 1000);
		assertEquals("ground_1_set1_hor.png", scene.backgroundNames.get(0));
		assertEquals(2000, scene.defaultBackground.getWidth());
		assertEquals(500, scene.xOffset);
	}
	
	@Test
	public void galleryShowsTheBackgroundsInTurn() throws Exception {
		set("listBackground", "gallery");
		start(1080, 1920);
		// After the first load, the next background is ready but not yet shown.
		waitTasks();
		Bitmap first = scene.defaultBackground;
		Bitmap next = scene.loadedBackground;
		assertEquals(SET1, first.getPixel(0, 0));
		assertEquals(SET2, next.getPixel(0, 0));
		engine.drawFrame();
		assertSame(first, scene.defaultBackground);
		// Advances the clock past the gallery period. The switch happens only in the drawFrame
		// below, as the loop is not running.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		engine.drawFrame();
		assertSame(next, scene.defaultBackground);
		// The load queued at the switch wraps round to the first background.
		waitTasks();
		assertEquals(SET1, scene.loadedBackground.getPixel(0, 0));
	}
	
	@Test
	public void choosingTheGalleryWhileRunningKeepsApplyingChanges() {
		start(1080, 1920);
		set("listBackground", "gallery");
		engine.drawFrame();
		assertTrue(scene.useGallery);
		set("clock", "clock2");
		engine.drawFrame();
		assertEquals(1, count("sprite_1_clock2_set1_30pr.png"));
	}
	
	@Test
	public void rotatingRepicksReloadsAndRecentres() {
		start(1080, 1920);
		resize(1920, 1080);
		assertEquals("ground_1_set1_hor.png", scene.backgroundNames.get(0));
		// Rotating to 1920x1080 gives a 2160-wide background offset by (2160 - 1920) / 2 = 120.
		// The clock, 576 high, is recentred at y = 540 - 288 = 252.
		assertEquals(2160, scene.defaultBackground.getWidth());
		assertEquals(1080, scene.defaultBackground.getHeight());
		assertEquals(120, scene.xOffset);
		assertEquals(1080 / 2 - 576 / 2, particle(CLOCK).y);
	}
	
	@Test
	public void nameTokensGiveSizeFramesPositionGravityAndWind() {
		start(480, 800);
		SpriteConfig butterfly = particle(BUTTERFLY).getConfig();
		assertEquals(SpriteType.BUTTERFLY, butterfly.getType());
		assertEquals(5, butterfly.getPercent());
		assertEquals(2, butterfly.getFrameCount());
		assertEquals(200, butterfly.getDurationMs());
		assertEquals(1, butterfly.getWind());
		assertEquals(-1, butterfly.getGravity());
		// The rain's 20gr token gives 16 at this 480x800 size, so gravity is not the token's
		// number unchanged.
		assertEquals(16, particle(RAIN).getConfig().getGravity());
		assertEquals(new Point(-25, 25), particle(OBJECT).getConfig().getPosition());
		for (LinkedHashMap<String, Bitmap> layer : scene.spriteLayers) {
			if (layer.containsKey(BUTTERFLY)) {
				// The loaded strip holds two 40-pixel frames.
				assertEquals(80, layer.get(BUTTERFLY).getWidth());
				assertEquals(40, layer.get(BUTTERFLY).getHeight());
			}
		}
	}
	
	@Test
	public void spriteSwitchesAndCountsApplyAtStartAndWhileRunning() {
		set(BUTTERFLY, 3);
		set(RAIN + "Enabled", false);
		// The tag itself keys the count, and the tag plus Enabled keys the switch.
		start(1080, 1920);
		assertEquals(3, count(BUTTERFLY));
		assertEquals(0, count(RAIN));
		set(BUTTERFLY, 4);
		engine.drawFrame();
		assertEquals(4, count(BUTTERFLY));
		set(BUTTERFLY + "Enabled", false);
		engine.drawFrame();
		assertEquals(0, count(BUTTERFLY));
		set(RAIN + "Enabled", true);
		engine.drawFrame();
		// Turning rain back on while running gives 7 particles, not the 50 built at start.
		assertEquals(7, count(RAIN));
	}
	
	@Test
	public void changedSettingsReplaceTheBackgroundClockHandsObjectAndLayer() {
		start(1080, 1920);
		set("listBackground", "ground_2_set2_vert.png");
		set("clock", "clock2");
		set("arrow", "arrow2");
		set("object", "object2");
		set("layer", "layer2");
		// One drawFrame applies all five queued changes.
		engine.drawFrame();
		assertEquals(SET2, scene.defaultBackground.getPixel(0, 0));
		assertEquals(1, count("sprite_1_clock2_set2_30pr.png"));
		assertEquals(3, count("sprite_2_arrow2_"));
		assertEquals(1, count("sprite_0_object2_"));
		// The layer particle stays last in the list, so it is drawn over the others.
		assertEquals("sprite_3_layer2_10pr_0pos40pos.png", scene.particles.get(scene.particles.size() - 1).getConfig().getTag());
		assertEquals(0, count("clock1") + count("arrow1") + count("object1") + count("layer1"));
		set("object", "none");
		// none removes the object without putting another in its place.
		engine.drawFrame();
		assertEquals(0, count("_object"));
	}
	
	@Test
	public void effectsLoadTheirImagesAndParticlesAndClearTheOldOnes() {
		set("effect", "fog_enabled");
		start(1080, 1920);
		assertTrue(scene.fogEnabled);
		assertFalse(scene.fogBitmap.isRecycled());
		set("effect", "drops_on_glass");
		// Fog is cleared and drops on glass switched on: a screen-sized overlay, 10 drops and no
		// rain.
		engine.drawFrame();
		assertFalse(scene.fogEnabled);
		assertTrue(scene.glassEnabled);
		assertEquals(1080, scene.effectOverlay.getWidth());
		assertEquals(1920, scene.effectOverlay.getHeight());
		assertEquals(10, count(DROPS));
		assertEquals(0, count(RAIN));
		set("effect", "snowfall_enabled");
		engine.drawFrame();
		assertFalse(scene.glassEnabled);
		assertEquals(0, count(DROPS));
		assertEquals(100, count(SNOWFALL));
		set("effect", "sparks_enabled");
		engine.drawFrame();
		tap();
		tap();
		// Two taps leave one extra particle, because the second replaced the first.
		assertEquals(1, scene.extraParticles.size());
		assertSame(scene.sparkConfigs.get(0), scene.extraParticles.get(0).getConfig());
	}
	
	@Test
	public void aTapPlaysASoundAtTheVolumeUntilTheWallpaperGoes() throws Exception {
		set("volumeLevel", 30);
		// 30 on the volume setting becomes a player volume of 0.3.
		start(1080, 1920);
		tap();
		waitTasks();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(0.3f, player.getLeftVolume(), 0.001f);
		// Either sound may be picked, so both files are accepted.
		assertTrue(Arrays.equals(asset("sound_1.wav"), played) || Arrays.equals(asset("sound_2.wav"), played));
		engine.onDestroy();
		// Destroying the engine releases the player, which puts it in END.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}
	
	@Test
	public void soundCanBeSwitchedOffOrChosen() throws Exception {
		set("volumeLevelEnabled", false);
		start(1080, 1920);
		// With sound switched off, playSound reports false.
		assertFalse(scene.playSound(context));
		set("volumeLevelEnabled", true);
		set("sounds", "1");
		// Choice 1 is expected to play sound_2.wav.
		assertTrue(scene.playSound(context));
		waitTasks();
		assertArrayEquals(asset("sound_2.wav"), played);
	}
	
	@Test
	public void networkCheckFollowsTheActiveNetwork() {
		assertTrue(WallpaperScene.isNetworkAvailable(context));
		// Removing the active network makes the check fail.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(WallpaperScene.isNetworkAvailable(context));
	}
}
