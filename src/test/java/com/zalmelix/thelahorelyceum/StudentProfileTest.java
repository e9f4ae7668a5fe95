/*
 * Robolectric tests for a child's profile screen and its revision form, run against the shared
 * Portal rule with Host.start called before each test. Parent.open signs in and returns the
 * child's Student activity; editProfile opens the form and waits until it is ready. Pictures come
 * from two sources. Gallery answers the media store query with one file path, and jpeg writes the
 * JPEG files that the gallery or camera would leave. The status cases rebuild the child's Intent
 * through student(...) with another status or revision flag, and the rotation cases recreate the
 * activity through its controller.
 */
package com.zalmelix.thelahorelyceum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.zalmelix.thelahorelyceum.classes.Child;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.zalmelix.thelahorelyceum.Parent.selected;
import static com.zalmelix.thelahorelyceum.Parent.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A child's profile (StudentProfile) and the profile revision request (StudentProfileEdit). */
@RunWith(RobolectricTestRunner.class)
public class StudentProfileTest {
    /**
     * A class rule, so one Portal serves every test in this class rather than one per test.
     */
    @ClassRule
    public static Portal portal = new Portal();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /** The phone's media store, as the gallery's answer is read: the picture's file under MediaStore's DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by every query; tests set it before registering the provider, and null stands for
         * a media entry with no file.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Makes a 640x480 black RGB JPEG under external storage. The parent folders are created first
     * because ImageIO cannot write into a folder that does not exist.
     */
    private static File jpeg(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * Taps the camera icon, picks an item in the newest AlertDialog, and returns the Intent that
     * the activity started for a result. The caller must pass that same Intent to receiveResult so
     * the activity gets its answer.
     */
    private static Intent pictureFrom(Student student, int option) {
        student.findViewById(R.id.ivTakePic).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(option); // 0 Take Photo, 1 Choose Photo
        return shadowOf(student).getNextStartedActivityForResult().intent;
    }

    /**
     * Waits until the submit button exists and is enabled; the tests take that as the form having
     * loaded its values.
     */
    private static void editProfile(Student student) throws InterruptedException {
        student.findViewById(R.id.ivEdit).performClick();
        Host.waitFor(() -> student.findViewById(R.id.btnSubmit) != null && student.findViewById(R.id.btnSubmit).isEnabled());
    }

    /** The same Intent the children list builds, for the child with another status or personal info. */
    private static Student student(Student from, String status, String personalInfo) {
        // Copies every field of the original Child except status and personal info, in the
        // constructor's argument order.
        Child c = (Child) from.getIntent().getSerializableExtra("Child");
        Child child = new Child(c.iStudent, c.sName, c.sRegistrationNo, c.sClass, c.sSection, c.sSchool, c.sGender, status, c.sPicture,
                personalInfo, c.sEmergencyInfo, c.sFatherInfo, c.sMotherInfo);
        // setup() drives the new activity through create, start and resume, so its views are drawn
        // before the caller asserts on them.
        return Robolectric.buildActivity(Student.class, new Intent(from, Student.class).putExtra("Child", child)).setup().get();
    }

    @Test
    public void theChildsProfileOpensFromTheChildrenList() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Ahmed Imran Qureshi");

        // Index 0 is the drawer's only header, which carries the registration number.
        View header = ((NavigationView) student.findViewById(R.id.nvDrawer)).getHeaderView(0);
        assertEquals("# TLL-2019-0145", text(header, R.id.tvRegistrationNo));
        assertEquals("Profile", student.getCurrentFragment());
        assertEquals(R.id.iProfile, Parent.checked(student));
        assertEquals("Active", text(student, R.id.tvStatus));
        assertEquals("14 Mar 2016", text(student, R.id.tvDateOfBirth));
        assertEquals("House 45, Street 7, Block C\nGulberg, Lahore 54660", text(student, R.id.tvAddress));
        assertEquals(View.VISIBLE, student.findViewById(R.id.llEditOption).getVisibility());
    }

