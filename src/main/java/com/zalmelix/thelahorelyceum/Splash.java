/*
 * Shows a splash screen for four seconds, waking the device and showing over the lock screen, then
 * opens App and closes itself. Crashlytics collection is switched on at start.
 */
package com.zalmelix.thelahorelyceum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Splash extends Activity {
    /**
     * Holds the delayed launch so onDestroy can cancel it.
     */
    private final Handler hDelay = new Handler();

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Turns the screen on, keeps it on, shows over the lock screen and dismisses the keyguard
        // while the splash is up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // After 4000 ms opens App and finishes, so back from App does not return here.
        hDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), App.class);
                startActivity(intent);
                finish();
            }
        }, 4000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback, so leaving the splash early does not open
        // App later.
        hDelay.removeCallbacksAndMessages(null);
    }
}
