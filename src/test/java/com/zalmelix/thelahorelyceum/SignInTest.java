/*
 * Tests App's login screen and the splash before it, with a Portal rule serving the unchanged data
 * file. Host.start in setUp grants storage and camera and resets providers, so a test that needs a
 * refused permission revokes it itself. Login tests go through Host.login, which returns once the
 * login button is enabled again or App is finishing. They then read the next started activity, the
 * preferences named App.APP_INFO and the snackbars to see the outcome.
 */
package com.zalmelix.thelahorelyceum;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @ClassRule
    public static Portal portal = new Portal();
    private SharedPreferences spApp;

    @Before
    public void setUp() throws Exception {
        spApp = Host.start().getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE);
    }

    @Test
    public void splashOpensAppAfterItsDelay() {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The splash must not move on within three seconds, but one second later it must have
        // started App and finished itself, so its delay lies between three and four seconds.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(App.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void appAsksForStorageAndCameraAndClosesWhenEitherIsRefused() {
        // With camera refused, App asks for permissions, and the last request supplies the code
        // and permission names used to answer it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        App app = Robolectric.buildActivity(App.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Answering with both granted makes App start App again.
        assertEquals(App.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app = Robolectric.buildActivity(App.class).setup().get();
        shadowOf(app).clearNextStartedActivities(); // its request for the permissions
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedActivity()); // not asked again, which could go on for ever
        assertTrue(app.isFinishing());
    }

    @Test
    public void versionLineIsGreenForTheCurrentVersion() throws Exception {
        App app = Robolectric.buildActivity(App.class).setup().get();
        TextView tvVersion = app.findViewById(R.id.tvVersion);
        Host.waitFor(() -> tvVersion.getText().toString().startsWith("Version: "));
        assertEquals("Version: 1.0", tvVersion.getText().toString());
        // Without a data change the portal reports the app's own version, which the line shows in
        // green rather than the red of OutdatedVersionTest.
        assertEquals(Color.parseColor("#006600"), tvVersion.getCurrentTextColor());
    }

    @Test
    public void goodLoginSavesTheAccountAndOpensHome() throws Exception {
        App app = Host.login("03001234567", "secret1");

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertEquals("03001234567", spApp.getString("Username", ""));
        assertEquals("Father", spApp.getString("Type", ""));
        // The account id comes from the server, so only its presence and its copy in
        // App.sAccountId are checked, not its value.
        assertFalse(spApp.getString("AccountId", "").isEmpty());
        assertEquals(spApp.getString("AccountId", ""), App.sAccountId);
        // Login also saves the children list to students.json, read back here through
        // Common.readFile.
        assertTrue(Common.readFile(app, "students.json").contains("Ahmed"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        App app = Host.login("03001234567", "wrong-password");

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(Host.snackbars(app).contains("Invalid username or password"));
        // A refused login leaves no account id in preferences.
        assertEquals("", spApp.getString("AccountId", ""));
    }

    @Test
    public void fieldChecksRefuseBeforeAnyRequest() throws Exception {
        App app = Host.login("0300123456", "secret1"); // 10 digits
        assertEquals("Please enter your correct Username", ((TextInputLayout) app.findViewById(R.id.tilUsername)).getError());

        app = Host.login("04001234567", "secret1"); // not a mobile number
        assertEquals("Please enter your correct Username", ((TextInputLayout) app.findViewById(R.id.tilUsername)).getError());

        app = Host.login("03001234567", "abcd");
        assertEquals("Please enter your correct Password", ((TextInputLayout) app.findViewById(R.id.tilPassword)).getError());
        // The field checks stop before any request, so nothing is started and no server message
        // reaches a snackbar.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(Host.snackbars(app).isEmpty());
    }

    @Test
    public void aSavedSessionGoesStraightToHome() {
        // Preferences written before App is built act as a session kept from an earlier run, so
        // App starts Home and finishes without showing the form.
        spApp.edit().putString("Username", "03001234567").putString("AccountId", "123456").putString("Type", "Father").commit();

        App app = Robolectric.buildActivity(App.class).setup().get();

        assertEquals(Home.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.isFinishing());
    }

    @Test
    public void linksOpenTheStoreTheSchoolAndTheVendor() {
        App app = Robolectric.buildActivity(App.class).setup().get();

        app.findViewById(R.id.tvVersion).performClick();
        // Tapping the version line opens the store page for this package.
        assertEquals("market://details?id=com.zalmelix.thelahorelyceum", shadowOf(app).getNextStartedActivity().getDataString());
        // Host.tap finds the label and climbs to the nearest clickable parent, so these links work
        // whether the text or its container takes the tap.
        Host.tap(app, "School Portal");
        assertEquals(App.ESCHOOL_PK, shadowOf(app).getNextStartedActivity().getDataString());
        Host.tap(app, "Developer Website");
        Intent vendor = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vendor.getAction());
        assertEquals(App.SW3_SOLUTIONS, vendor.getDataString());
    }
}
