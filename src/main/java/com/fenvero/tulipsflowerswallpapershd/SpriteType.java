/*
 * Sprite kinds; every kind but STATIC makes the sprite move.
 */
package com.fenvero.tulipsflowerswallpapershd;

public enum SpriteType {
	STATIC, STAR, FIREFLY, BUTTERFLY, BUBBLE, LEAF, CLOUD, FISH, BIRD, DIAMOND, FLOWER, HEART, SNOW,
	COFFEE, NUT, RAIN, SNOWFALL, PUMPKIN, SPIDER, BAT, METEOR
}
