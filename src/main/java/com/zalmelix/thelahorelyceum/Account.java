/*
 * Registers a parent account in three server round-trips started by button handlers. generatePin
 * sends the CNIC, mobile and voucher numbers to get a PIN, verifyPin posts the entered PIN back,
 * and setupAccount posts the chosen password. Each handler validates input on the UI thread and
 * then starts an AsyncTask. The task shows a progress box, posts form fields through API.POST in
 * the background, and on the result switches between the llSetup, llVerify and llAccount panels.
 * Identity fields, the server code and iStep are shared across the tasks, so the steps must run in
 * that order. A per-day counter in the "AppInfo" preferences limits PIN requests per mobile
 * number.
 */
package com.zalmelix.thelahorelyceum;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Account extends Activity {
    /**
     * Anchor for the snackbars shown by the three tasks; the click handlers anchor theirs on
     * svContents instead.
     */
    private CoordinatorLayout clContent;
    /**
     * Current panel: 2 is the setup form, 3 the PIN form and 4 the password form. onBackPressed
     * reads it to decide whether back returns to the setup form.
     */
    protected int iStep = 2;
    protected String sType = "";
    /**
     * sType, sCnicNo and sMobileNo are filled in GeneratePin.doInBackground and reused by
     * VerifyPin and SetupAccount, so the later requests describe the same person.
     */
    protected String sCnicNo = "";
    protected String sMobileNo = "";
    /**
     * Code returned by the generate-pin response and sent back unchanged with the verify request.
     */
    protected String sCode = "";
    /**
     * Filled asynchronously by the Firebase callback in onCreate. A PIN request made before that
     * callback runs sends the initial empty string.
     */
    private String sTokenId = "";

    @Override
    public void onCreate(Bundle savedIS) {
        super.onCreate(savedIS);
        // Firebase must be initialised before FirebaseInstanceId.getInstance() below is used.
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.account);

        // Each of the three steps posts to the server, so the screen is closed with a toast when
        // there is no connection at launch.
        if (Common.isOffline(this)) {
            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();
            this.finish();
        }

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener( new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        sTokenId = instanceIdResult.getToken();
                    }
                });

        // Keeps the keyboard closed when the form first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The chosen label becomes the Type field sent with every request and stored on successful
        // setup.
        String[] arrTypes = {"Father", "Mother"};
        ArrayAdapter<String> objList = new ArrayAdapter<>(this, R.layout.spinner_home, arrTypes);
        objList.setDropDownViewResource(R.layout.spinner_item_home);
        ((Spinner) findViewById(R.id.spnrAccountType)).setAdapter(objList);

        this.clContent = findViewById(R.id.clContent);
    }

    @Override
    public void onBackPressed() {
        // From the PIN panel, back returns to the setup form, clears the PIN field and its error,
        // and re-enables Generate, which GeneratePin disabled. From any other step the screen
        // simply closes.
        if (iStep == 3) {
            (findViewById(R.id.llSetup)).setVisibility(View.VISIBLE);
            (findViewById(R.id.llVerify)).setVisibility(View.GONE);
            ((TextInputLayout)findViewById(R.id.tilPinCode)).setErrorEnabled(false);
            ((TextInputLayout)findViewById(R.id.tilPinCode)).setError("");
            ((TextView)findViewById(R.id.etPinCode)).setText("");
            findViewById(R.id.btnGenerate).setEnabled(true);
            iStep = 2;
        } else {
            super.onBackPressed();
        }
    }

    public void generatePin(View v) {
        Spinner spnrType = findViewById(R.id.spnrAccountType);
        TextInputLayout tilCnic = findViewById(R.id.tilCnicNo);
        EditText etCnicNo = findViewById(R.id.etCnicNo);
        TextInputLayout tilMobile = findViewById(R.id.tilMobileNo);
        EditText etMobileNo = findViewById(R.id.etMobileNo);
        TextInputLayout tilFeeVoucher = findViewById(R.id.tilVoucherNo);
        EditText etVoucherNo = findViewById(R.id.etVoucherNo);

        // This local shadows the sType field; the field is assigned later, in
        // GeneratePin.doInBackground.
        final String sType = spnrType.getSelectedItem().toString();
        String sCnicNo = etCnicNo.getText().toString().trim();
        String sMobileNo = etMobileNo.getText().toString().trim();
        String sVoucherNo = etVoucherNo.getText().toString().trim();

        // Checks run in order and only the first failing field shows an error, while errors on
        // earlier fields are cleared. Only lengths are checked here, so any 13 or more characters
        // pass the CNIC rule.
        if (sCnicNo.length() < 13) {
            tilCnic.setErrorEnabled(true);
            tilCnic.setError("Please enter your valid CNIC Number");
            etCnicNo.requestFocus();
        } else if (sMobileNo.length() < 11 || !sMobileNo.startsWith("03")) {
            tilCnic.setErrorEnabled(false);
            tilCnic.setError("");
            tilMobile.setErrorEnabled(true);
            tilMobile.setError("Please enter your valid Mobile Number");
            etMobileNo.requestFocus();
        } else if (sVoucherNo.length() < 6) {
            tilCnic.setErrorEnabled(false);
            tilCnic.setError("");
            tilMobile.setErrorEnabled(false);
            tilMobile.setError("");
            tilFeeVoucher.setErrorEnabled(true);
            tilFeeVoucher.setError("Please enter a valid Fee Voucher No (any)");
            etVoucherNo.requestFocus();
        } else {
            tilCnic.setErrorEnabled(false);
            tilCnic.setError("");
            tilMobile.setErrorEnabled(false);
            tilMobile.setError("");
            tilFeeVoucher.setErrorEnabled(false);
            tilFeeVoucher.setError("");
            ((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);
            if (Common.isOffline(this)) {
                Snackbar objSnack = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
                objSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView)objSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                objSnack.show();
            } else {
                // The date text is built with the same pattern as in GeneratePin.doInBackground,
                // so both read and write the same key, date plus "-" plus mobile number. A new day
                // formats to a new key, so the count starts again from 0.
                final SimpleDateFormat objFrmt = new SimpleDateFormat("dd-MM-yyyyy");
                String sDate = objFrmt.format(new Date());
                SharedPreferences objAppInfo = getSharedPreferences("AppInfo", MODE_PRIVATE);

                // At most 5 PIN requests per mobile number per day
                int iCount = objAppInfo.getInt(sDate + "-" + sMobileNo, 0);
                // Values 0 to 4 let a request through, allowing five per number per day. The
                // counter is raised in GeneratePin before the post, so rejected or failed requests
                // also count, and the sixth attempt gets this indefinite snackbar.
                if (iCount >= 5) {
                    Snackbar objSnack = Snackbar.make(findViewById(R.id.svContents), "You cannot re-try more, please contact school office or try again after 24 Hours.", Snackbar.LENGTH_INDEFINITE);
                    objSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView)objSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnack.show();
                } else {
                    // Argument order Type, CNIC, mobile, voucher matches the sInfo[0..3] indices
                    // read in GeneratePin.doInBackground.
                    new GeneratePin(this).execute(sType, sCnicNo, sMobileNo, sVoucherNo);
                }
            }
        }
    }

    public void verifyPin(View v) {
        TextInputLayout tilPinCode = findViewById(R.id.tilPinCode);
        EditText etPinCode = findViewById(R.id.etPinCode);

        String sPinCode = etPinCode.getText().toString().trim();

        // Only length is checked locally; whether the PIN is right is decided by the server in
        // VerifyPin.
        if (sPinCode.length() < 6) {
            tilPinCode.setErrorEnabled(true);
            tilPinCode.setError("Please enter the correct PIN Code");
            etPinCode.requestFocus();
        } else {
            tilPinCode.setErrorEnabled(false);
            tilPinCode.setError("");
            ((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);
            if (Common.isOffline(this)) {
                Snackbar objSnack = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
                objSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView)objSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                objSnack.show();
            } else {
                new VerifyPin(this).execute(sPinCode);
            }
        }
    }

    public void setupAccount(View v) {
        TextInputLayout tilPassword = findViewById(R.id.tilPassword);
        EditText etPassword = findViewById(R.id.etPassword);
        TextInputLayout tilConfirm = findViewById(R.id.tilConfirmPassword);
        EditText etConfirm = findViewById(R.id.etConfirmPassword);

        String sPassword = etPassword.getText().toString().trim();
        String sConfirm = etConfirm.getText().toString().trim();

        // Both values are trimmed before checking, so surrounding spaces neither count toward the
        // 5-character minimum nor cause a mismatch.
        if (sPassword.length() < 5) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("The Password length should be minimum 5 characters");
            etPassword.requestFocus();
        } else {
            tilPassword.setErrorEnabled(false);
            tilPassword.setError("");

            // The confirmation must itself be at least 5 characters and equal the password
            // exactly, case included.
            if (sConfirm.length() < 5 || !sPassword.equals(sConfirm)) {
                tilConfirm.setErrorEnabled(true);
                tilConfirm.setError("Invalid Password, please re-type your password to confirm");
                etConfirm.requestFocus();
            } else {
                tilConfirm.setErrorEnabled(false);
                tilConfirm.setError("");

                ((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);
                if (Common.isOffline(this)) {
                    Snackbar objSnack = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
                    objSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView)objSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnack.show();
                } else {
                    new SetupAccount(this).execute(sPassword);
                }
            }
        }
    }

    /**
     * Posts the identity and voucher numbers to request a PIN and, on success, moves the screen to
     * the PIN panel.
     */
    private class GeneratePin extends AsyncTask<String, Void, String> {
        private final ProgressBox pbWorking;

        public GeneratePin(Context context) {
            // The progress box is created in the constructor, which runs on the UI thread inside
            // generatePin.
            pbWorking = ProgressBox.setup(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disabling Generate prevents a second request while this one runs. It is re-enabled
            // on failure, or by onBackPressed after moving to step 3.
            pbWorking.show();
            (findViewById(R.id.btnGenerate)).setEnabled(false);
        }

        @Override
        protected String doInBackground(String... sInfo) {

            final SimpleDateFormat objFrmt = new SimpleDateFormat("dd-MM-yyyyy");
            String sDate = objFrmt.format(new Date());
            SharedPreferences objAppInfo = getSharedPreferences("AppInfo", MODE_PRIVATE);
            SharedPreferences.Editor objEditor = objAppInfo.edit();

            // The daily counter is raised and committed synchronously before the post, so the
            // check in generatePin sees it on the next tap even if this request fails.
            int iCount = objAppInfo.getInt(sDate + "-" + sInfo[2], 0);
            iCount++;
            objEditor.putInt(sDate + "-" + sInfo[2], iCount);
            objEditor.commit();

            ContentValues objPrms = new ContentValues();
            objPrms.put("Type", sInfo[0]);
            objPrms.put("CnicNo", sInfo[1]);
            objPrms.put("MobileNo", sInfo[2]);
            objPrms.put("VoucherNo", sInfo[3]);
            objPrms.put("TokenId", sTokenId);

            // The identity is kept in the activity fields for the verify and setup requests.
            sType = sInfo[0];
            sCnicNo = sInfo[1];
            sMobileNo = sInfo[2];

            // The raw response text goes to onPostExecute, which parses it as JSON.
            return API.POST("generate-pin-code.php", objPrms);
        }

        @Override
        protected void onPostExecute(String sResult) {
            try {
                // The response is expected to carry Status, plus Code on OK or Message otherwise.
                // Text that is not JSON, or lacks one of these keys, lands in the catch block.
                final JSONObject objData = new JSONObject(sResult);
                if (objData.getString("Status").equalsIgnoreCase("OK")) {
                    // Saved for VerifyPin, which must echo it with the PIN.
                    sCode = objData.getString("Code");
                    (findViewById(R.id.llSetup)).setVisibility(View.GONE);
                    (findViewById(R.id.llVerify)).setVisibility(View.VISIBLE);

                    // Generate stays disabled on the PIN panel; going back to the setup form
                    // re-enables it.
                    iStep = 3;
                } else {
                    Snackbar objSnack = Snackbar.make(clContent, objData.getString("Message"), Snackbar.LENGTH_LONG);
                    objSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) objSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnack.show();

                    (findViewById(R.id.btnGenerate)).setEnabled(true);
                    (findViewById(R.id.etCnicNo)).requestFocus();
                }
            } catch (JSONException e) {
                (findViewById(R.id.btnGenerate)).setEnabled(true);
                Snackbar objSnack = Snackbar.make(clContent, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                objSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView)objSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                objSnack.show();
            }

            // Runs after both the success and error paths, so the progress box is closed in every
            // case that reaches here.
            pbWorking.dismiss();
        }
    }

    /**
     * Sends the entered PIN, together with the identity and code saved by GeneratePin, and on
     * success opens the password panel.
     */
    private class VerifyPin extends AsyncTask<String, Void, String> {
        private final ProgressBox pbWorking;

        public VerifyPin(Context context) {
            pbWorking = ProgressBox.setup(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Verify stays disabled until a failure re-enables it; on success the panel is hidden
            // instead.
            pbWorking.show();
            (findViewById(R.id.btnVerify)).setEnabled(false);
        }

        @Override
        protected String doInBackground(String... sPinCode) {

            SharedPreferences objAppInfo = getSharedPreferences("AppInfo", MODE_PRIVATE);
            SharedPreferences.Editor objEditor = objAppInfo.edit();
            // Blanks the stored notification title and message in AppInfo before the verify
            // request is sent.
            objEditor.putString("NotificationTitle", "");
            objEditor.putString("NotificationMessage", "");
            objEditor.commit();

            ContentValues objPrms = new ContentValues();
            // MobileNo, CnicNo, Type and Code come from the earlier GeneratePin run, so this
            // request depends on that step having succeeded.
            objPrms.put("PinCode", sPinCode[0]);
            objPrms.put("MobileNo", sMobileNo);
            objPrms.put("CnicNo", sCnicNo);
            objPrms.put("Type", sType);
            objPrms.put("Code", sCode);

            return API.POST("verify-pin-code.php", objPrms);
        }

        @Override
        protected void onPostExecute(String sResult) {
            try {
                final JSONObject objData = new JSONObject(sResult);
                // Same response shape as GeneratePin: Status, with Message shown on anything other
                // than OK.
                if (objData.getString("Status").equalsIgnoreCase("OK")) {

                    (findViewById(R.id.llSetup)).setVisibility(View.GONE);
                    (findViewById(R.id.llVerify)).setVisibility(View.GONE);
                    (findViewById(R.id.llAccount)).setVisibility(View.VISIBLE);
                    ((EditText) findViewById(R.id.etUsername)).setText(sMobileNo);

                    // Step 4 is not handled in onBackPressed, so back from the password panel
                    // closes the screen.
                    iStep = 4;
                } else {
                    Snackbar objSnack = Snackbar.make(clContent, objData.getString("Message"), Snackbar.LENGTH_LONG);
                    objSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) objSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnack.show();

                    (findViewById(R.id.btnVerify)).setEnabled(true);
                    (findViewById(R.id.etPinCode)).requestFocus();
                }
            } catch (JSONException e) {
                (findViewById(R.id.btnVerify)).setEnabled(true);
                Snackbar objSnack = Snackbar.make(clContent, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                objSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView)objSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                objSnack.show();
            }

            // Closes the progress box after either outcome.
            pbWorking.dismiss();
        }
    }

    /**
     * Posts the password with the verified identity and, on success, records the account locally
     * and closes the screen.
     */
    private class SetupAccount extends AsyncTask<String, Void, String> {
        private final ProgressBox pbWorking;

        public SetupAccount(Context context) {
            pbWorking = ProgressBox.setup(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pbWorking.show();
            (findViewById(R.id.btnAccount)).setEnabled(false);
        }

        @Override
        protected String doInBackground(String... sPassword) {

            ContentValues objPrms = new ContentValues();
            // Identity fields are the ones set by GeneratePin and confirmed by VerifyPin.
            objPrms.put("Type", sType);
            objPrms.put("CnicNo", sCnicNo);
            objPrms.put("MobileNo", sMobileNo);
            objPrms.put("Password", sPassword[0]);

            return API.POST("setup-account.php", objPrms);
        }

        @Override
        protected void onPostExecute(String sResult) {
            try {
                final JSONObject objData = new JSONObject(sResult);
                // Only an OK status saves anything locally; other statuses show the server Message
                // and allow another try.
                if (objData.getString("Status").equalsIgnoreCase("OK")) {
                    SharedPreferences objAppInfo = getSharedPreferences("AppInfo", MODE_PRIVATE);
                    SharedPreferences.Editor objEditor = objAppInfo.edit();
                    // Type and Username are committed to AppInfo and copied to the static App
                    // fields, so other code reading either source sees the new account.
                    objEditor.putString("Type", sType);
                    objEditor.putString("Username", sMobileNo);
                    objEditor.commit();

                    App.sType = sType;
                    App.sUsername = sMobileNo;

                    // The toast uses the base context, and is raised right after finish() is
                    // called.
                    Account.this.finish();
                    Toast.makeText(getBaseContext(), "Your Account has been Created successfully", Toast.LENGTH_LONG).show();
                } else {
                    Snackbar objSnack = Snackbar.make(clContent, objData.getString("Message"), Snackbar.LENGTH_LONG);
                    objSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) objSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnack.show();

                    (findViewById(R.id.btnAccount)).setEnabled(true);
                    (findViewById(R.id.etPassword)).requestFocus();
                }
            } catch (JSONException e) {
                (findViewById(R.id.btnAccount)).setEnabled(true);
                // Parse errors re-enable the button so the user can submit again.
                Snackbar objSnack = Snackbar.make(clContent, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                objSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView)objSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                objSnack.show();
            }

            // Closes the progress box for both the success and error paths.
            pbWorking.dismiss();
        }
    }
}
