package com.zalmelix.thelahorelyceum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a parent does on a child's screens: from the children list into Student, its drawer, taps on what they show. */
public class Parent {

    /** Logs in, opens Home's children tab and taps the child there: Student as the children list starts it. */
    public static Student open(String username, String password, String child) throws Exception {
        Intent next = shadowOf(Host.login(username, password)).getNextStartedActivity();
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, next).setup();
        Home home = controller.get();
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(3).select();
        Host.waitFor(() -> Host.shown(home, child) != null);
        Host.tap(home, child);
        controller.pause().stop(); // Student covers Home
        return Robolectric.buildActivity(Student.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Chooses a drawer item and waits until the screen shows the text. */
    public static void drawer(Student student, int item, String text) throws InterruptedException {
        Host.drawer(student, item);
        Host.waitFor(() -> Host.shown(student, text) != null);
    }

    /** Waits for the list to fill, and scrolls it until a row shows the text, as a parent does; returns that row. */
    public static View scrollTo(Activity activity, int list, String text) throws InterruptedException {
        RecyclerView rows = activity.findViewById(list);
        Host.waitFor(() -> {
            for (int i = 0; i < rows.getAdapter().getItemCount() && Host.shown(activity, text) == null; i++) {
                rows.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return Host.shown(activity, text) != null;
        });
        return row(activity, text);
    }

    /** The drawer item that is checked. */
    public static int checked(Student student) {
        return ((NavigationView) student.findViewById(R.id.nvDrawer)).getCheckedItem().getItemId();
    }

    /** The list row that shows this text. */
    public static View row(Activity activity, String text) {
        View view = Host.shown(activity, text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** Each {field, wrong text, right text, message}: the button refuses the wrong text with the message. */
    public static void refuses(Activity activity, int button, String[][] checks) {
        for (String[] check : checks) {
            EditText field = activity.findViewById(activity.getResources().getIdentifier(check[0], "id", activity.getPackageName()));
            field.setText(check[1]);
            activity.findViewById(button).performClick();
            assertTrue(check[3], Host.snackbars(activity).contains(check[3]));
            field.setText(check[2]);
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String selected(Activity activity, int spinner) {
        return ((Spinner) activity.findViewById(spinner)).getSelectedItem().toString();
    }

    /** Lets a third of a second pass, frame by frame as the screen is drawn (the drawer slides in draws; back re-checks the drawer after 100 ms). */
    public static void later(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(new Canvas(frame));
        }
    }
}
