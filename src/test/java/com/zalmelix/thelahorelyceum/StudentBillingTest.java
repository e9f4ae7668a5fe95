/*
 * Drives the billing screen of the Student activity under Robolectric, against the portal that the
 * class rule sets up once for all tests of the class. Each test opens a parent's account for one
 * child, picks billing from the drawer and scrolls the voucher list to a voucher number. The first
 * test expands a voucher and checks its fee rows and total. It then follows the voucher's PDF
 * through the shadow download manager: the request, a real fetch of its address into the
 * destination, the completion broadcast and the viewer intent. The second test checks the colours
 * and rows that set paid, overdue and not-yet-due vouchers apart.
 */
package com.zalmelix.thelahorelyceum;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.zalmelix.thelahorelyceum.Parent.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Billing (StudentBilling): the fee vouchers, a voucher's details and its PDF. */
@RunWith(RobolectricTestRunner.class)
public class StudentBillingTest {
    /**
     * The rule is static, so one portal serves every test here, while setUp runs again before each
     * test.
     */
    @ClassRule
    public static Portal portal = new Portal();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void aVouchersDetailsAndItsPdfFromThePortal() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Ahmed Imran Qureshi");
        Host.drawer(student, R.id.iBilling);
        View voucher = Parent.scrollTo(student, R.id.rvBilling, "1045002");
        // A voucher opens collapsed and only the arrow click below expands it, so these two
        // visibility checks must stay in this order.
        assertEquals(View.GONE, voucher.findViewById(R.id.llDetails).getVisibility());
        voucher.findViewById(R.id.ivArrow).performClick();
        assertEquals(View.VISIBLE, voucher.findViewById(R.id.llDetails).getVisibility());
        ViewGroup fees = voucher.findViewById(R.id.llVoucherDetails);
        // Four fee rows are expected, and the fourth (index 3) is checked field by field; the
        // total is shown with a thousands separator, so 20800 reads as Rs 20,800.
        assertEquals(4, fees.getChildCount());
        assertEquals("Science Exhibition", text(fees.getChildAt(3), R.id.tvCategory));
        assertEquals("Material charges", text(fees.getChildAt(3), R.id.tvComments));
        assertEquals("Rs 800", text(fees.getChildAt(3), R.id.tvAmount));
        assertEquals("Rs 20,800", text(voucher, R.id.tvTotalAmount));

        // The click only queues a request and shows a toast; nothing has been downloaded yet in
        // this test, so it is request 0 below.
        voucher.findViewById(R.id.tvFile).performClick();
        assertEquals("Starting voucher download ...", ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) student.getSystemService(DownloadManager.class)).getRequest(0));
        // The address is the API server's download script with the voucher number and .pdf as its
        // FeeId value, while the title is the bare file name.
        assertEquals(API.getApiServer("download-fee.php?FeeId=1045002.pdf"), request.getUri().toString());
        assertEquals("1045002.pdf", request.getTitle());

        File pdf = new File(request.getDestination().getPath()); // the download manager fetches it, then tells the app
        // The shadow manager fetches nothing, so the test does its part: it makes the destination
        // folder, then copies the bytes from the request's address into it.
        pdf.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) { Files.copy(in, pdf.toPath()); }
        // ISO-8859-1 maps every byte to one char, so the binary PDF reads as a string with no
        // decoding errors before its header and voucher line are checked.
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF") && content.contains("Voucher No: 1045002"));
        // The request is marked successful before its id (0, the first request) is broadcast, and
        // the main looper is idled so that the app's receiver runs before the toast is read.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        student.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1045002.pdf downloaded successfully", ShadowToast.getTextOfLatestToast());
        Intent viewer = shadowOf(student).getNextStartedActivity(); // and opens it
        // The viewer intent is checked only by its action and its MIME type.
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
    }

    @Test
    public void paidUnpaidAndDefaulterVouchersAreMarkedApart() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Fatima Imran Qureshi");
        Host.drawer(student, R.id.iBilling);
        // Each row holds a voucher number, the number text's colour, the row's background colour,
        // then the expected visibility of the paid-date row and of the fine row.
        Object[][] vouchers = {{"1045011", "#009900", "#e6e6e6", View.VISIBLE, View.GONE}, // paid
                {"1045012", "#990000", "#bb0000", View.GONE, View.VISIBLE}, // unpaid after its due date, with a fine
                {"1045013", "#333333", "#e6e6e6", View.GONE, View.GONE}}; // unpaid, not due yet
        for (Object[] v : vouchers) {
            View voucher = Parent.scrollTo(student, R.id.rvBilling, (String) v[0]);
            assertEquals(Color.parseColor((String) v[1]), ((TextView) voucher.findViewById(R.id.tvVoucherNo)).getCurrentTextColor());
            // The background is cast to ColorDrawable, so this check needs the row's background to
            // be a plain colour.
            assertEquals(Color.parseColor((String) v[2]), ((ColorDrawable) voucher.findViewById(R.id.llVoucher).getBackground()).getColor());
            assertEquals(v[3], voucher.findViewById(R.id.llPaidDate).getVisibility());
            assertEquals(v[4], voucher.findViewById(R.id.llFine).getVisibility());
        }
        // The fine amount is read only for the overdue voucher, the one row whose fine line shows.
        assertEquals("Rs 1,000", text(Parent.scrollTo(student, R.id.rvBilling, "1045012"), R.id.tvFine));
    }
}
