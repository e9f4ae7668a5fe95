/*
 * Login screen of the app: it restores any saved session from the "AppInfo" preferences and jumps
 * straight to Home when one exists, otherwise it checks the installed version against the server's
 * and lets the user sign in. Login input is checked locally first, then sent by ValidateLogin on a
 * background thread together with the FCM token that onCreate fetches asynchronously into
 * sTokenId. A successful reply is written to the preferences and to students.json before Home is
 * started with the selected tab. The static session strings are reloaded in onCreate and onResume
 * and overwritten after a successful login.
 */
package com.zalmelix.thelahorelyceum;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends AppCompatActivity {
    public static final String LOG_TAG = "SchoolApp";
    public static final String APP_DIR = "SchoolApp";
    public static final String PLAYSTORE = "https://play.google.com/store/apps/details?id=com.zalmelix.thelahorelyceum";
    public static final String DOMAIN = "https://www.school.example/";
    public static final String APP_SCHOOL = "Portal.example";
    public static final String API_SERVER = "https://api.portal.example/api/parents/";
    public static final String APP_INFO = "AppInfo";
    public static final String ESCHOOL_PK = "https://www.portal.example/";
    public static final String SW3_SOLUTIONS = "https://www.vendor.example/";
    /**
     * Request codes for permission and activity callbacks; they only need to be distinct from each
     * other so a callback can tell which request it is answering.
     */
    protected static final int STORAGE_PERMISSIONS = 9999; // storage permissions
    public static final int PROFILE_REVISION_REQUEST = 7777; // profile revision request
    public static final int PERMISSIONS_DIALOG_BOX = 8888;
    public static final int GALLERY_PHOTO = 5555;
    public static final int CAMERA_PHOTO = 6666;
    /**
     * Session values are kept in static fields so they outlive any one instance of this activity
     * and can be read through the class; an empty string means not logged in.
     */
    public static String sUsername = "";
    public static String sAccountId = "";
    public static String sType = "";
    public static String sBlog = "";
    public static String sEdit = "N";
    public static String sEvents = "";
    /**
     * Counter shared through the class; its increment-and-read is atomic, so callers on different
     * threads can draw distinct values from it.
     */
    protected static AtomicInteger aiNotification = new AtomicInteger(0);
    protected static final String ERROR_MSG = "An ERROR occurred, please re-try";
    protected static final String WORKING_MSG = "Refreshing ...";
    /**
     * 2 × 60 × 1000 = 120000, which is two minutes when read as milliseconds.
     */
    protected static final int CACHE_TIME = 2 * 60 * 1000;
    private SharedPreferences spApp;
    /**
     * Tab index passed on to Home; it is carried through recreation by onSaveInstanceState and
     * through this activity's own intent extra.
     */
    private int iSelectedTab = 0;
    /**
     * Filled in later by the FCM success listener; until that callback runs it stays empty, and a
     * login sent before then carries an empty TokenId.
     */
    private String sTokenId = "";


    //region onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app);

        // Firebase is initialised before Crashlytics is fetched, since getInstance needs an
        // initialised default app.
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);

        // These four flags turn the screen on, keep it on, show the activity above the lock screen
        // and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Selected tab
        if (savedInstanceState != null) {
            // A saved bundle wins over the launch intent, so a tab chosen before rotation is not
            // reset to the intent's value.
            iSelectedTab = savedInstanceState.getInt("Tab", 0);
        } else {
            iSelectedTab = getIntent().getIntExtra("Tab", 0);
        }

        // Read Username, AccountId & Type from Saved Preference
        spApp = getSharedPreferences(APP_INFO, Context.MODE_PRIVATE);
        // Missing keys give "" (or "N" for Edit), which the rest of the class treats as no
        // session.
        sUsername = spApp.getString("Username", "");
        sAccountId = spApp.getString("AccountId", "");
        sType = spApp.getString("Type", "");
        sBlog = spApp.getString("Blog", "");
        sEvents = spApp.getString("Events", "");
        sEdit = spApp.getString("Edit", "N");

        // Keeps the keyboard closed on entry even though the username field may be pre-filled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Only the username is pre-filled; the password is never stored in preferences.
        if (!sUsername.equalsIgnoreCase("")) {
            EditText etUsername = findViewById(R.id.etUsername);
            etUsername.setText(sUsername);
        }

        // Fetch FCM Token ID.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // Runs on the main thread when the token arrives; if the fetch fails nothing is
                // assigned and sTokenId stays empty.
                sTokenId = instanceIdResult.getToken();
            }
        });

        // Request Permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Both permissions are requested together whenever either one is missing; the answer
            // comes back in onRequestPermissionsResult under PERMISSIONS_DIALOG_BOX.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSIONS_DIALOG_BOX);
        }
    }
    //endregion


    //region Save Instance State
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "Tab" key that onCreate reads back.
        outState.putInt("Tab", iSelectedTab);
    }
    //endregion


    //region Request Permissions Result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        // Only PERMISSIONS_DIALOG_BOX is handled; results for any other code are ignored.
        switch (requestCode) {
            case PERMISSIONS_DIALOG_BOX: {
                // If request is cancelled, the result arrays are empty
                if (grantResult.length > 1 && grantResult[0] == PackageManager.PERMISSION_GRANTED && grantResult[1] == PackageManager.PERMISSION_GRANTED) {
                    // The length check guards both index reads: results follow the request order,
                    // storage then camera, and a cancelled dialog gives an empty array that falls
                    // to the else branch. On a grant the activity is finished and started again so
                    // onCreate runs with both permissions.
                    finish();
                    startActivity(new Intent(getApplicationContext(), App.class));
                } else {
                    Toast.makeText(getBaseContext(), "Requested Permissions are required for this App to Operate.", Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
        }
    }
    //endregion


    //region onResume
    @Override
    protected void onResume() {
        super.onResume();

        // Read Username, AccountId & Type from Saved Preference
        sUsername = spApp.getString("Username", "");
        // Re-read on every resume because another activity may have changed the preferences, for
        // example by logging out.
        sAccountId = spApp.getString("AccountId", "");
        sType = spApp.getString("Type", "");
        sBlog = spApp.getString("Blog", "");
        sEvents = spApp.getString("Events", "");
        sEdit = spApp.getString("Edit", "N");

        // A session counts as present only when username, account id and type are all non-empty; a
        // stored username alone just pre-fills the field.
        if (!sUsername.equalsIgnoreCase("") && !sAccountId.equalsIgnoreCase("") && !sType.equalsIgnoreCase("")) {
            Intent i = new Intent(App.this, Home.class);
            i.putExtra("Tab", iSelectedTab);
            startActivity(i);
            finish();
        }

        // Check Notification.
        String sNotificationTitle = spApp.getString("NotificationTitle", "");
        String sNotificationMessage = spApp.getString("NotificationMessage", "");
        // A pending notification is shown only when both title and message were stored; one
        // without the other is left as it is.
        if (!sNotificationTitle.equalsIgnoreCase("") && !sNotificationMessage.equalsIgnoreCase("")) {
            Intent i = new Intent(getApplicationContext(), FcmNotification.class);
            startActivity(i);
        }

        // Check Version Number
        new GetVersion().execute();
    }
    //endregion


    //region Version Number
    private class GetVersion extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress indicator stays visible until onPostExecute hides it, after either the
            // success path or the JSON error.
            findViewById(R.id.pbVersion).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // No parameters are posted; the reply is expected to be JSON carrying Status, Version
            // and Code.
            return API.POST("version.php", null);
        }

        @Override
        protected void onPostExecute(String sResp) {
            try {
                // A non-OK status changes nothing but the progress bar; only a JSON parse or key
                // error turns the label red.
                JSONObject jsonObject = new JSONObject(sResp);
                if (jsonObject.getString("Status").equalsIgnoreCase("OK")) {
                    String sVersion = jsonObject.getString("Version");
                    String sCode = jsonObject.getString("Code");
                    String sMyVersion = "";
                    // Integer.parseInt throws NumberFormatException, which is not a JSONException,
                    // so this catch does not cover a non-numeric Code.
                    int iCode = Integer.parseInt(sCode);
                    int iMyCode = 0;
                    try {
                        sMyVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        // Both values fall back to "" and 0 if the package lookup fails, and a
                        // zero code is treated as an old version below.
                        iMyCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    // Example: server Code 12 with installed versionCode 12 gives 12 >= 12, so the
                    // label shows the server's Version in green; installed code 11 fails the test
                    // and the label shows the installed versionName in red.
                    if (iMyCode > 0 && iCode > 0 && iMyCode >= iCode) { // Version Ok
                        ((TextView) findViewById(R.id.tvVersion)).setText("Version: " + sVersion);
                        ((TextView) findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#006600")); // Green
                    } else { // Old Version
                        ((TextView) findViewById(R.id.tvVersion)).setText("Version: " + sMyVersion);
                        ((TextView) findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000")); // RED
                        // Alpha goes from 1 to 0 over 600 ms and then back, repeating forever, so
                        // the red label fades out and in once every 1.2 seconds.
                        Animation ani = new AlphaAnimation(1, 0);
                        ani.setDuration(600);
                        ani.setInterpolator(new LinearInterpolator());
                        ani.setRepeatMode(Animation.REVERSE);
                        ani.setRepeatCount(Animation.INFINITE);
                        findViewById(R.id.tvVersion).startAnimation(ani);
                    }
                }
            } catch (JSONException e) {
                ((TextView) findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000")); // RED
            }
            findViewById(R.id.pbVersion).setVisibility(View.GONE);
        }
    }
    //endregion


    //region Setup Account
    public void setupAccount(View v) {
        // Start Account Activity
        Intent i = new Intent(getApplicationContext(), Account.class);
        startActivity(i);
    }
    //endregion


    //region Forgot Password
    public void forgotPassword(View v) {
        // Start Forget Password Activity
        Intent i = new Intent(getApplicationContext(), ResetPassword.class);
        startActivity(i);
    }
    //endregion


    //region Login
    public void login(View v) {
        TextInputLayout tilUsername = findViewById(R.id.tilUsername);
        EditText etUsername = findViewById(R.id.etUsername);
        TextInputLayout tilPassword = findViewById(R.id.tilPassword);
        EditText etPassword = findViewById(R.id.etPassword);

        String sUsername = etUsername.getText().toString().trim(); // Remove leading and trailing white spaces
        String sPassword = etPassword.getText().toString().trim(); // Remove leading and trailing white spaces

        // 03 Username Validation
        // 1. Should start with 03
        // 2. Should be minimum 11 characters
        if (sUsername.length() < 11 || !sUsername.startsWith("03")) {
            // Example: "0300123456" has 10 characters and is rejected; "03001234567" has 11 and
            // starts with "03", so it passes. Trimming happens first, so surrounding spaces do not
            // count toward the length.
            tilUsername.setErrorEnabled(true);
            tilUsername.setError("Please enter your correct Username");
            etUsername.requestFocus();
            return;
        } else {
            tilUsername.setErrorEnabled(false);
            tilUsername.setError("");
        }

        // Password less than 5 characters Validation
        if (sPassword.length() < 5) {
            // Example: "abcd" has 4 characters and is rejected; any 5 or more characters pass,
            // since no other rule is checked here.
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("Please enter your correct Password");
            etPassword.requestFocus();
            return;
        } else {
            tilPassword.setErrorEnabled(false);
            tilPassword.setError("");
        }

        // Hide Keyboard.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // The offline check happens before any request is made, so no progress box is shown and
        // the button stays enabled.
        if (Common.isOffline(App.this)) { // No Internet Connection
            Snackbar sb = Snackbar.make(findViewById(R.id.rlLogin), "No internet connection found", Snackbar.LENGTH_LONG);
            sb.getView().setBackgroundColor(Color.parseColor("#cc0000")); // RED
            TextView tv = sb.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.parseColor("#ffffff")); // White
            sb.show();
        } else { // Valid Login
            // Username and password reach doInBackground as params[0] and params[1], in that
            // order.
            new ValidateLogin(App.this).execute(sUsername, sPassword);
        }
    }
    //endregion


    //region Validate Login
    private class ValidateLogin extends AsyncTask<String, Void, String> {
        /**
         * Created in the constructor on the calling thread so that onPreExecute only has to show
         * it.
         */
        private final ProgressBox pbWorking;

        public ValidateLogin(Context ctx) {
            pbWorking = ProgressBox.setup(ctx);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbWorking.show();

            // Disable Button.
            Button btnLogin = findViewById(R.id.btnLogin);
            // The button stays disabled while the request runs so the login cannot be sent twice;
            // both failure paths turn it back on.
            btnLogin.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            // Build API Post Parameters
            ContentValues apiParams = new ContentValues();
            apiParams.put("Username", params[0]);
            apiParams.put("Password", params[1]);
            // Read at send time from the outer activity, so it holds whatever token had arrived by
            // then.
            apiParams.put("TokenId", sTokenId);

            return API.POST("login.php", apiParams);
        }

        @Override
        protected void onPostExecute(String sResp) {
            try {
                // Every field read on the OK path uses getString or getJSONArray, which throw
                // JSONException when a key is missing, sending control to the catch below.
                JSONObject jsonObject = new JSONObject(sResp);
                if (jsonObject.getString("Status").equalsIgnoreCase("OK")) {
                    sUsername = jsonObject.getString("Username");
                    sType = jsonObject.getString("Type");
                    sAccountId = jsonObject.getString("AccountId");
                    sBlog = jsonObject.getString("Blog");
                    sEvents = jsonObject.getString("Events");
                    // Edit is optional in the reply; when absent, the value already loaded from
                    // preferences, "N" by default, is written back unchanged.
                    if (jsonObject.has("Edit")) {
                        sEdit = jsonObject.getString("Edit");
                    }

                    // Write account details to Saved Preference
                    SharedPreferences.Editor editor = spApp.edit();
                    editor.putString("AccountId", sAccountId);
                    editor.putString("Username", sUsername);
                    editor.putString("Type", sType);
                    editor.putString("Blog", sBlog);
                    editor.putString("Events", sEvents);
                    editor.putString("Edit", sEdit);
                    // commit writes synchronously, so the session is on disk before Home starts. A
                    // missing Students array fails only after this point, leaving the session
                    // saved while the catch shows the error.
                    editor.commit();

                    // Save Students.json
                    Common.writeFile(getBaseContext(), "students.json", jsonObject.getJSONArray("Students").toString());

                    // Start Home Activity.
                    Intent i = new Intent(getApplicationContext(), Home.class);
                    i.putExtra("Tab", iSelectedTab);
                    startActivity(i);
                    finish();

                } else { // Failure
                    EditText etUsername = findViewById(R.id.etUsername);
                    etUsername.requestFocus();

                    Button btnLogin = findViewById(R.id.btnLogin);
                    // The server's own Message text is shown on a failed login, with the same red
                    // and white styling as the offline notice.
                    btnLogin.setEnabled(true);
                    Snackbar sb = Snackbar.make(findViewById(R.id.rlLogin), jsonObject.getString("Message"), Snackbar.LENGTH_LONG);
                    sb.getView().setBackgroundColor(Color.parseColor("#cc0000")); // RED
                    TextView tv = sb.getView().findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.parseColor("#ffffff")); // White
                    sb.show();
                }
            } catch (JSONException e) {
                // Reached for malformed JSON or a missing key; the generic ERROR_MSG is shown
                // instead of a server message.
                Button btnLogin = findViewById(R.id.btnLogin);
                btnLogin.setEnabled(true);

                Snackbar sb = Snackbar.make(findViewById(R.id.rlLogin), ERROR_MSG, Snackbar.LENGTH_LONG);
                sb.getView().setBackgroundColor(Color.parseColor("#cc0000")); // RED
                TextView tv = sb.getView().findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.parseColor("#ffffff")); // White
                sb.show();
            }
            // Runs after both the try and the catch, so the progress box is dismissed on success
            // and on every failure.
            pbWorking.dismiss();
        }
    }
    //endregion


    //region Open Play Store
    public void openPlayStore(View v) {
        Intent i;
        try {
            // The market scheme opens the store app directly; if nothing handles it, startActivity
            // throws and control moves to the web address.
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalmelix.thelahorelyceum"));
            startActivity(i);
        } catch (Exception e) {
            try {
                // Any failure of this browser fallback is swallowed, so the tap then does nothing.
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAYSTORE)); // PlayStore Address
                startActivity(i);
            } catch (Exception ee) {
            }
        }
    }
    //endregion


    //region Open School Website
    public void openSchoolWebsite(View v) {
        try {
            // Exceptions are swallowed, so a device with nothing to handle the link just ignores
            // the tap.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ESCHOOL_PK));
            startActivity(i);
        } catch (Exception e) {
        }
    }
    //endregion


    //region Open Vendor Website
    public void openWebsite(View v) {
        try {
            // Same pattern as openSchoolWebsite, with the vendor address in place of the portal
            // address.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(SW3_SOLUTIONS));
            startActivity(i);
        } catch (Exception e) {
        }
    }
    //endregion

}
