/*
 * Builds a form where a student, passed in as a serialized Child argument, files a complaint: a
 * collapsing header shows the student, a spinner lists complaint types and a text field takes the
 * details. onCreateView fills the header, puts a placeholder entry in the spinner and starts
 * GetTypes, which fills the spinner from the cached complaints.json or, failing that, from
 * complaints.php. The save button checks the input and starts SaveComplaint, which posts to
 * save-complaint.php, appends the returned complaint to the same cached file and leaves the screen
 * on success. Both tasks share aaTypes, vRoot, objSnackbar and the cache file with the fragment.
 */
package com.zalmelix.thelahorelyceum;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentComplaintNew extends Fragment {
    /**
     * Spinner entries; position 0 is the placeholder with an empty key, and loaded types are
     * appended after it.
     */
    private ArrayAdapter<KeyValue> aaTypes;
    /**
     * Context captured in onCreateView; both tasks use it for file access and progress boxes.
     */
    protected Context cActivity;
    protected ViewGroup vgContainer;
    protected View vRoot;
    /**
     * Student whose details fill the header and whose iStudent is sent with the complaint.
     */
    protected Child objChild;
    /**
     * Snackbar currently in use; each message path replaces it with a new one, and GetTypes
     * dismisses whichever is current once types load.
     */
    protected Snackbar objSnackbar;

    @Override
    public void onCreate(Bundle params) {
        super.onCreate(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle params) {
        vRoot = inflater.inflate(R.layout.student_complaint_new, container, false);
        vgContainer = container;
        // The fragment's arguments must hold a serializable "Child"; every header field and the
        // save request read from it.
        objChild = ((Child) getArguments().getSerializable("Child"));
        // Created as an indefinite snackbar but not shown here; GetTypes dismisses it after a
        // successful load.
        objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity = getContext();

        final CollapsingToolbarLayout ctLayout = vRoot.findViewById(R.id.ctLayout);
        ctLayout.setTitle(" ");
        final AppBarLayout abLayout = vRoot.findViewById(R.id.abLayout);
        // Puts the student's name in the toolbar title once the bar is collapsed by 5 px or more,
        // and restores the blank title when it opens again.
        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean bShowing = false;
            int iScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (iScrollRange == -1)
                    iScrollRange = appBarLayout.getTotalScrollRange();
                // The offset is 0 when fully expanded and grows negative while collapsing, so an
                // offset of -3 keeps the blank title and -5 shows the name.
                if (verticalOffset <= -5) {
                    ctLayout.setTitle(objChild.sName);
                    bShowing = true;
                } else {
                    // bShowing limits the reset to the first offset change after the name was
                    // shown, not every change while expanded.
                    if (bShowing) {
                        ctLayout.setTitle(" ");
                        bShowing = false;
                    }
                }
            }
        });
        ((TextView) ctLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView) ctLayout.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
        ((TextView) ctLayout.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");
        
        // The picture URL doubles as the cache signature; the placeholder is the male image only
        // for a gender of "Male" in any case, and the female image for any other value.
        GlideApp.with(getActivity()).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.5f).placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into(((CircularImageView) ctLayout.findViewById(R.id.civPicture)));
        // The status, matched case-insensitively, picks one colour for the separator, the picture
        // border and the collapsed scrim; any status not listed falls to the last branch.
        if (objChild.sStatus.equalsIgnoreCase("Withdrawan")) {
            ctLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
        } else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
            ctLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
        } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
            ctLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
        } else {
            ctLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            ctLayout.setContentScrimColor(Color.parseColor("#e96800"));
        }

        aaTypes = new ArrayAdapter<>(getActivity(), R.layout.spinner);
        aaTypes.setDropDownViewResource(R.layout.spinner_item);
        // Empty key marks "nothing chosen"; the save handler rejects it.
        aaTypes.add(new KeyValue("", "Select Complaint Type"));
        ((Spinner) vRoot.findViewById(R.id.spnrType)).setAdapter(aaTypes);
        // Types arrive asynchronously, so until GetTypes finishes the spinner holds only the
        // placeholder.
        new GetTypes(cActivity).execute();

        vRoot.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner spnrType = vRoot.findViewById(R.id.spnrType);
                // With the placeholder selected this yields "", which the first check below
                // catches.
                String sType = aaTypes.getItem(spnrType.getSelectedItemPosition()).getKey().toString();
                String sComplaint = ((EditText) vRoot.findViewById(R.id.etComplaint)).getText().toString();

                if (sType == null || sType.equalsIgnoreCase("")) {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_LONG);
                    objSnackbar.setText("Please select the Complaint Type");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.show();
                    return;
                }

                // Only an empty string is rejected; the text is not trimmed, so spaces alone pass.
                if (sComplaint == null || sComplaint.equalsIgnoreCase("")) {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_LONG);
                    objSnackbar.setText("Please enter the Complaint Details");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.show();
                    vRoot.findViewById(R.id.etComplaint).requestFocus();
                    return;
                }

                /* Hide Keyboard */
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

                // The connection is checked after validation, so input errors are reported even
                // offline.
                if (Common.isOffline(cActivity)) {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_LONG);
                    objSnackbar.setText("Please connect to Internet first");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnackbar.show();
                    return;
                }

                // Type key and complaint text travel as arguments[0] and arguments[1], in that
                // order.
                new SaveComplaint(cActivity).execute(sType, sComplaint);
            }
        });
        return vRoot;
    }

    /**
     * Posts one complaint, mirrors it into the cached complaints.json when the server answers OK,
     * and reports the outcome on the UI thread.
     */
    private class SaveComplaint extends AsyncTask<String, Void, String> {
        private final ProgressBox pbWorking;

        public SaveComplaint(Context cContext) {
            pbWorking = ProgressBox.setup(cContext);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbWorking.show();
            // Disabled for the duration of the request; only the failure paths enable it again,
            // since success leaves the screen.
            vRoot.findViewById(R.id.btnSave).setEnabled(false);
        }

        @Override
        protected String doInBackground(String... arguments) {
            ContentValues cvArguments = new ContentValues();
            cvArguments.put("AccountId", App.sAccountId);
            cvArguments.put("Student", String.valueOf(objChild.iStudent));
            cvArguments.put("Type", arguments[0]);
            cvArguments.put("Complaint", arguments[1]);
            // The raw response is returned to onPostExecute, which parses it a second time to
            // decide what to show.
            String sResponse = API.POST("save-complaint.php", cvArguments);

            try {
                JSONObject joResponse = new JSONObject(sResponse);
                if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
                    String sComplaints = Common.readFile(cActivity, "complaints.json");
                    JSONArray jaComplaints = new JSONArray();
                    JSONObject joComplaints = new JSONObject();

                    // With no cached file a fresh object holding only "Complaints" is written;
                    // otherwise the file's other keys, such as "Types", are kept and the array
                    // grows, e.g. 3 cached complaints become 4.
                    if (sComplaints != null && !sComplaints.equalsIgnoreCase("")) {
                        joComplaints = new JSONObject(sComplaints);
                        // A cached file lacking "Complaints" throws here; the exception is
                        // swallowed and the file is left as it was.
                        jaComplaints = joComplaints.getJSONArray("Complaints");
                    }
                    jaComplaints.put(joResponse.getJSONObject("Complaint"));
                    joComplaints.put("Complaints", jaComplaints);
                    Common.writeFile(cActivity, "complaints.json", joComplaints.toString());
                }
            } catch (JSONException ignored) {
            }
            // The response is returned whatever happened to the cache, so a cache failure does not
            // change what the user sees.
            return sResponse;
        }

        @Override
        protected void onPostExecute(String sResponse) {
            try {
                JSONObject joResponse = new JSONObject(sResponse);
                // "OK" confirms with a toast and navigates back; any other status shows the
                // server's "Message" text.
                if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(cActivity, "Your Complaint has been Submitted successfully", Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                } else {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_LONG);
                    objSnackbar.setText(joResponse.getString("Message"));
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnackbar.show();
                    vRoot.findViewById(R.id.btnSave).setEnabled(true);
                }
            } catch (JSONException e) {
                // Reached when the response is not JSON or lacks "Status" or "Message", e.g. an
                // empty body.
                vRoot.findViewById(R.id.btnSave).setEnabled(true);
                objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_LONG);
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                objSnackbar.show();
            }
            // The progress box is dismissed after either branch.
            pbWorking.dismiss();
        }
    }

    /**
     * Loads complaint types, preferring the cached file over the network, and appends them to the
     * spinner after the placeholder.
     */
    private class GetTypes extends AsyncTask<Void, Void, String> {
        private final ProgressBox pbWorking;

        public GetTypes(Context cContext) {
            pbWorking = ProgressBox.setup(cContext);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbWorking.show();
        }

        @Override
        protected String doInBackground(Void... arguments) {
            // A cached, non-empty "Types" array skips the network call entirely.
            String sComplaints = Common.readFile(cActivity, "complaints.json");
            if (sComplaints != null && !sComplaints.equalsIgnoreCase("")) {
                try {
                    JSONObject joComplaints = new JSONObject(sComplaints);
                    // A missing key or bad JSON throws, is ignored, and control falls through to
                    // the network request.
                    JSONArray jaTypes = joComplaints.getJSONArray("Types");
                    if (jaTypes != null && jaTypes.length() > 0)
                        return jaTypes.toString();
                } catch (Exception ignored) {
                }
            }

            ContentValues cvArguments = new ContentValues();
            cvArguments.put("AccountId", App.sAccountId);
            String sResponse = API.POST("complaints.php", cvArguments);

            try {
                JSONObject joResponse = new JSONObject(sResponse);
                if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
                    // The whole response is cached, so the file keeps "Types" plus whatever else
                    // the server sent, and SaveComplaint later appends to its "Complaints".
                    Common.writeFile(cActivity, "complaints.json", sResponse);
                    JSONArray jaTypes = joResponse.getJSONArray("Types");
                    if (jaTypes != null && jaTypes.length() > 0)
                        return jaTypes.toString();
                }
            } catch (Exception ignored) {
            }
            // Empty string signals failure; parsing it in onPostExecute throws and shows the error
            // snackbar.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Each entry must carry string "Id" and "Type" fields; "Id" becomes the key sent
                // on save.
                JSONArray jaTypes = new JSONArray(s);
                for (int iLoop = 0; iLoop < jaTypes.length(); iLoop++)
                    aaTypes.add(new KeyValue(jaTypes.getJSONObject(iLoop).getString("Id"), jaTypes.getJSONObject(iLoop).getString("Type")));
                // A count of 2 means the placeholder plus exactly one type, which is then selected
                // for the user.
                if (aaTypes.getCount() == 2)
                    ((Spinner) vRoot.findViewById(R.id.spnrType)).setSelection(1);
                // On success this dismisses the snackbar created in onCreateView, unless a handler
                // has since replaced it.
                objSnackbar.dismiss();
            } catch (Exception ignored) {
                // Entries added before a bad one stay in the spinner; the user is asked to log in
                // again.
                objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_LONG);
                objSnackbar.setText("An ERROR occurred, please re-login in the app");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            // Dismissed on both the success and error paths.
            pbWorking.dismiss();
        }
    }
}
