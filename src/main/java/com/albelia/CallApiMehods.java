/*
 * Fetches home-screen reward data and caches it in Pref under enlightenment, rewards and
 * totalBenefits. callAllMethod runs loadFromAPIIndividualApp on a new thread, which calls
 * makeCallApi once and, when polling, repeats it every MCApp.INTERVAL_JUMPING seconds until a call
 * reports a change. makeCallApi stores the answer and notifies MCApp's widget listener only when
 * it differs from the cache; onLogout empties that cache.
 */
package com.albelia;

import android.content.Context;

import com.Drarora.api.GetHomeScreenDataDrarora;
import com.Drarora.api.data.DraroraHomeBenefit;
import com.albelia.ui.fragments.HomeFragment;
import com.albelia.utils.database.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulling all the API call for the first time and the big once.
 */
public class CallApiMehods {


    public static void callAllMethod(final Context context, final boolean shouldLoadWithInterval) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                loadFromAPIIndividualApp(context, shouldLoadWithInterval);
            }
        }).start();
    }

    /**
     * Usually called from inside a thread
     */
    public static void loadFromAPIIndividualApp(Context context,
                                                boolean shouldLoadWithInterval) {

        makeCallApi(context);

        if (shouldLoadWithInterval) {
            // With RefreshAfterPayInterval 30 and a step of 5 this makes up to six more calls,
            // five seconds apart. The first call's result is not checked, so the loop runs even if
            // that call already stored a change.
            int itervalCounter = 0;
            int maxInterval = Integer
                    .parseInt(DatabaseHelper
                            .getInstance(context)
                            .getAppStringRepo()
                            .getDataByAppStringKey("RefreshAfterPayInterval"));
            while ((itervalCounter < maxInterval)) {
                // false means the change was stored, so polling stops.
                if (!makeCallApi(context)) {
                    break;
                }

                try {
                    itervalCounter += MCApp.INTERVAL_JUMPING;
                    Thread.sleep(MCApp.INTERVAL_JUMPING * 1000);
                } catch (InterruptedException e) {
                    //nothing to do
                }
            }
        }
    }

    /**
     * Returns false only when a successful call found changed data and stored it; errors and
     * unchanged data return true, so the caller keeps polling.
     */
    public static boolean makeCallApi(Context context) {

        boolean shouldKeepPolling = true;

        int oldTotalBenefit = Pref.getPrefInt("totalBenefits");

        String rewardStr = Pref.getPrefString("rewards");
        DraroraHomeBenefit oldReward = null;

        // An unparsable cached string leaves oldReward null, which the test below counts as a
        // change.
        if (rewardStr != null) {
            try {
                oldReward = new DraroraHomeBenefit(new JSONObject(rewardStr));
            } catch (JSONException e) {
                //continue
            }
        }

        GetHomeScreenDataDrarora method = new GetHomeScreenDataDrarora(context);
        method.call();

        if (method.getErrorCode() == 0) {
            String enlightenment = method.getEnlightenment().toString();
            String newRewardStr = method.getRewards().toString();

            DraroraHomeBenefit newReward = null;

            if (newRewardStr != null) {
                try {
                    newReward = new DraroraHomeBenefit(new JSONObject(newRewardStr));

                } catch (JSONException e) {
                    //continue
                }
            }


            int totalBenefits = method.getTotalBenefits();

            // Example: cached total 3 and new total 4, so the answer is stored and the listener
            // called.
            if (oldReward == null || oldTotalBenefit != totalBenefits ||
                    (oldReward != null && newReward != null && oldReward.getNextStep() != newReward.getNextStep())) {

                Pref.setPrefString("enlightenment", enlightenment);
                Pref.setPrefString("rewards", newRewardStr);
                Pref.setPrefInt("totalBenefits", totalBenefits);

                HomeFragment.WidgetUpdating widegtListenr = ((MCApp) context.getApplicationContext()).getWidgetListner();
                if (widegtListenr != null) {
                    widegtListenr.onNikoovimChanged();
                }
                shouldKeepPolling = false;
            }
        }

        return shouldKeepPolling;

    }

    /**
     * With rewards cleared, the next successful makeCallApi stores its answer.
     */
    public static void onLogout() {

        //Remove all the data
        Pref.setPrefString("enlightenment", null);
        Pref.setPrefString("rewards", null);
        Pref.setPrefInt("totalBenefits", 0);
    }


}
