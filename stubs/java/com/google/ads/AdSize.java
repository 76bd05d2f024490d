package com.google.ads;

// SKELETON: to be written (issue 6)
public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
