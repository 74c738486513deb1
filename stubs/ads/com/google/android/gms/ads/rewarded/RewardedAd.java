// Stand-in for the ads SDK, which no registry here serves: it shows no ads and reaches no ad service.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Always loads, on the main thread. Showing it grants the reward only once a test has called
 * setRewardEarned(true); nothing in the app calls that.
 */
public class RewardedAd {

    private static boolean rewardEarned = false;

    public static void setRewardEarned(boolean earned) {
        rewardEarned = earned;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd()));
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (rewardEarned) {
            listener.onUserEarnedReward(new RewardItem() { });
        }
    }
}
