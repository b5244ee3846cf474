// Stand-in for Google's mobile ads SDK, which is not served: an ad service, not rebuilt. Only the members the app calls.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
