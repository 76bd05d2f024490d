/*
 * Stand-in for the ad service's banner size (com.google.ads, not available here).
 */
package com.google.ads;

public class AdSize {

	/** The standard banner, in density-independent pixels. */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
