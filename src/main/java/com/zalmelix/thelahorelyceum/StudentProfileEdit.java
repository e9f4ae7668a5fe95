/*
 * Shows an editable profile form for one student, fills it from a "get-student-profile.php"
 * request, and posts the edited values back through "save-student-profile.php". GetProfile loads
 * the text fields and builds the city, town, blood group, hand, religion, nationality and relation
 * spinners, and it stores each city's towns in alCityTowns so the two city listeners can rebuild
 * the matching town spinner when a city is picked. The submit button stays disabled until that
 * load succeeds; the submit handler checks the fields in a fixed order and then hands all 18
 * values to SaveProfile by position. The picture is tracked in the shared sPicture field, which is
 * set by the camera and gallery flows, read by SaveProfile, and cleared or deleted by the delete
 * button, onDestroy and a successful save. onSaveInstanceState keeps the typed values and the
 * picture so that GetProfile and onCreateView can restore them after the fragment is recreated.
 */
package com.zalmelix.thelahorelyceum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.thelahorelyceum.classes.Child;
import com.zalmelix.thelahorelyceum.classes.KeyValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs arguments holding a serializable Child under "Child", because onCreateView reads them
 * straight away; after a successful save it reports back through getTargetFragment(), so it is
 * expected to be shown with a target fragment set.
 */
public class StudentProfileEdit extends Fragment
{
    /**
     * Root of the inflated layout; every listener and both tasks look up their views through it,
     * so none of them may run before onCreateView has assigned it.
     */
    protected View vRoot;
    /**
     * Student being edited, taken from the arguments; its iStudent id is posted with both
     * requests, names camera files and finds the student's entry in the cached "students.json".
     */
    protected Child objChild;
    /**
     * Context captured in onCreateView and used afterwards for adapters, dialogs, toasts, the
     * content resolver and the offline check.
     */
    protected Context cActivity;
    /**
     * Most recently shown snackbar; a new one is created and stored each time a message appears.
     */
    protected Snackbar objSnackbar;
    /**
     * Container passed to onCreateView, used as the anchor view for every snackbar in this class.
     */
    protected ViewGroup vgContainer;

    /**
     * One entry per city from the last successful profile load: the key is the city id and the
     * value is that city's "towns" JSON array kept as text. It is filled in
     * GetProfile.onPostExecute and only searched by both city listeners, which parse it when a
     * town list has to be rebuilt. Entries are appended and never removed.
     */
    private ArrayList<KeyValue> alCityTowns = new ArrayList<>();
    /**
     * Picture chosen for upload. Empty means none; a bare file name such as "42-50709.jpg" is a
     * camera photo inside the app's picture folder; an absolute path is a gallery pick. Code that
     * opens the file tells the two apart by counting slashes.
     */
    private String sPicture = "";

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The city spinner's adapter is only set by GetProfile, so a null adapter means the form
        // was never loaded and there is nothing typed to keep. Only the picture is saved; because
        // "Phone" is then missing, GetProfile's restore step skips the bundle and shows the server
        // values.
        if(vRoot == null || ((Spinner) vRoot.findViewById(R.id.spnrCity)).getAdapter() == null) { bundle.putString("Picture", sPicture); return; } // still loading: nothing entered yet

        // Text fields save their raw text. KeyValue spinners save the selected key (an id) and
        // plain string spinners save their visible text, which is the same form GetProfile matches
        // against when it selects items again, so the saved choices can be restored exactly.
        bundle.putString("Phone", ((EditText) vRoot.findViewById(R.id.etPhone)).getText().toString());
        bundle.putString("Mobile", ((EditText) vRoot.findViewById(R.id.etMobile)).getText().toString());
        bundle.putString("Email", ((EditText) vRoot.findViewById(R.id.etEmail)).getText().toString());
        bundle.putString("City", ((KeyValue) ((Spinner) vRoot.findViewById(R.id.spnrCity)).getSelectedItem()).getKey());
        bundle.putString("Town", ((KeyValue) ((Spinner) vRoot.findViewById(R.id.spnrTown)).getSelectedItem()).getKey());
        bundle.putString("Address", ((EditText) vRoot.findViewById(R.id.etAddress)).getText().toString());
        bundle.putString("PostalCode", ((EditText) vRoot.findViewById(R.id.etPostalCode)).getText().toString());
        bundle.putString("DateOfBirth", ((EditText) vRoot.findViewById(R.id.etDateOfBirth)).getText().toString());
        bundle.putString("Disability", ((EditText) vRoot.findViewById(R.id.etDisability)).getText().toString());
        bundle.putString("BloodGroup", ((Spinner) vRoot.findViewById(R.id.spnrBloodGroup)).getSelectedItem().toString());
        bundle.putString("Hand", ((Spinner) vRoot.findViewById(R.id.spnrHand)).getSelectedItem().toString());
        bundle.putString("Religion", ((KeyValue) ((Spinner) vRoot.findViewById(R.id.spnrReligion)).getSelectedItem()).getKey());
        bundle.putString("Nationality", ((KeyValue) ((Spinner) vRoot.findViewById(R.id.spnrNationality)).getSelectedItem()).getKey());
        bundle.putString("EmergencyName", ((EditText) vRoot.findViewById(R.id.etEmergencyName)).getText().toString());
        bundle.putString("EmergencyRelation", ((Spinner) vRoot.findViewById(R.id.spnrEmergencyRelation)).getSelectedItem().toString());
        bundle.putString("EmergencyPhone", ((EditText) vRoot.findViewById(R.id.etEmergencyPhone)).getText().toString());
        bundle.putString("EmergencyMobile", ((EditText) vRoot.findViewById(R.id.etEmergencyMobile)).getText().toString());
        bundle.putString("EmergencyCity", ((KeyValue) ((Spinner) vRoot.findViewById(R.id.spnrEmergencyCity)).getSelectedItem()).getKey());
        bundle.putString("EmergencyTown", ((KeyValue) ((Spinner) vRoot.findViewById(R.id.spnrEmergencyTown)).getSelectedItem()).getKey());
        bundle.putString("EmergencyAddress", ((EditText) vRoot.findViewById(R.id.etEmergencyAddress)).getText().toString());

        // Saved in both branches so that a picture taken or picked before the form finished
        // loading still shows again after recreation.
        bundle.putString("Picture", sPicture);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view itself.
        vRoot = inflater.inflate(R.layout.student_profile_edit, container, false);

        objChild = (Child) getArguments().getSerializable("Child");
        cActivity = getContext();

        vgContainer = container;

        final CollapsingToolbarLayout ctLayout = vRoot.findViewById(R.id.ctLayout);
        // The expanded header shows the name in its own TextView, so the toolbar title starts
        // blank and is only filled by the offset listener below.
        ctLayout.setTitle(" ");

        // Show the student name as title once the toolbar collapses
        AppBarLayout abLayout = vRoot.findViewById(R.id.abLayout);

        // The listener keeps its own state across callbacks: bShowing remembers whether the name
        // is currently in the title, so the title is only reset once when the bar expands again.
        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            boolean bShowing = false;
            int iScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                if(iScrollRange == -1)
                {
                    iScrollRange = appBarLayout.getTotalScrollRange();
                }

