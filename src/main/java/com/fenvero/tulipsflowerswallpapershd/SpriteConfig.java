/*
 * Holds a sprite's parsed settings for Particle, which reads the frame count, position, frame
 * time, gravity, wind and tag. isMoving derives from the type.
 */
package com.fenvero.tulipsflowerswallpapershd;

import android.graphics.Point;

/**
 * The settings that a sprite's name tokens give. A name without a token keeps the defaults: one
 * frame at 100 percent, centred, static, with no gravity, wind or frame time.
 */
public class SpriteConfig {
	
	private String tag;
	private SpriteType type = SpriteType.STATIC;
	/**
	 * Must stay at least 1, as Particle divides the strip width by it.
	 */
	private int frameCount = 1;
	private int percent = 100;
	/**
	 * Percent offset: (-25, 25) puts a centred sprite a quarter of the area left of and below the
	 * middle.
	 */
	private Point position = new Point(0, 0);
	private boolean trFlag;
	private boolean sinusoidal;
	/**
	 * 0 keeps the first frame for good.
	 */
	private int durationMs;
	/**
	 * Pixels added to y, and below to x, each frame for moving sprites. Negative values go up or
	 * left.
	 */
	private int gravity;
	private int wind;
	private AnimationType animationType;
	
	public boolean isMoving(){
		return type != SpriteType.STATIC;
	}
	
	public String getTag(){
		return tag;
	}
	
	public void setTag(String tag){
		this.tag = tag;
	}
	
	public SpriteType getType(){
		return type;
	}
	
	public void setType(SpriteType type){
		this.type = type;
	}
	
	public int getFrameCount(){
		return frameCount;
	}
	
	public void setFrameCount(int frameCount){
		this.frameCount = frameCount;
	}
	
	public int getPercent(){
		return percent;
	}
	
	public void setPercent(int percent){
		this.percent = percent;
	}
	
	public Point getPosition(){
		return position;
	}
	
	public void setPosition(Point position){
		this.position = position;
	}
	
	public void setTrFlag(boolean trFlag){
		this.trFlag = trFlag;
	}
	
	public void setSinusoidal(boolean sinusoidal){
		this.sinusoidal = sinusoidal;
	}
	
	public int getDurationMs(){
		return durationMs;
	}
	
	public void setDurationMs(int durationMs){
		this.durationMs = durationMs;
	}
	
	public int getGravity(){
		return gravity;
	}
	
	public void setGravity(int gravity){
		this.gravity = gravity;
	}
	
	public int getWind(){
		return wind;
	}
	
	public void setWind(int wind){
		this.wind = wind;
	}
	
	public void setAnimationType(AnimationType animationType){
		this.animationType = animationType;
	}
}
