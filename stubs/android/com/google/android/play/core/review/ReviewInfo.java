// Stand-in for Play's in-app review info (not the real library).
package com.google.android.play.core.review;

public class ReviewInfo {
}
