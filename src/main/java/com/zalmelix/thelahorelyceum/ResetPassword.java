/*
 * Walks a user through resetting an account password on three panels of one layout: an account
 * form (type, CNIC, mobile) that requests a PIN, a PIN entry panel, and a new-password panel. Each
 * button handler validates its inputs, checks connectivity, then starts an AsyncTask that posts to
 * a server script through API.POST and, on an OK status, hides the current panel, shows the next
 * one and advances iStep. The PIN request stores sType, sMobileNo and sCode in fields, and the
 * later requests read them back, so the steps must run in that order. The Firebase instance token
 * is fetched asynchronously and sent with the PIN request.
 */
package com.zalmelix.thelahorelyceum;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

public class ResetPassword extends Activity {
    /**
     * Current panel: 2 is the account form, 3 is PIN entry, 4 is the new password; onBackPressed
     * reads it and the tasks set it on success.
     */
    protected int iStep = 2;
    /**
     * Account type as chosen in the spinner ("Father" or "Mother"), recorded by GeneratePin and
     * posted by the verify and reset requests.
     */
    protected String sType = "";
    protected String sCnicNo = "";
    protected String sMobileNo = "";
    /**
     * Value the server returns as "Code" after a PIN request; VerifyPin posts it back together
     * with the PIN the user typed.
     */
    protected String sCode = "";
    private CoordinatorLayout clContent;
    /**
     * Stays empty until the token callback in onCreate fires, so a PIN request sent before then
     * posts an empty TokenId.
     */
    private String sTokenId = "";

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseApp.initializeApp(this);

        setContentView(R.layout.reset_password);

        // finish() only schedules the close, so the rest of onCreate still runs and the layout is
        // still set up.
        if (Common.isOffline(this)) {
            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();
            finish();
        }