                // The offset is 0 when fully expanded and grows negative while collapsing. At -3
                // the title stays blank; at -5 or lower the student name appears; moving back
                // above -5 blanks it once, because bShowing is then cleared.
                if(verticalOffset <= -5)
                {
                    ctLayout.setTitle(objChild.sName);
                    bShowing = true;
                }
                else if(bShowing)
                {
                    ctLayout.setTitle(" ");
                    bShowing = false;
                }
            }
        });

        // Data
        ((TextView) ctLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView) ctLayout.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
        ((TextView) ctLayout.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");

        // Picture
        GlideApp.with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder((objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student))
                .dontAnimate()
                .into((CircularImageView) ctLayout.findViewById(R.id.civPicture));

        // Chooses one accent colour from the status, compared case-insensitively, and applies it
        // to the separator, the picture border and the collapsed scrim. Every status not listed,
        // including an empty one, falls to the orange branch. Any exception, such as a null
        // status, is swallowed and leaves the layout's own colours.
        try
        {
            if(objChild.sStatus.equalsIgnoreCase("Withdrawan"))
            {
                ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
                ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
                ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
            }
            else if(objChild.sStatus.equalsIgnoreCase("Graduated"))
            {
                ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
                ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
                ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
            }
            else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
            {
                ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
                ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
                ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
            }
            else
            {
                ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#e96800"));
                ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
                ctLayout.setContentScrimColor(Color.parseColor("#e96800"));
            }
        }
        catch(Exception ex) { }

        // Rescue
        if(savedInstanceState != null)
        {
            // After recreation only the picture name comes back here; the form fields are restored
            // later by GetProfile using the same bundle.
            sPicture = savedInstanceState.getString("Picture");
            if(sPicture != null && !sPicture.equalsIgnoreCase(""))
            {
                String sPictureFolder = Environment.getExternalStorageDirectory().toString() + File.separator + "TheLahoreLyceum" + File.separator;
                File file = new File(sPictureFolder, sPicture);
                // Two or more slashes mark an absolute gallery path, used as it stands. A camera
                // name such as "42-50709.jpg" has no slash and is resolved inside the picture
                // folder; a name with only one slash is also resolved there.
                if(sPicture.contains("/") && sPicture.indexOf("/") != sPicture.lastIndexOf("/")) { file = new File(sPicture); }

                // When the file is gone the preview stays on its placeholder, but sPicture keeps
                // the name; SaveProfile checks existence again before attaching anything.
                if(file.exists())
                {
                    GlideApp.with(this)
                            .load(Uri.fromFile(file).toString())
                            .signature(new ObjectKey(Uri.fromFile(file).toString()))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into((ImageView) vRoot.findViewById(R.id.ivPicture));

                    // Hides the empty-picture prompt and the camera icon and shows the delete
                    // icon; the same three visibility changes follow every successful pick, and
                    // the delete handler reverses them.
                    vRoot.findViewById(R.id.flPicture).setVisibility(View.GONE);
                    vRoot.findViewById(R.id.ivTakePic).setVisibility(View.GONE);
                    vRoot.findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
                }
            }
        }

        // Add listener
        vRoot.findViewById(R.id.ivPicture).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showPicOptions(); }});
        // Tapping the preview or the camera icon opens the same camera-or-gallery chooser.
        vRoot.findViewById(R.id.ivTakePic).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showPicOptions(); }});

        // Removes the chosen picture from the form and returns the three picture views to their
        // empty state.
        vRoot.findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String sPictureFolder = Environment.getExternalStorageDirectory().toString() + File.separator + "TheLahoreLyceum" + File.separator;

                // The check looks for the picture folder's path segment in the stored value. A
                // camera name such as "42-50709.jpg" never contains it, so it is resolved inside
                // the folder and that file is deleted when present.
                if(!sPicture.contains(File.separator + "TheLahoreLyceum" + File.separator))
                {
                    File file = new File(sPictureFolder, sPicture);
                    if(file.exists()) { file.delete(); }
                }
                // Once empty, SaveProfile sends no picture and onDestroy has nothing to delete.
                sPicture = "";

                ((ImageView) vRoot.findViewById(R.id.ivPicture)).setImageResource(R.mipmap.placeholder);
                vRoot.findViewById(R.id.ivTakePic).setVisibility(View.VISIBLE);
                vRoot.findViewById(R.id.ivDelete).setVisibility(View.GONE);
                vRoot.findViewById(R.id.flPicture).setVisibility(View.VISIBLE);
            }
        });

        ((Spinner) vRoot.findViewById(R.id.spnrCity)).setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
        {
            // Rebuilds the town spinner from alCityTowns whenever a city is selected, either by
            // the user or by the setSelection call in GetProfile.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                try
                {
                    KeyValue kvItem = (KeyValue) parent.getItemAtPosition(pos);

                    // The city spinner's content description carries the town key to select once
                    // the list is rebuilt; GetProfile stores it there. Objects.toString turns a
                    // missing description into "", which skips the re-selection below.
                    String sTown = Objects.toString(((Spinner) vRoot.findViewById(R.id.spnrCity)).getContentDescription(), "");
                    String sCityTowns = "";

                    // Case-insensitive key search; when no city matches, for example for the "0"
                    // placeholder, sCityTowns stays empty and the rebuilt town list holds only
                    // "-".
                    for(int i = 0; i < alCityTowns.size(); i++)
                    {
                        if(alCityTowns.get(i).getKey().equalsIgnoreCase(kvItem.getKey())) { sCityTowns = alCityTowns.get(i).getValue(); break; }
                    }

                    // Fill spinner
                    ArrayAdapter<KeyValue> arrayAdapter = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
                    arrayAdapter.setDropDownViewResource(R.layout.spinner_item);

                    // A "-" entry with key "0" always comes first, so the town spinner is never
                    // empty and the submit handler's getSelectedItem() always has an item to cast.
                    arrayAdapter.add(new KeyValue("0", "-"));

                    if(!sCityTowns.equalsIgnoreCase(""))
                    {
                        // The towns text must be a JSON array of objects with "id" and "name". A
                        // malformed entry throws before setAdapter runs, the exception is
                        // swallowed, and the town spinner keeps its previous list.
                        JSONArray jsonList = new JSONArray(sCityTowns);
                        for(int i = 0; i < jsonList.length(); i++)
                        {
                            String sKey = jsonList.getJSONObject(i).getString("id");
                            String sValue = jsonList.getJSONObject(i).getString("name");

                            KeyValue kv = new KeyValue(sKey, sValue);
                            arrayAdapter.add(kv);
                        }
                    }

                    ((Spinner) vRoot.findViewById(R.id.spnrTown)).setAdapter(arrayAdapter);

                    // Picks the stored town by key in the new list; when it does not occur the
                    // spinner stays on "-" at position 0.
                    if(sTown != null && !sTown.equalsIgnoreCase(""))
                    {
                        for(int i = 0; i < arrayAdapter.getCount(); i++)
                        {
                            if(arrayAdapter.getItem(i).getKey().equalsIgnoreCase(sTown)) { ((Spinner) vRoot.findViewById(R.id.spnrTown)).setSelection(i); break; }
                        }
                    }
                }
                catch (Exception ex) { }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        ((Spinner) vRoot.findViewById(R.id.spnrEmergencyCity)).setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
        {
            // Same steps as the city listener, for the emergency contact: it reads the emergency
            // city spinner's content description and fills the emergency town spinner.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                try
                {
                    KeyValue kvItem = (KeyValue) parent.getItemAtPosition(pos);

                    String sTown = Objects.toString(((Spinner) vRoot.findViewById(R.id.spnrEmergencyCity)).getContentDescription(), "");
                    String sCityTowns = "";

                    for(int i = 0; i < alCityTowns.size(); i++)
                    {
                        if(alCityTowns.get(i).getKey().equalsIgnoreCase(kvItem.getKey())) { sCityTowns = alCityTowns.get(i).getValue(); break; }
                    }

                    // Fill spinner
                    ArrayAdapter<KeyValue> arrayAdapter = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
                    arrayAdapter.setDropDownViewResource(R.layout.spinner_item);

                    // This placeholder carries an empty key, so submitting with it sends an empty
                    // emergency town; the first emergency town list, built in GetProfile, uses "0"
                    // for its placeholder.
                    arrayAdapter.add(new KeyValue("", "-"));

                    if(!sCityTowns.equalsIgnoreCase(""))
                    {
                        JSONArray jsonList = new JSONArray(sCityTowns);
                        for(int i = 0; i < jsonList.length(); i++)
                        {
                            String sKey = jsonList.getJSONObject(i).getString("id");
                            String sValue = jsonList.getJSONObject(i).getString("name");

                            KeyValue kv = new KeyValue(sKey, sValue);
                            arrayAdapter.add(kv);
                        }
                    }

                    ((Spinner) vRoot.findViewById(R.id.spnrEmergencyTown)).setAdapter(arrayAdapter);

                    if(sTown != null && !sTown.equalsIgnoreCase(""))
                    {
                        for(int i = 0; i < arrayAdapter.getCount(); i++)
                        {
                            if(arrayAdapter.getItem(i).getKey().equalsIgnoreCase(sTown)) { ((Spinner) vRoot.findViewById(R.id.spnrEmergencyTown)).setSelection(i); break; }
                        }
                    }
                }
                catch (Exception ex) { }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Opens a date picker seeded from the field's current text, so the dialog starts on the
        // date already entered.
        vRoot.findViewById(R.id.etDateOfBirth).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DatePickerFragment dfrSelectDob = new DatePickerFragment();
                String sDob = ((EditText) vRoot.findViewById(R.id.etDateOfBirth)).getText().toString();
                // An empty field is seeded with today in yyyy-MM-dd form; Calendar months count
                // from 0, so month index 0 becomes "01" and day 7 becomes "07".
                if(sDob.equalsIgnoreCase(""))
                {
                    Calendar now = Calendar.getInstance();
                    sDob = now.get(Calendar.YEAR) + "-" + String.format("%02d", now.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", now.get(Calendar.DAY_OF_MONTH));
                }
                Bundle bndlExtra = new Bundle();
                bndlExtra.putString("Date", sDob);
                dfrSelectDob.setArguments(bndlExtra);
                // The tag "Dob" is what DatePickerFragment.onDateSet checks before it writes the
                // picked date back into the field.
                dfrSelectDob.show(getFragmentManager(), "Dob");
            }
        });

        // Reads every field, runs the checks in order, and starts SaveProfile only when all of
        // them pass.
        vRoot.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String sPhone = ((EditText) vRoot.findViewById(R.id.etPhone)).getText().toString();
                String sMobile = ((EditText) vRoot.findViewById(R.id.etMobile)).getText().toString();
                String sEmail = ((EditText) vRoot.findViewById(R.id.etEmail)).getText().toString();
                // Only the town key is read; the selected city itself is not sent.
                String sTown = ((KeyValue) ((Spinner) vRoot.findViewById(R.id.spnrTown)).getSelectedItem()).getKey();
                String sAddress = ((EditText) vRoot.findViewById(R.id.etAddress)).getText().toString();
                String sPostalCode = ((EditText) vRoot.findViewById(R.id.etPostalCode)).getText().toString();
                String sDateOfBirth = ((EditText) vRoot.findViewById(R.id.etDateOfBirth)).getText().toString();
                String sDisability = ((EditText) vRoot.findViewById(R.id.etDisability)).getText().toString();
                // Blood group, hand and relation send their visible text, while town, religion and
                // nationality send KeyValue keys.
                String sBloodGroup = ((Spinner) vRoot.findViewById(R.id.spnrBloodGroup)).getSelectedItem().toString();
                String sHand = ((Spinner) vRoot.findViewById(R.id.spnrHand)).getSelectedItem().toString();
                String sReligion = ((KeyValue) ((Spinner) vRoot.findViewById(R.id.spnrReligion)).getSelectedItem()).getKey();
                String sNationality = ((KeyValue) ((Spinner) vRoot.findViewById(R.id.spnrNationality)).getSelectedItem()).getKey();
                String sEmergencyName = ((EditText) vRoot.findViewById(R.id.etEmergencyName)).getText().toString();
                String sEmergencyRelation = ((Spinner) vRoot.findViewById(R.id.spnrEmergencyRelation)).getSelectedItem().toString();
                String sEmergencyPhone = ((EditText) vRoot.findViewById(R.id.etEmergencyPhone)).getText().toString();
                String sEmergencyMobile = ((EditText) vRoot.findViewById(R.id.etEmergencyMobile)).getText().toString();
                String sEmergencyTown = ((KeyValue) ((Spinner) vRoot.findViewById(R.id.spnrEmergencyTown)).getSelectedItem()).getKey();
                String sEmergencyAddress = ((EditText) vRoot.findViewById(R.id.etEmergencyAddress)).getText().toString();

                // Validate
                if(!sPhone.equalsIgnoreCase("") && sPhone.length() < 11)
                {
                    // Built with placeholder text and indefinite length, then given the real text
                    // and a long duration; amber with black text marks a validation message, red
                    // with white marks a server or processing error.
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Phone Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();

                    vRoot.findViewById(R.id.etPhone).requestFocus();
                    return;
                }
                // An empty mobile passes. Otherwise it needs at least 11 characters and must begin
                // with "03": a 10-character entry starting "03" fails on length, and an
                // 11-character entry starting "04" fails on prefix. The length test is evaluated
                // first, so substring(0, 2) never runs on an entry shorter than 11 characters.
                if(!sMobile.equalsIgnoreCase("") && (sMobile.length() < 11 || !sMobile.substring(0, 2).equalsIgnoreCase("03")))
                {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Mobile Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();

                    vRoot.findViewById(R.id.etMobile).requestFocus();
                    return;
                }
                // A non-empty email must match Android's Patterns.EMAIL_ADDRESS in full; an empty
                // one passes.
                if(!sEmail.equalsIgnoreCase("") && !Patterns.EMAIL_ADDRESS.matcher(sEmail).matches())
                {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Email Address");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();

                    vRoot.findViewById(R.id.etEmail).requestFocus();
                    return;
                }
                // Address is the only field that may not be left empty.
                if(sAddress.equalsIgnoreCase(""))
                {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter the Address");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();

                    vRoot.findViewById(R.id.etAddress).requestFocus();
                    return;
                }
                // The emergency phone follows the same rule as the main phone: empty, or at least
                // 11 characters.
                if(!sEmergencyPhone.equalsIgnoreCase("") && sEmergencyPhone.length() < 11)
                {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Emergency Phone Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();

                    vRoot.findViewById(R.id.etEmergencyPhone).requestFocus();
                    return;
                }
                // The emergency mobile follows the same rule as the main mobile: empty, or at
                // least 11 characters starting with "03".
                if(!sEmergencyMobile.equalsIgnoreCase("") && (sEmergencyMobile.length() < 11 || !sEmergencyMobile.substring(0, 2).equalsIgnoreCase("03")))
                {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Emergency Mobile Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();

                    vRoot.findViewById(R.id.etEmergencyMobile).requestFocus();
                    return;
                }

                // Submit
                new SaveProfile(cActivity).execute(sPhone, sMobile, sEmail, sTown, sAddress, sPostalCode, sDateOfBirth, sDisability, sBloodGroup, sHand, sReligion, sNationality, sEmergencyName, sEmergencyRelation, sEmergencyPhone, sEmergencyMobile, sEmergencyTown, sEmergencyAddress);
            }
        });

        // Pull Data
        new GetProfile(getContext(), savedInstanceState).execute();

        // GetProfile was started just above; its onPreExecute has already disabled submit, and its
        // onPostExecute fills this view once the request returns on the main thread.
        return vRoot;
    }
    
    /**
     * Option 0 starts the camera through takePicture and option 1 opens the gallery; the request
     * codes App.CAMERA_PHOTO and App.GALLERY_PHOTO let onActivityResult tell the two results
     * apart.
     */
    public void showPicOptions()
    {
        final String[] options = {"Take Photo", "Choose Photo"};
        AlertDialog.Builder builder = new AlertDialog.Builder(cActivity);
        builder.setTitle("Child Picture");
        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(which == 0)
                {
                    takePicture();
                }
                else if(which == 1)
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    // Multiple selection is turned off, but onActivityResult still handles a
                    // ClipData result and keeps only the last item.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), App.GALLERY_PHOTO);
                }
            }
        });
        builder.show();
    }

    /**
     * Creates a unique-per-second file name for the student inside the app's picture folder and
     * asks a camera app to write the photo there.
     */
    public void takePicture()
    {
        String sPictureFolder = Environment.getExternalStorageDirectory().toString() + File.separator + "TheLahoreLyceum" + File.separator;
        File file = new File(sPictureFolder);
        // Makes sure the folder exists before the camera app writes into it; the result of mkdirs
        // is not checked.
        file.mkdirs();

        Date objTime = new Date();
        // Seconds since midnight: at 14:05:09 this is 14*3600 + 5*60 + 9 = 50709, so student 42
        // gets "42-50709.jpg". Two shots of the same student in the same second, or at the same
        // time on another day, produce the same name.
        long iSeconds = (objTime.getHours() * 60 * 60) + (objTime.getMinutes() * 60) + objTime.getSeconds();
        sPicture = objChild.iStudent + "-" + iSeconds + ".jpg";

        file = new File(file, sPicture);
        // The file is shared through the FileProvider with this authority, and the read and write
        // grant flags let the camera app write to the returned content URI.
        Uri outputFileUri = FileProvider.getUriForFile(cActivity, "com.zalmelix.thelahorelyceum.provider", file);

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // sPicture is set before the camera starts so onActivityResult knows which file to look
        // for; onSaveInstanceState also keeps it in case this fragment is recreated while the
        // camera app is open.
        startActivityForResult(camera, App.CAMERA_PHOTO);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. After a cancelled camera shot sPicture still holds the
        // generated name with no file behind it; the restore path and SaveProfile both check
        // existence first, so such a name is skipped there.
        if(resultCode == Activity.RESULT_OK)
        {
            if(requestCode == App.CAMERA_PHOTO)
            {
                if(sPicture != null && !sPicture.equalsIgnoreCase(""))
                {
                    String sPictureFolder = Environment.getExternalStorageDirectory().toString() + File.separator + "TheLahoreLyceum" + File.separator;
                    File file = new File(sPictureFolder);
                    file.mkdirs();
                    file = new File(file, sPicture);

                    // Shown only when the camera app actually wrote the file.
                    if(sPicture != null && !sPicture.equalsIgnoreCase("") && file.exists())
                    {
                        // The photo passes through Common.resetPictureAngle before Glide loads it,
                        // so the preview shows the file as it will be uploaded.
                        Common.resetPictureAngle(file);

                        GlideApp.with(cActivity)
                                .load(Uri.fromFile(file).toString())
                                .signature(new ObjectKey(Uri.fromFile(file).toString()))
                                .thumbnail(0.2f)
                                .placeholder(R.mipmap.placeholder)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into((ImageView) vRoot.findViewById(R.id.ivPicture));

                        vRoot.findViewById(R.id.flPicture).setVisibility(View.GONE);
                        vRoot.findViewById(R.id.ivTakePic).setVisibility(View.GONE);
                        vRoot.findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
                    }
                }
            }
            else if(requestCode == App.GALLERY_PHOTO)
            {
                // A ClipData result is walked item by item; each item overwrites sPicture and the
                // preview, so only the last item stays selected.
                if(data != null && data.getClipData() != null)
                {
                    ClipData mClipData = data.getClipData();
                    for(int i = 0; i < mClipData.getItemCount(); i++)
                    {
                        ClipData.Item item = mClipData.getItemAt(i);
                        Cursor cursor = null;

                        try
                        {
                            // The DATA column gives the image's file path; the cursor is closed in
                            // the finally block whether the lookup works or fails.
                            String[] proj = { MediaStore.Images.Media.DATA };
                            cursor = cActivity.getContentResolver().query(item.getUri(), proj, null, null, null);
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();

                            // The absolute path goes into sPicture; it contains more than one
                            // slash, so SaveProfile and the restore path open it directly instead
                            // of inside the picture folder.
                            File file = new File(cursor.getString(column_index));
                            sPicture = file.getAbsolutePath();

                            GlideApp.with(cActivity)
                                    .load(Uri.fromFile(file).toString())
                                    .signature(new ObjectKey(Uri.fromFile(file).toString()))
                                    .thumbnail(0.2f)
                                    .placeholder(R.mipmap.placeholder)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into((ImageView) vRoot.findViewById(R.id.ivPicture));

                            vRoot.findViewById(R.id.flPicture).setVisibility(View.GONE);
                            vRoot.findViewById(R.id.ivTakePic).setVisibility(View.GONE);
                            vRoot.findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
                        }
                        catch (Exception ex)
                        {
                            sPicture = "";

                            vRoot.findViewById(R.id.flPicture).setVisibility(View.VISIBLE);
                            vRoot.findViewById(R.id.ivTakePic).setVisibility(View.VISIBLE);
                            vRoot.findViewById(R.id.ivDelete).setVisibility(View.GONE);

                            objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                            objSnackbar.setText("An ERROR occurred, please re-try");
                            objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                            objSnackbar.show();
                        }
                        finally
                        {
                            if(cursor != null) { cursor.close(); }
                        }
                    }
                }
                else
                {
                    // Single-image result, read from data.getData(); a null data throws inside the
                    // try and ends in the error branch below.
                    String[] proj = { MediaStore.Images.Media.DATA };
                    Cursor cursor = null;

                    try
                    {
                        cursor = cActivity.getContentResolver().query(data.getData(), proj, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();

                        File file = new File(cursor.getString(column_index));
                        sPicture = file.getAbsolutePath();

                        GlideApp.with(cActivity)
                                .load(Uri.fromFile(file).toString())
                                .signature(new ObjectKey(Uri.fromFile(file).toString()))
                                .thumbnail(0.2f)
                                .placeholder(R.mipmap.placeholder)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into((ImageView) vRoot.findViewById(R.id.ivPicture));

                        vRoot.findViewById(R.id.flPicture).setVisibility(View.GONE);
                        vRoot.findViewById(R.id.ivTakePic).setVisibility(View.GONE);
                        vRoot.findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
                    }
                    catch (Exception ex)
                    {
                        sPicture = "";

                        vRoot.findViewById(R.id.flPicture).setVisibility(View.VISIBLE);
                        vRoot.findViewById(R.id.ivTakePic).setVisibility(View.VISIBLE);
                        vRoot.findViewById(R.id.ivDelete).setVisibility(View.GONE);

                        objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                        objSnackbar.setText("An ERROR occurred, please re-try");
                        objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                        ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                        objSnackbar.show();
                    }
                    finally
                    {
                        if(cursor != null) { cursor.close(); }
                    }
                }
            }
        }
    }

    /**
     * Deletes the chosen picture when the fragment is destroyed for good. During a configuration
     * change the file is kept so the recreated fragment can show and upload it.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(!sPicture.equalsIgnoreCase("") && !getActivity().isChangingConfigurations())
        {
            String sPictureFolder = Environment.getExternalStorageDirectory().toString() + File.separator + "TheLahoreLyceum" + File.separator;
            File file = new File(sPictureFolder);
            file.mkdirs();

            // The stored value is resolved inside the picture folder, the same way the delete
            // button and a successful save resolve it, so a camera photo left unsent is removed
            // here.
            file = new File(sPictureFolder, sPicture);
            if(file.exists()) { file.delete(); }
        }
    }

    /**
     * Fetches the student's current profile and pick lists, fills the form, and either enables
     * submit or leaves the screen.
     */
    private class GetProfile extends AsyncTask<String, Void, String>
    {
        private final ProgressBox pbWorking;
        private Bundle objBundle;

        /**
         * objBundle is the saved state passed from onCreateView, or null on a first start.
         */
        public GetProfile(Context context, Bundle objBundle)
        {
            pbWorking = ProgressBox.setup(context);

            this.objBundle = objBundle;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Shows progress and keeps submit disabled; only a successful load enables it again.
            pbWorking.show();
            vRoot.findViewById(R.id.btnSubmit).setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Offline returns a fixed JSON text written with single quotes, which org.json
            // accepts, so onPostExecute treats it like a server error and shows its message.
            if(Common.isOffline(cActivity)) { return "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}"; }
            ContentValues cvPostData = new ContentValues();
            cvPostData.put("AccountId", App.sAccountId);
            cvPostData.put("Student", objChild.iStudent);
            // Posts the account and student ids and returns the response text, which onPostExecute
            // parses.
            return API.POST("get-student-profile.php", cvPostData);
        }

        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                // Every field below is read with getString, so a response missing any of them
                // throws JSONException and ends in the error branch, which leaves the screen.
                if(jsonObject.getString("Status").equalsIgnoreCase("OK"))
                {
                    String sPhone = jsonObject.getString("Phone");
                    String sMobile = jsonObject.getString("Mobile");
                    String sEmail = jsonObject.getString("Email");
                    String sCity = jsonObject.getString("City");
                    String sTown = jsonObject.getString("Town");
                    String sAddress = jsonObject.getString("Address");
                    String sPostalCode = jsonObject.getString("PostalCode");
                    String sDateOfBirth = jsonObject.getString("DateOfBirth");
                    String sDisability = jsonObject.getString("Disability");
                    String sBloodGroup = jsonObject.getString("BloodGroup");
                    String sHand = jsonObject.getString("Hand");
                    String sReligion = jsonObject.getString("Religion");
                    String sNationality = jsonObject.getString("Nationality");
                    String sEmergencyName = jsonObject.getString("EmergencyName");
                    String sEmergencyRelation = jsonObject.getString("EmergencyRelation");
                    String sEmergencyPhone = jsonObject.getString("EmergencyPhone");
                    String sEmergencyMobile = jsonObject.getString("EmergencyMobile");
                    String sEmergencyCity = jsonObject.getString("EmergencyCity");
                    String sEmergencyTown = jsonObject.getString("EmergencyTown");
                    String sEmergencyAddress = jsonObject.getString("EmergencyAddress");

                    // Rescue
                    if(objBundle != null && objBundle.containsKey("Phone"))
                    {
                        sPhone = objBundle.getString("Phone");
                        sMobile = objBundle.getString("Mobile");
                        sEmail = objBundle.getString("Email");
                        sCity = objBundle.getString("City");
                        sTown = objBundle.getString("Town");
                        sAddress = objBundle.getString("Address");
                        sPostalCode = objBundle.getString("PostalCode");
                        sDateOfBirth = objBundle.getString("DateOfBirth");
                        sDisability = objBundle.getString("Disability");
                        sBloodGroup = objBundle.getString("BloodGroup");
                        sHand = objBundle.getString("Hand");
                        sReligion = objBundle.getString("Religion");
                        sNationality = objBundle.getString("Nationality");
                        sEmergencyName = objBundle.getString("EmergencyName");
                        sEmergencyRelation = objBundle.getString("EmergencyRelation");
                        sEmergencyPhone = objBundle.getString("EmergencyPhone");
                        sEmergencyMobile = objBundle.getString("EmergencyMobile");
                        sEmergencyCity = objBundle.getString("EmergencyCity");
                        sEmergencyTown = objBundle.getString("EmergencyTown");
                        sEmergencyAddress = objBundle.getString("EmergencyAddress");
                    }

                    // Values
                    ((EditText) vRoot.findViewById(R.id.etPhone)).setText(sPhone);
                    ((EditText) vRoot.findViewById(R.id.etMobile)).setText(sMobile);
                    ((EditText) vRoot.findViewById(R.id.etEmail)).setText(sEmail);
                    ((EditText) vRoot.findViewById(R.id.etAddress)).setText(sAddress);
                    ((EditText) vRoot.findViewById(R.id.etPostalCode)).setText(sPostalCode);
                    ((EditText) vRoot.findViewById(R.id.etDateOfBirth)).setText(sDateOfBirth);
                    ((EditText) vRoot.findViewById(R.id.etDisability)).setText(sDisability);
                    ((EditText) vRoot.findViewById(R.id.etEmergencyName)).setText(sEmergencyName);
                    ((EditText) vRoot.findViewById(R.id.etEmergencyPhone)).setText(sEmergencyPhone);
                    ((EditText) vRoot.findViewById(R.id.etEmergencyMobile)).setText(sEmergencyMobile);
                    ((EditText) vRoot.findViewById(R.id.etEmergencyAddress)).setText(sEmergencyAddress);

                    // Fill list - Location
                    JSONArray jsonList = jsonObject.getJSONArray("Locations");

                    ArrayAdapter<KeyValue> arrayAdapter = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
                    arrayAdapter.setDropDownViewResource(R.layout.spinner_item);

                    // Position 0 is the "-" placeholder with key "0", so a saved city that matches
                    // nothing leaves the city spinner on "-".
                    arrayAdapter.add(new KeyValue("0", "-"));

                    for(int i = 0; i < jsonList.length(); i++)
                    {
                        String sKey = jsonList.getJSONObject(i).getString("id");
                        String sValue = jsonList.getJSONObject(i).getString("name");
                        String sTowns = jsonList.getJSONObject(i).getString("towns");

                        // Appended without clearing, so each successful load adds its cities to
                        // the list.
                        alCityTowns.add(new KeyValue(sKey, sTowns));

                        KeyValue kv = new KeyValue(sKey, sValue);
                        arrayAdapter.add(kv);
                    }

                    ArrayAdapter<KeyValue> arrayAdapterTown = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
                    arrayAdapterTown.setDropDownViewResource(R.layout.spinner_item);
                    // The town list starts with only "-" and is filled below once the saved city
                    // is found.
                    arrayAdapterTown.add(new KeyValue("0", "-"));

                    // Set Adapter
                    ((Spinner) vRoot.findViewById(R.id.spnrCity)).setAdapter(arrayAdapter);
                    ((Spinner) vRoot.findViewById(R.id.spnrTown)).setAdapter(arrayAdapterTown);

                    // Select city & town
                    for(int i = 0; i < arrayAdapter.getCount(); i++)
                    {
                        if(arrayAdapter.getItem(i).getKey().equalsIgnoreCase(sCity))
                        {
                            // City
                            ((Spinner) vRoot.findViewById(R.id.spnrCity)).setSelection(i);
                            ((Spinner) vRoot.findViewById(R.id.spnrCity)).setContentDescription(sTown);

                            // Town
                            String sCityTowns = "";

                            // The town list is also filled here directly, so the saved town
                            // appears at once without waiting for the listener.
                            for(int j = 0; j < alCityTowns.size(); j++)
                            {
                                if(alCityTowns.get(j).getKey().equalsIgnoreCase(arrayAdapter.getItem(i).getKey())) { sCityTowns = alCityTowns.get(j).getValue(); break; }
                            }

                            if(!sCityTowns.equalsIgnoreCase(""))
                            {
                                jsonList = new JSONArray(sCityTowns);
                                for(int j = 0; j < jsonList.length(); j++)
                                {
                                    String sKey = jsonList.getJSONObject(j).getString("id");
                                    String sValue = jsonList.getJSONObject(j).getString("name");

                                    KeyValue kv = new KeyValue(sKey, sValue);
                                    arrayAdapterTown.add(kv);
                                }

                                for(int j = 0; j < arrayAdapterTown.getCount(); j++)
                                {
                                    if(arrayAdapterTown.getItem(j).getKey().equalsIgnoreCase(sTown))
                                    {
                                        ((Spinner) vRoot.findViewById(R.id.spnrTown)).setSelection(j);
                                        break;
                                    }
                                }
                            }

                            // Stops at the first matching city; when none matches, both spinners
                            // stay on "-" and the town list holds only the placeholder.
                            break;
                        }
                    }

                    // Blood Group
                    String[] sBloodGroups = { "", "A+", "A-", "B+", "B-", "O+", "O-", "AB+", "AB-" };
                    // The empty first entry stands for no blood group, and a saved value that
                    // matches nothing leaves it selected.
                    ArrayAdapter<String> arrayAdapterBloodGroup = new ArrayAdapter<String>(cActivity, R.layout.spinner, sBloodGroups);
                    arrayAdapterBloodGroup.setDropDownViewResource(R.layout.spinner_item);
                    ((Spinner) vRoot.findViewById(R.id.spnrBloodGroup)).setAdapter(arrayAdapterBloodGroup);

                    // Select Blood Group
                    for(int i = 0; i < arrayAdapterBloodGroup.getCount(); i++)
                    {
                        if(arrayAdapterBloodGroup.getItem(i).equalsIgnoreCase(sBloodGroup))
                        {
                            ((Spinner) vRoot.findViewById(R.id.spnrBloodGroup)).setSelection(i);
                            break;
                        }
                    }

                    // Hand
                    String[] sHands = { "Left", "Right" };
                    ArrayAdapter<String> arrayAdapterHand = new ArrayAdapter<String>(cActivity, R.layout.spinner, sHands);
                    arrayAdapterHand.setDropDownViewResource(R.layout.spinner_item);
                    ((Spinner) vRoot.findViewById(R.id.spnrHand)).setAdapter(arrayAdapterHand);

                    // Select Hand
                    for(int i = 0; i < arrayAdapterHand.getCount(); i++)
                    {
                        if(arrayAdapterHand.getItem(i).equalsIgnoreCase(sHand))
                        {
                            ((Spinner) vRoot.findViewById(R.id.spnrHand)).setSelection(i);
                            break;
                        }
                    }

                    // Fill list - Religions
                    jsonList = jsonObject.getJSONArray("Religions");
                    ArrayAdapter<KeyValue> arrayAdapterReligion = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
                    arrayAdapterReligion.setDropDownViewResource(R.layout.spinner_item);

                    // Same "-" placeholder with key "0" as the other KeyValue lists, so an
                    // unmatched religion stays on position 0.
                    arrayAdapterReligion.add(new KeyValue("0", "-"));

                    for(int i = 0; i < jsonList.length(); i++)
                    {
                        String sKey = jsonList.getJSONObject(i).getString("id");
                        String sValue = jsonList.getJSONObject(i).getString("name");

                        KeyValue kv = new KeyValue(sKey, sValue);
                        arrayAdapterReligion.add(kv);
                    }

                    // Set Adapter
                    ((Spinner) vRoot.findViewById(R.id.spnrReligion)).setAdapter(arrayAdapterReligion);

                    // Select Religion
                    for(int i = 0; i < arrayAdapterReligion.getCount(); i++)
                    {
                        if(arrayAdapterReligion.getItem(i).getKey().equalsIgnoreCase(sReligion))
                        {
                            ((Spinner) vRoot.findViewById(R.id.spnrReligion)).setSelection(i);
                            break;
                        }
                    }

                    // Fill list - Nationalities
                    jsonList = jsonObject.getJSONArray("Nationalities");
                    ArrayAdapter<KeyValue> arrayAdapterNationality = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
                    arrayAdapterNationality.setDropDownViewResource(R.layout.spinner_item);

                    // Same placeholder for nationalities; an unmatched saved nationality leaves
                    // "-" selected.
                    arrayAdapterNationality.add(new KeyValue("0", "-"));

                    for(int i = 0; i < jsonList.length(); i++)
                    {
                        String sKey = jsonList.getJSONObject(i).getString("id");
                        String sValue = jsonList.getJSONObject(i).getString("name");

                        KeyValue kv = new KeyValue(sKey, sValue);
                        arrayAdapterNationality.add(kv);
                    }

                    // Set Adapter
                    ((Spinner) vRoot.findViewById(R.id.spnrNationality)).setAdapter(arrayAdapterNationality);

                    // Select Nationality
                    for(int i = 0; i < arrayAdapterNationality.getCount(); i++)
                    {
                        if(arrayAdapterNationality.getItem(i).getKey().equalsIgnoreCase(sNationality))
                        {
                            ((Spinner) vRoot.findViewById(R.id.spnrNationality)).setSelection(i);
                            break;
                        }
                    }

                    // Relations
                    String[] sRelations = { "Father", "Mother", "Grand Father", "Grand Mother", "Brother", "Sister", "Uncle", "Aunt", "Cousin", "Friend", "Other" };
                    ArrayAdapter<String> arrayAdapterRelation = new ArrayAdapter<String>(cActivity, R.layout.spinner, sRelations);
                    arrayAdapterRelation.setDropDownViewResource(R.layout.spinner_item);
                    ((Spinner) vRoot.findViewById(R.id.spnrEmergencyRelation)).setAdapter(arrayAdapterRelation);
                    ((Spinner) vRoot.findViewById(R.id.spnrEmergencyRelation)).setSelection(10);

                    // Select Relation
                    for(int i = 0; i < arrayAdapterRelation.getCount(); i++)
                    {
                        if(arrayAdapterRelation.getItem(i).equalsIgnoreCase(sEmergencyRelation))
                        {
                            ((Spinner) vRoot.findViewById(R.id.spnrEmergencyRelation)).setSelection(i);
                            break;
                        }
                    }

                    // Separate town adapter for the emergency contact, starting with a "-"
                    // placeholder keyed "0".
                    ArrayAdapter<KeyValue> arrayAdapterEmergencyTown = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
                    arrayAdapterEmergencyTown.setDropDownViewResource(R.layout.spinner_item);
                    arrayAdapterEmergencyTown.add(new KeyValue("0", "-"));

                    // Set Adapter
                    ((Spinner) vRoot.findViewById(R.id.spnrEmergencyCity)).setAdapter(arrayAdapter);
                    ((Spinner) vRoot.findViewById(R.id.spnrEmergencyTown)).setAdapter(arrayAdapterEmergencyTown);

                    // Select city & town
                    for(int i = 0; i < arrayAdapter.getCount(); i++)
                    {
                        // The emergency city spinner is given the same adapter object as the city
                        // spinner, so both list the same cities while keeping separate selections.
                        // The matching then mirrors the city block above, storing the emergency
                        // town key as the content description.
                        if(arrayAdapter.getItem(i).getKey().equalsIgnoreCase(sEmergencyCity))
                        {
                            // City
                            ((Spinner) vRoot.findViewById(R.id.spnrEmergencyCity)).setSelection(i);
                            ((Spinner) vRoot.findViewById(R.id.spnrEmergencyCity)).setContentDescription(sEmergencyTown);

                            // Town
                            String sCityTowns = "";

                            for(int j = 0; j < alCityTowns.size(); j++)
                            {
                                if(alCityTowns.get(j).getKey().equalsIgnoreCase(arrayAdapter.getItem(i).getKey())) { sCityTowns = alCityTowns.get(j).getValue(); break; }
                            }

                            if(!sCityTowns.equalsIgnoreCase(""))
                            {
                                jsonList = new JSONArray(sCityTowns);
                                for(int j = 0; j < jsonList.length(); j++)
                                {
                                    String sKey = jsonList.getJSONObject(j).getString("id");
                                    String sValue = jsonList.getJSONObject(j).getString("name");

                                    KeyValue kv = new KeyValue(sKey, sValue);
                                    arrayAdapterEmergencyTown.add(kv);
                                }

                                for(int j = 0; j < arrayAdapterEmergencyTown.getCount(); j++)
                                {
                                    if(arrayAdapterEmergencyTown.getItem(j).getKey().equalsIgnoreCase(sEmergencyTown))
                                    {
                                        ((Spinner) vRoot.findViewById(R.id.spnrEmergencyTown)).setSelection(j);
                                        break;
                                    }
                                }
                            }

                            break;
                        }
                    }

                    // Submit is enabled only here, at the end of a fully successful load.
                    vRoot.findViewById(R.id.btnSubmit).setEnabled(true);
                }
                else
                {
                    // On a non-OK status the server message is shown and the screen is left;
                    // isAdded() keeps getActivity() from being called once the fragment is
                    // detached.
                    Toast.makeText(cActivity, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                    if(isAdded()) { getActivity().onBackPressed(); }
                }
            }
            catch (JSONException e)
            {
                Log.e("TheLahoreLyceum", e.toString());
                Toast.makeText(cActivity, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                if(isAdded()) { getActivity().onBackPressed(); }
            }

            // Reached after both the success path and the error paths, so the progress box is
            // always closed.
            pbWorking.dismiss();
        }
    }

    /**
     * Posts the edited fields and the picture, then records the request in the local student cache
     * and returns to the previous screen.
     */
    private class SaveProfile extends AsyncTask<String, Void, String>
    {
        private final ProgressBox pbWorking;

        public SaveProfile(Context context)
        {
            pbWorking = ProgressBox.setup(context);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pbWorking.show();
            // Disabled for as long as the request runs so it cannot be sent twice; every failure
            // path in onPostExecute enables it again.
            vRoot.findViewById(R.id.btnSubmit).setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Same offline handling as GetProfile: the fixed error text is shown in a red snackbar
            // by onPostExecute.
            if(Common.isOffline(cActivity)) { return "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}"; }
            ContentValues cvPostData = new ContentValues();
            cvPostData.put("AccountId", App.sAccountId);
            cvPostData.put("Student", objChild.iStudent);

            // The indexes follow the order of the execute call in the submit handler: 0 is phone,
            // 3 the town key, 12 to 17 the emergency contact. Reordering one side without the
            // other sends values under the wrong names.
            cvPostData.put("Phone", params[0]);
            cvPostData.put("Mobile", params[1]);
            cvPostData.put("Email", params[2]);
            cvPostData.put("Town", params[3]);
            cvPostData.put("Address", params[4]);
            cvPostData.put("PostalCode", params[5]);
            cvPostData.put("DateOfBirth", params[6]);
            cvPostData.put("Disability", params[7]);
            cvPostData.put("BloodGroup", params[8]);
            cvPostData.put("Hand", params[9]);
            cvPostData.put("Religion", params[10]);
            cvPostData.put("Nationality", params[11]);

            cvPostData.put("EmergencyName", params[12]);
            cvPostData.put("EmergencyRelation", params[13]);
            cvPostData.put("EmergencyPhone", params[14]);
            cvPostData.put("EmergencyMobile", params[15]);
            cvPostData.put("EmergencyTown", params[16]);
            cvPostData.put("EmergencyAddress", params[17]);

            // Picture
            if(!sPicture.equalsIgnoreCase(""))
            {
                String sPictureFolder = Environment.getExternalStorageDirectory().toString() + File.separator + "TheLahoreLyceum" + File.separator;
                File file = new File(sPictureFolder);
                file.mkdirs();

                file = new File(sPictureFolder, sPicture);
                // Same rule as the restore path: two or more slashes mean an absolute gallery
                // path, anything else is a name inside the picture folder.
                if(sPicture.contains("/") && sPicture.indexOf("/") != sPicture.lastIndexOf("/")) { file = new File(sPicture); }

                if(file.exists())
                {
                    String sImageBase64 = "";

                    // Resized copy, falls back to the original if resizing fails
                    File tmpFile = new File(sPictureFolder, "TMP-" + file.getName());

                    // Common.resizeImage is given 1200 as its size; when it returns false the
                    // original file's data is sent instead. The temporary copy is deleted in both
                    // cases.
                    if(!Common.resizeImage(file, tmpFile, 1200))
                    {
                        sImageBase64 = Common.getFileData(file.getAbsolutePath());
                    }
                    else
                    {
                        sImageBase64 = Common.getFileData(tmpFile.getAbsolutePath());
                    }
                    if(tmpFile.exists()) { tmpFile.delete(); }

                    // Only the file name is sent, for example "42-50709.jpg", even when the
                    // picture came from an absolute gallery path.
                    cvPostData.put("PictureName", file.getName());
                    cvPostData.put("PictureData", sImageBase64);
                }
            }

            return API.POST("save-student-profile.php", cvPostData);
        }

        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                // Runs only when the server reports "OK"; every other status goes to the red
                // snackbar branch.
                if(jsonObject.getString("Status").equalsIgnoreCase("OK"))
                {
                    // Delete TMP picture
                    String sPictureFolder = Environment.getExternalStorageDirectory().toString() + File.separator + "TheLahoreLyceum" + File.separator;
                    File file = new File(sPictureFolder);
                    file.mkdirs();
                    // Resolves the name inside the picture folder the same way the delete button
                    // and onDestroy do, so an uploaded camera photo is removed and onDestroy later
                    // finds nothing.
                    file = new File(sPictureFolder, sPicture);
                    if(file.exists()) { file.delete(); }

                    // The cached list is only adjusted locally; any failure while reading, parsing
                    // or writing it is ignored, since the server has already accepted the request.
                    try
                    {
                        // Adjust
                        String sJSON = Common.readFile(cActivity, "students.json");
                        JSONArray jsonData = new JSONArray(sJSON);

                        for(int i = 0; i < jsonData.length(); i++)
                        {
                            // Each cached "Id" is parsed to an integer and compared with the
                            // student id; only the first match gets RevisionRequest "Y", and a
                            // non-numeric id throws into the ignored catch.
                            if(objChild.iStudent == Integer.valueOf(jsonData.getJSONObject(i).getString("Id")))
                            {
                                jsonData.getJSONObject(i).getJSONObject("PersonalInfo").put("RevisionRequest", "Y");
                                break;
                            }
                        }

                        Common.writeFile(cActivity, "students.json", jsonData.toString());
                    }
                    catch (Exception ex) { }

                    Toast.makeText(cActivity, "Your Request has been Submitted successfully", Toast.LENGTH_LONG).show();

                    // When the fragment is no longer visible or is being removed, it stops after
                    // the toast, so the target fragment is not notified and nothing is popped.
                    if(!isVisible() || isRemoving()) { pbWorking.dismiss(); return; }

                    // Reports RESULT_OK with a "RevisionRequest" extra of "Y" to the fragment that
                    // opened this screen, using its own request code.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("RevisionRequest", "Y"));

                    // Leaves the screen through this fragment's manager; if that call throws, the
                    // host activity's support fragment manager is used instead.
                    try { getFragmentManager().popBackStack(); }
                    catch (Exception ex) { getActivity().getSupportFragmentManager().popBackStack(); }
                }
                else
                {
                    // Server rejections are shown in red with white text and indefinite length,
                    // and submit is enabled again so the user can correct and resend.
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText(jsonObject.getString("Message"));
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnackbar.show();

                    vRoot.findViewById(R.id.btnSubmit).setEnabled(true);
                }
            }
            catch (JSONException e)
            {
                // A response that is not valid JSON also re-enables submit and shows the generic
                // error.
                vRoot.findViewById(R.id.btnSubmit).setEnabled(true);

                objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                objSnackbar.show();
            }

            pbWorking.dismiss();
        }
    }

    /**
     * Static so the fragment manager can recreate it on its own; it reads its starting date from
     * the "Date" argument and writes the result into the host activity's date of birth field.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            String sDate = getArguments().getString("Date");
            // Null, empty and "0000-00-00" all count as no date and are replaced by today in the
            // same yyyy-MM-dd form.
            if(sDate == null || sDate.equalsIgnoreCase("") || sDate.equalsIgnoreCase("0000-00-00"))
            {
                Calendar c = Calendar.getInstance();
                sDate = c.get(Calendar.YEAR) + "-" + String.format("%02d", c.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
            }
            // Expects three numeric parts, year, month and day; any other text makes the Integer
            // parsing or the array access below throw.
            final String[] sDateParts = sDate.split("-");

            // Create a new instance of DatePickerDialog and return it
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                // DatePickerDialog counts months from 0, so a stored month "03" opens the dialog
                // at index 2. Below Android M the default dialog theme is used; from M on the
                // app's DatePickerDialog style is passed.
                return new DatePickerDialog(getActivity(), this, Integer.valueOf(sDateParts[0]), (Integer.valueOf(sDateParts[1]) - 1), Integer.valueOf(sDateParts[2]));
            }
            else
            {
                return new DatePickerDialog(getActivity(), R.style.DatePickerDialog, this, Integer.valueOf(sDateParts[0]), (Integer.valueOf(sDateParts[1]) - 1), Integer.valueOf(sDateParts[2]));
            }
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            // Acts only for the "Dob" tag, and finds the field through the host activity, so the
            // date of birth EditText must be in that activity's current view hierarchy.
            if(getTag().toString().equalsIgnoreCase("Dob"))
            {
                // Back to a 1-based month, padded to two digits: a picked month index of 0 with
                // day 7 is written as "-01-07".
                month++;
                String sDate = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day);
                ((EditText) getActivity().findViewById(R.id.etDateOfBirth)).setText(sDate);
            }
        }
    }
}
