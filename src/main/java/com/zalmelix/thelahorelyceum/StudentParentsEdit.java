/*
 * Shows an edit form for one parent (father or mother) of a student and sends the edited details
 * to the server as a revision request. onCreateView fills the collapsing header from the Child
 * passed in the arguments, wires the city-to-town spinner link and the submit checks, then starts
 * GetProfile. GetProfile loads the current values and the city, town and occupation lists, and
 * enables submit only when every field has been set. SaveProfile posts the form, marks the request
 * in the local students.json, and returns RESULT_OK to the target fragment before popping back.
 * Both tasks share the fragment's fields: the root view, the context, sType, objChild and the
 * cached town lists.
 */
package com.zalmelix.thelahorelyceum;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.thelahorelyceum.classes.Child;
import com.zalmelix.thelahorelyceum.classes.KeyValue;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for a single parent's profile; it needs arguments holding a Serializable "Child" and a
 * String "Type", and a target fragment to receive the result of a successful save.
 */
public class StudentParentsEdit extends Fragment {
    /**
     * Inflated layout, kept so the listeners and both AsyncTasks can look up views after
     * onCreateView has returned.
     */
    protected View vRoot;
    /**
     * Parent container passed to onCreateView; each Snackbar here is anchored to it.
     */
    protected ViewGroup vgContainer;
    /**
     * Context taken when the view is created; both tasks use it for adapters, toasts, the offline
     * check and the file access.
     */
    protected Context cActivity;
    /**
     * Holds the last Snackbar shown; each validation or server error replaces it with a new one.
     */
    protected Snackbar objSnackbar;
    /**
     * Student whose parent is edited; it supplies the header details and the student id sent to
     * the server.
     */
    protected Child objChild;
    /**
     * Parent type from the arguments: "F" shows "Father" in messages and updates FatherInfo
     * locally; any other value is treated as the mother. It is sent to the server as "Type".
     */
    protected String sType = "";
    /**
     * One entry per city from the server: the key is the city id and the value is that city's
     * "towns" field as a raw JSON string, parsed again whenever a city is selected.
     */
    private ArrayList<KeyValue> alCityTowns = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds the screen. The listeners are attached before GetProfile starts, so the city listener
     * is ready when that task fills and selects the spinners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.student_parents_edit, container, false);

        // Both argument keys must be present; a missing argument bundle throws here, and a missing
        // Child fails on first use of objChild.
        objChild = (Child) getArguments().getSerializable("Child");
        sType = getArguments().getString("Type");

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        //Detect Current Context
        cActivity = getContext();
        vgContainer = container;
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        //Detect Current Context

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        //Remove title [of the Collapsible Toolbar] until the AppBar is scrolled
        final CollapsingToolbarLayout ctLayout = vRoot.findViewById(R.id.ctLayout);
        // A single space hides the expanded title; the student name only appears once the bar is
        // collapsed.
        ctLayout.setTitle(" ");
        AppBarLayout abLayout = vRoot.findViewById(R.id.abLayout);
        // Shows the student's name as the toolbar title once the app bar scrolls up, and clears it
        // again when the bar expands back.
        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean bShowing = false;
            int iScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Reads the total scroll range only on the first callback, with -1 marking that it
                // has not been read yet.
                if ( iScrollRange == -1 ) {
                    iScrollRange = appBarLayout.getTotalScrollRange();
                }
                // Offsets grow more negative as the bar collapses, so -5 or below means it has
                // moved up by at least 5 pixels. For example, -40 sets the name and 0 restores the
                // blank title.
                if ( verticalOffset <= -5 ) {
                    ctLayout.setTitle(objChild.sName);
                    bShowing = true;
                } else if ( bShowing ) {
                    ctLayout.setTitle(" ");
                    bShowing = false;
                }
            }
        });
        //Remove title [of the Collapsible Toolbar] until the AppBar is scrolled
        ////////////////////////////////////////////////////////////////////////////////////////////////////

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        //Set Student Details & Picture
        ((TextView) ctLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView) ctLayout.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
        ((TextView) ctLayout.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");
        // The picture URL is used as the Glide cache signature, so a changed URL loads fresh
        // instead of reusing the cached image. A gender-based placeholder is shown until the image
        // arrives, and dontAnimate skips the fade-in on the circular view.
        GlideApp.with(getActivity()).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.5f).placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into((CircularImageView) ctLayout.findViewById(R.id.civPicture));
        // Chooses the separator, picture border and collapsed scrim colours from the student's
        // status, matched case-insensitively; any status not listed uses the last colour. Any
        // exception here, such as a null status, is swallowed and the layout's own colours remain.
        try {
            if ( objChild.sStatus.equalsIgnoreCase("Withdrawan") ) {
                ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
                ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
                ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
            } else if ( objChild.sStatus.equalsIgnoreCase("Graduated") ) {
                ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
                ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
                ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
            } else if ( objChild.sStatus.equalsIgnoreCase("Active (Defaulter)") ) {
                ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
                ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
                ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
            } else {
                ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#e96800"));
                ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
                ctLayout.setContentScrimColor(Color.parseColor("#e96800"));
            }
        } catch (Exception ignored) { }
        //Set Student Details & Picture
        ///////////////////////////////////////////////////////////////////////////////////////////////////

        /////////////////////////////////////////////////////////////////////////////////////////////////////
        //Populate Towns on City Change
        ((Spinner) vRoot.findViewById(R.id.spnrCity)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Rebuilds the town list for the chosen city and tries to reselect the town id stored
            // in the city spinner's content description.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
                // Any failure while building the list, such as a malformed towns JSON, is ignored;
                // the town spinner then keeps its previous adapter.
                try {
                    KeyValue objSelected = (KeyValue) parent.getItemAtPosition(pos);
                    // The city spinner's content description carries the server's town id, set by
                    // GetProfile. Objects.toString turns a null description into "".
                    String sTown = Objects.toString(((Spinner) vRoot.findViewById(R.id.spnrCity)).getContentDescription(), "");

                    String sTowns = "";
                    // Linear search for the selected city id; the "0" placeholder city has no
                    // entry, so sTowns stays empty and only "-" is offered.
                    for ( int a = 0; a < alCityTowns.size(); a ++ ) {
                        if ( alCityTowns.get(a).getKey().equalsIgnoreCase(objSelected.getKey()) ) {
                            sTowns = alCityTowns.get(a).getValue();
                            break;
                        }
                    }

                    // A new adapter on each selection drops the previous city's towns. Position 0
                    // is always the "-" placeholder, so the town resets to "-" unless a match is
                    // found below.
                    ArrayAdapter<KeyValue> adapter = new ArrayAdapter<>(cActivity, R.layout.spinner);
                    adapter.setDropDownViewResource(R.layout.spinner_item);
                    adapter.add(new KeyValue("0", "-"));
                    if ( !sTowns.equalsIgnoreCase("") ) {
                        JSONArray jsonArray = new JSONArray(sTowns);
                        for (int a = 0; a < jsonArray.length(); a++) {
                            // Each town is an object with "id" and "name"; the id becomes the key
                            // that is submitted and the name is what the spinner shows.
                            String sID = jsonArray.getJSONObject(a).getString("id"), sName = jsonArray.getJSONObject(a).getString("name");
                            adapter.add(new KeyValue(sID, sName));
                        }
                    }
                    ((Spinner) vRoot.findViewById(R.id.spnrTown)).setAdapter(adapter);

                    // The stored town id is never cleared, so after the user picks another city it
                    // is tried again and only selects something if that city has a town with the
                    // same id.
                    if ( sTown != null && !sTown.equalsIgnoreCase("") ) {
                        for ( int a = 0; a < adapter.getCount(); a ++ ) {
                            if ( adapter.getItem(a).getKey().equalsIgnoreCase(sTown) ) {
                                ((Spinner) vRoot.findViewById(R.id.spnrTown)).setSelection(a);
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) { }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //Populate Towns on City Change
        ////////////////////////////////////////////////////////////////////////////////////////////////////

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        //Submit Profile Update Request
        vRoot.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            // Reads every field, applies the checks in a fixed order, reports only the first
            // failure and moves focus to that field; input that passes every check is sent by
            // SaveProfile.
            @Override
            public void onClick(View view) {
                //---------------------------------------------------------------------------------------//
                //Declarations
                String sName        = ((EditText) vRoot.findViewById(R.id.etName)).getText().toString();
                // Passed along as typed, without trimming, so leading or trailing spaces count
                // toward the length checks below.
                String sCnicNo      = ((EditText) vRoot.findViewById(R.id.etCnicNo)).getText().toString();
                // Marital options are plain Strings, so toString gives the shown text itself.
                String sMarital     = ((Spinner) vRoot.findViewById(R.id.spnrMaritalStatus)).getSelectedItem().toString();
                String sPhone       = ((EditText) vRoot.findViewById(R.id.etPhone)).getText().toString();
                String sMobile      = ((EditText) vRoot.findViewById(R.id.etMobile)).getText().toString();
                String sEmail       = ((EditText) vRoot.findViewById(R.id.etEmail)).getText().toString();
                // The town and occupation spinners hold KeyValue items, so their ids are sent,
                // with "0" when "-" is selected. Submit stays disabled until GetProfile has set
                // these adapters, so a selected item exists here.
                String sTown        = ((KeyValue) ((Spinner) vRoot.findViewById(R.id.spnrTown)).getSelectedItem()).getKey();
                String sAddress     = ((EditText) vRoot.findViewById(R.id.etAddress)).getText().toString();
                String sPostalCode  = ((EditText) vRoot.findViewById(R.id.etPostalCode)).getText().toString();
                String sQualif      = ((EditText) vRoot.findViewById(R.id.etQualification)).getText().toString();
                String sOccupation  = ((KeyValue) ((Spinner) vRoot.findViewById(R.id.spnrOccupation)).getSelectedItem()).getKey();
                String sCompany     = ((EditText) vRoot.findViewById(R.id.etCompany)).getText().toString();
                String sDepartment  = ((EditText) vRoot.findViewById(R.id.etDepartment)).getText().toString();
                String sDesignation = ((EditText) vRoot.findViewById(R.id.etDesignation)).getText().toString();
                //Declarations
                //---------------------------------------------------------------------------------------//

                //---------------------------------------------------------------------------------------//
                //Validations
                if ( sName.equalsIgnoreCase("") ) {
                    // The Snackbar is created with placeholder text and no timeout, then its text,
                    // colours and a long duration are set before it is shown.
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    // The message names the parent according to sType: "F" gives "Father",
                    // anything else "Mother".
                    objSnackbar.setText("Please enter the " + (sType.equalsIgnoreCase("F") ? "Father" : "Mother") + " Name");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();

                    vRoot.findViewById(R.id.etName).requestFocus();
                } else if ( !sCnicNo.equalsIgnoreCase("") && sCnicNo.length() < 13 ) {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid CNIC Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();

                    vRoot.findViewById(R.id.etCnicNo).requestFocus();
                } else if ( !sPhone.equalsIgnoreCase("") && sPhone.length() < 11 ) {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Phone Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();

                    vRoot.findViewById(R.id.etPhone).requestFocus();
                } else if ( (!sType.equalsIgnoreCase("M") || !sMobile.equalsIgnoreCase("")) && (sMobile.length() < 11 || !sMobile.substring(0, 2).equalsIgnoreCase("03")) ) {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Mobile Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();

                    vRoot.findViewById(R.id.etMobile).requestFocus();
                } else if ( !sEmail.equalsIgnoreCase("") && !Patterns.EMAIL_ADDRESS.matcher(sEmail).matches() ) {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Email Address");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();

                    vRoot.findViewById(R.id.etEmail).requestFocus();
                } else {
                    //---------------------------------------------------------------------------------------//
                    //Validations

                    //---------------------------------------------------------------------------------------//
                    //Save Profile
                    new SaveProfile(cActivity).execute(sName, sCnicNo, sMarital, sPhone, sMobile, sEmail, sTown, sAddress, sPostalCode, sQualif, sOccupation, sCompany, sDepartment, sDesignation);
                    //---------------------------------------------------------------------------------------//
                }
            }
        });
        //Submit Profile Update Request
        ///////////////////////////////////////////////////////////////////////////////////////////////////

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        //Load Profile
        new GetProfile(getContext()).execute();
        //Load Profile
        ///////////////////////////////////////////////////////////////////////////////////////////////////

        ///////////////////////////////////////////////////////////////////////////////////////////////////
        //Return View
        return vRoot;
        //Return View
        ///////////////////////////////////////////////////////////////////////////////////////////////////
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //Save Profile Updation Request
    private class SaveProfile extends AsyncTask<String, Void, String> {
        /**
         * Progress dialog that stays up while the request runs.
         */
        private final ProgressBox pbWorking;

        public SaveProfile(Context context) {
            pbWorking = ProgressBox.setup(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pbWorking.show();

            // Disabling submit stops a second request while this one is running. It is enabled
            // again only on failure, because on success the screen is popped.
            vRoot.findViewById(R.id.btnSubmit).setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            // When offline it skips the network and returns an error JSON, which onPostExecute
            // shows like any server message. org.json accepts the single-quoted strings.
            if ( Common.isOffline(cActivity) ) {
                return "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}";
            } else {
                ContentValues cv = new ContentValues();
                cv.put("AccountId", App.sAccountId);
                cv.put("Student", objChild.iStudent);
                cv.put("Type", sType);
                // params must follow the order of the execute call in the submit handler: name,
                // CNIC, marital status, phone, mobile, email, town id, address, postal code,
                // qualification, occupation id, company, department, designation.
                cv.put("Name", params[0]);
                cv.put("CnicNo", params[1]);
                cv.put("MaritalStatus", params[2]);
                cv.put("Phone", params[3]);
                cv.put("Mobile", params[4]);
                cv.put("Email", params[5]);
                cv.put("Town", params[6]);
                cv.put("Address", params[7]);
                cv.put("PostalCode", params[8]);
                cv.put("Qualification", params[9]);
                cv.put("Occupation", params[10]);
                cv.put("Company", params[11]);
                cv.put("Department", params[12]);
                cv.put("Designation", params[13]);
                // The returned string goes to onPostExecute, which expects JSON with "Status" and,
                // on failure, "Message".
                return API.POST("save-parents-profile.php", cv);
            }
        }

        @Override
        protected void onPostExecute(String sResult) {
            // Only a JSONException is caught, whether from an unparsable response or a missing
            // "Status" or "Message".
            try {
                JSONObject jsonObject = new JSONObject(sResult);
                if ( jsonObject.getString("Status").equalsIgnoreCase("OK") ) {
                    //---------------------------------------------------------------------------------------//
                    //Update Profile Updation status in 'Students.Json'
                    try {
                        // Records the pending request in the cached students.json by setting
                        // RevisionRequest to "Y" in the matching student's FatherInfo or
                        // MotherInfo. Any failure here is ignored, so the success toast and the
                        // result still follow.
                        String sStudents = Common.readFile(cActivity, "students.json");
                        JSONArray jsonArrayParents = new JSONArray(sStudents);
                        for (int a = 0; a < jsonArrayParents.length(); a ++) {
                            // The stored Id is a string, so it is parsed before the comparison;
                            // Integer unboxes against the int, giving a numeric match. Only the
                            // first matching student is changed.
                            if ( objChild.iStudent == Integer.valueOf(jsonArrayParents.getJSONObject(a).getString("Id")) ) {
                                if ( sType.equalsIgnoreCase("F") ) {
                                    jsonArrayParents.getJSONObject(a).getJSONObject("FatherInfo").put("RevisionRequest", "Y");
                                } else {
                                    jsonArrayParents.getJSONObject(a).getJSONObject("MotherInfo").put("RevisionRequest", "Y");
                                }
                                break;
                            }
                        }

                        //Save Modified 'STUDENTS.JSON'
                        Common.writeFile(cActivity, "students.json", jsonArrayParents.toString());
                    } catch (Exception ignored) {}
                    //Update Profile Updation status in 'Students.Json'
                    //---------------------------------------------------------------------------------------//

                    //---------------------------------------------------------------------------------------//
                    //Successful
                    Toast.makeText(cActivity, "Your Request has been Submitted successfully", Toast.LENGTH_LONG).show();

                    //Return Back, unless the screen has gone meanwhile
                    if ( !isAdded() ) { pbWorking.dismiss(); return; }
                    // Before this, the method returns early (after dismissing the progress box) if
                    // the fragment is no longer attached. The target fragment set by the caller
                    // receives RESULT_OK with RevisionRequest "Y" and the parent type, so it can
                    // update its own view.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("RevisionRequest", "Y").putExtra("Type", sType));

                    try {
                        // Pops this screen through the fragment's own manager, and falls back to
                        // the activity's support manager if that call throws.
                        getFragmentManager().popBackStack();
                    } catch (Exception ignored) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    //---------------------------------------------------------------------------------------//
                } else {
                    //---------------------------------------------------------------------------------------//
                    //Error
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    // Shows the server's or the offline message in a red Snackbar, which stays
                    // until dismissed because no duration is set.
                    objSnackbar.setText(jsonObject.getString("Message"));
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnackbar.show();

                    // Enabling submit again lets the user correct the input and retry.
                    vRoot.findViewById(R.id.btnSubmit).setEnabled(true);
                    //---------------------------------------------------------------------------------------//
                }
            } catch (JSONException ignored) {
                // Reached on an unreadable response; submit is enabled again so the user can
                // resend.
                vRoot.findViewById(R.id.btnSubmit).setEnabled(true);

                //---------------------------------------------------------------------------------------//
                //Error
                objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                objSnackbar.show();
                //---------------------------------------------------------------------------------------//
            }
            // Closes the progress dialog on every path that reaches the end; the early return
            // above closes it itself.
            pbWorking.dismiss();
        }
    }
    //Save Profile Updation Request
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //Get Profile Details
    private class GetProfile extends AsyncTask<String, Void, String> {
        /**
         * Progress dialog that stays up while the profile loads.
         */
        private final ProgressBox pbWorking;

        public GetProfile(Context context) {
            pbWorking = ProgressBox.setup(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pbWorking.show();

            // Submit stays disabled until the whole profile and every spinner have been filled, so
            // it cannot send empty or unset selections.
            vRoot.findViewById(R.id.btnSubmit).setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            // Same offline shortcut as SaveProfile; its error JSON leads to a toast and leaving
            // the screen.
            if ( Common.isOffline(cActivity) ) {
                return "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}";
            } else {
                ContentValues cv = new ContentValues();
                cv.put("AccountId", App.sAccountId);
                cv.put("Student", objChild.iStudent);
                // The request only asks for one student and one parent type; the reply also
                // carries the location and occupation lists.
                cv.put("Type", sType);

                return API.POST("get-parents-profile.php", cv);
            }
        }

        @Override
        protected void onPostExecute(String sResult) {
            try {
                JSONObject jsonObject = new JSONObject(sResult);
                // Every key read below must be present; a missing one throws a JSONException,
                // which shows an error toast and leaves the screen instead of enabling submit.
                if ( jsonObject.getString("Status").equalsIgnoreCase("OK") ) {
                    //---------------------------------------------------------------------------------------//
                    //Set Profile
                    ((EditText) vRoot.findViewById(R.id.etName)).setText(jsonObject.getString("Name"));
                    ((EditText) vRoot.findViewById(R.id.etCnicNo)).setText(jsonObject.getString("CnicNo"));
                    ((EditText) vRoot.findViewById(R.id.etPhone)).setText(jsonObject.getString("Phone"));
                    ((EditText) vRoot.findViewById(R.id.etMobile)).setText(jsonObject.getString("Mobile"));
                    ((EditText) vRoot.findViewById(R.id.etEmail)).setText(jsonObject.getString("Email"));
                    ((EditText) vRoot.findViewById(R.id.etAddress)).setText(jsonObject.getString("Address"));
                    ((EditText) vRoot.findViewById(R.id.etPostalCode)).setText(jsonObject.getString("PostalCode"));
                    ((EditText) vRoot.findViewById(R.id.etQualification)).setText(jsonObject.getString("Qualification"));
                    ((EditText) vRoot.findViewById(R.id.etCompany)).setText(jsonObject.getString("Company"));
                    ((EditText) vRoot.findViewById(R.id.etDepartment)).setText(jsonObject.getString("Department"));
                    ((EditText) vRoot.findViewById(R.id.etDesignation)).setText(jsonObject.getString("Designation"));

                    //Set Marital Status
                    String[] sMarital = {"Married","Separated","Divorced"};
                    // The marital options are fixed. The server value is matched
                    // case-insensitively, and when nothing matches the first option stays
                    // selected.
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(cActivity, R.layout.spinner, sMarital);
                    adapter.setDropDownViewResource(R.layout.spinner_item);
                    ((Spinner) vRoot.findViewById(R.id.spnrMaritalStatus)).setAdapter(adapter);
                    for ( int a = 0; a < adapter.getCount(); a ++ ) {
                        if ( adapter.getItem(a).equalsIgnoreCase(jsonObject.getString("MaritalStatus")) ) {
                            ((Spinner) vRoot.findViewById(R.id.spnrMaritalStatus)).setSelection(a);
                            break;
                        }
                    }

                    //Set Location
                    JSONArray jsonArrayCities = jsonObject.getJSONArray("Locations");
                    // Position 0 is the "-" placeholder with key "0", so an unknown city from the
                    // server leaves "-" selected.
                    ArrayAdapter<KeyValue> adapterCity = new ArrayAdapter<>(cActivity, R.layout.spinner);
                    adapterCity.setDropDownViewResource(R.layout.spinner_item);
                    adapterCity.add(new KeyValue("0", "-"));
                    for (int a = 0; a < jsonArrayCities.length(); a ++) {
                        // getString returns each city's "towns" field as text, so it is cached
                        // unparsed in alCityTowns; each fetch appends to that list.
                        String sID = jsonArrayCities.getJSONObject(a).getString("id"), sName = jsonArrayCities.getJSONObject(a).getString("name"), sTowns = jsonArrayCities.getJSONObject(a).getString("towns");
                        alCityTowns.add(new KeyValue(sID, sTowns));
                        adapterCity.add(new KeyValue(sID, sName));
                    }
                    // Starts with only "-"; it is filled below only when the server's city is
                    // found.
                    ArrayAdapter<KeyValue> adapterTown = new ArrayAdapter<>(cActivity, R.layout.spinner);
                    adapterTown.setDropDownViewResource(R.layout.spinner_item);
                    adapterTown.add(new KeyValue("0", "-"));

                    ((Spinner) vRoot.findViewById(R.id.spnrCity)).setAdapter(adapterCity);
                    ((Spinner) vRoot.findViewById(R.id.spnrTown)).setAdapter(adapterTown);
                    // For example, City "5" whose towns are [{"id":"12","name":"X"}] with Town
                    // "12" selects city index 1 and fills towns "-", "X" with index 1 selected.
                    // The town id is also stored on the city spinner, so the city listener can
                    // select the same town if it rebuilds the list after this selection.
                    for ( int a = 0; a < adapterCity.getCount(); a ++ ) {
                        if ( adapterCity.getItem(a).getKey().equalsIgnoreCase(jsonObject.getString("City")) ) {
                            ((Spinner) vRoot.findViewById(R.id.spnrCity)).setSelection(a);
                            ((Spinner) vRoot.findViewById(R.id.spnrCity)).setContentDescription(jsonObject.getString("Town"));

                            String sTowns = "";
                            for ( int c = 0; c < alCityTowns.size(); c ++ ) {
                                // Looks up the towns JSON by the matched city's id, the same
                                // lookup the city listener does.
                                if ( alCityTowns.get(c).getKey().equalsIgnoreCase(adapterCity.getItem(a).getKey()) ) {
                                    sTowns = alCityTowns.get(c).getValue();
                                    break;
                                }
                            }
                            if ( !sTowns.equalsIgnoreCase("") ) {
                                JSONArray jsonArray = new JSONArray(sTowns);
                                for (int c = 0; c < jsonArray.length(); c++) {
                                    String sID = jsonArray.getJSONObject(c).getString("id"), sName = jsonArray.getJSONObject(c).getString("name");
                                    adapterTown.add(new KeyValue(sID, sName));
                                }
                                for ( int c = 0; c < adapterTown.getCount(); c ++ ) {
                                    // Matches the server's town id against the keys; when nothing
                                    // matches the town stays on "-".
                                    if ( adapterTown.getItem(c).getKey().equalsIgnoreCase(jsonObject.getString("Town")) ) {
                                        ((Spinner) vRoot.findViewById(R.id.spnrTown)).setSelection(c);
                                        break;
                                    }
                                }
                            }
                            // Stops at the first city whose id matches; if none matches, both
                            // spinners stay on "-".
                            break;
                        }
                    }

                    //Set Occupation
                    JSONArray jsonArrayOccupation = jsonObject.getJSONArray("Occupations");
                    // Occupation keys are ids; "-" with key "0" is at position 0, and the server's
                    // "Occupation" id picks the selected entry. Submit is enabled only after this,
                    // once every field has been set.
                    ArrayAdapter<KeyValue> adapterOccupation = new ArrayAdapter<>(cActivity, R.layout.spinner);
                    adapterOccupation.setDropDownViewResource(R.layout.spinner_item);
                    adapterOccupation.add(new KeyValue("0", "-"));
                    for (int a = 0; a < jsonArrayOccupation.length(); a ++) {
                        String sID = jsonArrayOccupation.getJSONObject(a).getString("id"), sName = jsonArrayOccupation.getJSONObject(a).getString("name");
                        adapterOccupation.add(new KeyValue(sID, sName));
                    }
                    ((Spinner) vRoot.findViewById(R.id.spnrOccupation)).setAdapter(adapterOccupation);
                    for ( int a = 0; a < adapterOccupation.getCount(); a ++ ) {
                        if ( adapterOccupation.getItem(a).getKey().equalsIgnoreCase(jsonObject.getString("Occupation")) ) {
                            ((Spinner) vRoot.findViewById(R.id.spnrOccupation)).setSelection(a);
                            break;
                        }
                    }
                    //---------------------------------------------------------------------------------------//

                    vRoot.findViewById(R.id.btnSubmit).setEnabled(true);
                } else {
                    //---------------------------------------------------------------------------------------//
                    //Error
                    Toast.makeText(cActivity, jsonObject.getString("Message"), Toast.LENGTH_LONG).show(); if ( isAdded() ) getActivity().onBackPressed();
                    //---------------------------------------------------------------------------------------//
                }
            } catch (JSONException ignored) {
                //---------------------------------------------------------------------------------------//
                //Error
                Toast.makeText(cActivity, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show(); if ( isAdded() ) getActivity().onBackPressed();
                //---------------------------------------------------------------------------------------//
            }
            // Closes the progress dialog after every outcome, including the error paths that toast
            // and go back when the fragment is still attached.
            pbWorking.dismiss();
        }
    }
    //Get Profile Details
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
}
