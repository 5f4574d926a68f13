/*
 * Moves and draws one sprite cut from a horizontal strip of equal frames. updateSize picks its
 * start point from its SpriteConfig and the screen and area sizes. draw paints the current frame,
 * then steps the frame and, for moving sprites, the position. draw runs once per engine frame, so
 * wind and gravity are pixels per frame. x and y stay public so a tap can recentre the sprite.
 */
package com.fenvero.tulipsflowerswallpapershd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;

import java.util.Random;

/**
 * One sprite on the screen, drawn plainly: one frame of its strip at its place, no rotation or
 * other animation.
 */
public class Particle {
	
	private static final Random random = new Random();
	private Bitmap bitmap;
	private SpriteConfig config;
	private int screenWidth;
	private int screenHeight;
	public int x;
	public int y;
	private int frame = 0;
	private long frameTime = SystemClock.uptimeMillis();
	private final Rect source = new Rect();
	private final Rect target = new Rect();
	
	public Particle(Context context, int index, Bitmap bitmap, SpriteConfig config, int screenWidth, int screenHeight, int areaWidth, int areaHeight){
		this.bitmap = bitmap;
		this.config = config;
		updateSize(screenWidth, screenHeight, areaWidth, areaHeight);
	}
	
	public SpriteConfig getConfig(){
		return config;
	}
	
	/**
	 * Places the particle again. Moving sprites start anywhere in the area, centred on the screen
	 * (an area of height 0 is the top edge); edge sprites lie against their edge of the screen;
	 * other static sprites sit at their position, in percent of the area, from its centre, and
	 * the area is centred on the screen as the background is.
	 */
	public void updateSize(int screenWidth, int screenHeight, int areaWidth, int areaHeight){
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// Integer division: strip columns beyond frameCount whole frames are never shown.
		int width = bitmap.getWidth()/config.getFrameCount();
		int height = bitmap.getHeight();
		Point position = config.getPosition();
		String tag = config.getTag();
		if(config.isMoving()){
			// max(…, 1) keeps nextInt off 0, which throws. A 1440 area on a 1080 screen gives x
			// from -180 to 1259.
			x = (screenWidth-areaWidth)/2 + random.nextInt(Math.max(areaWidth, 1));
			y = random.nextInt(Math.max(areaHeight, 1));
		}else if(tag.contains("_left") || tag.contains("_right") || tag.contains("_top") || tag.contains("_bottom")){
			// Position 0 centres the sprite, while -50 and 50 put it against the left/top or
			// right/bottom edge. For example, screen 1080, sprite 200 and position 0 give 880 * 50
			// / 100 = 440.
			x = (screenWidth-width)*(50+position.x)/100;
			y = (screenHeight-height)*(50+position.y)/100;
		}else{
			x = screenWidth/2 + areaWidth*position.x/100 - width/2;
			y = screenHeight/2 + areaHeight*position.y/100 - height/2;
		}
	}
	
	/**
	 * Draws the current frame, then moves on: the next frame once durationMs has passed, and a
	 * moving sprite by its wind and gravity, wrapping round the screen.
	 */
	public void draw(Canvas canvas){
		int width = bitmap.getWidth()/config.getFrameCount();
		int height = bitmap.getHeight();
		source.set(frame*width, 0, (frame+1)*width, height);
		target.set(x, y, x+width, y+height);
		canvas.drawBitmap(bitmap, source, target, null);
		long now = SystemClock.uptimeMillis();
		// The frame advances at most one step per draw, and never when durationMs is 0. A 200 ms
		// frame time with 40 ms frames steps every fifth draw.
		if(config.getDurationMs() > 0 && now-frameTime >= config.getDurationMs()){
			frame = (frame+1) % config.getFrameCount();
			frameTime = now;
		}
		if(config.isMoving()){
			x += config.getWind();
			y += config.getGravity();
			// Leaving one side puts the sprite just beyond the other, so it slides back in.
			if(x > screenWidth) x = -width;
			else if(x < -width) x = screenWidth;
			if(y > screenHeight) y = -height;
			else if(y < -height) y = screenHeight;
		}
	}
}
