/*
 * Exercises the complaints list and the new-complaint form of the Student activity against the
 * class's portal. newComplaint goes from the drawer to the form and returns the type spinner only
 * once it holds more than its prompt, so no test fills the form before the types have come. One
 * test saves a complaint, then checks the list and the cached complaints file. Another checks that
 * empty fields are refused with snackbars. The last checks that a stale, empty cache gives way to
 * what the portal sends.
 */
package com.zalmelix.thelahorelyceum;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.zalmelix.thelahorelyceum.Parent.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Complaints (StudentComplaints) and a new complaint (StudentComplaintNew). */
@RunWith(RobolectricTestRunner.class)
public class StudentComplaintsTest {
    @ClassRule
    public static Portal portal = new Portal();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * Opens the form from the complaints list, whose rows are reached first, and waits on the
     * spinner: its first entry is the prompt, so a count above one means the types have been
     * filled in.
     */
    private static Spinner newComplaint(Student student) throws InterruptedException {
        Host.drawer(student, R.id.iComplaints);
        Parent.scrollTo(student, R.id.rvComplaints, "Status");
        student.findViewById(R.id.fabNew).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner types = student.findViewById(R.id.spnrType);
        Host.waitFor(() -> types.getAdapter().getCount() > 1);
        return types;
    }

    @Test
    public void theChildsComplaintsAndANewOneSavedIntoTheList() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Fatima Imran Qureshi");
        Host.drawer(student, R.id.iComplaints);
        Parent.scrollTo(student, R.id.rvComplaints, "CMP-00611");
        Parent.scrollTo(student, R.id.rvComplaints, "CMP-00612");
        assertEquals(2, ((RecyclerView) student.findViewById(R.id.rvComplaints)).getAdapter().getItemCount()); // not her brother's

        Spinner types = newComplaint(student);
        assertEquals("ComplaintNew", student.getCurrentFragment());
        assertEquals(R.id.iComplaints, Parent.checked(student));
        // Seven entries are the prompt plus six types, the same six the cached file holds at the
        // end; position 2 is the one chosen here.
        assertEquals(7, types.getAdapter().getCount());
        assertEquals("Select Complaint Type", types.getSelectedItem().toString());
        assertEquals("Transport", types.getAdapter().getItem(2).toString());
        types.setSelection(2);
        ((EditText) student.findViewById(R.id.etComplaint)).setText("The van on Route 7 skips our stop.");
        student.findViewById(R.id.btnSave).performClick();
        // Saving returns to the complaints screen only after the answer, so the test waits for
        // that fragment before it reads the toast.
        Host.waitFor(() -> "Complaints".equals(student.getCurrentFragment()));
        assertEquals("Your Complaint has been Submitted successfully", ShadowToast.getTextOfLatestToast());

        // The new complaint is found in the list by its own text and shows the chosen type with a
        // pending status.
        View saved = Parent.scrollTo(student, R.id.rvComplaints, "The van on Route 7 skips our stop.");
        assertEquals("Transport", text(saved, R.id.tvType));
        assertEquals("Pending", text(saved, R.id.tvStatus));
        JSONObject cached = new JSONObject(Common.readFile(student, "complaints.json")); // the types stay for the next complaint
        assertEquals(6, cached.getJSONArray("Types").length());
        assertEquals(5, cached.getJSONArray("Complaints").length());
    }

    @Test
    public void theFormsFieldChecksRefuseBeforeSending() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Ahmed Imran Qureshi");
        Spinner types = newComplaint(student);
        // With no type chosen the type check fails first; after type 1 is chosen, the empty
        // details fail next, so the two checks are reached in this order.
        student.findViewById(R.id.btnSave).performClick();
        assertTrue(Host.snackbars(student).contains("Please select the Complaint Type"));
        types.setSelection(1);
        student.findViewById(R.id.btnSave).performClick();
        assertTrue(Host.snackbars(student).contains("Please enter the Complaint Details"));
        assertEquals("ComplaintNew", student.getCurrentFragment());
        // The save button stays enabled, since no request went out for the form to wait on.
        assertTrue(student.findViewById(R.id.btnSave).isEnabled()); // nothing was sent
    }

    @Test
    public void aListThatShowedNoneShowsWhatTheRefreshBrings() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Fatima Imran Qureshi");
        // The stale, empty cache is written before the screen opens, so the row found below can
        // only come from the refresh.
        StudentFilesTest.staleAndEmpty(student, "complaints.json", "{'Complaints': []}");
        Host.drawer(student, R.id.iComplaints);
        assertEquals("Fee & Accounts", text(Parent.scrollTo(student, R.id.rvComplaints, "CMP-00611"), R.id.tvType));
    }
}
