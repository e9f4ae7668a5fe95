/*
 * Tests the parents screen, a view pager with a father tab and a mother tab, and its edit form,
 * against a portal built from two account settings strings. parents() opens a child and then the
 * parents screen; page() gets a tab's view out of the Parents fragment's child fragment manager by
 * the pager's tag. edit() and submit() open and send the form, each waiting until its request is
 * over. The tests cover the tabs' fields, revision requests that hide a parent's pencil, the
 * form's field checks, a form whose activity is recreated while it loads, and an account with no
 * edit rights.
 */
package com.zalmelix.thelahorelyceum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static com.zalmelix.thelahorelyceum.Parent.selected;
import static com.zalmelix.thelahorelyceum.Parent.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parents' tabs (StudentParents, StudentParentsFather, StudentParentsMother) and their revision requests (StudentParentsEdit). */
@RunWith(RobolectricTestRunner.class)
public class StudentParentsTest {
    /**
     * The two strings set the same password, Blog and Events flags and differ only in the Edit
     * flag, Y or N.
     */
    @ClassRule // the mother's account has no edit rights here
    public static Portal portal = new Portal("\"Password\": \"secret2\", \"Blog\": \"Y\", \"Events\": \"Y\", \"Edit\": \"Y\"",
            "\"Password\": \"secret2\", \"Blog\": \"Y\", \"Events\": \"Y\", \"Edit\": \"N\"");

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private static Student parents(String username, String password, String child, String father) throws Exception {
        Student student = Parent.open(username, password, child);
        Parent.drawer(student, R.id.iParents, father);
        return student;
    }

