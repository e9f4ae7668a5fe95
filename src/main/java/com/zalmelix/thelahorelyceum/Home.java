/*
 * Hosts the main screen behind a navigation drawer, swapping dashboard, settings, about and
 * contact fragments into one container under tags that getCurrentFragment reads back to keep the
 * drawer's checked item in step. onCreate tags crash reports with App's static account fields,
 * builds the toolbar and drawer toggle, and adds the dashboard with the remembered tab index.
 * Later drawer choices replace the container and push onto the back stack, which the back button
 * unwinds. While resumed, a receiver reacts to DownloadManager completions whose ids were saved in
 * the "AppInfo" preferences, and a stored notification title and message open FcmNotification.
 * Logout posts the account id in a background task and clears stored and static account state on
 * an "OK" reply.
 */
package com.zalmelix.thelahorelyceum;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    // Containers
    private NavigationView objNavigation;

    // Variables
    private SharedPreferences spSettings;
    /**
     * Tab index passed to the dashboard in its arguments; it is read from saved state when the
     * activity is recreated, otherwise from the launching intent's "Tab" extra, so it survives
     * rotation.
     */
    private int iSelectedTab = 0;

    // Download Completed Listener
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id falls back to -1 when the broadcast carries no id extra, so such a broadcast
            // matches only a stored id of -1.
            long iDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            try {
                SharedPreferences spDownloads = context.getSharedPreferences("AppInfo", MODE_PRIVATE);
                // The "Downloads" preference holds a JSON array of download ids and defaults to an
                // empty array, in which case the loop never runs; completions for ids not listed
                // here are ignored.
                JSONArray jaDownloads = new JSONArray(spDownloads.getString("Downloads", "[]"));

                // Linear scan that stops at the first match, so an id stored twice is still
                // handled once.
                for (int i = 0; i < jaDownloads.length(); i++)
                    if (jaDownloads.getLong(i) == iDownloadId) {

                        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                        DownloadManager.Query downloadQuery = new DownloadManager.Query();
                        downloadQuery.setFilterById(iDownloadId);

                        Cursor myDownload = downloadManager.query(downloadQuery);

                        // The query is filtered by a single id, so at most one row is expected;
                        // the cursor must be moved to that row before any column can be read.
                        myDownload.moveToFirst();
                        int iStatus = myDownload.getInt(myDownload.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        int iReason = myDownload.getInt(myDownload.getColumnIndex(DownloadManager.COLUMN_REASON));
                        String sTitle = myDownload.getString(myDownload.getColumnIndex(DownloadManager.COLUMN_TITLE));

                        String sURI = myDownload.getString(myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                        // Only a successful status gets a toast; any other status falls through to
                        // closing the cursor with nothing shown.
                        if(iStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            Toast.makeText(getBaseContext(), sTitle + " downloaded successfully", Toast.LENGTH_LONG).show();

                            // Titles ending in .jpg, .jpeg, .gif or .png are only announced, while
                            // any other file is handed by its local URI to Common.openApp; the
                            // suffix test is case-sensitive.
                            if (!sTitle.endsWith(".jpg") && !sTitle.endsWith(".jpeg") && !sTitle.endsWith(".gif") && !sTitle.endsWith(".png"))
                                Common.openApp(context, sURI);
                        }

                        myDownload.close();

                        break;
                    }

            } catch (Exception e) {}
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // Initiate Firebase Crashlytics
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Collection is switched on and the account id, username and type from App are attached,
        // so reports carry the session that was active when the activity was created; later
        // changes to those fields are not re-sent here.
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar objAppbar = findViewById(R.id.toolbar);

        // set a Toolbar to replace the ActionBar.
        setSupportActionBar(objAppbar);

        // Hide the Up icon (<-), the drawer toggle is shown instead
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Settings
        spSettings = getSharedPreferences("AppInfo", MODE_PRIVATE);

        // Get Bundle
        if (savedInstanceState != null)
            iSelectedTab = savedInstanceState.getInt("Tab", 0);
        else
            iSelectedTab = getIntent().getIntExtra("Tab", 0);

        // Container objects
        DrawerLayout objLeftDrawer = findViewById(R.id.dlDrawer);

        // Set action to open drawer
        ActionBarDrawerToggle objToggle = new ActionBarDrawerToggle(this, objLeftDrawer, objAppbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Draw toggle switch
        objLeftDrawer.setDrawerListener(objToggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        objToggle.syncState();

        //  Navigation view
        objNavigation = findViewById(R.id.nvDrawer);

        objNavigation.setNavigationItemSelectedListener(this);
        // Item 0 is the dashboard entry; this class relies on the menu order 0 dashboard, 1
        // settings, 2 about, 3 contact everywhere it sets the checked item.
        objNavigation.getMenu().getItem(0).setChecked(true);

        // Show Dashboard
        Fragment objFragment = new HomeDashboard();

        Bundle bData = new Bundle();
        bData.putInt("Tab", iSelectedTab);

        objFragment.setArguments(bData);

        // The dashboard is added without a back stack entry, so it sits at the bottom and a back
        // press from it reaches moveTaskToBack; a recreated activity gets its fragments back from
        // the saved state instead.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.flScreen, objFragment, "Dashboard").commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Get Notifications Details
        String sNotificationTitle = spSettings.getString("NotificationTitle", "");
        String sNotificationMessage = spSettings.getString("NotificationMessage", "");

        // Open notification screen if a pending notification is found
        if (!sNotificationTitle.equalsIgnoreCase("") && !sNotificationMessage.equalsIgnoreCase("")) {

            // Runs only when both the stored title and message are non-empty, and runs again on
            // every resume while both stay set.
            Intent objIntent = new Intent(getApplicationContext(), FcmNotification.class);
            startActivity(objIntent);

        }

        IntentFilter objFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Paired with the unregister in onPause, so the receiver listens only while the activity
        // is in the foreground.
        this.registerReceiver(brFileDownloaded, objFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which the empty catch absorbs.
            this.unregisterReceiver(brFileDownloaded);

        } catch (Exception e) {}
    }

    @Override
    public void onBackPressed() {

        // Container objects
        DrawerLayout objLeftDrawer = findViewById(R.id.dlDrawer);

        // Back press order: close an open drawer first, else pop one fragment, else move the task
        // to the background rather than finishing the activity.
        if (objLeftDrawer.isDrawerOpen(Gravity.START))
            objLeftDrawer.closeDrawer(Gravity.START);

        else if(getSupportFragmentManager().getBackStackEntryCount() > 0) {

            // Delete top fragment
            getSupportFragmentManager().popBackStack();

            // popBackStack is asynchronous, so the visible fragment is read 100 ms later, after
            // the pop has taken effect, to update the checked drawer item.
            Handler objDelay = new Handler();

            objDelay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Update Navigation
                    String sActiveFragment = getCurrentFragment();

                    // An empty tag from getCurrentFragment matches no branch and leaves the
                    // checked item as it was.
                    if (sActiveFragment.equalsIgnoreCase("Dashboard")) {
                        objNavigation.getMenu().getItem(0).setChecked(true);

                    } else if (sActiveFragment.equalsIgnoreCase("Settings")) {
                        objNavigation.getMenu().getItem(1).setChecked(true);

                    } else if (sActiveFragment.equalsIgnoreCase("About")) {
                        objNavigation.getMenu().getItem(2).setChecked(true);

                    } else if (sActiveFragment.equalsIgnoreCase("Contact")) {
                        objNavigation.getMenu().getItem(3).setChecked(true);
                    }

                }

            }, 100);

        } else
            moveTaskToBack(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save Tab Selection
        outState.putInt("Tab", iSelectedTab);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt without a default yields 0 when "Tab" is absent.
        iSelectedTab = savedInstanceState.getInt("Tab");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        String sActiveFragment = getCurrentFragment();

        if (id == R.id.iAbout) {

            // The About entry is checked even when About is already showing; only the fragment
            // swap is skipped, which keeps a duplicate off the back stack.
            objNavigation.getMenu().getItem(2).setChecked(true);

            if (!sActiveFragment.equalsIgnoreCase("About")) {
                Fragment objAbout = new HomeAbout();

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objAbout, "About").addToBackStack(null).commit();
            }

        } else if (id == R.id.iWebsite) {
            // Open web page in the Browser
            try {
                // The try keeps a device with no app able to view the link from crashing on
                // ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.school.example/")));
            } catch (Exception e) {}

        } else if (id == R.id.iShare) {
           // Share on social media
            Intent objIntent = new Intent(Intent.ACTION_SEND);

            objIntent.setType("text/plain");

            // The app's store listing link is shared as plain text through a chooser titled with
            // the app name.
            objIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zalmelix.thelahorelyceum");
            objIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));

            startActivity(Intent.createChooser(objIntent, getResources().getString(R.string.app_name)));
        }

        // Returns true for every id, so this activity claims all option items, including ids
        // matched by no branch.
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Read before any transaction, so each comparison below reflects the screen that was
        // showing when the item was tapped.
        String sActiveFragment = getCurrentFragment();

        if (id == R.id.iDashboard) {

            objNavigation.getMenu().getItem(0).setChecked(true);

            // A fresh dashboard receives the current iSelectedTab; like the other entries it is
            // pushed on the back stack so back returns to the prior screen.
            if (!sActiveFragment.equalsIgnoreCase("Dashboard")) {
                Fragment objDashboard = new HomeDashboard();

                Bundle bData = new Bundle();
                bData.putInt("Tab", iSelectedTab);

                objDashboard.setArguments(bData);

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objDashboard, "Dashboard").addToBackStack(null).commit();
            }

        } else if (id == R.id.iSettings) {

            objNavigation.getMenu().getItem(1).setChecked(true);

            if (!sActiveFragment.equalsIgnoreCase("Settings")) {
                Fragment objSettings = new HomeSettings();

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objSettings, "Settings").addToBackStack(null).commit();
            }

        } else if (id == R.id.iAbout) {

            objNavigation.getMenu().getItem(2).setChecked(true);

            if (!sActiveFragment.equalsIgnoreCase("About")) {
                Fragment objAbout = new HomeAbout();

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objAbout, "About").addToBackStack(null).commit();
            }

        } else if (id == R.id.iContact) {

            objNavigation.getMenu().getItem(3).setChecked(true);

            if (!sActiveFragment.equalsIgnoreCase("Contact")) {
                Fragment objContact = new HomeContact();

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objContact, "Contact").addToBackStack(null).commit();
            }

        } else if (id == R.id.iLogout) {

            // Logout needs a connection; when offline only a toast is shown and the session is
            // left as it is.
            if (Common.isOffline(this))
                Toast.makeText(getBaseContext(), "Please connect to Internet first.", Toast.LENGTH_LONG).show();
            else
                new Logout().execute();
        }

        // Container objects
        DrawerLayout objLeftDrawer = findViewById(R.id.dlDrawer);

        // The drawer closes after every selection, logout included.
        objLeftDrawer.closeDrawer(Gravity.START);
        return true;
    }

    // Returns the tag of the visible fragment, or "" if none matches
    public String getCurrentFragment() {

        // Fragments are probed in the fixed order dashboard, settings, about, contact, and the
        // first one found by tag and visible wins; a fragment replaced but kept on the back stack
        // is not visible, so it is skipped.
        String sTab = "";

        // The cast relies on the "Dashboard" tag only ever being given to a HomeDashboard, as
        // every transaction in this class does.
        HomeDashboard objDashboard = (HomeDashboard)getSupportFragmentManager().findFragmentByTag("Dashboard");

        if (objDashboard != null && objDashboard.isVisible())
            sTab = "Dashboard";

        if (sTab.equalsIgnoreCase("")) {
            HomeSettings objSettings = (HomeSettings) getSupportFragmentManager().findFragmentByTag("Settings");

            if (objSettings != null && objSettings.isVisible())
                sTab = "Settings";
        }

        if (sTab.equalsIgnoreCase("")) {
            HomeAbout objAbout = (HomeAbout) getSupportFragmentManager().findFragmentByTag("About");

            if (objAbout != null && objAbout.isVisible())
                sTab = "About";
        }

        if (sTab.equalsIgnoreCase("")) {
            HomeContact objContact = (HomeContact) getSupportFragmentManager().findFragmentByTag("Contact");

            if (objContact != null && objContact.isVisible())
                sTab = "Contact";
        }

        return sTab;
    }

    // Async Tasks
    private class Logout extends AsyncTask<Void, Void, String> {

        // Containers
        private ProgressBox pbWorking = ProgressBox.setup(Home.this);

        public Logout() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress box appears before the request and is dismissed at the end of
            // onPostExecute on every outcome.
            pbWorking.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            ContentValues objParameters = new ContentValues();

            objParameters.put("AccountId", App.sAccountId);

            // Runs off the main thread; the raw response string is parsed in onPostExecute.
            return API.POST("logout.php", objParameters);

        }

        @Override
        protected void onPostExecute(String sResponse) {

            try {
                // A null or non-JSON response throws here and reaches the catch, which shows the
                // same error toast as a non-"OK" status.
                JSONObject objResponse = new JSONObject(sResponse);

                if (objResponse.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), "You have been Logged out successfully.", Toast.LENGTH_LONG).show();

                    // Save Data
                    SharedPreferences spSettings = getSharedPreferences("AppInfo", MODE_PRIVATE);
                    SharedPreferences.Editor seSettings = spSettings.edit();

                    // Stored AccountId and Type are blanked and commit writes them synchronously,
                    // so the change is on disk before the activity finishes.
                    seSettings.putString("AccountId", "");
                    seSettings.putString("Type", "");

                    seSettings.commit();

                    // The static session fields are cleared as well, since other code reads App's
                    // copies rather than preferences.
                    App.sUsername = "";
                    App.sType = "";
                    App.sAccountId = "";

                    // Finish Activity
                    finish();

                    // After this activity finishes, the App activity is started again as the entry
                    // point for a new session.
                    Intent objIntent = new Intent(getApplicationContext(), App.class);

                    objIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(objIntent);

                } else
                    // Handle ERROR
                    Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                // Handle ERROR
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // Dismiss Popup
            if(pbWorking != null && pbWorking.isShowing())
                pbWorking.dismiss();
        }
    }
}
