/*
 * Shows the father's profile, parsed from the JSON string in the Child passed under "Child". It
 * shows an edit option only when editing is enabled app-wide, no revision is already pending and
 * the child is neither withdrawn nor graduated. Tapping edit replaces the main screen with
 * StudentParentsEdit for type "F", with the hosting StudentParents fragment as the result target.
 */
package com.zalmelix.thelahorelyceum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.zalmelix.thelahorelyceum.classes.Child;

import org.json.JSONObject;

public class StudentParentsFather extends Fragment
{
    protected Child objChild;

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
    }

    @Override
    public View onCreateView(LayoutInflater objLayoutInflater, ViewGroup objViewGroup, Bundle b)
    {
        View v = objLayoutInflater.inflate(R.layout.student_parents_father, objViewGroup, false);

        objChild = (Child)getArguments().getSerializable("Child");

        try
        {
            // getString throws on any missing key, and bad JSON throws here. Either goes to the
            // empty catch, so later fields keep their layout text and llEditOption keeps its
            // layout visibility.
            JSONObject objProfile = new JSONObject(this.objChild.sFatherInfo);

            ((TextView)v.findViewById(R.id.tvName)).setText(objProfile.getString("Name"));
            ((TextView)v.findViewById(R.id.tvCnic)).setText(objProfile.getString("CnicNo"));
            ((TextView)v.findViewById(R.id.tvMaritalStatus)).setText(objProfile.getString("MaritalStatus"));
            ((TextView)v.findViewById(R.id.tvPhone)).setText(objProfile.getString("Phone"));
            ((TextView)v.findViewById(R.id.tvMobile)).setText(objProfile.getString("Mobile"));
            ((TextView)v.findViewById(R.id.tvEmail)).setText(objProfile.getString("Email"));
            ((TextView)v.findViewById(R.id.tvAddress)).setText(objProfile.getString("StreetAddress") + "\n" + objProfile.getString("TownCity") + " " + objProfile.getString("PostalCode"));
            ((TextView)v.findViewById(R.id.tvQualification)).setText(objProfile.getString("Qualification"));
            ((TextView)v.findViewById(R.id.tvOccupation)).setText(objProfile.getString("Occupation"));
            ((TextView)v.findViewById(R.id.tvCompany)).setText(objProfile.getString("Company"));
            ((TextView)v.findViewById(R.id.tvDepartment)).setText(objProfile.getString("Department"));
            ((TextView)v.findViewById(R.id.tvDesignation)).setText(objProfile.getString("Designation"));

            // A profile without the key counts as already awaiting revision, which hides the edit
            // option.
            String sRevisionRequest = "Y";

            if(objProfile.has("RevisionRequest"))
            {
                sRevisionRequest = objProfile.getString("RevisionRequest");
            }

            if(App.sEdit.equalsIgnoreCase("Y") == true && sRevisionRequest.equalsIgnoreCase("Y") == false && objChild.sStatus.equalsIgnoreCase("Withdrawan") == false && objChild.sStatus.equalsIgnoreCase("Graduated") == false)
            {
                v.findViewById(R.id.llEditOption).setVisibility(View.VISIBLE);
            }
            else
            {
                v.findViewById(R.id.llEditOption).setVisibility(View.GONE);
            }
        }
        catch(Exception ex) {}

        v.findViewById(R.id.ivEdit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((NavigationView)getActivity().findViewById(R.id.nvDrawer)).getMenu().getItem(1).setChecked(true);

                // The edit screen receives the same Child and "F", so its result updates the
                // father's JSON.
                Fragment objFragment = new StudentParentsEdit();
                Bundle b = new Bundle();
                b.putSerializable("Child", objChild);
                b.putString("Type", "F");
                objFragment.setArguments(b);
                // The parent fragment is the target, so the result arrives in
                // StudentParents.onActivityResult under PROFILE_REVISION_REQUEST.
                objFragment.setTargetFragment(getParentFragment(), App.PROFILE_REVISION_REQUEST);

                FragmentManager objFragmentManager = getActivity().getSupportFragmentManager();
                // Adding to the back stack lets the back button return from the edit screen to the
                // profile.
                FragmentTransaction objFragmentTransaction = objFragmentManager.beginTransaction().replace(R.id.flScreen, objFragment, "ParentsEdit").addToBackStack(null);
                objFragmentTransaction.commit();
            }
        });

        return v;
    }
}
