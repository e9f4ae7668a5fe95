package com.zalmelix.thelahorelyceum;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the phone does for the app in a test: starts its process as Android does, and lets its background work finish. */
public class Host {

    /** The manifest's content providers (Firebase's among them), the permissions that App asks for, granted, and a phone's storage. */
    public static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest(); // each test is a new process, but Firebase's statics outlive it
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // as on a phone, the public folders (Downloads) are in the external storage that FileProvider shares from,
        // whose roots FileProvider keeps in a static cache that outlives each test
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return app;
    }

    /** Logs in from App's screen, as a parent does; returns App (which has started Home, or shows why not). */
    public static App login(String username, String password) throws Exception {
        App app = Robolectric.buildActivity(App.class).setup().get();
        ((EditText) app.findViewById(R.id.etUsername)).setText(username);
        ((EditText) app.findViewById(R.id.etPassword)).setText(password);
        app.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> app.findViewById(R.id.btnLogin).isEnabled() || app.isFinishing());
        return app;
    }

    /** The shown view (not in a hidden panel) whose whole text is this text, or null. */
    public static TextView shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        return null;
    }

    /** Taps the shown text, as a parent does: the view itself if it takes taps, else the nearest one holding it that does (a tab, a list row). */
    public static void tap(Activity activity, String text) {
        View view = shown(activity, text);
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses a drawer item (Home's or Student's). */
    public static void drawer(Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nvDrawer)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the snackbars that the activity shows. */
    public static List<String> snackbars(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        find(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void find(View view, List<String> texts) {
        if (view.getId() == R.id.snackbar_text) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Runs the main looper until the condition holds (requests run on background threads), failing after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
