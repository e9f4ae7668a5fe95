/*
 * Robolectric tests that take Account and ResetPassword through their steps: request a PIN, verify
 * it, then set a password, and finally log in through Host. They run against the Portal class
 * rule, whose pin() gives the PIN issued to a mobile number. Each test starts the app afresh
 * through Host.start and reads the App.APP_INFO preferences that the screens write. The field
 * checks and the daily limit on PIN requests are covered as well.
 */
package com.zalmelix.thelahorelyceum;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting up an account (Account) and resetting a forgotten password (ResetPassword), from App's links. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * As a JUnit class rule, this Portal is set up once before the first test and shared by every
     * test in the class.
     */
    @ClassRule
    public static Portal portal = new Portal();
    private SharedPreferences spApp;

    @Before
    public void setUp() throws Exception {
        // The preferences are taken after Host.start, so they belong to the application that the
        // screens under test use.
        spApp = Host.start().getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE);
    }

    /**
     * Sets the text directly, as typing would, without focus or key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Each step's section appears only after its request answers, so the test waits for it to
     * become visible.
     */
    private static void waitShown(Activity activity, int id) throws InterruptedException {
        Host.waitFor(() -> activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aKnownParentSetsUpAnAccountThatLogsIn() throws Exception {
        App app = Robolectric.buildActivity(App.class).setup().get();
        // Host.tap finds the link by its text. The Account screen is then built from the intent
        // that App recorded, since Robolectric only records started activities and doesn't start
        // them.
        Host.tap(app, "Setup Account");
        Account account = Robolectric.buildActivity(Account.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((Spinner) account.findViewById(R.id.spnrAccountType)).setSelection(1); // Mother
        type(account, R.id.etCnicNo, "3520298765432");
        type(account, R.id.etMobileNo, "03331234567");
        type(account, R.id.etVoucherNo, "1045001");
        click(account, R.id.btnGenerate);
        waitShown(account, R.id.llVerify);

        // The correct PIN is the one the portal issued for this mobile number.
        type(account, R.id.etPinCode, portal.pin("03331234567"));
        click(account, R.id.btnVerify);
        waitShown(account, R.id.llAccount);
        // After verification, the username field holds the mobile number.
        assertEquals("03331234567", ((EditText) account.findViewById(R.id.etUsername)).getText().toString());

        type(account, R.id.etPassword, "mother1");
        type(account, R.id.etConfirmPassword, "mother1");
        click(account, R.id.btnAccount);
        // A created account finishes the screen with a toast and stores the username.
        Host.waitFor(account::isFinishing);
        assertEquals("Your Account has been Created successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("03331234567", spApp.getString("Username", ""));

        // A successful login shows as Home being the next activity App starts, and the account
        // type is stored as "Mother" to match the spinner choice.
        App login = Host.login("03331234567", "mother1");
        assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Mother", spApp.getString("Type", ""));
    }

    @Test
    public void aWrongPinShowsTheServersMessage() throws Exception {
        Account account = Robolectric.buildActivity(Account.class).setup().get();
        ((Spinner) account.findViewById(R.id.spnrAccountType)).setSelection(0); // Father
        type(account, R.id.etCnicNo, "3520176543218");
        type(account, R.id.etMobileNo, "03451234567");
        type(account, R.id.etVoucherNo, "2078021");
        click(account, R.id.btnGenerate);
        waitShown(account, R.id.llVerify);

        String pin = portal.pin("03451234567");
        // Picks six digits that differ from the real PIN: "222222" only when the real PIN is
        // "111111", so the guess is always wrong.
        type(account, R.id.etPinCode, pin.equals("111111") ? "222222" : "111111");
        click(account, R.id.btnVerify);
        // The verify button is enabled again once the request has answered.
        Host.waitFor(() -> account.findViewById(R.id.btnVerify).isEnabled());

        assertTrue(Host.snackbars(account).contains("Invalid PIN Code, please check the text message and try again"));
        assertEquals(View.GONE, account.findViewById(R.id.llAccount).getVisibility());
    }

    @Test
    public void fieldChecksRefuseBeforeAnyRequest() {
        Account account = Robolectric.buildActivity(Account.class).setup().get();
        // Each field refuses in turn, checked before any request. The accepted values used here
        // have 13, 11 and 7 digits, while the refused ones have 12, 10 and 5.
        type(account, R.id.etCnicNo, "352029876543"); // 12 digits
        click(account, R.id.btnGenerate);
        assertEquals("Please enter your valid CNIC Number", ((TextInputLayout) account.findViewById(R.id.tilCnicNo)).getError());

        type(account, R.id.etCnicNo, "3520298765432");
        type(account, R.id.etMobileNo, "3331234567");
        click(account, R.id.btnGenerate);
        assertEquals("Please enter your valid Mobile Number", ((TextInputLayout) account.findViewById(R.id.tilMobileNo)).getError());

        type(account, R.id.etMobileNo, "03331234567");
        type(account, R.id.etVoucherNo, "10450");
        click(account, R.id.btnGenerate);
        assertEquals("Please enter a valid Fee Voucher No (any)", ((TextInputLayout) account.findViewById(R.id.tilVoucherNo)).getError());
        // The button stays enabled and the verify section stays hidden, which shows that no
        // request started.
        assertTrue(account.findViewById(R.id.btnGenerate).isEnabled());
        assertEquals(View.GONE, account.findViewById(R.id.llVerify).getVisibility());
    }

    @Test
    public void aSixthPinRequestOfTheDayIsRefused() throws Exception {
        // This is the key the screen counts today's PIN requests under: the date in this pattern,
        // a dash and the mobile number.
        String sToday = new SimpleDateFormat("dd-MM-yyyyy").format(new Date()) + "-03331234567";
        // A stored count of 4 lets one more request through, which raises it to 5; the request
        // after that is refused.
        spApp.edit().putInt(sToday, 4).commit();
        Account account = Robolectric.buildActivity(Account.class).setup().get();
        ((Spinner) account.findViewById(R.id.spnrAccountType)).setSelection(1);
        type(account, R.id.etCnicNo, "3520298765432");
        type(account, R.id.etMobileNo, "03331234567");
        type(account, R.id.etVoucherNo, "1045999"); // no such voucher: the request is refused, but counted
        click(account, R.id.btnGenerate);
        Host.waitFor(() -> account.findViewById(R.id.btnGenerate).isEnabled());
        assertEquals(5, spApp.getInt(sToday, 0));

        // The second request is refused on the spot with a snackbar, and the count stays at 5.
        click(account, R.id.btnGenerate);
        assertTrue(Host.snackbars(account).contains("You cannot re-try more, please contact school office or try again after 24 Hours."));
        assertEquals(5, spApp.getInt(sToday, 0));
    }

    /**
     * This follows the same steps as Account but has no voucher field and ends in a password
     * section.
     */
    @Test
    public void aResetPasswordLogsInAndTheOldOneNoLonger() throws Exception {
        App app = Robolectric.buildActivity(App.class).setup().get();
        Host.tap(app, "Forgot Password");
        ResetPassword reset = Robolectric.buildActivity(ResetPassword.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((Spinner) reset.findViewById(R.id.spnrAccountType)).setSelection(1); // Mother
        type(reset, R.id.etCnicNo, "3520187654329");
        type(reset, R.id.etMobileNo, "03214567890");
        click(reset, R.id.btnGenerate);
        waitShown(reset, R.id.llVerify);

        type(reset, R.id.etPinCode, portal.pin("03214567890"));
        click(reset, R.id.btnVerify);
        waitShown(reset, R.id.llPassword);

        type(reset, R.id.etPassword, "changed2");
        type(reset, R.id.etConfirmPassword, "changed2");
        click(reset, R.id.btnPassword);
        Host.waitFor(reset::isFinishing);
        assertEquals("Your Account Password has been Reset successfully", ShadowToast.getTextOfLatestToast());

        // A failed login starts no activity, so the old password's attempt leaves nothing to
        // start, while the new password leads to Home.
        assertNull(shadowOf(Host.login("03214567890", "secret2")).getNextStartedActivity());
        assertEquals(Home.class.getName(), shadowOf(Host.login("03214567890", "changed2")).getNextStartedActivity().getComponent().getClassName());
    }
}
