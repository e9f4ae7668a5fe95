/*
 * Checks how the Student activity moves between screens and what three of its screens show when
 * requests fail. back() presses back, runs the pending work through Parent.later, then checks both
 * the current fragment and the checked drawer item. The first test stacks screens with the
 * homework button, the options menu and the drawer, and unwinds them one step at a time. It then
 * checks that back first closes an open drawer and that the back menu item finishes the activity.
 * The second test replaces the account id so that the portal refuses, and reads each screen's
 * message.
 */
package com.zalmelix.thelahorelyceum;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Student's drawer, options menu and back handling, and what a screen shows when its request fails. */
@RunWith(RobolectricTestRunner.class)
public class StudentNavigationTest {
    @ClassRule
    public static Portal portal = new Portal();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * The fragment and the checked drawer item are both compared, because after a pop the drawer
     * highlight must follow the screen that is shown again.
     */
    private static void back(Student student, String screen, int item) {
        student.onBackPressed();
        Parent.later(student);
        assertEquals(screen, student.getCurrentFragment());
        assertEquals(item, Parent.checked(student));
    }

    @Test
    public void theDrawerTheOptionsMenuAndBackMoveBetweenTheScreens() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Ahmed Imran Qureshi");
        student.findViewById(R.id.fabHomework).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Homework", student.getCurrentFragment());
        assertEquals(R.id.iHomework, Parent.checked(student));

        shadowOf(student).clickMenuItem(R.id.iComplaints);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Complaints", student.getCurrentFragment());
        assertEquals(R.id.iComplaints, Parent.checked(student));
        // The count is taken after the first click, so the second click on the same item can be
        // shown to add no entry.
        int screens = student.getSupportFragmentManager().getBackStackEntryCount();
        shadowOf(student).clickMenuItem(R.id.iComplaints); // already there: no second copy
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screens, student.getSupportFragmentManager().getBackStackEntryCount());

        Host.drawer(student, R.id.iDocuments);
        assertEquals(R.id.iDocuments, Parent.checked(student));
        // Back pops in reverse order of opening: documents, complaints, homework, then the profile
        // the activity opened with.
        back(student, "Complaints", R.id.iComplaints);
        back(student, "Homework", R.id.iHomework);
        back(student, "Profile", R.id.iProfile);

        DrawerLayout drawer = student.findViewById(R.id.dlDrawer);
        // The drawer opens without animation, so it is fully open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        student.onBackPressed(); // closes the drawer only
        Parent.later(student);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(student.isFinishing());

        shadowOf(student).clickMenuItem(R.id.iBack);
        // Finishing is already true right after the click, with no idle between.
        assertTrue(student.isFinishing());
    }

    @Test
    public void aFailedRequestShowsItsMessage() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Fatima Imran Qureshi");
        Host.drawer(student, R.id.iComplaints);
        Parent.scrollTo(student, R.id.rvComplaints, "CMP-00611");
        // The list has loaded with the real id first, so the form can use the types kept from it.
        App.sAccountId = "000000"; // a session the portal no longer knows

        student.findViewById(R.id.fabNew).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner types = student.findViewById(R.id.spnrType);
        Host.waitFor(() -> types.getAdapter().getCount() > 1); // the types kept from the list
        types.setSelection(1);
        ((EditText) student.findViewById(R.id.etComplaint)).setText("The Urdu reader is still missing.");
        student.findViewById(R.id.btnSave).performClick();
        // The save button is enabled again once the refused answer is back, so waiting on it means
        // the request is over.
        Host.waitFor(() -> student.findViewById(R.id.btnSave).isEnabled());
        assertTrue(Host.snackbars(student).contains("Session expired, please login again"));
        assertEquals("ComplaintNew", student.getCurrentFragment());

        // Exams opens only after the id was replaced, so its load fails with the generic error
        // instead of the session message.
        Host.drawer(student, R.id.iExams);
        Host.waitFor(() -> Host.snackbars(student).contains("An ERROR occurred, please re-try"));

        Parent.drawer(student, R.id.iProfile, "Registration No");
        student.findViewById(R.id.ivEdit).performClick();
        Host.waitFor(() -> "Session expired, please login again".equals(ShadowToast.getTextOfLatestToast()));
        // Parent.later runs the work still queued after the toast, and the edit form closes back
        // to Profile.
        Parent.later(student);
        assertEquals("Profile", student.getCurrentFragment()); // the form gave way
    }
}
