/*
 * Hosts one child's screens behind a navigation drawer, swapping fragments in the flScreen
 * container while the header shows the child's name, registration number, class and photo. The
 * Child object comes from saved state or the launching intent, and each screen fragment gets it as
 * a "Child" argument. Drawer clicks, the options menu and back presses keep the drawer's checked
 * item in step with the visible fragment, which getCurrentFragment finds by probing fragment tags.
 * While the activity is resumed, a receiver watches completed downloads whose IDs are listed in
 * preferences and opens finished non-image files. Storage permission results only produce a toast.
 */
package com.zalmelix.thelahorelyceum;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.navigation.NavigationView;
import com.zalmelix.thelahorelyceum.classes.Child;

import org.json.JSONArray;

/**
 * Implements the drawer listener so drawer item clicks reach onNavigationItemSelected once
 * onCreate registers this activity on the NavigationView.
 */
public class Student extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    //Declarations
    protected Child objChild;
    /**
     * Set in onCreate. Its menu items are addressed by position 0 to 9 throughout this class, so
     * the menu order must keep Profile, Parents, Homework, Timetable, Attendance, Billing, Exams,
     * Complaints, Documents, Comments.
     */
    private NavigationView objNavigation;

    /**
     * Registered in onResume and unregistered in onPause, so completed downloads are only handled
     * while this activity is in the foreground.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent) {
            //Get the latest completed Download ID
            long lngID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            // Any failure here, such as malformed JSON or a cursor without a row, is swallowed and
            // the broadcast is silently ignored.
            try {
                //Check if its the correct Download ID from our preferences
                SharedPreferences prefs = c.getSharedPreferences("AppInfo", MODE_PRIVATE);
                // "Downloads" holds a JSON array of download IDs written elsewhere; with nothing
                // stored the "[]" default matches no ID. Example: stored [12, 15] and broadcast ID
                // 15 sets the flag; a missing extra gives -1, which only matches if -1 was stored.
                JSONArray arrDownloads = new JSONArray(prefs.getString("Downloads", "[]"));
                boolean blnDownloaded = false;
                for (int i = 0; i < arrDownloads.length(); i++) {
                    if (arrDownloads.getLong(i) == lngID) {
                        blnDownloaded = true;
                        break;
                    }
                }

                // Downloads whose IDs are not in the stored list, such as those started by other
                // apps, are ignored here.
                if (blnDownloaded) {
                    //Get the File Details
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(lngID);
                    // Uses the activity's own system service rather than the receiver's Context
                    // argument.
                    DownloadManager objDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor cursor = objDownloadManager.query(query);
                    // The query filters on a single ID, so only the first row is read.
                    cursor.moveToFirst();
                    int intStatusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int intStatus = cursor.getInt(intStatusColumnIndex);
                    int intReasonColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int intReason = cursor.getInt(intReasonColumnIndex);
                    String sFileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    String sFileURI = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    //View the File Details
                    if (intStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        // The title comes from the DownloadManager record, so the toast shows
                        // whatever title the download was enqueued with.
                        Toast.makeText(getBaseContext(), sFileName + " downloaded successfully", Toast.LENGTH_LONG).show();

                        //If file is document, open it
                        if (!sFileName.endsWith(".jpg") && !sFileName.endsWith(".jpeg") && !sFileName.endsWith(".gif") && !sFileName.endsWith(".png")) {
                            // The extension test is case-sensitive: "report.pdf" is opened,
                            // "photo.png" is not, but "PHOTO.PNG" would be passed to
                            // Common.openApp with its local URI.
                            Common.openApp(c, sFileURI);
                        }
                    }

                    // Reached only when the ID matched and every read above succeeded.
                    cursor.close();
                }
            } catch (Exception ex) {
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "Child" key onCreate reads first, so a recreated activity keeps
        // the child without relying on the intent.
        outState.putSerializable("Child", objChild);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain toolbar, dlDrawer, nvDrawer and flScreen, all looked up by ID
        // below.
        setContentView(R.layout.student);

        //Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Set before getSupportActionBar is used on the next step, which would otherwise return no
        // bar.
        setSupportActionBar(toolbar);

        //Hide the Home Button
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        //Retrieve the Bundle
        if (savedInstanceState != null) {
            // Saved state wins over the intent extra, so the child restored after recreation is
            // the one last saved.
            objChild = (Child) savedInstanceState.getSerializable("Child");
        } else {
            Intent intent = getIntent();
            objChild = (Child) intent.getSerializableExtra("Child");
        }

        //Safety Check
        if (objChild == null || objChild.sName == null) {
            //Show an Error
            Toast.makeText(this, "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();

            //Exit the Function
            finish();
            // finish() does not stop onCreate, so the return is what keeps the drawer and header
            // code below from touching a missing child.
            return;
        }

        //Add the Toggle for the Drawer
        DrawerLayout drawer = findViewById(R.id.dlDrawer);
        // The toggle links the toolbar's drawer icon to dlDrawer; syncState then aligns the icon
        // with the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        //Navigation Listener
        objNavigation = findViewById(R.id.nvDrawer);
        // Drawer selections now arrive in onNavigationItemSelected.
        objNavigation.setNavigationItemSelectedListener(this);

        //Change the Selection to Profile
        objNavigation.getMenu().getItem(0).setChecked(true);

        //Define the Child
        View view = objNavigation.getHeaderView(0);
        TextView tvName = view.findViewById(R.id.tvStudentName);
        // Header fields come straight from the child; registration shows as "# 1234" and class
        // with section as "7 (B)".
        tvName.setText(objChild.sName);
        TextView tvRegistration = view.findViewById(R.id.tvRegistrationNo);
        tvRegistration.setText("# " + objChild.sRegistrationNo);
        TextView tvClass = view.findViewById(R.id.tvClassSection);
        tvClass.setText(objChild.sClass + " (" + objChild.sSection + ")");
        CircularImageView civProfile = view.findViewById(R.id.civPicture);
        // The ObjectKey signature ties Glide's cache entry to the picture string, thumbnail(0.2f)
        // shows a 20 percent size preview first, and the placeholder is the male image when
        // sGender equals "Male" ignoring case, else the female image.
        GlideApp.with(this).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.2f).placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into(civProfile);

        //Add the Profile Screen (a re-created activity gets its screens back from the saved state)
        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the FragmentManager restores the screens
            // itself, and adding here again would stack a second Profile.
            StudentProfile objSheet = new StudentProfile();
            Bundle bnScreen = new Bundle();
            bnScreen.putSerializable("Child", objChild);
            objSheet.setArguments(bnScreen);
            // Added without addToBackStack, so Profile is the base screen: later screens replace
            // it with back stack entries, and once the stack is empty back falls through to
            // closing the activity.
            getSupportFragmentManager().beginTransaction().add(R.id.flScreen, objSheet, "Profile").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Add the Download Observer
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registration here pairs with the unregister in onPause; each resume registers the
        // receiver anew.
        registerReceiver(brFileDownloaded, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering is wrapped so an exception, for example when the receiver was never
        // registered, cannot break onPause.
        try {
            //Remove the Observer
            unregisterReceiver(brFileDownloaded);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        //Check if the Drawer is Open and Close it
        DrawerLayout drawer = findViewById(R.id.dlDrawer);
        // An open drawer takes the back press first; fragments are only popped once it is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            //Check the BackStack
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                //Remove the Previous Fragment
                getSupportFragmentManager().popBackStack();

                //Set the Correct Selection in the Drawer after a short Delay
                Handler handler = new Handler();
                // popBackStack is asynchronous, so the check is delayed 100 ms to let the pop run
                // before getCurrentFragment tests visibility; an empty result leaves the checked
                // item as it was.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //Get the Current Fragment Name and set the selection accordingly
                        String sFragment = getCurrentFragment();
                        // Edit and new screens map to their parent's drawer item, e.g. a popped-to
                        // "ParentsEdit" checks item 1, Parents.
                        if (sFragment.equalsIgnoreCase("Profile") || sFragment.equalsIgnoreCase("ProfileEdit")) {
                            objNavigation.getMenu().getItem(0).setChecked(true);
                        } else if (sFragment.equalsIgnoreCase("Parents") || sFragment.equalsIgnoreCase("ParentsEdit")) {
                            objNavigation.getMenu().getItem(1).setChecked(true);
                        } else if (sFragment.equalsIgnoreCase("Homework")) {
                            objNavigation.getMenu().getItem(2).setChecked(true);
                        } else if (sFragment.equalsIgnoreCase("Timetable")) {
                            objNavigation.getMenu().getItem(3).setChecked(true);
                        } else if (sFragment.equalsIgnoreCase("Attendance")) {
                            objNavigation.getMenu().getItem(4).setChecked(true);
                        } else if (sFragment.equalsIgnoreCase("Billing")) {
                            objNavigation.getMenu().getItem(5).setChecked(true);
                        } else if (sFragment.equalsIgnoreCase("Exams")) {
                            objNavigation.getMenu().getItem(6).setChecked(true);
                        } else if (sFragment.equalsIgnoreCase("Complaints") || sFragment.equalsIgnoreCase("ComplaintNew")) {
                            objNavigation.getMenu().getItem(7).setChecked(true);
                        } else if (sFragment.equalsIgnoreCase("Documents")) {
                            objNavigation.getMenu().getItem(8).setChecked(true);
                        } else if (sFragment.equalsIgnoreCase("Comments")) {
                            objNavigation.getMenu().getItem(9).setChecked(true);
                        }
                    }
                }, 100);
            } else {
                //Normal Action
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.student, menu);
        // Returning true shows the inflated student menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Read before any transaction, so it reflects the screen shown when the item was tapped.
        String sFragment = getCurrentFragment();

        // Mirrors the drawer's Complaints branch, including checking drawer item 7, so both entry
        // points leave the same state.
        if (id == R.id.iComplaints) {
            //Set the Selection in the Menu
            objNavigation.getMenu().getItem(7).setChecked(true);

            //Display the Correct Fragment
            if (!sFragment.equalsIgnoreCase("Complaints")) {
                //Create Fragment
                StudentComplaints objSheet = new StudentComplaints();

                //Send the Data
                Bundle bnScreen = new Bundle();
                bnScreen.putSerializable("Child", objChild);
                objSheet.setArguments(bnScreen);

                //Add the Fragment to the Screen
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objSheet, "Complaints").addToBackStack(null).commit();
            }
        } else if (id == R.id.iBack) {
            //Close the Activity
            this.finish();
        }

        // The super result is returned rather than true, so unhandled items still reach default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Captured before the branch so the "already showing" checks compare against the screen on
        // display at tap time.
        String sFragment = getCurrentFragment();

        // Every branch follows one pattern: check the drawer item, then replace only if that
        // screen is not already visible. Tapping Homework while on Homework just closes the drawer
        // and adds no duplicate back stack entry.
        if (id == R.id.iProfile) {
            //Set the Correct Selection
            objNavigation.getMenu().getItem(0).setChecked(true);

            //Display the Correct Fragment
            if (!sFragment.equalsIgnoreCase("Profile")) {
                //Create Fragment
                StudentProfile objSheet = new StudentProfile();

                //Send the Data
                Bundle bnScreen = new Bundle();
                bnScreen.putSerializable("Child", objChild);
                objSheet.setArguments(bnScreen);

                //Add the Fragment to the Screen
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objSheet, "Profile").addToBackStack(null).commit();
            }
        } else if (id == R.id.iParents) {
            //Set the Correct Selection
            objNavigation.getMenu().getItem(1).setChecked(true);

            //Display the Correct Fragment
            if (!sFragment.equalsIgnoreCase("Parents")) {
                //Create Fragment
                StudentParents objSheet = new StudentParents();

                //Send the Data
                Bundle bnScreen = new Bundle();
                // Like every screen, it receives the same Child instance under "Child", so the
                // fragment reads the child from its arguments.
                bnScreen.putSerializable("Child", objChild);
                objSheet.setArguments(bnScreen);

                //Add the Fragment to the Screen
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objSheet, "Parents").addToBackStack(null).commit();
            }
        } else if (id == R.id.iHomework) {
            //Set the Correct Selection
            objNavigation.getMenu().getItem(2).setChecked(true);

            //Display the Correct Fragment
            if (!sFragment.equalsIgnoreCase("Homework")) {
                //Create Fragment
                StudentHomework objSheet = new StudentHomework();

                //Send the Data
                Bundle bnScreen = new Bundle();
                bnScreen.putSerializable("Child", objChild);
                objSheet.setArguments(bnScreen);

                //Add the Fragment to the Screen
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objSheet, "Homework").addToBackStack(null).commit();
            }
        } else if (id == R.id.iTimetable) {
            //Set the Correct Selection
            objNavigation.getMenu().getItem(3).setChecked(true);

            //Display the Correct Fragment
            if (!sFragment.equalsIgnoreCase("Timetable")) {
                //Create Fragment
                StudentTimetable objSheet = new StudentTimetable();

                //Send the Data
                Bundle bnScreen = new Bundle();
                bnScreen.putSerializable("Child", objChild);
                objSheet.setArguments(bnScreen);

                //Add the Fragment to the Screen
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objSheet, "Timetable").addToBackStack(null).commit();
            }
        } else if (id == R.id.iAttendance) {
            //Set the Correct Selection
            objNavigation.getMenu().getItem(4).setChecked(true);

            //Display the Correct Fragment
            if (!sFragment.equalsIgnoreCase("Attendance")) {
                //Create Fragment
                StudentAttendance objSheet = new StudentAttendance();

                //Send the Data
                Bundle bnScreen = new Bundle();
                bnScreen.putSerializable("Child", objChild);
                objSheet.setArguments(bnScreen);

                //Add the Fragment to the Screen
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objSheet, "Attendance").addToBackStack(null).commit();
            }
        } else if (id == R.id.iBilling) {
            //Set the Correct Selection
            objNavigation.getMenu().getItem(5).setChecked(true);

            //Display the Correct Fragment
            if (!sFragment.equalsIgnoreCase("Billing")) {
                //Create Fragment
                StudentBilling objSheet = new StudentBilling();

                //Send the Data
                Bundle bnScreen = new Bundle();
                // Each replace is pushed on the back stack, so onBackPressed can pop to the
                // previous screen and re-check its drawer item.
                bnScreen.putSerializable("Child", objChild);
                objSheet.setArguments(bnScreen);

                //Add the Fragment to the Screen
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objSheet, "Billing").addToBackStack(null).commit();
            }
        } else if (id == R.id.iExams) {
            //Set the Correct Selection
            objNavigation.getMenu().getItem(6).setChecked(true);

            //Display the Correct Fragment
            if (!sFragment.equalsIgnoreCase("Exams")) {
                //Create Fragment
                StudentExams objSheet = new StudentExams();

                //Send the Data
                Bundle bnScreen = new Bundle();
                bnScreen.putSerializable("Child", objChild);
                objSheet.setArguments(bnScreen);

                //Add the Fragment to the Screen
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objSheet, "Exams").addToBackStack(null).commit();
            }
        } else if (id == R.id.iComplaints) {
            //Set the Correct Selection
            objNavigation.getMenu().getItem(7).setChecked(true);

            //Display the Correct Fragment
            if (!sFragment.equalsIgnoreCase("Complaints")) {
                //Create Fragment
                StudentComplaints objSheet = new StudentComplaints();

                //Send the Data
                Bundle bnScreen = new Bundle();
                // Same index and tag as the options-menu Complaints path, so getCurrentFragment
                // recognises either entry.
                bnScreen.putSerializable("Child", objChild);
                objSheet.setArguments(bnScreen);

                //Add the Fragment to the Screen
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objSheet, "Complaints").addToBackStack(null).commit();
            }
        } else if (id == R.id.iDocuments) {
            //Set the Correct Selection
            objNavigation.getMenu().getItem(8).setChecked(true);

            //Display the Correct Fragment
            if (!sFragment.equalsIgnoreCase("Documents")) {
                //Create Fragment
                StudentDocuments objSheet = new StudentDocuments();

                //Send the Data
                Bundle bnScreen = new Bundle();
                bnScreen.putSerializable("Child", objChild);
                objSheet.setArguments(bnScreen);

                //Add the Fragment to the Screen
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objSheet, "Documents").addToBackStack(null).commit();
            }
        } else if (id == R.id.iComments) {
            //Set the Correct Selection
            objNavigation.getMenu().getItem(9).setChecked(true);

            //Display the Correct Fragment
            if (!sFragment.equalsIgnoreCase("Comments")) {
                //Create Fragment
                StudentComments objSheet = new StudentComments();

                //Send the Data
                Bundle bnScreen = new Bundle();
                // Comments is the last drawer item, index 9, matching the last branch of the
                // back-press mapping.
                bnScreen.putSerializable("Child", objChild);
                objSheet.setArguments(bnScreen);

                //Add the Fragment to the Screen
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, objSheet, "Comments").addToBackStack(null).commit();
            }
        }

        //Close the Drawer
        DrawerLayout drawer = findViewById(R.id.dlDrawer);
        // The drawer closes for every item, including IDs that matched no branch.
        drawer.closeDrawer(GravityCompat.START);
        // Returning true lets the navigation view show the item as selected.
        return true;
    }

    /**
     * Probes tags in a fixed order: Profile, ProfileEdit, Parents, ParentsEdit, Homework,
     * Attendance, Timetable, Billing, Exams, Documents, Comments, Complaints, ComplaintNew, and
     * returns the first visible one or "" if none is. Each cast assumes the fragment under a tag
     * is of the matching class.
     */
    public String getCurrentFragment() {
        //Get the Current Fragment Name
        String sFragment = "Profile";
        // Profile is assumed first and cleared when its fragment is missing or not visible, e.g.
        // replaced by another screen but still held by the back stack.
        StudentProfile objProfile = (StudentProfile) getSupportFragmentManager().findFragmentByTag("Profile");
        if (objProfile == null || !objProfile.isVisible()) {
            sFragment = "";
        }
        // Each later probe runs only while no visible fragment has been found, so at most one name
        // is returned.
        if (sFragment.equalsIgnoreCase("")) {
            StudentProfileEdit objProfileEdit = (StudentProfileEdit) getSupportFragmentManager().findFragmentByTag("ProfileEdit");
            if (objProfileEdit != null && objProfileEdit.isVisible()) {
                sFragment = "ProfileEdit";
            }
        }
        if (sFragment.equalsIgnoreCase("")) {
            StudentParents objParents = (StudentParents) getSupportFragmentManager().findFragmentByTag("Parents");
            if (objParents != null && objParents.isVisible()) {
                sFragment = "Parents";
            }
        }
        if (sFragment.equalsIgnoreCase("")) {
            StudentParentsEdit objParentsEdit = (StudentParentsEdit) getSupportFragmentManager().findFragmentByTag("ParentsEdit");
            if (objParentsEdit != null && objParentsEdit.isVisible()) {
                sFragment = "ParentsEdit";
            }
        }
        if (sFragment.equalsIgnoreCase("")) {
            StudentHomework objHomework = (StudentHomework) getSupportFragmentManager().findFragmentByTag("Homework");
            if (objHomework != null && objHomework.isVisible()) {
                sFragment = "Homework";
            }
        }
        if (sFragment.equalsIgnoreCase("")) {
            StudentAttendance objAttendance = (StudentAttendance) getSupportFragmentManager().findFragmentByTag("Attendance");
            if (objAttendance != null && objAttendance.isVisible()) {
                sFragment = "Attendance";
            }
        }
        if (sFragment.equalsIgnoreCase("")) {
            StudentTimetable objTimetable = (StudentTimetable) getSupportFragmentManager().findFragmentByTag("Timetable");
            if (objTimetable != null && objTimetable.isVisible()) {
                sFragment = "Timetable";
            }
        }
        if (sFragment.equalsIgnoreCase("")) {
            StudentBilling objBilling = (StudentBilling) getSupportFragmentManager().findFragmentByTag("Billing");
            if (objBilling != null && objBilling.isVisible()) {
                sFragment = "Billing";
            }
        }
        if (sFragment.equalsIgnoreCase("")) {
            StudentExams objExams = (StudentExams) getSupportFragmentManager().findFragmentByTag("Exams");
            if (objExams != null && objExams.isVisible()) {
                sFragment = "Exams";
            }
        }
        if (sFragment.equalsIgnoreCase("")) {
            StudentDocuments objDocuments = (StudentDocuments) getSupportFragmentManager().findFragmentByTag("Documents");
            if (objDocuments != null && objDocuments.isVisible()) {
                sFragment = "Documents";
            }
        }
        if (sFragment.equalsIgnoreCase("")) {
            StudentComments objComments = (StudentComments) getSupportFragmentManager().findFragmentByTag("Comments");
            if (objComments != null && objComments.isVisible()) {
                sFragment = "Comments";
            }
        }
        if (sFragment.equalsIgnoreCase("")) {
            StudentComplaints objComplaints = (StudentComplaints) getSupportFragmentManager().findFragmentByTag("Complaints");
            if (objComplaints != null && objComplaints.isVisible()) {
                sFragment = "Complaints";
            }
        }
        if (sFragment.equalsIgnoreCase("")) {
            StudentComplaintNew objComplaintNew = (StudentComplaintNew) getSupportFragmentManager().findFragmentByTag("ComplaintNew");
            if (objComplaintNew != null && objComplaintNew.isVisible()) {
                sFragment = "ComplaintNew";
            }
        }

        // An empty result matches none of the callers' tag checks, so a navigation tap always
        // builds a new screen and a back press leaves the selection unchanged.
        return sFragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the storage request code is handled; other codes get only the super call.
            case App.STORAGE_PERMISSIONS:
                // An empty result array, as when the request is cancelled, falls to the refusal
                // message. Neither branch restarts the download, so the user must tap again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Thank you, you can download the File now", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Sorry, you have to Grant Write Permissions to download the File", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
