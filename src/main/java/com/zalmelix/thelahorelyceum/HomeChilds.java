/*
 * Shows the account's children as a vertical list of cards, using a cached "students.json" file as
 * the data source and the "students.php" endpoint to refresh it. When the fragment becomes visible
 * with a cached file, ListChilds fills the adapter and, if the file is over two minutes old,
 * chains GetChilds. With no cached file GetChilds runs directly, writes the file and chains
 * ListChilds without a refresh, so the chain ends. The adapter works on the fragment's own
 * alChilds list, and a single Child with student id 0 stands for the "no children" placeholder
 * row. Tapping a real child opens Student with that child.
 */
package com.zalmelix.thelahorelyceum;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.thelahorelyceum.classes.Child;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeChilds extends Fragment {

    // Containers
    protected RecyclerView rvChilds;

    // Adapter
    protected ChildAdapter objAdapter;

    // Objects
    protected Snackbar objSnackbar;

    // Variables
    protected ArrayList<Child> alChilds;

    // Context
    protected Context cActivity;

    // Root View
    protected View vRoot;

    // Flags
    private boolean bFragmentLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater objInflater, ViewGroup objContainer, Bundle objData) {
        vRoot = objInflater.inflate(R.layout.home_childs, objContainer, false);

        // Containers
        rvChilds = vRoot.findViewById(R.id.rvChilds);

        // Objects
        objSnackbar = Snackbar.make(objContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        // Activity level objects
        cActivity = getContext();

        // Variables
        alChilds = new ArrayList<Child>();

        // Setup Recycler View Adapter
        objAdapter = new ChildAdapter(alChilds);

        // The adapter holds alChilds itself rather than a copy, so adapter inserts and removals
        // change the list the placeholder checks in ListChilds and getItemViewType read.
        rvChilds.setAdapter(objAdapter);

        // Set RecyclerView type
        LinearLayoutManager objLayoutManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);

        objLayoutManager.scrollToPosition(0);

        rvChilds.setLayoutManager(objLayoutManager);

        // A pager that made this tab visible before its view was there gets its load now
        if (getUserVisibleHint())
            setUserVisibleHint(true);

        return vRoot;
    }

    @Override
    public void setUserVisibleHint(boolean bVisible) {
        super.setUserVisibleHint(bVisible);

        // bFragmentLoaded lets only the first visible hint after creation, or after onPause resets
        // it, start a load; one that comes before onCreateView waits for it.
        if (bVisible && !bFragmentLoaded && vRoot != null) {

            bFragmentLoaded = true;

            // A modified time of 0 or less is treated as no cached file. Example: a file modified
            // at 1,000,000 ms read at 1,150,000 ms gives 1,150,000 > 1,120,000, so the refresh
            // flag is true.
            long iModifiedOn = Common.getModifiedTime(cActivity, "students.json");

            if (iModifiedOn > 0) {
                // Do refresh only if the file is older than 2 mins
                new ListChilds(System.currentTimeMillis() > iModifiedOn + App.CACHE_TIME).execute();

            } else // Get children
                new GetChilds().execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hide Snackbar
        if (objSnackbar != null)
            objSnackbar.dismiss();

        // Prepare for onResume()
        bFragmentLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only when the adapter already has rows, placeholder included, leaving the very
        // first load to setUserVisibleHint.
        if (objAdapter.getItemCount() > 0) {
            long iModifiedOn = Common.getModifiedTime(cActivity, "students.json");

            // Do refresh only if the file is older than 2 mins
            new ListChilds(System.currentTimeMillis() > iModifiedOn + App.CACHE_TIME).execute();
        }
    }

    // Async Tasks
    private class ListChilds extends AsyncTask<Void, Void, String> {

        /**
         * When true, onPostExecute follows the local listing with a server fetch.
         */
        private boolean bRefresh;

        public ListChilds(boolean bRefresh) {
            this.bRefresh = bRefresh;

            // Set Snackbar styles
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));

            // Styling runs in the constructor on the main thread and restores the normal text,
            // duration and background after an earlier run turned it into the red error.
            TextView tvMessage = objSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            tvMessage.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The indefinite snackbar stays until onPostExecute dismisses it or swaps in the error
            // message.
            objSnackbar.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            // The file is read off the main thread; null or empty content means no cache, and the
            // list is left untouched.
            return Common.readFile(cActivity, "students.json");

        }

        @Override
        protected void onPostExecute(String sData) {

            try {

                if (sData != null && !sData.equalsIgnoreCase("")) {

                    JSONArray jaData = new JSONArray(sData);

                    for (int i = 0; i < jaData.length(); i++) {

                        // Every key is read strictly and Id is parsed from a string, so a missing
                        // key or a non-numeric Id throws into the catch, keeping the children
                        // added before it.
                        Child tmpChild = new Child(
                                Integer.valueOf(jaData.getJSONObject(i).getString("Id")),
                                jaData.getJSONObject(i).getString("Name"),
                                jaData.getJSONObject(i).getString("RegistrationNo"),
                                jaData.getJSONObject(i).getString("Class"),
                                jaData.getJSONObject(i).getString("Section"),
                                jaData.getJSONObject(i).getString("School"),
                                jaData.getJSONObject(i).getString("Gender"),
                                jaData.getJSONObject(i).getString("Status"),
                                jaData.getJSONObject(i).getString("Picture"),
                                jaData.getJSONObject(i).getJSONObject("PersonalInfo").toString(),
                                jaData.getJSONObject(i).getJSONObject("EmergencyInfo").toString(),
                                jaData.getJSONObject(i).getJSONObject("FatherInfo").toString(),
                                jaData.getJSONObject(i).getJSONObject("MotherInfo").toString()
                        );

                        // Children are matched by student id: new ids are inserted, while known
                        // ids only get personal, father and mother info refreshed, leaving name,
                        // class, picture and status as they were.
                        if(!objAdapter.exists(tmpChild)) {

                            // The placeholder, a lone row with id 0, is removed before the first
                            // real child goes in.
                            if (objAdapter.getItemCount() == 1 && alChilds.get(0).iStudent == 0)
                                objAdapter.remove(0);

                            // add inserts at position 0, so rows end up in reverse file order; a
                            // file listing A, B, C shows C, B, A.
                            objAdapter.add(tmpChild);

                        } else
                            objAdapter.update(tmpChild.iStudent, tmpChild.sPersonalInfo, tmpChild.sFatherInfo, tmpChild.sMotherInfo);
                    }

                    // Scrolls to the last row, which holds the first child in the file.
                    rvChilds.scrollToPosition(objAdapter.getItemCount() - 1);
                }

                objSnackbar.dismiss();

            } catch (Exception e) {
                // The error message replaces the refreshing text and shows for a fixed long
                // duration in red.
                objSnackbar.setText("An ERROR occurred, please re-login in the app");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);

                objSnackbar.show();
            }

            // If there are no children found then show empty data message
            if (objAdapter.getItemCount() == 0)
                objAdapter.add(new Child());

            // This runs after the empty-list placeholder has been added, whether or not parsing
            // failed; a refresh then fetches from the server, and GetChilds lists again with false
            // so the chain stops.
            if (bRefresh)
                new GetChilds().execute();
        }
    }

    private class GetChilds extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            ContentValues objParameters = new ContentValues();

            objParameters.put("AccountId", App.sAccountId);

            // Runs off the main thread and posts only the current account id.
            return API.POST("students.php", objParameters);

        }

        @Override
        protected void onPostExecute(String sResponse) {

            try {
                // A non-"OK" status, a parse error or a failed write all leave the current list
                // silently; ListChilds runs only after the new data is on disk and re-reads it
                // from there.
                JSONObject objResponse = new JSONObject(sResponse);

                if (objResponse.getString("Status").equalsIgnoreCase("OK"))
                    if (Common.writeFile(cActivity, "students.json", objResponse.getJSONArray("Students").toString()))
                        new ListChilds(false).execute();

            } catch (Exception e) {}
        }
    }

    // Classes
    public class ChildAdapter extends RecyclerView.Adapter<ChildAdapter.ViewHolder> {

        // Variables
        private List<Child> lChilds;

        public ChildAdapter(List<Child> lChilds) {
            // Get a handle to the children list
            this.lChilds = lChilds;
        }

        @Override
        public HomeChilds.ChildAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflate the cell if we have data view layout or no data view layout
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // The empty layout is chosen for the placeholder's view type (see getItemViewType), so a
            // recycled holder only ever goes to a row of its own kind; otherwise the item layout is used.
            View vChild = inflater.inflate(R.layout.home_childs_item, parent, false);
            View vEmpty = null;

            if (viewType == 0)
                vEmpty = inflater.inflate(R.layout.home_childs_empty, parent, false);

            // If we come upto here and student id is found 0 then use empty layout
            return new ViewHolder((vEmpty == null) ? vChild : vEmpty);
        }

        @Override
        public void onBindViewHolder(HomeChilds.ChildAdapter.ViewHolder holder, int position) {

            // Get the data model based on position
            Child tmpChild = lChilds.get(position);

            // If student id is 0 then view is the empty data view
            if (tmpChild.iStudent == 0)
                return;

            // Set item content
            holder.tvName.setText(tmpChild.sName);
            // Placeholder rows returned early above, so these text views are only filled on item
            // layouts.
            holder.tvRegistrationNo.setText("Registration No: " + tmpChild.sRegistrationNo);
            holder.tvClassSection.setText("Class: " + tmpChild.sClass + " (" + tmpChild.sSection + ")");
            // Glide then loads the picture keyed on its URL with a gender-based placeholder, and
            // the border colour is chosen by the status string.
            holder.tvSchool.setText(tmpChild.sSchool);

            // Load picture
            GlideApp
                .with(HomeChilds.this.getActivity())
                .load(tmpChild.sPicture)
                .signature(new ObjectKey(tmpChild.sPicture))
                .thumbnail(0.3f)
                .placeholder((tmpChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student))
                .dontAnimate()
                .into(holder.civPicture);

            // Apply Picture Border color based on student status
            if (tmpChild.sStatus.equalsIgnoreCase("Withdrawan"))
                holder.civPicture.setBorderColor(Color.parseColor("#1e2830"));

            else if (tmpChild.sStatus.equalsIgnoreCase("Graduated"))
                holder.civPicture.setBorderColor(Color.parseColor("#00bb00"));

            else if (tmpChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
                holder.civPicture.setBorderColor(Color.parseColor("#cc0000"));

            else
                holder.civPicture.setBorderColor(Color.parseColor("#bbbbbb"));
        }

        @Override
        public int getItemCount() {
            // Counts the placeholder too, so an empty result reports 1.
            return lChilds.size();
        }

        @Override
        public int getItemViewType(int position) {
            // 0 for the placeholder (student id 0), 1 for a child
            return (lChilds.get(position).iStudent == 0) ? 0 : 1;
        }

        public void add(Child tmpChild) {
            lChilds.add(0, tmpChild);
            // Always inserts at the top and notifies that single position, so existing rows
            // animate down rather than the whole list rebinding.
            notifyItemInserted(0);
        }

        public void add(int iPosition, Child tmpChild) {
            lChilds.add(iPosition, tmpChild);
            notifyItemInserted(iPosition);
        }

        public void remove(Child tmpChild) {
            int iPosition = lChilds.indexOf(tmpChild);
            lChilds.remove(iPosition);

            notifyItemRemoved(iPosition);
        }

        public void remove(int iPosition) {
            lChilds.remove(iPosition);
            // The position must be valid for the list; notifying the removed index lets
            // RecyclerView animate only that row.
            notifyItemRemoved(iPosition);
        }

        public void update(int iStudent, String sPersonalInfo, String sFatherInfo, String sMotherInfo) {

            // ListChilds calls this only after exists has matched the id, so the loop finds the
            // row; the full data-set notification redraws every row because the changed position
            // is not reported separately.
            int iPosition = 0;

            for (int i = 0; i < lChilds.size(); i++)
                if (lChilds.get(i).iStudent == iStudent) {
                    iPosition = i;

                    break;
                }

            lChilds.get(iPosition).sPersonalInfo = sPersonalInfo;
            lChilds.get(iPosition).sFatherInfo = sFatherInfo;
            lChilds.get(iPosition).sMotherInfo = sMotherInfo;

            notifyDataSetChanged();
        }

        public boolean exists(Child tmpChild) {
            // Identity is the student id alone, so two Child objects with equal ids count as the
            // same child.
            for (int i = 0; i < lChilds.size(); i++)
                if (lChilds.get(i).iStudent == tmpChild.iStudent)
                    return true;

            return false;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView tvName;
            public TextView tvRegistrationNo;
            public TextView tvClassSection;
            public TextView tvSchool;
            public CircularImageView civPicture;

            public ViewHolder(View objItem) {
                super(objItem);

                // Data items UI
                tvName = objItem.findViewById(R.id.tvName);
                tvRegistrationNo = objItem.findViewById(R.id.tvRegistrationNo);
                tvClassSection = objItem.findViewById(R.id.tvClassSection);
                tvSchool = objItem.findViewById(R.id.tvSchool);
                civPicture = objItem.findViewById(R.id.civPicture);

                // The whole row is clickable, not just the picture or name.
                objItem.setOnClickListener(this);
            }

            @Override
            public void onClick(View objView) {
                int iPosition = getAdapterPosition();

                // NO_POSITION occurs while the adapter is changing, and such a tap is ignored.
                if (iPosition != RecyclerView.NO_POSITION) {

                    // Get current item
                    Child tmpChild = lChilds.get(iPosition);

                    // The placeholder has id 0, so tapping the empty row opens nothing.
                    if (tmpChild.iStudent > 0) {

                        Intent objIntent = new Intent(getActivity(), Student.class);

                        // The whole Child is passed as an extra, so Student receives every field,
                        // including the info JSON strings.
                        objIntent.putExtra("Child", tmpChild);

                        startActivity(objIntent);
                    }

                }
            }
        }
    }
}
