package com.google.ads;

// SKELETON: to be written (issue 6)
public class AdRequest {
}
