// Stand-in for the Google Mobile Ads reward (not the real library): the app reads nothing of it.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
