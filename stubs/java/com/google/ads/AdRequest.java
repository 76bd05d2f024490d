/*
 * Stand-in for the ad service's request (com.google.ads, not available here): a plain stand-in
 * that asks nothing.
 */
package com.google.ads;

public class AdRequest {
}
