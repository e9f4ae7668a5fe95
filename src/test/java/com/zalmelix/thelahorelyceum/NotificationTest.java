/*
 * Drives a push message end to end. receive builds a notification bundle and hands it to
 * FcmService. The tests expect the service to save the title and body in App's preferences under
 * NotificationTitle and NotificationMessage, and to post a notification numbered by
 * App.aiNotification. The first test follows the notification's content intent into App and on to
 * FcmNotification, which must show the text and remove both stored keys. The second checks that
 * Home also forwards to FcmNotification while a message is stored. setUp runs Host.start so each
 * test begins with fresh providers and Firebase state.
 */
package com.zalmelix.thelahorelyceum;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A push message: stored and notified by the push service, then shown once by FcmNotification from App or Home. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private SharedPreferences spApp;

    @Before
    public void setUp() throws Exception {
        // App.APP_INFO names the preferences file that the service, App and Home are expected to
        // share, so this reads what they write.
        spApp = Host.start().getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE);
    }

    private static void receive(String title, String body) {
        Bundle message = new Bundle(); // as Firebase hands a notification message over
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", title);
        message.putString("gcm.n.body", body);
        // The service is built through Robolectric so it has a context, then onMessageReceived is
        // called directly, without Firebase delivering anything.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(message));
    }

    @Test
    public void aMessageIsStoredAndNotifiedAndAppShowsItOnce() {
        receive("Holiday", "School stays closed on Monday.");

        assertEquals("Holiday", spApp.getString("NotificationTitle", ""));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id that App.aiNotification holds right after the
        // message arrived.
        Notification notification = shadowOf(manager).getNotification(App.aiNotification.get());
        assertEquals("School stays closed on Monday.", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(App.class.getName(), open.getComponent().getClassName());

        App app = Robolectric.buildActivity(App.class, open).setup().get();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(FcmNotification.class.getName(), shown.getComponent().getClassName());

        FcmNotification screen = Robolectric.buildActivity(FcmNotification.class, shown).setup().get();
        assertEquals("Holiday", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("School stays closed on Monday.", ((TextView) screen.findViewById(R.id.tvMessage)).getText().toString());
        // Showing the message consumes it: with both keys gone, a later start of App or Home has
        // nothing to open again.
        assertFalse(spApp.contains("NotificationTitle"));
        assertFalse(spApp.contains("NotificationMessage"));
    }

    @Test
    public void homeOpensAStoredMessageToo() {
        receive("Fee reminder", "The fee is due this Friday.");
        int iFirst = App.aiNotification.get();
        receive("Result", "Results are out.");
        // Each received message takes the next id, so two messages raise the counter by one each,
        // and the stored message is the second, replacing the first.
        assertEquals(iFirst + 1, App.aiNotification.get());

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(FcmNotification.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Results are out.", spApp.getString("NotificationMessage", ""));
    }
}