    @Test
    public void aRevisionRequestWithANewBirthDateAndAPhotoIsSentAndThePencilHides() throws Exception {
        Student student = Parent.open("03214567890", "secret2", "Zainab Kamran");
        editProfile(student);
        assertEquals("ProfileEdit", student.getCurrentFragment());
        assertEquals("04235224411", text(student, R.id.etPhone));
        assertEquals("Lahore", selected(student, R.id.spnrCity));
        assertEquals("Johar Town", selected(student, R.id.spnrTown));
        assertEquals("Father", selected(student, R.id.spnrEmergencyRelation));
        assertEquals("2014-11-21", text(student, R.id.etDateOfBirth));

        // The date field opens a dialog fragment tagged "Dob". Idling the main looper commits that
        // fragment, so its dialog exists before it is looked up.
        student.findViewById(R.id.etDateOfBirth).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) student.getSupportFragmentManager().findFragmentByTag("Dob")).getDialog();
        assertEquals(21, picker.getDatePicker().getDayOfMonth()); // opens on the date in the form
        // The month argument is zero-based, so 10 means the eleventh month, which the field shows
        // as 11.
        picker.updateDate(2014, 10, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2014-11-12", text(student, R.id.etDateOfBirth));

        Intent gallery = pictureFrom(student, 1);
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        // The path must be set before the provider is built, because Gallery reads it on every
        // query.
        Gallery.path = jpeg("DCIM/Camera/zainab.jpg").getPath();
        Robolectric.buildContentProvider(Gallery.class).create("media");
        shadowOf(student).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(View.VISIBLE, student.findViewById(R.id.ivDelete).getVisibility());
        assertEquals(View.GONE, student.findViewById(R.id.ivTakePic).getVisibility());

        // Deleting the gallery picture first lets the camera photo replace it rather than sit
        // beside it.
        student.findViewById(R.id.ivDelete).performClick(); // a new photo instead
        Intent camera = pictureFrom(student, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the file named by EXTRA_OUTPUT. No camera runs here, so the test
        // writes a JPEG at that name in the app's folder itself.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = jpeg("TheLahoreLyceum/" + output.getLastPathSegment()); // what the camera app writes there
        // A camera that was given EXTRA_OUTPUT returns no data Intent, so null is passed.
        shadowOf(student).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, student.findViewById(R.id.ivDelete).getVisibility());

        student.findViewById(R.id.btnSubmit).performClick();
        // Sending returns the screen to the Profile fragment, which is the sign that the request
        // finished.
        Host.waitFor(() -> "Profile".equals(student.getCurrentFragment()));
        Parent.later(student);
        assertEquals("Your Request has been Submitted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, student.findViewById(R.id.llEditOption).getVisibility());
        // The taken photo's file is gone once the request has been sent.
        assertFalse(photo.exists());

        Student again = Parent.open("03214567890", "secret2", "Zainab Kamran"); // the portal keeps the request pending
        assertEquals(View.GONE, again.findViewById(R.id.llEditOption).getVisibility());
    }

    @Test
    public void aPickedPictureThatIsNoFileIsRefused() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Ahmed Imran Qureshi");
        editProfile(student);
        Intent gallery = pictureFrom(student, 1);
        Gallery.path = null; // the media store knows no file for it
        Robolectric.buildContentProvider(Gallery.class).create("media");
        Intent picked = new Intent();
        // The picked item arrives as ClipData rather than setData, so this covers the multi-item
        // form of the gallery's answer.
        picked.setClipData(ClipData.newRawUri("", Uri.parse("content://media/external/images/media/8")));
        shadowOf(student).receiveResult(gallery, Activity.RESULT_OK, picked);
        // A null DATA column must end in the error snackbar, and the camera icon stays so the user
        // can try again.
        assertTrue(Host.snackbars(student).contains("An ERROR occurred, please re-try"));
        assertEquals(View.VISIBLE, student.findViewById(R.id.ivTakePic).getVisibility());
    }

    @Test
    public void statusColoursTheHeaderAndAGraduatedOrWithdrawnChildHasNoPencil() throws Exception {
        Student fatima = Parent.open("03001234567", "secret1", "Fatima Imran Qureshi");
        String personal = ((Child) fatima.getIntent().getSerializableExtra("Child")).sPersonalInfo;
        // Each case gives the activity, the expected status text colour, the header background
        // colour, and the pencil's visibility. The child's own status shows red on both; Active
        // pairs dark text with a gold header.
        Object[][] cases = {{fatima, "#bb0000", "#bb0000", View.VISIBLE},
                {student(fatima, "Active", personal), "#222222", "#dcbb48", View.VISIBLE},
                {student(fatima, "Graduated", personal), "#00bb00", "#00bb00", View.GONE},
                {student(fatima, "Withdrawan", personal), "#1e2830", "#1e2830", View.GONE}};
        for (Object[] c : cases) {
            Student student = (Student) c[0];
            // The status text colour is compared as an int, so Color.parseColor turns each hex
            // string into the same packed ARGB form.
            assertEquals(Color.parseColor((String) c[1]), ((TextView) student.findViewById(R.id.tvStatus)).getCurrentTextColor());
            assertEquals(Color.parseColor((String) c[2]), ((ColorDrawable) student.findViewById(R.id.llBackground).getBackground()).getColor());
            assertEquals(c[3], student.findViewById(R.id.llEditOption).getVisibility());
        }
        // Only works if the personal info holds exactly that text, with the flag set to N. If it
        // is absent the string stays unchanged and the child stays editable.
        Student pending = student(fatima, "Active", personal.replace("\"RevisionRequest\":\"N\"", "\"RevisionRequest\":\"Y\""));
        assertEquals(View.GONE, pending.findViewById(R.id.llEditOption).getVisibility());
    }

    @Test
    public void theFormsFieldChecksRefuseBeforeSending() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Fatima Imran Qureshi");
        editProfile(student);
        // Six fields are run through Parent.refuses, each row holding the field's id name, two
        // values, and the message expected for it.
        Parent.refuses(student, R.id.btnSubmit, new String[][]{{"etPhone", "0423576", "04235761234", "Please enter a valid Phone Number"},
                {"etMobile", "04001234567", "", "Please enter a valid Mobile Number"},
                {"etEmail", "fatima@", "", "Please enter a valid Email Address"},
                {"etAddress", "", "House 45", "Please enter the Address"},
                {"etEmergencyPhone", "042358700", "", "Please enter a valid Emergency Phone Number"},
                {"etEmergencyMobile", "3004455667", "03004455667", "Please enter a valid Emergency Mobile Number"}});
        // Staying on ProfileEdit with the button still enabled shows that no request went out.
        assertEquals("ProfileEdit", student.getCurrentFragment());
        assertTrue(student.findViewById(R.id.btnSubmit).isEnabled()); // nothing was sent
    }

    @Test
    public void theCityAndTownChosenAndThePhotoTakenSurviveARotation() throws Exception {
        Student first = Parent.open("03001234567", "secret1", "Fatima Imran Qureshi");
        // A second activity is built under a controller from the first one's Intent, so it can be
        // recreated later.
        ActivityController<Student> controller = Robolectric.buildActivity(Student.class, first.getIntent()).setup();
        editProfile(controller.get());
        ((Spinner) controller.get().findViewById(R.id.spnrCity)).setSelection(2); // Islamabad
        // Idling lets the town spinner refill for the newly chosen city before its third entry is
        // selected.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) controller.get().findViewById(R.id.spnrTown)).setSelection(2); // G-9
        Intent camera = pictureFrom(controller.get(), 0);
        File photo = jpeg("TheLahoreLyceum/" + ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);

        // recreate() acts as a configuration change. The new activity must restore the chosen
        // city, the chosen town and the photo, and the photo's file must survive.
        Student student = controller.recreate().get();
        Host.waitFor(() -> student.findViewById(R.id.btnSubmit) != null && student.findViewById(R.id.btnSubmit).isEnabled());
        assertEquals("ProfileEdit", student.getCurrentFragment());
        assertEquals("Islamabad", selected(student, R.id.spnrCity));
        assertEquals("G-9", selected(student, R.id.spnrTown));
        assertTrue(photo.exists());
        assertEquals(View.VISIBLE, student.findViewById(R.id.ivDelete).getVisibility());
    }

    @Test
    public void aRotationWhileTheFormLoadsKeepsThePortalsValues() throws Exception {
        Student first = Parent.open("03214567890", "secret2", "Zainab Kamran");
        ActivityController<Student> controller = Robolectric.buildActivity(Student.class, first.getIntent()).setup();
        PausedExecutorService background = new PausedExecutorService(); // the profile's request waits until the rotation is done
        // Routes AsyncTask background work to the paused executor, so the form's load is held
        // until runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller.get().findViewById(R.id.ivEdit).performClick();
        // Idling here runs the click's main-thread work while the background request stays queued.
        shadowOf(Looper.getMainLooper()).idle();

        Student student = controller.recreate().get();
        // Releases the held request only after recreation, so its result has to reach the new
        // activity's form.
        background.runAll();
        Host.waitFor(() -> student.findViewById(R.id.btnSubmit) != null && student.findViewById(R.id.btnSubmit).isEnabled());
        assertEquals("04235224411", text(student, R.id.etPhone));
        assertEquals("Johar Town", selected(student, R.id.spnrTown));
    }
}
