/*
 * Builds and holds the live wallpaper's scene from the app's assets. On the first getInstance call
 * it lists every asset and sorts the list by decoded name. It then uses naming tokens such as
 * "ground_", "background", "sprite_", "_vert" or "_hor" to decide which backgrounds, sprites,
 * sound clips and effect overlays to decode and scale to the screen. createSpriteConfig turns each
 * sprite name into a SpriteConfig, and the sprite bitmaps are wrapped in Particle objects kept in
 * particles. The preference listener only records changed keys in changedKeys; applyChanges must
 * later be called with a key list to rebuild the affected particles, effects or backgrounds, and
 * onSizeChanged rescales backgrounds and resizes particles when the surface changes.
 */
package com.fenvero.tulipsflowerswallpapershd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;

/**
 * One shared instance is created through getInstance. Most fields are public and are read or
 * written directly rather than through accessors, so their meanings below are the contract other
 * code depends on.
 */
public class WallpaperScene implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Set to true only as the last step of the constructor, after every bitmap and particle has
	 * been built.
	 */
	public boolean ready = false;
	/**
	 * Particles in the order they are kept. applyChanges replaces clock and arrow entries by
	 * index, inserts object entries at a random index and appends layer entries, so the positions
	 * in this list carry meaning.
	 */
	public ArrayList<Particle> particles;
	/**
	 * Background used when no asset whose decoded name contains "background" fits the orientation.
	 * It comes from loadBackground, so it is at least screen-sized and may be wider than the
	 * screen.
	 */
	public Bitmap defaultBackground;
	/**
	 * Full-screen bitmap for the web, overlay and glass effects, produced by loadBackgroundForSet.
	 * It is recycled when the effect preference changes.
	 */
	public Bitmap effectOverlay;
	public Bitmap effectBitmap;
	/**
	 * Fog image scaled to backgroundWidth, with its height set by the asset's aspect ratio.
	 */
	public Bitmap fogBitmap;
	public boolean overlayEnabled;
	public boolean fogEnabled;
	public boolean sparksEnabled;
	public boolean fireworksEnabled;
	public boolean stampsEnabled;
	public boolean effectPaused;
	public boolean animationEnabled = true;
	/**
	 * Points at either horizontalBackgroundNames or verticalBackgroundNames, not at a copy, so
	 * adding to the chosen list also changes this one.
	 */
	public ArrayList<String> backgroundNames;
	private Context appContext;
	public int speed = 2;
	private int screenWidth ;
	private int screenHeight;
	/**
	 * Every map added in the constructor holds exactly one entry: the decoded sprite name mapped
	 * to its scaled bitmap. A clock change replaces the bitmap under the same key.
	 */
	public ArrayList<LinkedHashMap<String,Bitmap>> spriteLayers;
	public ArrayList<Bitmap> sparkBitmaps;
	public ArrayList<Bitmap> fireworkBitmaps;
	/**
	 * Stamp bitmaps in asset order. A bitmap is added only when a frame-divisible width is found
	 * and scaling succeeds.
	 */
	public ArrayList<Bitmap> stampBitmaps;
	/**
	 * Decoded "background" assets keyed by decoded name, in sorted asset order. The first entry
	 * set backgroundWidth and backgroundHeight.
	 */
	public LinkedHashMap<String,Bitmap> backgrounds;
	/**
	 * Shared stream field, reused by the constructor, onSizeChanged, applyChanges,
	 * loadBackgroundForSet and loadFogBitmap; loadBackground keeps a local stream of its own.
	 */
	private InputStream inputStream;
	/**
	 * After the constructor sets inJustDecodeBounds, decodes that pass these options only fill
	 * outWidth and outHeight. Full decodes go through decodeByteArray without options.
	 */
	private BitmapFactory.Options decodeOptions;
	/**
	 * Raw bytes of each sound asset in sorted asset order. An entry is null if its read failed,
	 * and the "sounds" preference indexes into this list.
	 */
	private ArrayList<byte[]> soundData = null;
	/**
	 * Set by the constructor when a non-ground asset name contains "_clock". It changes the
	 * default used for the "listBackground" preference.
	 */
	public boolean hasClockSprite = false;
	private MediaPlayer mediaPlayer;
	/**
	 * One config is added per spark asset before its bitmap is made, so this list and sparkBitmaps
	 * line up only when every scaling succeeds. The same holds for the firework and stamp lists.
	 */
	public ArrayList<SpriteConfig> sparkConfigs;
	public ArrayList<SpriteConfig> fireworkConfigs;
	public ArrayList<SpriteConfig> stampConfigs;
	/**
	 * True from the moment playSound starts a clip until the clip completes or stopSound runs;
	 * while it is true, playSound refuses to start another clip.
	 */
	private boolean soundPlaying;
	private Random random = new Random();
	/**
	 * Written by BackgroundLoader on a background thread while the gallery is in use.
	 */
	public Bitmap loadedBackground;
	private SharedPreferences prefs;
	public boolean glassEnabled;
	public ArrayList<Particle> extraParticles;
	private static WallpaperScene instance = null;
	public long lastTime = 0;
	/**
	 * Horizontal offset that centres a background wider than the screen, set by onSizeChanged.
	 * Example: a 3840-pixel background on a 1080-pixel screen gives (3840-1080)/2 = 1380.
	 */
	public int xOffset;
	public ArrayList<String> horizontalBackgroundNames;
	public ArrayList<String> verticalBackgroundNames;
	/**
	 * Size of the first decoded background, or of defaultBackground after onSizeChanged. If
	 * neither applies it is the screen size. Sprite heights are computed as a percentage of
	 * backgroundHeight.
	 */
	public int backgroundWidth;
	public int backgroundHeight;
	/**
	 * Preference keys recorded by onSharedPreferenceChanged, each key stored once.
	 */
	public ArrayList<String> changedKeys = null;
	/**
	 * Raw asset names, kept in the same order as normalizedNames so that index i refers to the
	 * same asset in both arrays.
	 */
	public String[] assetNames = null;
	public String[] normalizedNames = null;
	public ArrayList<Point> positions;
	public ArrayList<Integer> counts;
	public ArrayList<Particle> particleList;
	public ArrayList<ArrayList<Point>> pointLists;
	private String effect;
	/**
	 * The "period" preference is in seconds; the default "15" becomes 15000.
	 */
	public int periodMs;
	public boolean useGallery;
	/**
	 * Set token such as "set2" taken from the background name. Clock and arrow sprites must
	 * contain "_" plus this token to be chosen.
	 */
	private String setName = "set1";
	/**
	 * Stops applyChanges from running again while it is already running.
	 */
	private boolean updating = false;
	
	/**
	 * Loading steps must stay in this order. Assets are listed and sorted first, then background
	 * lists are chosen, then backgrounds and sounds are decoded. Sprites come next, because they
	 * are sized from backgroundWidth and backgroundHeight; then effect bitmaps, and particles
	 * last, since they are built from spriteLayers.
	 */
	private WallpaperScene(Context context, int width, int height){
		appContext = context;
		screenWidth = width;
		screenHeight = height;
		spriteLayers = new ArrayList<LinkedHashMap<String, Bitmap>>();
		sparkBitmaps = new ArrayList<Bitmap>();
		fireworkBitmaps = new ArrayList<Bitmap>();
		stampBitmaps = new ArrayList<Bitmap>();
		backgrounds = new LinkedHashMap<String, Bitmap>();
		decodeOptions = new BitmapFactory.Options();
		hasClockSprite = false;
		random = new Random();
		mediaPlayer = new MediaPlayer();
		soundData = new ArrayList<byte[]>();
		sparkConfigs = new ArrayList<SpriteConfig>();
		fireworkConfigs = new ArrayList<SpriteConfig>();
		stampConfigs = new ArrayList<SpriteConfig>();
		backgroundNames = new ArrayList<String>();
		horizontalBackgroundNames = new ArrayList<String>();
		verticalBackgroundNames = new ArrayList<String>();
		positions = new ArrayList<Point>();
		counts = new ArrayList<Integer>();
		particleList = new ArrayList<Particle>();
		pointLists = new ArrayList<ArrayList<Point>>();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Registers the listener only to collect keys; the scene does not reload anything until
		// applyChanges is called.
		prefs.registerOnSharedPreferenceChangeListener(this);
		changedKeys = new ArrayList<String>();
		
		effect = prefs.getString("effect", "none");
		// Integer.valueOf throws NumberFormatException if the stored period is not numeric.
		periodMs = 1000 * Integer.valueOf(prefs.getString("period", "15"));
		
		// Only flags are set here; the effect bitmaps are loaded further down, once
		// backgroundWidth and backgroundHeight are known.
		if(effect.equals("fog_enabled"))
			fogEnabled = true;
		else if(effect.equals("web_enabled"))
			overlayEnabled = true;
		else if(effect.equals("overlay_enabled"))
			overlayEnabled = true;
		else if(effect.equals("sparks_enabled"))
			sparksEnabled = true;
		else if(effect.equals("fireworks_enabled"))
			fireworksEnabled = true;
		else if(effect.equals("stamps_enabled"))
			this.stampsEnabled = true;
		else if(effect.equals("misted_glass") || effect.equals("drops_on_glass") || effect.equals("frozen_glass") ||
				effect.equals("crash_glass") || effect.equals("bullet_holes"))
			glassEnabled = true;
		
		try {
			assetNames = context.getAssets().list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Decoded names are what every later token test inspects, while assetNames stays the form
		// passed to AssetManager.open.
		normalizedNames = new String[assetNames.length];
		for(int i = 0; i < assetNames.length; i++){
			normalizedNames[i] = AssetUtils.decodeName(assetNames[i]);
		}
		
		// sort by decoded name, keeping the raw asset names in the same order
		String temp;
		// Selection-style O(n²) swap sort on trimmed names. Swapping both arrays together keeps
		// index i pointing at the same asset.
		for (int i = 0; i < normalizedNames.length; i++) {
		    for (int j = i + 1; j < normalizedNames.length; j++) {
		        if (normalizedNames[j].trim().compareTo(normalizedNames[i].trim()) < 0) {
		            temp = normalizedNames[i];
		            normalizedNames[i] = normalizedNames[j];
		            normalizedNames[j] = temp;
		            temp = assetNames[i];
		            assetNames[i] = assetNames[j];
		            assetNames[j] = temp;
		        }
		    }
		}
		
		for (String name: normalizedNames) {
			// Names containing "background" are left out here even though they may also contain
			// "ground_". Example: "ground_set1_vert.jpg" goes to the vertical list, re-encoded to
			// its raw form. A "ground_" name with no orientation token goes to neither list.
			if(name.contains("ground_") && !name.contains("blankstub") && !name.contains("background")) {
				if(name.contains("_vert") || name.contains("_portrait"))
					verticalBackgroundNames.add(AssetUtils.encodeName(name));
				else if(name.contains("_hor") || name.contains("_landscape"))
					horizontalBackgroundNames.add(AssetUtils.encodeName(name));
			}else if(name.contains("_clock")) {
				hasClockSprite = true;
			}
		}
		
		// Fallback when no name carried an orientation token. Every raw asset whose decoded name
		// contains "ground_" is added to the horizontal list in sorted order, including
		// "background" and "blankstub" names.
		if(verticalBackgroundNames.size() == 0 && horizontalBackgroundNames.size() == 0) {
			for(String name: assetNames) {
				String txt = AssetUtils.decodeName(name);
				try {
					if(txt.contains("ground_"))
						horizontalBackgroundNames.add(name);
				}catch(Exception e) {}
			}
		}
		
		// The vertical list is picked on a portrait screen only when both lists are non-empty.
		// Otherwise whichever list is non-empty wins.
		if(verticalBackgroundNames.size() == 0){
			backgroundNames = horizontalBackgroundNames;
		}else if(horizontalBackgroundNames.size() == 0){
			backgroundNames = verticalBackgroundNames;
		}else if(width < height){
			backgroundNames = verticalBackgroundNames;
		}else{
			backgroundNames = horizontalBackgroundNames;
		}
		
		// With a clock sprite, the preference defaults to the first background name, so the
		// gallery is on only when "gallery" was stored explicitly. Without one, the default itself
		// is "gallery".
		if(hasClockSprite)
			useGallery = prefs.getString("listBackground", backgroundNames.get(0)).equals("gallery");
		else
			useGallery = prefs.getString("listBackground", "gallery").equals("gallery");
		
		// From here on, decodeStream calls that pass decodeOptions only measure the image.
		decodeOptions.inJustDecodeBounds = true;
		// These stay at the screen size unless a "background" asset is decoded below.
		backgroundWidth = width;
		backgroundHeight = height;
		
		for(int i = 0; i < assetNames.length; i++){
			String assetName = normalizedNames[i];
			// Any decoded name containing "sound_" or "_sound" is read fully into memory; a failed
			// read still adds a null entry, keeping the indexes aligned.
			if(assetName.contains("_sound_") || assetName.contains("sound_") || assetName.contains("_sound")){
				byte[] audioData = null;
				try {
					audioData = AssetUtils.readBytes(context.getAssets().open(assetNames[i]));
				} catch (IOException e) {
					e.printStackTrace();
				}
				soundData.add(audioData);
			}
		}
		
		try{
			float screenRatio = (float)width/height;
			for(int i = 0; i < assetNames.length; i++){
				// A portrait screen skips "_hor"/"_landscape" names and a landscape screen skips
				// "_vert"/"_portrait" names. On a square screen (width == height) neither
				// condition holds, so no background asset is loaded.
				if(normalizedNames[i].contains("background") && ((width < height && !normalizedNames[i].contains("_hor") && !normalizedNames[i].contains("_landscape")) || (width > height && !normalizedNames[i].contains("_vert") && !normalizedNames[i].contains("_portrait")))){
					byte[] bgData = AssetUtils.readBytes(context.getAssets().open(assetNames[i]));
					inputStream = new ByteArrayInputStream(bgData);
					if(normalizedNames[i].contains("blankstub")){
						// Blank stubs are decoded at their native size, with no scaling, and do
						// not set backgroundWidth or backgroundHeight.
						backgrounds.put(normalizedNames[i], BitmapFactory.decodeStream(inputStream, null, null));
					}else{
						BitmapFactory.decodeStream(inputStream, null, decodeOptions);
						float bgRatio = (float)decodeOptions.outWidth/decodeOptions.outHeight;
						try{
							// A screen relatively wider than the image fits the width and lets the
							// height overflow. Otherwise the height is fitted. Example: a
							// 1080x1920 screen (ratio 0.5625) with a 500x1000 image (ratio 0.5)
							// scales to 1080x2160, and a 2000x2000 image scales to 1920x1920.
							if(screenRatio > bgRatio){
								backgrounds.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), width, (int) (width/bgRatio), true));
								
								// The map size is 1 only right after the first put, so only the
								// first decoded background defines backgroundWidth and
								// backgroundHeight.
								if(backgrounds.size() == 1){
									backgroundWidth = width;
									backgroundHeight = (int) (width/bgRatio);
								}
							}else{
								// "_top" and "_bottom" pieces are fitted to the screen width even
								// when the height fit was chosen.
								if (normalizedNames[i].contains("_top") || normalizedNames[i].contains("_bottom")) {
									backgrounds.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), width, (int) (width/bgRatio), true));
								}else {
									backgrounds.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), (int) (height*bgRatio), height, true));
								}
								
								if(backgrounds.size() == 1){
									backgroundWidth = (int) (height*bgRatio);
									backgroundHeight = height;
								}
							}
						}catch(OutOfMemoryError e){
							try{
								if(screenRatio > bgRatio){
									backgrounds.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), width, (int) (width/bgRatio), false));
									
									if(backgrounds.size() == 1){
										backgroundWidth = width;
										backgroundHeight = (int) (width/bgRatio);
									}
								}else{
									if (normalizedNames[i].contains("_top") || normalizedNames[i].contains("_bottom")) {
										backgrounds.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), width, (int) (width/bgRatio), false));
									}else {
										backgrounds.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), (int) (height*bgRatio), height, false));
									}
									
									if(backgrounds.size() == 1){
										backgroundWidth = (int) (height*bgRatio);
										backgroundHeight = height;
									}
								}
							}catch(IllegalArgumentException ex){
								ex.printStackTrace();
							}
						}catch(IllegalArgumentException e){
							e.printStackTrace();
						}
						inputStream.close();
					}
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		
		if(backgrounds.size() == 0){
			if(!this.useGallery){
				// No background assets fit, so a single background is loaded from the background
				// lists. With the gallery off it is the stored choice; with it on, the first entry
				// is loaded now and the second is decoded asynchronously into loadedBackground.
				defaultBackground = loadBackground(context, prefs.getString("listBackground", backgroundNames.get(0)), width, height);
			}else{
				defaultBackground = loadBackground(context, backgroundNames.get(0), width, height);
				(new BackgroundLoader()).execute(backgroundNames.get(1));
			}
			// The last "_"-separated word starting with "set" wins, with any extension stripped.
			// Example: "ground_set2_vert.jpg" gives "set2". A stored "gallery" has no such word,
			// so setName stays "set1"; when "background" assets were decoded, this step is
			// skipped.
			for(String word: AssetUtils.decodeName(prefs.getString("listBackground", backgroundNames.get(0))).split("_")){
				if(word.startsWith("set")){
					if(word.contains(".")){
						setName = word.substring(0, word.indexOf("."));
					}else{
						setName = word;
					}
				}
			}
		}
		try{
		byte[] spriteData = null;
		String clockOption = prefs.getString("clock", "clock1");
		String arrowOption = prefs.getString("arrow", "arrow1");
		String objectOption = prefs.getString("object", "object1");
		String layerOption = prefs.getString("layer", "layer1");
		for(int i = 0; i < assetNames.length; i++){
			// Applies the same orientation filter as backgrounds, so a square screen also loads no
			// sprites.
			if(normalizedNames[i].startsWith("sprite_") && ((width < height && !normalizedNames[i].contains("_hor") && !normalizedNames[i].contains("_landscape")) || (width > height && !normalizedNames[i].contains("_vert") && !normalizedNames[i].contains("_portrait")))){
				// Clock sprites need the selected clock option and "_" plus setName. Arrow sprites
				// need the arrow option and setName. Object and layer sprites need their selected
				// option as a substring. Every other sprite passes.
				if((!normalizedNames[i].contains("_clock") || (normalizedNames[i].contains(clockOption) && normalizedNames[i].contains("_" + setName))) && (normalizedNames[i].contains("_arrow") && normalizedNames[i].contains(arrowOption) && normalizedNames[i].contains("_" + setName) || !normalizedNames[i].contains("_arrow")) && (!normalizedNames[i].contains("_object") || normalizedNames[i].contains(objectOption)) && (!normalizedNames[i].contains("_layer") || normalizedNames[i].contains(layerOption))){
					spriteData = AssetUtils.readBytes(context.getAssets().open(assetNames[i]));
					inputStream = new ByteArrayInputStream(spriteData);
					// A blank stub sprite gets its own layer at native size and no SpriteConfig.
					if(normalizedNames[i].contains("blankstub")){
						try{
							LinkedHashMap<String, Bitmap> layer = new LinkedHashMap<String, Bitmap>();
							layer.put(normalizedNames[i], BitmapFactory.decodeByteArray(spriteData, 0, spriteData.length));
							spriteLayers.add(layer);
						}catch(IllegalArgumentException e){
							e.printStackTrace();
						}
					}else{
						SpriteConfig spriteConfig = createSpriteConfig(normalizedNames[i], width, height);
						spriteConfig.setTag(normalizedNames[i]);
						BitmapFactory.decodeStream(inputStream, null, decodeOptions);
						int percent = spriteConfig.getPercent();
						int framesPerRow = spriteConfig.getFrameCount();
						float spriteRatio = (float)decodeOptions.outWidth/decodeOptions.outHeight;
						// "_left"/"_right" sprites are fitted to the screen height, and
						// "_top"/"_bottom" sprites to backgroundWidth. All other sprites get
						// percent of backgroundHeight as their height.
						if(!spriteConfig.getTag().contains("_top") && !spriteConfig.getTag().contains("_bottom")){
							if(spriteConfig.getTag().contains("_left") || spriteConfig.getTag().contains("_right")){
								LinkedHashMap<String, Bitmap> layer = new LinkedHashMap<String, Bitmap>();
								layer.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(spriteData, 0, spriteData.length), (int) (height*spriteRatio), height, true));
								spriteLayers.add(layer);
							}else{
								// shrink the width until it splits evenly into the frames
								for(int j = 0; j < 101; j++){
									// Integer maths runs left to right. Example: backgroundHeight
									// 1920 at 10pr gives 192; with an 800x100 sheet the width is
									// 192*800/100 = 1536. With 8 frames j = 0 passes; with 7
									// frames 1536 mod 7 is 3, so j = 3 and the width is 1533. If
									// no j up to 100 works, no layer is added.
									if(isWholeNumber(((double)(backgroundHeight*percent/100*decodeOptions.outWidth/decodeOptions.outHeight-j))/framesPerRow)){
										try{
											LinkedHashMap<String, Bitmap> layer = new LinkedHashMap<String, Bitmap>();
											layer.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(spriteData, 0, spriteData.length), backgroundHeight*percent/100*decodeOptions.outWidth/decodeOptions.outHeight-j, percent*backgroundHeight/100, true));
											spriteLayers.add(layer);
										}catch(IllegalArgumentException e){
											e.printStackTrace();
										}
										break;
									}
								}
							}
						}else{
							LinkedHashMap<String, Bitmap> layer = new LinkedHashMap<String, Bitmap>();
							layer.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(spriteData, 0, spriteData.length), backgroundWidth, (int) (backgroundWidth/spriteRatio), true));
							spriteLayers.add(layer);
						}
						inputStream.close();
					}
				}
			}else if(normalizedNames[i].startsWith("spark_") || normalizedNames[i].contains("firework_") || normalizedNames[i].contains("stamp_")){
				spriteData = AssetUtils.readBytes(context.getAssets().open(assetNames[i]));
				inputStream = new ByteArrayInputStream(spriteData);
				SpriteConfig spriteConfig = createSpriteConfig(normalizedNames[i], width, height);
				if(normalizedNames[i].contains("firework_")) {
					// Fireworks and sparks are forced to the STAR type whatever their name says;
					// stamps keep the type their name gives.
					spriteConfig.setType(SpriteType.STAR);
					spriteConfig.setTag(normalizedNames[i]);
					fireworkConfigs.add(spriteConfig);
				}else if(normalizedNames[i].contains("stamp_")) {
					spriteConfig.setTag(normalizedNames[i]);
					stampConfigs.add(spriteConfig);
				}else {
					spriteConfig.setType(SpriteType.STAR);
					spriteConfig.setTag(normalizedNames[i]);
					sparkConfigs.add(spriteConfig);
				}
				BitmapFactory.decodeStream(inputStream, null, decodeOptions);
				int percent = spriteConfig.getPercent();
				int framesPerRow = spriteConfig.getFrameCount();
				// The same frame-divisible width search as for sprites; the first j that divides
				// evenly is used and the loop stops.
				for(int j = 0; j < 101; j++){
					if(isWholeNumber(((double)(backgroundHeight*percent/100*decodeOptions.outWidth/decodeOptions.outHeight-j))/framesPerRow)){
						try{
							if(normalizedNames[i].contains("firework_")) {
								fireworkBitmaps.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(spriteData, 0, spriteData.length), backgroundHeight*percent/100*decodeOptions.outWidth/decodeOptions.outHeight-j, percent*backgroundHeight/100, true));
							}else if(normalizedNames[i].contains("stamp_")) {
								stampBitmaps.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(spriteData, 0, spriteData.length), backgroundHeight*percent/100*decodeOptions.outWidth/decodeOptions.outHeight-j, percent*backgroundHeight/100, true));
							}else {
								sparkBitmaps.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(spriteData, 0, spriteData.length), backgroundHeight*percent/100*decodeOptions.outWidth/decodeOptions.outHeight-j, percent*backgroundHeight/100, true));
							}
						}catch(IllegalArgumentException e){
							e.printStackTrace();
						}
						break;
					}
				}
				inputStream.close();
			}
		}
		}catch(IOException e){
			e.printStackTrace();
		}
		BitmapFactory.decodeResource(context.getResources(), R.drawable.share);
		
		extraParticles = new ArrayList<Particle>();
		
		// The same effect values as above, now also loading their bitmaps. "web_" and "overlay_"
		// are passed with an empty set, so loadBackgroundForSet falls back to "set1". Glass
		// effects search assets by the effect name itself.
		if(effect.equals("fog_enabled")){
			fogEnabled = true;
			fogBitmap = loadFogBitmap(context, backgroundWidth, backgroundHeight);
		}else if(effect.equals("web_enabled")){
			overlayEnabled = true;
			effectOverlay = loadBackgroundForSet(context, "web_", "", width, height);
		}else if(effect.equals("overlay_enabled")){
			overlayEnabled = true;
			effectOverlay = loadBackgroundForSet(context, "overlay_", "", width, height);
		}else if(effect.equals("sparks_enabled")){
			sparksEnabled = true;
		}else if(effect.equals("fireworks_enabled")){
			fireworksEnabled = true;
		}else if(effect.equals("stamps_enabled")){
			this.stampsEnabled = true;
		}else if(effect.equals("misted_glass") || effect.equals("drops_on_glass") || effect.equals("frozen_glass") ||
				effect.equals("crash_glass") || effect.equals("bullet_holes")) {
			glassEnabled = true;
			effectOverlay = loadBackgroundForSet(context, effect, "", width, height);
		}
		
		particles = new ArrayList<Particle>();
		
		// Builds the particles. Layers named "_random" or "_snowfall" are skipped unless their
		// matching effect is selected, and every other layer yields at least one particle unless
		// it is a moving sprite that is disabled.
		for(LinkedHashMap<String,Bitmap> layer: spriteLayers){
			for(String name: layer.keySet()){
				if(name.contains("_random") && !this.effect.equals("random_enabled") || name.contains("_snowfall") && !effect.equals("snowfall_enabled"))
					continue;
				SpriteConfig spriteConfig = createSpriteConfig(name, width, height);
				// Moving sprites can be switched off by the boolean preference "<name>Enabled".
				// The count defaults to 50 for RAIN or SNOWFALL types, 80 for "_random" names and
				// 10 otherwise, and the int preference keyed by the name overrides it.
				if(spriteConfig.isMoving()) {
					if(prefs.getBoolean(name + "Enabled", true)){
						int count = 10;
						if(spriteConfig.getType().equals(SpriteType.RAIN) || spriteConfig.getType().equals(SpriteType.SNOWFALL))
							count = 50;
						else if(name.contains("_random"))
							count = 80;
						count = prefs.getInt(name, count);
						// Snowfall particles get the screen size as their area. Other moving
						// particles get the background width and a height of 0.
						if(spriteConfig.getType().equals(SpriteType.SNOWFALL)) {
							for(int k = 0; k < count; k++){
								particles.add(new Particle(context, 0, layer.get(name), spriteConfig, width, height, width, height));
							}
						}else if(backgrounds.size() == 0){
							for(int k = 0; k < count; k++){
								particles.add(new Particle(context, 0, layer.get(name), spriteConfig, width, height, defaultBackground.getWidth(), 0));
							}
						}else{
							for(int k = 0; k < count; k++){
								particles.add(new Particle(context, 0, layer.get(name), spriteConfig, width, height, backgroundWidth, 0));
							}
						}
					}
				}else {
					// Static sprites anchored to an edge get a 0x0 area; others get the
					// background's full size.
					if(backgrounds.size() == 0){
						if(name.contains("_left") || name.contains("_right") || name.contains("_top") || name.contains("_bottom"))
							particles.add(new Particle(context, 0, layer.get(name), spriteConfig, width, height, 0, 0));
						else
							particles.add(new Particle(context, 0, layer.get(name), spriteConfig, width, height, defaultBackground.getWidth(), defaultBackground.getHeight()));
					}else{
						if(name.contains("_left") || name.contains("_right") || name.contains("_top") || name.contains("_bottom"))
							particles.add(new Particle(context, 0, layer.get(name), spriteConfig, width, height, 0, 0));
						else
							particles.add(new Particle(context, 0, layer.get(name), spriteConfig, width, height, backgroundWidth, backgroundHeight));
					}
				}
			}
		}
		
		ready = true;
	}

	/**
	 * Only the first call's context and size are used; later calls return the existing scene and
	 * ignore their arguments, so size changes must go through onSizeChanged.
	 */
	public static WallpaperScene getInstance(Context context, int width, int height){
		if (instance == null) {
			instance = new WallpaperScene(context, width, height);
		}
		return instance;
	}
	
	/**
	 * Names shorter than two characters after decodeName return null. On a portrait screen "_hor"
	 * is swapped for "_vert" and the first asset containing the result is used; if none matches,
	 * the given name is kept. A name that can't be opened loads the first background instead.
	 */
	private Bitmap loadBackground(Context context, String fileName, int width, int height){
		String searchName = AssetUtils.decodeName(fileName);
		Bitmap returnedBitmap = null;
		if(searchName.length() >= 2){
			String[] assetsList = null;
			try {
				assetsList = context.getAssets().list("");
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] bgData = null;
			if(width < height){
			    searchName = searchName.replace("_hor", "_vert");
			    for(String name: assetsList){
			    	if(AssetUtils.decodeName(name).contains(searchName)){
			    		fileName = name;
			    		break;
			    	}
			    }
			}
			// Own options and stream: the gallery's BackgroundLoader runs this beside other loads.
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inJustDecodeBounds = true;
			try {
				bgData = AssetUtils.readBytes(context.getAssets().open(fileName));
			} catch (IOException e) {
				e.printStackTrace();
				return loadBackground(context, backgroundNames.get(0), width, height);
			}
			InputStream inputStream = new ByteArrayInputStream(bgData);
			BitmapFactory.decodeStream(inputStream, null, decodeOptions);
			// The shared decodeOptions field is not used here.
			float screenRatio = (float)width/height;
			float bgRatio = (float)decodeOptions.outWidth/decodeOptions.outHeight;
			try{
				// Example of the wider-screen case: a 1080x1920 screen with a 1000x2000 image
				// scales it to 1080x2160, and the crop starts at y = (2160-1920)/2 = 120, leaving
				// exactly 1080x1920.
				if(screenRatio > bgRatio){
					returnedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), width, (int) (width/bgRatio), true);
					returnedBitmap = Bitmap.createBitmap(returnedBitmap, 0, (int) ((width/bgRatio-height)/2), width, height);
				}else{
					// The height-fit result is not cropped. A 2000x1000 image on a 1920-high
					// screen stays 3840x1920, wider than the screen, which is why xOffset exists.
					returnedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), (int) (height*bgRatio), height, true);
					returnedBitmap = Bitmap.createBitmap(returnedBitmap,0, 0, (int) (height*bgRatio), height);
				}
			}catch(OutOfMemoryError e){
				try{
					if(screenRatio > bgRatio){
						returnedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), width, (int) (width/bgRatio), false);
						returnedBitmap = Bitmap.createBitmap(returnedBitmap, 0, (int) ((width/bgRatio-height)/2), width, height);
					}else{
						returnedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), (int) (height*bgRatio), height, false);
						returnedBitmap = Bitmap.createBitmap(returnedBitmap,0, 0, (int) (height*bgRatio), height);
					}
				}catch(IllegalArgumentException ex){
					ex.printStackTrace();
				}
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}
		}
		return returnedBitmap;
	}
	
	/**
	 * Returns the first sorted asset whose decoded name contains fileName (with "_hor" swapped for
	 * "_vert" on portrait) and "_" plus the set token, and whose orientation fits the screen. It
	 * returns null when fileName has fewer than two characters or nothing matches.
	 */
	private Bitmap loadBackgroundForSet(Context context, String fileName, String set, int width, int height){
		if(fileName.length() >= 2){
			
			String searchName = fileName;
			
			if(width < height){
			    searchName = searchName.replace("_hor", "_vert");
			}
			
			// The set token stays "set1" unless the decoded set argument has a word starting with
			// "set".
			String setInFileName = "set1";
			for(String word: AssetUtils.decodeName(set).split("_")){
				if(word.startsWith("set")){
					if(word.contains(".")){
						setInFileName = word.substring(0, word.indexOf("."));
					}else{
						setInFileName = word;
					}
				}
			}
			
			decodeOptions.inJustDecodeBounds = true;
			
			for(String name: assetNames){
				
				String normalizedName = AssetUtils.decodeName(name);
				
				// Here a square screen counts as landscape (width >= height), unlike the
				// constructor's strict tests.
				if(normalizedName.contains(searchName) && normalizedName.contains("_" + setInFileName) && (width >= height && !normalizedName.contains("_vert") || width < height && !normalizedName.contains("_hor"))){
					byte[] bgData = null;
					try {
						bgData = AssetUtils.readBytes(context.getAssets().open(name));
					} catch (IOException e) {
						e.printStackTrace();
					}
					inputStream = new ByteArrayInputStream(bgData);
					BitmapFactory.decodeStream(inputStream, null, decodeOptions);
					Bitmap returnedBitmap = null;
					float bgRatio = (float)decodeOptions.outWidth/decodeOptions.outHeight;
					// Pieces that are not edges are cropped to exactly the screen size, centred on
					// the overflowing axis. Example: a 1920x1080 screen with a 1000x500 image
					// scales it to 2160x1080 and crops from x = 120. "_top"/"_bottom" pieces are
					// only fitted to the width.
					if(!normalizedName.contains("_bottom") && !normalizedName.contains("_top")){
						if((float)width/height > bgRatio){
							returnedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), width, (int) (width/bgRatio), true);
							returnedBitmap = Bitmap.createBitmap(returnedBitmap, 0, (int) ((width/bgRatio-height)/2), width, height);
						}else{
							returnedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), (int) (height*bgRatio), height, true);
							returnedBitmap = Bitmap.createBitmap(returnedBitmap, (int) ((height*bgRatio-width)/2), 0, width, height);
						}
					}else{
						returnedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), width, (int) (width/bgRatio), true);
					}
					return returnedBitmap;
				}
			}
		}
		return null;
	}
	
	/**
	 * Uses the first asset whose decoded name contains "fog_". If scaling it throws
	 * IllegalArgumentException, the next fog asset is tried; null is returned when none succeeds.
	 */
	private Bitmap loadFogBitmap(Context context, int width, int height){
		decodeOptions.inJustDecodeBounds = true;
		for(String name: assetNames){
			if(AssetUtils.decodeName(name).contains("fog_")){
				byte[] bgData = null;
				try {
					bgData = AssetUtils.readBytes(context.getAssets().open(name));
				} catch (IOException e) {
					e.printStackTrace();
				}
				inputStream = new ByteArrayInputStream(bgData);
				BitmapFactory.decodeStream(inputStream, null, decodeOptions);
				float bgRatio = (float)decodeOptions.outWidth/decodeOptions.outHeight;
				try{
					return Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), width, (int) (width/bgRatio), true);
				}catch(IllegalArgumentException e){
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Starts a clip only when the "volumeLevelEnabled" preference is on, nothing is playing and at
	 * least one clip exists. It returns true once playback has been handed off, which happens
	 * asynchronously.
	 */
	public boolean playSound(Context context){
		if(prefs.getBoolean("volumeLevelEnabled", true) && !soundPlaying && soundData != null && soundData.size() != 0){
			stopSound();
			// A stored "-1" picks a random clip; any other value is parsed as an index into
			// soundData.
			if(prefs.getString("sounds", "-1").equals("-1")){
				int soundIndex = random.nextInt(soundData.size());
				playSoundData(context, soundData.get(soundIndex));
			}else{
				int soundIndex = Integer.parseInt(prefs.getString("sounds", "-1"));
				playSoundData(context, soundData.get(soundIndex));
			}
			// Set before the asynchronous player is even created, so a second call in quick
			// succession is refused.
			soundPlaying = true;
		}else{
			return false;
		}
		return true;
	}
	
	private void playSoundData(final Context context, final byte[] data){
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The volume preference runs from 0 to 100; the default 50 becomes 0.5 for both channels.
		final float volume = (float)prefs.getInt("volumeLevel", 50)/100.0f;
		// Writing the file and preparing the player happen off the calling thread.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The bytes are written to a cache file so the player can open them by path;
					// the file is deleted once the player is prepared.
					// The mediaPlayer field is replaced on the background thread.
					File f = File.createTempFile("TCL", "mp3", context.getCacheDir());
					f.deleteOnExit();
					FileOutputStream fos = new FileOutputStream(f);
					fos.write(data);
					fos.close();
				    mediaPlayer = new MediaPlayer();
				    mediaPlayer.setDataSource(f.getPath());
				    mediaPlayer.setVolume(volume, volume);
				    mediaPlayer.prepare();
				    f.delete();
				    mediaPlayer.start();
				    // The listener is attached after start, and it only clears soundPlaying.
				    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							soundPlaying = false;
						}
				    });
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Pauses and stops only a player that is playing, but always releases it. An
	 * IllegalStateException is logged and soundPlaying is still cleared.
	 */
	public boolean stopSound(){
		if(mediaPlayer != null){
			try{
				if(mediaPlayer.isPlaying()){
					mediaPlayer.pause();
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}
			soundPlaying = false;
		}else{
			return false;
		}
		return true;
	}
	
	// parses the "_"-separated tokens of a sprite asset name into its settings
	private SpriteConfig createSpriteConfig(final String layerTag, final int width, final int height){
		SpriteConfig spriteConfig = new SpriteConfig();
		
		spriteConfig.setTag(layerTag);
		spriteConfig.setType(SpriteType.STATIC);
		
		String[] tokens = layerTag.split("_");
		// Tokens are tested in order and later tokens override earlier ones. Each numeric token
		// takes its number from the text before its first letter, so "8fr" gives 8 frames, "15pr"
		// gives 15 percent and "500ms" gives a 500 ms duration.
		for(int k = 0; k < tokens.length; k++){
			if(tokens[k].contains(".")){
				tokens[k] = tokens[k].split("\\.")[0];
			}
			if(tokens[k].endsWith("fr")){
				spriteConfig.setFrameCount(Integer.valueOf(tokens[k].split("[a-z]")[0]));
			}else if(tokens[k].endsWith("pr")){
				spriteConfig.setPercent(Integer.valueOf(tokens[k].split("[a-z]")[0]));
			}else if(tokens[k].endsWith("pos")){
				// A position token has the form "XposYpos", where a leading "n" makes a value
				// negative. Example: "n10pos20pos" splits on "pos" into "n10" and "20", giving the
				// point (-10, 20).
				int x = 0;
				int y = 0;
				String[] pos = tokens[k].split("pos");
				String xStr = pos[0];
				String yStr = pos[1];
				x = xStr.startsWith("n") ? Integer.valueOf(xStr.replaceFirst("n", "-")) : Integer.valueOf(xStr);
				y = yStr.startsWith("n") ? Integer.valueOf(yStr.replaceFirst("n", "-")) : Integer.valueOf(yStr);
				spriteConfig.setPosition(new Point(x, y));
			}else if(tokens[k].equals("tr")){
				spriteConfig.setTrFlag(true);
			}else if(tokens[k].equals("sin")){
				spriteConfig.setSinusoidal(true);
			}else if(tokens[k].endsWith("ms")){
				spriteConfig.setDurationMs(Integer.valueOf(tokens[k].split("[a-z]")[0]));
			}else if(tokens[k].endsWith("left")){
				spriteConfig.setPosition(new Point(-50, 0));
			}else if(tokens[k].endsWith("right")){
				spriteConfig.setPosition(new Point(50, 0));
			}else if(tokens[k].endsWith("top")){
				spriteConfig.setPosition(new Point(0, -50));
			}else if(tokens[k].endsWith("bottom")){
				spriteConfig.setPosition(new Point(0, 50));
			}else if(tokens[k].endsWith("gr")){
				if(tokens[k].contains("n")){
					int perMille = Integer.valueOf(tokens[k].split("[a-z]")[0]);
					if(perMille == 0){
						spriteConfig.setGravity(0);
					}else{
						int base = width > height ? width : height;
						float magnitude = (float)base*perMille/1000;
						if(magnitude < 1f){
							spriteConfig.setGravity(-1);
						}else{
							spriteConfig.setGravity(-(int) magnitude);
						}
					}
				}else{
					int perMille = Integer.valueOf(tokens[k].split("[a-z]")[0]);
					if(perMille == 0){
						spriteConfig.setGravity(0);
					}else{
						int base = width > height ? width : height;
						float magnitude = (float)base*perMille/1000;
						if(magnitude < 1f){
							spriteConfig.setGravity(1);
						}else{
							spriteConfig.setGravity((int) magnitude);
						}
					}
				}
			}else if(tokens[k].endsWith("wd")){
				if(tokens[k].contains("n")){
					int perMille = Integer.valueOf(tokens[k].split("[a-z]")[0]);
					if(perMille == 0){
						spriteConfig.setWind(0);
					}else{
						int base = width > height ? width : height;
						float magnitude = (float)base*perMille/1000;
						if(magnitude < 1f){
							spriteConfig.setWind(-1);
						}else{
							spriteConfig.setWind(-(int) magnitude);
						}
					}
				}else{
					int perMille = Integer.valueOf(tokens[k].split("[a-z]")[0]);
					if(perMille == 0){
						spriteConfig.setWind(0);
					}else{
						int base = width > height ? width : height;
						float magnitude = (float)base*perMille/1000;
						if(magnitude < 1f){
							spriteConfig.setWind(1);
						}else{
							spriteConfig.setWind((int) magnitude);
						}
					}
				}
			//Sprite Type
			}else if(tokens[k].equals("firefly")){
				spriteConfig.setType(SpriteType.FIREFLY);
			}else if(tokens[k].equals("star")){
				spriteConfig.setType(SpriteType.STAR);
			}else if(tokens[k].equals("butterfly")){
				spriteConfig.setType(SpriteType.BUTTERFLY);
			}else if(tokens[k].equals("bubble")){
				spriteConfig.setType(SpriteType.BUBBLE);
			}else if(tokens[k].equals("leaf")){
				spriteConfig.setType(SpriteType.LEAF);
			}else if(tokens[k].equals("cloud")){
				spriteConfig.setType(SpriteType.CLOUD);
			}else if(tokens[k].equals("fish")){
				spriteConfig.setType(SpriteType.FISH);
			}else if(tokens[k].equals("bird")){
				spriteConfig.setType(SpriteType.BIRD);
			}else if(tokens[k].equals("diamond")){
				spriteConfig.setType(SpriteType.DIAMOND);
			}else if(tokens[k].equals("flower")){
				spriteConfig.setType(SpriteType.FLOWER);
			}else if(tokens[k].equals("heart")){
				spriteConfig.setType(SpriteType.HEART);
			}else if(tokens[k].equals("snow")){
				spriteConfig.setType(SpriteType.SNOW);
			}else if(tokens[k].equals("coffee")){
				spriteConfig.setType(SpriteType.COFFEE);
			}else if(tokens[k].equals("nut")){
				spriteConfig.setType(SpriteType.NUT);
			}else if(tokens[k].equals("rain")){
				spriteConfig.setType(SpriteType.RAIN);
			}else if(tokens[k].equals("snowfall")){
				spriteConfig.setType(SpriteType.SNOWFALL);
			}else if(tokens[k].equals("pumpkin")){
				spriteConfig.setType(SpriteType.PUMPKIN);
			}else if(tokens[k].equals("spider")){
				spriteConfig.setType(SpriteType.SPIDER);
			}else if(tokens[k].equals("bat")){
				spriteConfig.setType(SpriteType.BAT);
			}else if(tokens[k].equals("meteor")){
				spriteConfig.setType(SpriteType.METEOR);
			}else if(tokens[k].equals("static")){
				spriteConfig.setType(SpriteType.STATIC);
			//Animation Type
			}else if(tokens[k].equals("rotate")){
				spriteConfig.setAnimationType(AnimationType.ROTATE);
			}else if(tokens[k].equals("pendulum")){
				spriteConfig.setAnimationType(AnimationType.PENDULUM);
			}else if(tokens[k].equals("scale")){
				spriteConfig.setAnimationType(AnimationType.SCALE);
			}else if(tokens[k].equals("press")){
				spriteConfig.setAnimationType(AnimationType.PRESS);
			}else if(tokens[k].equals("firework")){
				spriteConfig.setAnimationType(AnimationType.FIREWORK);
			}else if(tokens[k].equals("stamp")){
				spriteConfig.setAnimationType(AnimationType.STAMP);
			}
		}
		
		return spriteConfig;
	}
	
	/**
	 * True when the value has no fractional part: 192.0 passes and 219.43 does not. Values beyond
	 * the int range are clamped by the cast, so they always fail.
	 */
	private boolean isWholeNumber(double number){
		return number - (int) number == 0;
	}
	
	/**
	 * Re-picks the background list and gallery flag for the new size, then rebuilds the
	 * backgrounds map with the same rules as the constructor. The sprite bitmaps in spriteLayers
	 * keep their original scale; only the particles are told the new sizes.
	 */
	public void onSizeChanged(int width, int height){
		screenWidth = width;
		screenHeight = height;
		if(verticalBackgroundNames.size() == 0){
			backgroundNames = horizontalBackgroundNames;
		}else if(horizontalBackgroundNames.size() == 0){
			backgroundNames = verticalBackgroundNames;
		}else if(screenWidth < screenHeight){
			backgroundNames = verticalBackgroundNames;
		}else{
			backgroundNames = horizontalBackgroundNames;
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		
		if(hasClockSprite)
			useGallery = prefs.getString("listBackground", backgroundNames.get(0)).equals("gallery");
		else
			useGallery = prefs.getString("listBackground", "gallery").equals("gallery");
		// backgroundWidth and backgroundHeight are not reset first, so if no background decodes
		// they keep their previous values until the defaultBackground branch below.
		if(backgrounds != null)
			backgrounds.clear();
		float screenRatio = (float)screenWidth/screenHeight;
		try{
			for(int i = 0; i < assetNames.length; i++){
				if(normalizedNames[i].contains("background") && ((screenWidth < screenHeight && !normalizedNames[i].contains("_hor") && !normalizedNames[i].contains("_landscape")) || (screenWidth > screenHeight && !normalizedNames[i].contains("_vert") && !normalizedNames[i].contains("_portrait")))){
					byte[] bgData = AssetUtils.readBytes(appContext.getAssets().open(assetNames[i]));
					inputStream = new ByteArrayInputStream(bgData);
					if(normalizedNames[i].contains("blankstub")){
						backgrounds.put(normalizedNames[i], BitmapFactory.decodeStream(inputStream, null, null));
					}else{
						BitmapFactory.decodeStream(inputStream, null, decodeOptions);
						float bgRatio = (float)decodeOptions.outWidth/decodeOptions.outHeight;
						try{
							if(screenRatio > bgRatio){
								backgrounds.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), screenWidth, (int) (screenWidth/bgRatio), true));
								if(backgrounds.size() == 1){
									backgroundWidth = screenWidth;
									backgroundHeight = (int) (screenWidth/bgRatio);
								}
							}else{
								if(normalizedNames[i].contains("_top") || normalizedNames[i].contains("_bottom")) {
									backgrounds.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), screenWidth, (int) (screenWidth/bgRatio), true));
								}else {
									backgrounds.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), (int) (screenHeight*bgRatio), screenHeight, true));
								}
								if(backgrounds.size() == 1){
									backgroundWidth = (int) (screenHeight*bgRatio);
									backgroundHeight = screenHeight;
								}
							}
						}catch(OutOfMemoryError e){
							try{
								if(screenRatio > bgRatio){
									backgrounds.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), screenWidth, (int) (screenWidth/bgRatio), false));
									if(backgrounds.size() == 1){
										backgroundWidth = screenWidth;
										backgroundHeight = (int) (screenWidth/bgRatio);
									}
								}else{
									if(normalizedNames[i].contains("_top") || normalizedNames[i].contains("_bottom")) {
										backgrounds.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), screenWidth, (int) (screenWidth/bgRatio), false));
									}else {
										backgrounds.put(normalizedNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bgData, 0, bgData.length), (int) (screenHeight*bgRatio), screenHeight, false));
									}
									if(backgrounds.size() == 1){
										backgroundWidth = (int) (screenHeight*bgRatio);
										backgroundHeight = screenHeight;
									}
								}
							}catch(IllegalArgumentException ex){
								ex.printStackTrace();
							}
						}catch(IllegalArgumentException e){
							e.printStackTrace();
						}
						inputStream.close();
					}
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		// Without decoded backgrounds, the background width comes from defaultBackground and the
		// height from the screen. Either way xOffset centres the background horizontally.
		if(backgrounds.size() == 0){
			if(!this.useGallery){
				defaultBackground = loadBackground(appContext, prefs.getString("listBackground", backgroundNames.get(0)), screenWidth, screenHeight);
			}else{
				defaultBackground = loadBackground(appContext, backgroundNames.get(0), screenWidth, screenHeight);
				(new BackgroundLoader()).execute(backgroundNames.get(1));
			}
			backgroundWidth = defaultBackground.getWidth();
			backgroundHeight = screenHeight;
			xOffset = (defaultBackground.getWidth()-screenWidth)/2;
		}else{
			xOffset = (backgroundWidth-screenWidth)/2;
		}
		// Every particle is resized to the new screen and background dimensions.
		for(Particle particle : particles){
			particle.updateSize(screenWidth, screenHeight, backgroundWidth, backgroundHeight);
		}
	}
	
	/**
	 * Handles the given keys in list order. The parameter hides the changedKeys field, and this
	 * method neither reads nor empties that field.
	 */
	public void applyChanges(ArrayList<String> changedKeys){
		if(updating) return;
		updating = true;
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		for(String key: changedKeys){
			if(key.equals("listBackground")){
				// A listBackground key also recomputes setName, so a clock or arrow key later in
				// the same batch matches the new set. "gallery" turns the gallery on, and only a
				// named background is loaded.
				useGallery = prefs.getString("listBackground", backgroundNames.get(0)).equals("gallery");
				if(!useGallery)
					defaultBackground = loadBackground(appContext, prefs.getString("listBackground", backgroundNames.get(0)), screenWidth, screenHeight);
				setName = "set1";
				for(String word: AssetUtils.decodeName(prefs.getString("listBackground", backgroundNames.get(0))).split("_")){
					if(word.startsWith("set")){
						if(word.contains(".")){
							setName = word.substring(0, word.indexOf("."));
						}else{
							setName = word;
						}
					}
				}
			}else if(key.equals("clock")){
				// clockIndex ends as the last particle whose tag contains "_clock", or 0 if there
				// is none. That slot is replaced in place.
				String option = prefs.getString(key, "clock1");
				int clockIndex = 0;
				for(int i = 0; i < particles.size(); i++){
					if(particles.get(i).getConfig().getTag().contains("_clock"))
						clockIndex = i;
				}
				for(int i = 0; i < assetNames.length; i++){
					String spriteName = AssetUtils.decodeName(assetNames[i]);
					// No orientation filter is applied here; only the first asset containing "_"
					// plus the option and "_" plus setName is used, which the break below
					// enforces.
					if(spriteName.startsWith("sprite_") && spriteName.contains("_" + option) && spriteName.contains("_" + setName)){
						try{
							byte[] spriteData = AssetUtils.readBytes(appContext.getAssets().open(assetNames[i]));
							inputStream = new ByteArrayInputStream(spriteData);
							SpriteConfig spriteConfig = createSpriteConfig(spriteName, screenWidth, screenHeight);
							spriteConfig.setTag(spriteName);
							BitmapFactory.decodeStream(inputStream, null, decodeOptions);
							int percent = spriteConfig.getPercent();
							for(int j = 0; j < 101; j++){
								if(isWholeNumber(((double)(backgroundHeight*percent/100*decodeOptions.outWidth/decodeOptions.outHeight-j))/spriteConfig.getFrameCount())){
									Bitmap bitmap = null;
									try{
										bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(spriteData, 0, spriteData.length), backgroundHeight*percent/100*decodeOptions.outWidth/decodeOptions.outHeight-j, percent*backgroundHeight/100, true);
									}catch(IllegalArgumentException e){
										e.printStackTrace();
									}
									// Any layer already holding this exact name gets the new
									// bitmap under the same key.
									for(LinkedHashMap<String, Bitmap> layer: spriteLayers){
										if(layer.containsKey(spriteName)){
											layer.remove(spriteName);
											layer.put(spriteName, bitmap);
										}
									}
									Particle particle = new Particle(appContext, clockIndex, bitmap, spriteConfig, screenWidth, screenHeight, screenWidth, screenHeight);
									particles.set(clockIndex, particle);
									break;
								}
							}
							inputStream.close();
						}catch(IOException e){
							e.printStackTrace();
						}
						break;
					}
				}
			}else if(key.equals("arrow")){
				String option = prefs.getString(key, "arrow1");
				for(int i = 0; i < assetNames.length; i++){
					String spriteName = AssetUtils.decodeName(assetNames[i]);
					// Every matching asset is processed. Each particle sharing its "_hour",
					// "_minute" or "_second" token is replaced at the same index, so the drawing
					// order is kept.
					if(spriteName.startsWith("sprite_") && spriteName.contains(option) && spriteName.contains("_" + setName)){
						try{
							byte[] spriteData = AssetUtils.readBytes(appContext.getAssets().open(assetNames[i]));
							inputStream = new ByteArrayInputStream(spriteData);
							BitmapFactory.decodeStream(inputStream, null, decodeOptions);
							for(int j = 0; j < particles.size(); j++){
								if(spriteName.contains("_hour") && particles.get(j).getConfig().getTag().contains("_hour") || spriteName.contains("_minute") && particles.get(j).getConfig().getTag().contains("_minute") || spriteName.contains("_second") && particles.get(j).getConfig().getTag().contains("_second")){
									SpriteConfig spriteConfig = createSpriteConfig(spriteName, screenWidth, screenHeight);
									int percent = spriteConfig.getPercent();
									spriteConfig.setTag(spriteName);
									for(int k = 0; k < 101; k++){
										// The frame count comes from the particle being replaced,
										// while the percent comes from the new asset's name.
										if(isWholeNumber(((double)(backgroundHeight*percent/100*decodeOptions.outWidth/decodeOptions.outHeight-k))/particles.get(j).getConfig().getFrameCount())){
											Bitmap bitmap = null;
											try{
												bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(spriteData, 0, spriteData.length), backgroundHeight*percent/100*decodeOptions.outWidth/decodeOptions.outHeight-k, percent*backgroundHeight/100, true);
											}catch(IllegalArgumentException e){
												e.printStackTrace();
											}
											Particle particle = new Particle(appContext, j, bitmap, spriteConfig, screenWidth, screenHeight, screenWidth, screenHeight);
											particles.remove(j);
											particles.add(j, particle);
											break;
										}
									}
								}
							}
							inputStream.close();
						}catch(IOException e){
							e.printStackTrace();
						}
					}
				}
			}else if(key.equals("object")){
				String option = prefs.getString(key, "object1");
				// Removes from the end backwards so that indexes still to be visited stay valid.
				for(int i = particles.size()-1; i >= 0; i--){
					if(particles.get(i).getConfig().getTag().contains("_object")){
						particles.remove(i);
					}
				}
				// "none" leaves the object removed. Otherwise only the first orientation-matching
				// asset is added, at a random index below the current size.
				if(!option.equals("none")){
					for(int i = 0; i < assetNames.length; i++){
						String spriteName = AssetUtils.decodeName(assetNames[i]);
						if(spriteName.startsWith("sprite_") && spriteName.contains(option) && (screenWidth < screenHeight && !spriteName.contains("_hor") && !spriteName.contains("_landscape") || screenWidth > screenHeight && !spriteName.contains("_vert") && !spriteName.contains("_portrait"))){
							try{
								byte[] spriteData = AssetUtils.readBytes(appContext.getAssets().open(assetNames[i]));
								inputStream = new ByteArrayInputStream(spriteData);
								SpriteConfig spriteConfig = createSpriteConfig(spriteName, screenWidth, screenHeight);
								spriteConfig.setTag(spriteName);
								BitmapFactory.decodeStream(inputStream, null, decodeOptions);
								int percent = spriteConfig.getPercent();
								for(int j = 0; j < 101; j++){
									if(isWholeNumber(((double)(backgroundHeight*percent/100*decodeOptions.outWidth/decodeOptions.outHeight-j))/spriteConfig.getFrameCount())){
										Bitmap bitmap = null;
										try{
											bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(spriteData, 0, spriteData.length), backgroundHeight*percent/100*decodeOptions.outWidth/decodeOptions.outHeight-j, percent*backgroundHeight/100, true);
										}catch(IllegalArgumentException e){
											e.printStackTrace();
										}
										int index = random.nextInt(particles.size());
										Particle particle = new Particle(appContext, index, bitmap, spriteConfig, screenWidth, screenHeight, screenWidth, screenHeight);
										particles.add(index, particle);
										break;
									}
								}
								inputStream.close();
							}catch(IOException e){
								e.printStackTrace();
							}
							break;
						}
					}
				}
			}else if(key.equals("layer")){
				String option = prefs.getString(key, "layer1");
				// Layer particles are removed, and the first matching asset is appended at the end
				// of the list.
				for(int i = particles.size()-1; i >= 0; i--){
					if(particles.get(i).getConfig().getTag().contains("_layer")){
						particles.remove(i);
					}
				}
				if(!option.equals("none")){
					for(int i = 0; i < assetNames.length; i++){
						String spriteName = AssetUtils.decodeName(assetNames[i]);
						if(spriteName.startsWith("sprite_") && spriteName.contains(option) && (screenWidth < screenHeight && !spriteName.contains("_hor") && !spriteName.contains("_landscape") || screenWidth > screenHeight && !spriteName.contains("_vert") && !spriteName.contains("_portrait"))){
							try{
								byte[] spriteData = AssetUtils.readBytes(appContext.getAssets().open(assetNames[i]));
								inputStream = new ByteArrayInputStream(spriteData);
								SpriteConfig spriteConfig = createSpriteConfig(spriteName, screenWidth, screenHeight);
								spriteConfig.setTag(spriteName);
								BitmapFactory.decodeStream(inputStream, null, decodeOptions);
								int percent = spriteConfig.getPercent();
								for(int j = 0; j < 101; j++){
									if(isWholeNumber(((double)(backgroundHeight*percent/100*decodeOptions.outWidth/decodeOptions.outHeight-j))/spriteConfig.getFrameCount())){
										Bitmap bitmap = null;
										try{
											bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(spriteData, 0, spriteData.length), backgroundHeight*percent/100*decodeOptions.outWidth/decodeOptions.outHeight-j, percent*backgroundHeight/100, true);
										}catch(IllegalArgumentException e){
											e.printStackTrace();
										}
										Particle particle = new Particle(appContext, particles.size(), bitmap, spriteConfig, screenWidth, screenHeight, screenWidth, screenHeight);
										particles.add(particles.size(), particle);
										break;
									}
								}
								inputStream.close();
							}catch(IOException e){
								e.printStackTrace();
							}
							break;
						}
					}
				}
			}else if(key.equals("effect")){
				// Every effect flag is reset and the old fog and overlay bitmaps are recycled
				// before the new effect is applied.
				effect = prefs.getString("effect", "none");
				if(fogBitmap != null)
					fogBitmap.recycle();
				fogEnabled = false;
				if(effectOverlay != null)
					effectOverlay.recycle();
				overlayEnabled = false;
				sparksEnabled = false;
				fireworksEnabled = false;
				stampsEnabled = false;
				glassEnabled = false;
				effectPaused = false;
				// Particles that exist only for an effect are removed by tag, so switching effects
				// does not pile them up.
				for(int i = particles.size()-1; i >= 0; i--){
					if(particles.get(i).getConfig().getTag().contains("_random") || particles.get(i).getConfig().getTag().contains("_drops") || particles.get(i).getConfig().getTag().contains("_rain") || particles.get(i).getConfig().getTag().contains("_snowfall")){
						particles.remove(i);
					}
				}
				if(effect.equals("fog_enabled")){
					fogEnabled = true;
					fogBitmap = loadFogBitmap(appContext, backgroundWidth, backgroundHeight);
				}else if(effect.equals("web_enabled")){
					overlayEnabled = true;
					effectOverlay = loadBackgroundForSet(appContext, "web_", "", screenWidth, screenHeight);
				}else if(effect.equals("overlay_enabled")){
					overlayEnabled = true;
					effectOverlay = loadBackgroundForSet(appContext, "overlay_", "", screenWidth, screenHeight);
				}else if(effect.equals("sparks_enabled")){
					sparksEnabled = true;
				}else if(effect.equals("fireworks_enabled")){
					fireworksEnabled = true;
				}else if(effect.equals("stamps_enabled")){
					stampsEnabled = true;
				}else if(effect.equals("misted_glass") || effect.equals("drops_on_glass") || effect.equals("frozen_glass") ||
						effect.equals("crash_glass") || effect.equals("bullet_holes")){
					glassEnabled = true;
					effectOverlay = loadBackgroundForSet(appContext, effect, "", screenWidth, screenHeight);
					// Effect-driven particles use fixed counts: 10 drops, 80 random, 100 rain and
					// 100 snowfall. Per-sprite count preferences are ignored, and the particle
					// index is the position of the layer in spriteLayers.
					if(effect.equals("drops_on_glass")){
						for(LinkedHashMap<String,Bitmap> layer: spriteLayers){
							for(String name: layer.keySet()){
								if(name.startsWith("sprite_") && name.contains("_drops")){
									SpriteConfig spriteConfig = createSpriteConfig(name, screenWidth, screenHeight);
									int count = 10;
									for(int k = 0; k < count; k++){
										particles.add(new Particle(appContext, spriteLayers.indexOf(layer), layer.get(name), spriteConfig, screenWidth, screenHeight, screenWidth, screenHeight));
									}
								}
							}
						}
					}
				}else if(effect.equals("random_enabled")){
					for(LinkedHashMap<String,Bitmap> layer: spriteLayers){
						for(String name: layer.keySet()){
							if(name.startsWith("sprite_") && name.contains("_random")){
								SpriteConfig spriteConfig = createSpriteConfig(name, screenWidth, screenHeight);
								int count = 80;
								for(int k = 0; k < count; k++){
									particles.add(new Particle(appContext, spriteLayers.indexOf(layer), layer.get(name), spriteConfig, screenWidth, screenHeight, screenWidth, screenHeight));
								}
							}
						}
					}
				}else if(effect.equals("rain_enabled")){
					for(LinkedHashMap<String,Bitmap> layer: spriteLayers){
						for(String name: layer.keySet()){
							if(name.startsWith("sprite_") && name.contains("_rain")){
								SpriteConfig spriteConfig = createSpriteConfig(name, screenWidth, screenHeight);
								int count = 100;
								for(int k = 0; k < count; k++){
									particles.add(new Particle(appContext, spriteLayers.indexOf(layer), layer.get(name), spriteConfig, screenWidth, screenHeight, screenWidth, screenHeight));
								}
							}
						}
					}
				}else if(effect.equals("snowfall_enabled")){
					for(LinkedHashMap<String,Bitmap> layer: spriteLayers){
						for(String name: layer.keySet()){
							if(name.startsWith("sprite_") && name.contains("_snowfall")){
								SpriteConfig spriteConfig = createSpriteConfig(name, screenWidth, screenHeight);
								int count = 100;
								for(int k = 0; k < count; k++){
									particles.add(new Particle(appContext, spriteLayers.indexOf(layer), layer.get(name), spriteConfig, screenWidth, screenHeight, screenWidth, screenHeight));
								}
							}
						}
					}
				}
			}else if(key.contains("sprite_")){
				// Sprite keys come in two forms. "<tag>Enabled" holds a boolean and "<tag>" holds
				// an int count; taking the text before "Enabled" recovers the tag in both cases.
				String spriteTag = key.split("Enabled")[0];
				SpriteConfig spriteConfig = createSpriteConfig(spriteTag, screenWidth, screenHeight);
				Bitmap bitmap = null;
				// layerIndex is the 1-based position of the tag among the sorted "sprite_" assets.
				// Example: for "sprite_a", "other", "sprite_b", the tag "sprite_b" gives 2. If the
				// tag is not found, it equals the number of sprite assets.
				int layerIndex = 0;
				for(String assetName: normalizedNames){
					if(assetName.startsWith("sprite_")){
						layerIndex += 1;
						if(assetName.equals(spriteTag))
							break;
					}
				}
				for(LinkedHashMap<String,Bitmap> layer : spriteLayers){
					for(String assetName: layer.keySet()){
						if(assetName.equals(spriteTag)){
							bitmap = layer.get(assetName);
						}
					}
					if(bitmap != null){
						break;
					}
				}
				// Enabling adds the stored count (default 7) and disabling removes every particle
				// with this tag. A count change removes all of them and then adds the new count.
				if(key.contains("Enabled")){
					if(prefs.getBoolean(key, true)){
						int count = prefs.getInt(spriteTag, 7);
						if(backgrounds.size() == 0){
							for(int k = 0; k < count; k++){
								particles.add(new Particle(appContext, layerIndex, bitmap, spriteConfig, screenWidth, screenHeight, defaultBackground.getWidth(), 0));
							}
						}else{
							for(int k = 0; k < count; k++){
								particles.add(new Particle(appContext, layerIndex, bitmap, spriteConfig, screenWidth, screenHeight, backgroundWidth, 0));
							}
						}
					}else{
						for(int j = particles.size()-1; j >= 0; j--){
							if(particles.get(j).getConfig().getTag().equals(spriteTag)){
								particles.remove(particles.get(j));
							}
						}
					}
				}else{
					for(int j = particles.size()-1; j >= 0; j--){
						if(particles.get(j).getConfig().getTag().equals(spriteTag)){
							particles.remove(particles.get(j));
						}
					}
					int count = prefs.getInt(spriteTag, 7);
					if(backgrounds.size() == 0){
						for(int k = 0; k < count; k++){
							particles.add(new Particle(appContext, layerIndex, bitmap, spriteConfig, screenWidth, screenHeight, defaultBackground.getWidth(), 0));
						}
					}else{
						for(int k = 0; k < count; k++){
							particles.add(new Particle(appContext, layerIndex, bitmap, spriteConfig, screenWidth, screenHeight, backgroundWidth, 0));
						}
					}
				}
			}
		}
		updating = false;
	}
	
	/**
	 * Decodes one background off the calling thread into loadedBackground, using the screen size
	 * current when it runs.
	 */
	class BackgroundLoader extends AsyncTask<String, Integer, Void>{
		protected Void doInBackground(String... names) {
			loadedBackground = loadBackground(appContext, names[0], screenWidth, screenHeight);
			return null;
		}
	}
	
	@SuppressLint("NewApi")
	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    if (activeNetwork == null)
			return false;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return cm.getNetworkCapabilities(cm.getActiveNetwork()) != null;
	    else
			return activeNetwork.getState() == NetworkInfo.State.CONNECTED;
	}
	
	/**
	 * Unregisters the preference listener once the scene is finalized.
	 */
	protected void finalize() throws Throwable{
		super.finalize();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Only records the key, once. Nothing is reloaded until applyChanges is called with the
	 * collected keys.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if(!changedKeys.contains(key)){
			changedKeys.add(key);
		}
	}
}
