/*
 * Stand-in for the ad service (not the real one): it shows no ad. Each banner and interstitial
 * request is logged under the tag "PowerAdmobMYT", so a run can see when the app asks for one.
 */
package myt.power;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

public class PowerAdmobMYT {
    public static final String TAG = "PowerAdmobMYT";

    public static void createLoadBanner(Activity activity, View view) {
        Log.i(TAG, "banner requested by " + activity.getClass().getSimpleName());
    }

    /**
     * onClosed would run when the ad closes; no ad is shown, so it never runs.
     */
    public static void createLoadInterstitial(Context context, Runnable onClosed) {
        Log.i(TAG, "interstitial requested by " + context.getClass().getSimpleName());
    }
}
