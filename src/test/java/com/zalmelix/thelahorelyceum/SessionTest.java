/*
 * Tests the session from Home against the portal server. home logs in through Host.login and
 * starts the Home that App asked for. changePassword fills Settings' three fields and waits for
 * the save button to be enabled again, which marks the end of the request. The password test
 * checks both the refusal and the change by logging in afresh with the old and new passwords. The
 * logout test checks that the account id is cleared in preferences and in App.sAccountId, and that
 * a new App stays on its login form.
 */
package com.zalmelix.thelahorelyceum;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;


import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a logged-in parent does with the session from Home: change the password (Settings), log out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * One server runs for the whole class, so the two tests use different accounts and neither
     * depends on what the other changed.
     */
    @ClassRule
    public static Portal portal = new Portal();
    private SharedPreferences spApp;

    @Before
    public void setUp() throws Exception {
        spApp = Host.start().getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE);
    }

    private static Home home(String username, String password) throws Exception {
        Intent next = shadowOf(Host.login(username, password)).getNextStartedActivity();
        return Robolectric.buildActivity(Home.class, next).setup().get();
    }

    private static void changePassword(Home home, String current, String next) throws InterruptedException {
        ((EditText) home.findViewById(R.id.etCurrentPassword)).setText(current);
        ((EditText) home.findViewById(R.id.etNewPassword)).setText(next);
        ((EditText) home.findViewById(R.id.etConfirmPassword)).setText(next);
        home.findViewById(R.id.btnSave).performClick();
        Host.waitFor(() -> home.findViewById(R.id.btnSave).isEnabled());
    }

    @Test
    public void settingsChangeThePasswordOnlyWithTheCurrentOne() throws Exception {
        Home home = home("03214567890", "secret2");
        Host.drawer(home, R.id.iSettings);
        assertEquals("Settings", home.getCurrentFragment());

        changePassword(home, "not-my-password", "newpass2");
        assertTrue(Host.snackbars(home).contains("Your current password is not correct"));

        changePassword(home, "secret2", "newpass2");
        assertEquals("Your Account Password has been Updated successfully", ShadowToast.getTextOfLatestToast());

        spApp.edit().clear().commit(); // next time: no saved session

        // A null next activity means App stayed on its login form, so the old password is refused
        // after the change.
        assertNull(shadowOf(Host.login("03214567890", "secret2")).getNextStartedActivity());
        assertEquals(Home.class.getName(), shadowOf(Host.login("03214567890", "newpass2")).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClearsTheSessionAndShowsAppAgain() throws Exception {
        Home home = home("03001234567", "secret1");
        Host.drawer(home, R.id.iLogout);
        Host.waitFor(home::isFinishing);

        assertEquals("You have been Logged out successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("", spApp.getString("AccountId", ""));
        assertEquals("", App.sAccountId);
        assertEquals(App.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        App app = Robolectric.buildActivity(App.class).setup().get();
        // Nothing started and not finishing: with no account id saved, App shows the login form
        // instead of forwarding to Home.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(!app.isFinishing());
    }
}
