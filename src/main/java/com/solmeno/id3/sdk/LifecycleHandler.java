/*
 * Counts started activities to tell foreground from background and reacts to the change:
 * PagerManager's page stack follows activity creation and destruction, resuming reconnects MQ and
 * starts LAN multicast, and the last stop releases multicast and saves LAN access tokens. A
 * recreated activity of a logged-in user triggers a token check followed by a data sync.
 */
package com.solmeno.id3.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.solmeno.id3.sdk.data.User;
import com.orhanobut.logger.Logger;

import io.reactivex.functions.Consumer;

/**
 * Simple Android Activity life cycle handler (Activity counter implementation)
 */

class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped; zero means no
     * activity is started.
     */
    private static volatile int activityCounter = 0;

    /**
     * If the app be in background?
     *
     * @return is the app in background
     */
    public static boolean isAppInBackground() {
        return activityCounter == 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        PagerManager.push(activity);
        // A non-null saved state means the activity is being recreated rather than opened fresh.
        if(savedInstanceState != null){
            Logger.d("onActivityCreated:savedInstanceState is not null,maybe because app killed by system");
            if(DataManager.getInstance().isLoginedIn()){
                Logger.d("onActivityCreated:savedInstanceState is not null,check token and sync data");
                // Data is synced only after checkToken succeeds.
                Api.getInstance().checkToken().success(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        Api.getInstance().syncData().subscribe();
                    }
                }).subscribe();
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        PagerManager.pop(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (DataManager.getInstance().isLoginedIn() && !MQManager.getInstance().isConnected()) { // App 回到前台,连接MQ
            MQManager.getInstance().connect();
        }
        // The counter is normally above zero here, since Android calls onActivityStarted before
        // onActivityResumed.
        if(!isAppInBackground()){
            MulticastManager.getInstance().start();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityCounter += 1;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityCounter = activityCounter - 1;
        // Reaching zero on stop means the last started activity has left, so the multicast socket
        // is released and the token cache is saved through this activity's context.
        if(isAppInBackground()){
            MulticastManager.getInstance().release();
            LanControl.saveAccessToken(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
}
