/*
 * Covers pictures and downloads from the homework and documents screens, the homework detail
 * activity and the picture activity. files() gives the prefix that expected file addresses start
 * with. download() reads back the n-th request from a context's shadow download manager, checks
 * that it is saved under the app's folder in Download, and returns its address and title.
 * staleAndEmpty plants an outdated empty cache and is also used by the complaints tests. The
 * homework test follows one item from list to detail to picture, and the request index keeps
 * counting (0, 1, 2) across the three activities.
 */
package com.zalmelix.thelahorelyceum;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import static com.zalmelix.thelahorelyceum.Parent.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures shown (Picture) and files downloaded: homework (StudentHomework, StudentHomeworkDetail) and documents (StudentDocuments). */
@RunWith(RobolectricTestRunner.class)
public class StudentFilesTest {
    @ClassRule
    public static Portal portal = new Portal();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /** Where the portal serves the pictures and files that its answers name. */
    private static String files() {
        // For example, a property ending in api/parents/ becomes the same server ending in files/
        // instead.
        return System.getProperty("portal.server").replace("api/parents/", "files/");
    }

    /** A cache that lists nothing and is old enough (over two minutes) that the screen shows it, then asks the portal again. */
    static void staleAndEmpty(Context context, String file, String empty) {
        Common.writeFile(context, file, empty);
        // 600000 ms is ten minutes, well past the two-minute age that the comment above names.
        context.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 600000);
    }

    /** The address of the n-th download asked for, and its title. */
    static String download(Context context, int n) {
        ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // n counts from 0 in the order the requests were queued.
        DownloadManager.Request request = manager.getRequest(n);
        // The destination must end in /Download/, then the app's folder, then the title, so each
        // file is saved under the name it is requested with.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/" + App.APP_DIR + "/" + shadowOf(request).getTitle()));
        // Address and title are joined by one space, for example a picture address followed by its
        // file name, so one assertEquals checks both.
        return shadowOf(request).getUri() + " " + shadowOf(request).getTitle();
    }

    @Test
    public void theListOpensAnItemsDetailsItsPicturesAndItsFiles() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Fatima Imran Qureshi");
        Host.drawer(student, R.id.iHomework);
        assertNotNull(Parent.scrollTo(student, R.id.rvHomework, "Urdu"));
        View item = Parent.scrollTo(student, R.id.rvHomework, "General Knowledge");

        // Tapping the file link on the list row queues request 0 and shows the generic download
        // toast.
        Host.tap(student, "Pakistan-Map");
        assertEquals("Starting download ...", ShadowToast.getTextOfLatestToast());
        assertEquals(files() + "Pakistan-Map.pdf Pakistan-Map.pdf", download(student, 0));

        item.findViewById(R.id.tvDetails).performClick();
        Intent opened = shadowOf(student).getNextStartedActivity();
        // Under Robolectric, starting an activity only records its intent, so the detail activity
        // is built from that intent by hand; the picture activity below is built the same way.
        StudentHomeworkDetail detail = Robolectric.buildActivity(StudentHomeworkDetail.class, opened).setup().get();
        assertEquals("General Knowledge", text(detail, R.id.tvSubject));
        assertEquals("Colour the map of Pakistan and name the four provinces.", text(detail, R.id.tvDetails).trim());
        // This item fills only the third picture slot and the first file, so its second file row
        // stays hidden.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.llThreePicture).getVisibility());
        assertEquals("Pakistan-Map", text(detail, R.id.tvFile1));
        assertEquals(View.GONE, detail.findViewById(R.id.llFile2).getVisibility());

        detail.findViewById(R.id.ivThreePicture).performClick();
        Intent shown = shadowOf(detail).getNextStartedActivity();
        // The picture activity gets the picture's full address in its Picture extra.
        assertEquals(files() + "hw-map-3.png", shown.getStringExtra("Picture"));
        Picture picture = Robolectric.buildActivity(Picture.class, shown).setup().get();
        Host.waitFor(() -> ((ImageView) picture.findViewById(R.id.ivPicture)).getDrawable() instanceof TransitionDrawable); // it came: fading in
        // The download menu item is used only after the picture has loaded, so the wait above must
        // come first.
        shadowOf(picture).clickMenuItem(R.id.iDownload);
        assertEquals(files() + "hw-map-3.png hw-map-3.png", download(picture, 1));

        detail.findViewById(R.id.tvFile1).performClick();
        // Clicking the detail's file link queues the same PDF again as request 2.
        assertEquals(files() + "Pakistan-Map.pdf Pakistan-Map.pdf", download(detail, 2));
    }

    @Test
    public void documentsShowTheirPicturesAndDownloadTheirFiles() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Ahmed Imran Qureshi");
        Host.drawer(student, R.id.iDocuments);
        // A document with a picture shows its picture row and hides its file row; the document
        // scrolled to next is checked the other way round.
        View picture = Parent.scrollTo(student, R.id.rvDocuments, "Birth Certificate");
        assertEquals(View.VISIBLE, picture.findViewById(R.id.llPicture).getVisibility());
        assertEquals(View.GONE, picture.findViewById(R.id.llFile).getVisibility());
        picture.findViewById(R.id.ivPicture).performClick();
        Intent shown = shadowOf(student).getNextStartedActivity();
        assertEquals(Picture.class.getName(), shown.getComponent().getClassName());
        assertEquals(files() + "301-Birth-Certificate.png", shown.getStringExtra("Picture"));

        View file = Parent.scrollTo(student, R.id.rvDocuments, "Character Certificate");
        // The link shows the name without the id prefix or the extension, while the download keeps
        // the full file name 302-Character-Certificate.pdf.
        assertEquals("Character-Certificate", text(file, R.id.tvFile));
        file.findViewById(R.id.tvFile).performClick();
        assertEquals(files() + "302-Character-Certificate.pdf 302-Character-Certificate.pdf", download(student, 0));
    }

    @Test
    public void listsThatShowedNoneShowWhatTheRefreshBrings() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Ahmed Imran Qureshi");
        // Both caches are made stale and empty before either screen opens, so each screen must
        // refresh before it can show a row.
        staleAndEmpty(student, "homework-501.json", "[]");
        staleAndEmpty(student, "documents-501.json", "[]");
        Host.drawer(student, R.id.iHomework);
        assertNotNull(Parent.scrollTo(student, R.id.rvHomework, "Science"));
        Host.drawer(student, R.id.iDocuments);
        assertNotNull(Parent.scrollTo(student, R.id.rvDocuments, "Character Certificate"));
    }

    @Test
    public void aFileNamedWithoutAnExtensionIsListedAndOpens() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Ahmed Imran Qureshi");
        String file = files() + "Reading-List"; // the dots are the portal's address's
        // The homework cache holds one item whose only filled file slot is the extensionless
        // address, and the documents cache points at the same address.
        Common.writeFile(student, "homework-501.json", "[{'Id': 9004, 'Subject': 'Urdu', 'Date': '', 'Details': 'Read', 'Picture1': '', 'Picture2': '',"
                + " 'Picture3': '', 'File1': '" + file + "', 'File2': '', 'File3': ''}]");
        Common.writeFile(student, "documents-501.json", "[{'Id': 303, 'Title': 'Books', 'Details': '', 'File': '" + file + "'}]");
        Host.drawer(student, R.id.iHomework);
        // The homework row is found by the file's shown name, the last part of the address kept
        // whole.
        View item = Parent.scrollTo(student, R.id.rvHomework, "Reading-List");
        item.findViewById(R.id.tvDetails).performClick();
        StudentHomeworkDetail detail = Robolectric.buildActivity(StudentHomeworkDetail.class, shadowOf(student).getNextStartedActivity()).setup().get();
        assertEquals("Reading-List", text(detail, R.id.tvFile1));
        Host.drawer(student, R.id.iDocuments);
        assertEquals("Reading-List", text(Parent.scrollTo(student, R.id.rvDocuments, "Books"), R.id.tvFile));
    }
}