    /** The father's (0) or mother's (1) tab. */
    private static View page(Student student, int tab) {
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so
        // position 0 is the father's tab and 1 the mother's.
        return student.getSupportFragmentManager().findFragmentByTag("Parents").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab).getView();
    }

    private static void edit(Student student, int tab) throws InterruptedException {
        page(student, tab).findViewById(R.id.ivEdit).performClick();
        // The button is null until the form is on screen, so the null check guards the enabled
        // check.
        Host.waitFor(() -> student.findViewById(R.id.btnSubmit) != null && student.findViewById(R.id.btnSubmit).isEnabled());
    }

    private static void submit(Student student) throws InterruptedException {
        student.findViewById(R.id.btnSubmit).performClick();
        // The form gives way to the Parents fragment after the answer comes, which is the sign
        // that the request has finished.
        Host.waitFor(() -> "Parents".equals(student.getCurrentFragment()));
    }

    @Test
    public void theFathersAndMothersTabsShowTheirDetails() throws Exception {
        Student student = parents("03001234567", "secret1", "Ahmed Imran Qureshi", "Imran Qureshi");
        assertEquals(R.id.iParents, Parent.checked(student));
        assertEquals("3520212345671", text(page(student, 0), R.id.tvCnic));
        assertEquals("Business", text(page(student, 0), R.id.tvOccupation));
        assertEquals("House 45, Street 7, Block C\nGulberg, Lahore 54660", text(page(student, 0), R.id.tvAddress));

        Host.tap(student, "Mother Profile");
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) student.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("Sadia Imran", text(page(student, 1), R.id.tvName));
        assertEquals("Housewife", text(page(student, 1), R.id.tvOccupation));
        // Both pencils show while this child has no request pending.
        assertEquals(View.VISIBLE, page(student, 0).findViewById(R.id.llEditOption).getVisibility());
        assertEquals(View.VISIBLE, page(student, 1).findViewById(R.id.llEditOption).getVisibility());
    }

    @Test
    public void aRevisionRequestForEachParentHidesThatParentsPencil() throws Exception {
        Student student = parents("03001234567", "secret1", "Fatima Imran Qureshi", "Imran Qureshi");
        edit(student, 0);
        assertEquals("ParentsEdit", student.getCurrentFragment());
        assertEquals("Imran Qureshi", text(student, R.id.etName));
        assertEquals("Married", selected(student, R.id.spnrMaritalStatus));
        assertEquals("Gulberg", selected(student, R.id.spnrTown));
        assertEquals("Business", selected(student, R.id.spnrOccupation));
        ((EditText) student.findViewById(R.id.etDesignation)).setText("Managing Director");
        submit(student);
        assertEquals("Your Request has been Submitted successfully", ShadowToast.getTextOfLatestToast());
        // The father's request hides only his pencil; the mother's stays until her own request is
        // sent.
        assertEquals(View.GONE, page(student, 0).findViewById(R.id.llEditOption).getVisibility());
        assertEquals(View.VISIBLE, page(student, 1).findViewById(R.id.llEditOption).getVisibility());

        edit(student, 1);
        assertEquals("Sadia Imran", text(student, R.id.etName));
        assertEquals("Housewife", selected(student, R.id.spnrOccupation));
        ((EditText) student.findViewById(R.id.etMobile)).setText(""); // a mother's mobile may be left out
        submit(student);
        assertEquals(View.GONE, page(student, 1).findViewById(R.id.llEditOption).getVisibility());

        Student again = parents("03001234567", "secret1", "Fatima Imran Qureshi", "Imran Qureshi"); // both pending at the portal
        assertEquals(View.GONE, page(again, 0).findViewById(R.id.llEditOption).getVisibility());
        assertEquals(View.GONE, page(again, 1).findViewById(R.id.llEditOption).getVisibility());
    }

    @Test
    public void theFormsFieldChecksRefuseBeforeSending() throws Exception {
        Student student = parents("03001234567", "secret1", "Ahmed Imran Qureshi", "Imran Qureshi");
        edit(student, 0);
        // Each row names a field, two values and the message expected; the rows follow the form's
        // field order, and here an empty mobile is refused for the father, while the other test
        // leaves the mother's mobile empty without a refusal.
        Parent.refuses(student, R.id.btnSubmit, new String[][]{{"etName", "", "Imran Qureshi", "Please enter the Father Name"},
                {"etCnicNo", "352021234567", "", "Please enter a valid CNIC Number"},
                {"etPhone", "042357612", "", "Please enter a valid Phone Number"},
                {"etMobile", "", "03001234567", "Please enter a valid Mobile Number"}, // a father's mobile is needed
                {"etEmail", "imran@example", "", "Please enter a valid Email Address"}});
        assertEquals("ParentsEdit", student.getCurrentFragment());
        // The button stays enabled because no request went out.
        assertTrue(student.findViewById(R.id.btnSubmit).isEnabled()); // nothing was sent
    }

    @Test
    public void aFormLeftByARotationWhileItLoadsIgnoresItsFailedAnswer() throws Exception {
        Student first = Parent.open("03001234567", "secret1", "Ahmed Imran Qureshi");
        // A second activity built from the same intent gives a controller whose recreate() stands
        // for the rotation.
        ActivityController<Student> controller = Robolectric.buildActivity(Student.class, first.getIntent()).setup();
        Parent.drawer(controller.get(), R.id.iParents, "Imran Qureshi");
        PausedExecutorService background = new PausedExecutorService(); // the form's request waits until the rotation is done
        // With this executor, the async tasks queue and run only when runAll is called below.
        ShadowPausedAsyncTask.overrideExecutor(background);
        page(controller.get(), 0).findViewById(R.id.ivEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Student student = controller.recreate().get();
        // The network is removed after the recreate but before the held requests run, so when
        // runAll lets them go they fail offline.
        shadowOf((ConnectivityManager) student.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        background.runAll();
        Host.waitFor(() -> "Parents".equals(student.getCurrentFragment())); // the new form's own answer takes it back
        // The offline toast is the one expected, while the old form's failed answer leaves no
        // other mark.
        assertEquals("Please check your Internet Connection and try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutEditRightsNoPencilShows() throws Exception {
        Student student = Parent.open("03214567890", "secret2", "Zainab Kamran");
        // Without edit rights, even the pencil row on the screen the activity opens with is
        // hidden, before the parents screen is reached.
        assertEquals(View.GONE, student.findViewById(R.id.llEditOption).getVisibility());
        Parent.drawer(student, R.id.iParents, "Kamran Hussain");
        assertEquals(View.GONE, page(student, 0).findViewById(R.id.llEditOption).getVisibility());
        assertEquals(View.GONE, page(student, 1).findViewById(R.id.llEditOption).getVisibility());
    }
}
