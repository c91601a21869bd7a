// Stand-in for Facebook Audience Network (com.facebook.ads), which no registry here serves: only the members the
// app calls. It fills no ad: every load reports a no-fill error to the listener on the main thread.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoClosed();

    void onRewardedVideoCompleted();
}
