/*
 * Fills both text views from the App.APP_INFO preferences, where a missing key shows as empty, and
 * then deletes both keys. commit writes to disk at once, so any check for the keys made after this
 * screen opens already finds them gone.
 */
package com.zalmelix.thelahorelyceum;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// Shows the last push notification that FcmService stored, then clears it so that App and Home open it once
public class FcmNotification extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcm_notification);

        SharedPreferences spApp = getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.tvTitle)).setText(spApp.getString("NotificationTitle", ""));
        ((TextView) findViewById(R.id.tvMessage)).setText(spApp.getString("NotificationMessage", ""));

        SharedPreferences.Editor editor = spApp.edit();
        editor.remove("NotificationTitle");
        editor.remove("NotificationMessage");
        editor.commit();
    }

    /**
     * Finishes the activity. The clicked view is passed in only because a click handler's
     * signature requires it.
     */
    public void close(View v) {
        finish();
    }
}
