/*
 * Animation kinds that a SpriteConfig can be given through setAnimationType.
 */
package com.fenvero.tulipsflowerswallpapershd;

public enum AnimationType {
	ROTATE, PENDULUM, SCALE, PRESS, FIREWORK, STAMP
}