        // The callback runs later on success and writes the token into sTokenId; nothing waits for
        // it.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                sTokenId = instanceIdResult.getToken();
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The chosen entry's text is posted as the "Type" field, so these strings must match what
        // the server expects.
        String[] spinnerArray = new String[2];
        spinnerArray[0] = "Father";
        spinnerArray[1] = "Mother";

        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, R.layout.spinner_home, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item_home);

        Spinner spinner = findViewById(R.id.spnrAccountType);
        spinner.setAdapter(spinnerArrayAdapter);

        clContent = findViewById(R.id.clContent);
    }

    @Override
    public void onBackPressed () {
        // Only the PIN panel steps back: it shows the account form again, clears the PIN text and
        // its error, and re-enables Generate, which GeneratePin left disabled on success. From
        // step 2 or step 4 the default back closes the activity.
        if (iStep == 3) {
            LinearLayout llAccount = findViewById(R.id.llAccount);
            llAccount.setVisibility(LinearLayout.VISIBLE);

            LinearLayout llVerify = findViewById(R.id.llVerify);
            llVerify.setVisibility(LinearLayout.GONE);

            TextInputLayout tilPinCode = findViewById(R.id.tilPinCode);
            tilPinCode.setErrorEnabled(false);
            tilPinCode.setError("");

            TextView etPinCode = findViewById(R.id.etPinCode);
            etPinCode.setText("");

            Button btnGenerate = findViewById(R.id.btnGenerate);
            btnGenerate.setEnabled(true);

            iStep = 2;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Click handler for the account form: checks CNIC and mobile, then the connection, then
     * today's attempt count for that mobile number, and only then starts GeneratePin.
     */
    public void generatePin (View v) {
        Spinner spnrAccountType = findViewById(R.id.spnrAccountType);

        TextInputLayout tilCnicNo = findViewById(R.id.tilCnicNo);
        EditText etCnicNo = findViewById(R.id.etCnicNo);

        TextInputLayout tilMobileNo = findViewById(R.id.tilMobileNo);
        EditText etMobileNo = findViewById(R.id.etMobileNo);

        // These locals shadow the fields of the same names; the fields are set later, inside
        // GeneratePin.
        String sAccountType = spnrAccountType.getSelectedItem().toString();
        String sCnicNo = etCnicNo.getText().toString().trim();
        String sMobileNo = etMobileNo.getText().toString().trim();

        // Only length is checked after trimming, so any 13 or more characters pass.
        if (sCnicNo.length() < 13) {
            tilCnicNo.setErrorEnabled(true);
            tilCnicNo.setError("Please enter your valid CNIC Number");
            etCnicNo.requestFocus();
            return;
        }
        tilCnicNo.setErrorEnabled(false);
        tilCnicNo.setError("");

        // Needs at least 11 characters starting with "03": "03001234567" passes, while
        // "3001234567" fails on both tests.
        if ((sMobileNo.length() < 11) || (! sMobileNo.startsWith("03"))) {
            tilMobileNo.setErrorEnabled(true);
            tilMobileNo.setError("Please enter your valid Mobile Number");
            etMobileNo.requestFocus();
            return;
        }
        tilMobileNo.setErrorEnabled(false);
        tilMobileNo.setError("");

        // Hides the keyboard before a snackbar or the progress box appears.
        InputMethodManager vInputManager = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        vInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        if (Common.isOffline(this)) {
            ScrollView svContents = findViewById(R.id.svContents);
            Snackbar sbMessage = Snackbar.make(svContents, "Please connect to Internet first", Snackbar.LENGTH_LONG);
            sbMessage.getView().setBackgroundColor(Color.parseColor("#cc0000"));

            TextView tvText = sbMessage.getView().findViewById(R.id.snackbar_text);
            tvText.setTextColor(Color.parseColor("#ffffff"));

            sbMessage.show();
            return;
        }

        // Limit PIN requests per mobile number per day
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyyy");
        // The counter key joins today's formatted date and the mobile number, so each number gets
        // a fresh count each day.
        String sDate = sdf.format(new Date());
        SharedPreferences sp = getSharedPreferences("AppInfo", MODE_PRIVATE);
        // GeneratePin increments this counter before it sends the request, so failed requests
        // count too: after the fifth request of the day the stored value is 5, and every later tap
        // stops here. The indefinite snackbar stays until it is dismissed.
        if (sp.getInt(sDate + "-" + sMobileNo, 0) >= 5) {
            ScrollView svContents = findViewById(R.id.svContents);
            Snackbar sbMessage = Snackbar.make(svContents, "You cannot re-try more, please contact school office.", Snackbar.LENGTH_INDEFINITE);
            sbMessage.getView().setBackgroundColor(getResources().getColor(R.color.colorAccent));

            TextView tvText = sbMessage.getView().findViewById(R.id.snackbar_text);
            tvText.setTextColor(Color.parseColor("#ffffff"));

            sbMessage.show();
            return;
        }

        // The arguments reach doInBackground as strings[0], strings[1] and strings[2], in this
        // order.
        new GeneratePin(this).execute(sAccountType, sCnicNo, sMobileNo);
    }

    /**
     * Click handler for the PIN panel: needs at least six characters and a connection, then starts
     * VerifyPin.
     */
    public void verifyPin (View v) {
        TextInputLayout tilPinCode = findViewById(R.id.tilPinCode);
        EditText etPinCode = findViewById(R.id.etPinCode);

        String sPinCode = etPinCode.getText().toString().trim();

        if (sPinCode.length() < 6) {
            tilPinCode.setErrorEnabled(true);
            tilPinCode.setError("Please enter the correct PIN Code");
            etPinCode.requestFocus();
            return;
        }
        tilPinCode.setErrorEnabled(false);
        tilPinCode.setError("");

        InputMethodManager vInputManager = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        vInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        if (Common.isOffline(this)) {
            ScrollView svContents = findViewById(R.id.svContents);
            Snackbar sbMessage = Snackbar.make(svContents, "Please connect to Internet first", Snackbar.LENGTH_LONG);
            sbMessage.getView().setBackgroundColor(Color.parseColor("#cc0000"));

            TextView tvText = sbMessage.getView().findViewById(R.id.snackbar_text);
            tvText.setTextColor(Color.parseColor("#ffffff"));

            sbMessage.show();
            return;
        }

        // Only the typed PIN is passed; the other posted values come from the fields GeneratePin
        // filled.
        new VerifyPin(this).execute(sPinCode);
    }

    /**
     * Click handler for the password panel: needs a password of at least five characters and an
     * identical confirmation before starting SetupPassword.
     */
    public void setupPassword (View v) {
        TextInputLayout tilPassword = findViewById(R.id.tilPassword);
        EditText etPassword = findViewById(R.id.etPassword);

        TextInputLayout tilConfirmPassword = findViewById(R.id.tilConfirmPassword);
        EditText etConfirmPassword = findViewById(R.id.etConfirmPassword);

        String sPassword = etPassword.getText().toString().trim();
        String sConfirmPassword = etConfirmPassword.getText().toString().trim();

        if (sPassword.length() < 5) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("The Password length should be minimum 5 characters");
            etPassword.requestFocus();
            return;
        }
        tilPassword.setErrorEnabled(false);
        tilPassword.setError("");

        // The confirmation must equal the trimmed password; the length test alone rejects an empty
        // confirmation before the comparison.
        if ((sConfirmPassword.length() < 5) || (! sPassword.equals(sConfirmPassword))) {
            tilConfirmPassword.setErrorEnabled(true);
            tilConfirmPassword.setError("Invalid Password, please re-type your password to confirm");
            etConfirmPassword.requestFocus();
            return;
        }
        tilConfirmPassword.setErrorEnabled(false);
        tilConfirmPassword.setError("");

        InputMethodManager vInputManager = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        vInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        if (Common.isOffline(this)) {
            // When offline this handler shows both a toast and a snackbar with the same text.
            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();

            ScrollView svContents = findViewById(R.id.svContents);
            Snackbar sbMessage = Snackbar.make(svContents, "Please connect to Internet first", Snackbar.LENGTH_LONG);
            sbMessage.getView().setBackgroundColor(Color.parseColor("#cc0000"));

            TextView tvText = sbMessage.getView().findViewById(R.id.snackbar_text);
            tvText.setTextColor(Color.parseColor("#ffffff"));

            sbMessage.show();
            return;
        }

        new SetupPassword(this).execute(sPassword);
    }

    /**
     * Requests a PIN: bumps today's attempt counter, posts type, CNIC, mobile and token, then on
     * OK switches to the PIN panel.
     */
    private class GeneratePin extends AsyncTask<String,Void,String> {
        /**
         * Progress dialog shown in onPreExecute and dismissed at the end of onPostExecute.
         */
        private final ProgressBox pbWorking;

        public GeneratePin(Context context) {
            pbWorking = ProgressBox.setup(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pbWorking.show();

            // Disabled so the request cannot be sent twice; it is re-enabled on failure, or by
            // onBackPressed after success.
            Button btnGenerate = findViewById(R.id.btnGenerate);
            btnGenerate.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyyy");
            String sDate = sdf.format(new Date());

            SharedPreferences sp = getSharedPreferences("AppInfo", MODE_PRIVATE);
            Editor edit_app_info = sp.edit();
            // Reads the same date-and-mobile key that generatePin checked, e.g. 2 becomes 3;
            // commit() writes synchronously on this background thread.
            int iTry = sp.getInt(sDate + "-" + strings[2], 0);
            edit_app_info.putInt(sDate + "-" + strings[2], iTry + 1);
            edit_app_info.commit();

            ContentValues cvPost = new ContentValues();
            cvPost.put("Type", strings[0]);
            cvPost.put("CnicNo", strings[1]);
            cvPost.put("MobileNo", strings[2]);
            cvPost.put("TokenId", sTokenId);

            // Saved so VerifyPin and SetupPassword post the same type and mobile number as this
            // request.
            sType = strings[0];
            sCnicNo = strings[1];
            sMobileNo = strings[2];

            return API.POST("generate-account-pin-code.php", cvPost);
        }

        @Override
        protected void onPostExecute(String sResponse) {
            try {
                JSONObject joResult = new JSONObject(sResponse);

                // Status is compared ignoring case; any other value is shown to the user through
                // the server's "Message".
                if (joResult.getString("Status").equalsIgnoreCase("OK")) {
                    // Kept for VerifyPin, which posts it back with the PIN.
                    sCode = joResult.getString("Code");

                    LinearLayout llAccount = findViewById(R.id.llAccount);
                    llAccount.setVisibility(LinearLayout.GONE);

                    LinearLayout llVerify = findViewById(R.id.llVerify);
                    llVerify.setVisibility(LinearLayout.VISIBLE);

                    iStep = 3;
                } else {
                    Snackbar sbMessage = Snackbar.make(clContent, joResult.getString("Message"), Snackbar.LENGTH_LONG);
                    sbMessage.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                    TextView tvText = sbMessage.getView().findViewById(R.id.snackbar_text);
                    tvText.setTextColor(Color.parseColor("#ffffff"));

                    sbMessage.show();

                    Button btnGenerate = findViewById(R.id.btnGenerate);
                    btnGenerate.setEnabled(true);

                    EditText etCnicNo = findViewById(R.id.etCnicNo);
                    etCnicNo.requestFocus();
                }
            } catch (JSONException e) {
                Button btnGenerate = findViewById(R.id.btnGenerate);
                btnGenerate.setEnabled(true);

                Snackbar sbMessage = Snackbar.make(clContent, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                sbMessage.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                TextView tvText = sbMessage.getView().findViewById(R.id.snackbar_text);
                tvText.setTextColor(Color.parseColor("#ffffff"));

                sbMessage.show();
            }

            // Runs after both the OK and error branches and after a JSONException, so the dialog
            // closes on those paths.
            pbWorking.dismiss();
        }
    }

    /**
     * Posts the PIN with the stored mobile, type and code; on OK shows only the password panel.
     */
    private class VerifyPin extends AsyncTask<String,Void,String> {
        private final ProgressBox pbWorking;

        public VerifyPin(Context context) {
            pbWorking = ProgressBox.setup(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pbWorking.show();

            Button btnVerify = findViewById(R.id.btnVerify);
            btnVerify.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            SharedPreferences sp = getSharedPreferences("AppInfo", MODE_PRIVATE);
            Editor edit_app_info = sp.edit();
            // Clears the stored notification title and message before the verify request is
            // posted.
            edit_app_info.putString("NotificationTitle", "");
            edit_app_info.putString("NotificationMessage", "");
            edit_app_info.commit();

            ContentValues cvPost = new ContentValues();
            cvPost.put("PinCode", strings[0]);
            cvPost.put("MobileNo", sMobileNo);
            cvPost.put("Type", sType);
            cvPost.put("Code", sCode);

            return API.POST("verify-account-pin-code.php", cvPost);
        }

        @Override
        protected void onPostExecute(String sResponse) {
            try {
                JSONObject joResult = new JSONObject(sResponse);

                if (joResult.getString("Status").equalsIgnoreCase("OK")) {
                    LinearLayout llAccount = findViewById(R.id.llAccount);
                    llAccount.setVisibility(LinearLayout.GONE);

                    LinearLayout llVerify = findViewById(R.id.llVerify);
                    llVerify.setVisibility(LinearLayout.GONE);

                    LinearLayout llPassword = findViewById(R.id.llPassword);
                    llPassword.setVisibility(LinearLayout.VISIBLE);

                    EditText etUsername = findViewById(R.id.etUsername);
                    // The username field is filled with the mobile number, which SetupPassword
                    // later saves as the username.
                    etUsername.setText(sMobileNo);

                    // At step 4 onBackPressed no longer steps back; back closes the activity.
                    iStep = 4;
                } else {
                    Snackbar sbMessage = Snackbar.make(clContent, joResult.getString("Message"), Snackbar.LENGTH_LONG);
                    sbMessage.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                    TextView tvText = sbMessage.getView().findViewById(R.id.snackbar_text);
                    tvText.setTextColor(Color.parseColor("#ffffff"));

                    sbMessage.show();

                    Button btnVerify = findViewById(R.id.btnVerify);
                    btnVerify.setEnabled(true);

                    EditText etPinCode = findViewById(R.id.etPinCode);
                    etPinCode.requestFocus();
                }
            } catch (JSONException e) {
                Button btnVerify = findViewById(R.id.btnVerify);
                btnVerify.setEnabled(true);

                Snackbar sbMessage = Snackbar.make(clContent, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                sbMessage.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                TextView tvText = sbMessage.getView().findViewById(R.id.snackbar_text);
                tvText.setTextColor(Color.parseColor("#ffffff"));

                sbMessage.show();
            }

            pbWorking.dismiss();
        }
    }

    /**
     * Posts the new password for the stored type and mobile; on OK saves them as the signed-in
     * account and closes the screen.
     */
    private class SetupPassword extends AsyncTask<String,Void,String> {
        private final ProgressBox pbWorking;

        public SetupPassword(Context context) {
            pbWorking = ProgressBox.setup(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pbWorking.show();

            Button btnPassword = findViewById(R.id.btnPassword);
            btnPassword.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            ContentValues cvPost = new ContentValues();
            cvPost.put("Type", sType);
            cvPost.put("MobileNo", sMobileNo);
            cvPost.put("Password", strings[0]);

            return API.POST("reset-password.php", cvPost);
        }

        @Override
        protected void onPostExecute(String sResponse) {
            try {
                JSONObject joResult = new JSONObject(sResponse);

                if (joResult.getString("Status").equalsIgnoreCase("OK")) {
                    // The type and username are written to "AppInfo" and to App's static fields,
                    // so both copies point to the reset account.
                    SharedPreferences sp = getSharedPreferences("AppInfo", MODE_PRIVATE);
                    Editor edit_app_info = sp.edit();
                    edit_app_info.putString("Type", sType);
                    edit_app_info.putString("Username", sMobileNo);
                    edit_app_info.commit();

                    App.sType = sType;
                    App.sUsername = sMobileNo;

                    // The toast uses the base context, so it still shows after finish() closes the
                    // activity.
                    finish();

                    Toast.makeText(getBaseContext(), "Your Account Password has been Reset successfully", Toast.LENGTH_LONG).show();
                } else {
                    Snackbar sbMessage = Snackbar.make(clContent, joResult.getString("Message"), Snackbar.LENGTH_LONG);
                    sbMessage.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                    TextView tvText = sbMessage.getView().findViewById(R.id.snackbar_text);
                    tvText.setTextColor(Color.parseColor("#ffffff"));

                    sbMessage.show();

                    Button btnPassword = findViewById(R.id.btnPassword);
                    btnPassword.setEnabled(true);

                    EditText etPassword = findViewById(R.id.etPassword);
                    etPassword.requestFocus();
                }
            } catch (JSONException e) {
                Button btnPassword = findViewById(R.id.btnPassword);
                btnPassword.setEnabled(true);

                Snackbar sbMessage = Snackbar.make(clContent, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                sbMessage.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                TextView tvText = sbMessage.getView().findViewById(R.id.snackbar_text);
                tvText.setTextColor(Color.parseColor("#ffffff"));

                sbMessage.show();
            }

            pbWorking.dismiss();
        }
    }
}
