/*
 * Shows a student's profile: a collapsing header with name, registration number and photo, then
 * status, personal and emergency details parsed from JSON strings on the Child passed as "Child".
 * The status picks one colour for the header, the photo border, the collapsed scrim and the status
 * text. The floating button opens homework, and the edit icon opens StudentProfileEdit with this
 * fragment as its target. When that editor returns OK with RevisionRequest "Y", onActivityResult
 * hides the edit row and writes the flag into the child's local personal JSON. A later rebuild of
 * this view then keeps the row hidden.
 */
package com.zalmelix.thelahorelyceum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.zalmelix.thelahorelyceum.classes.Child;

import org.json.JSONObject;

public class StudentProfile extends Fragment
{	
	/**
	 * Kept as a field so onActivityResult and its delayed runnable can reach the views after
	 * onCreateView has returned.
	 */
	protected View vRoot;
	
	protected Child objChild;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		vRoot = inflater.inflate(R.layout.student_profile, container, false);
		
		objChild = (Child) getArguments().getSerializable("Child");
		
		//================================================
		// Load Details - Header
		//================================================
		final CollapsingToolbarLayout ctLayout = vRoot.findViewById(R.id.ctLayout);
		    
	    // A single-space title keeps the toolbar showing no name while the bar is expanded; the
	    // offset listener below swaps in the student name.
	    ctLayout.setTitle(" ");
	    
	    ((AppBarLayout) vRoot.findViewById(R.id.abLayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
	    {
	    	// Listener state: whether the name is currently the title, and the bar's total scroll
	    	// range, cached on the first callback (-1 means not yet read).
	    	boolean bShowing = false;
	    	int	iScrollRange = -1;
	        
	        @Override
	        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
	        {
	            if (iScrollRange == -1)
	                iScrollRange = appBarLayout.getTotalScrollRange();
	            
	            // The bar is fully collapsed only when the offset equals minus the range. For
	            // example, with a range of 300 an offset of -300 sums to 0 and shows the name,
	            // while -299 restores the blank title if the name was showing.
	            if (iScrollRange + verticalOffset == 0)
	            {
	                ctLayout.setTitle(objChild.sName);
	                bShowing = true;
	            }
	            else if (bShowing)
	            {
	                ctLayout.setTitle(" ");
	                bShowing = false;
	            }
	        }
	    });
	    
	    //================================================
		// Load Details - Header
		//================================================
	    ((TextView) ctLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName);
		((TextView) ctLayout.findViewById(R.id.tvStudentRegNo)).setText("# "+objChild.sRegistrationNo);
		
		// Glide keys its cache on the picture string itself. It shows a half-size thumbnail first
		// and a gender-based placeholder until the image loads, with no crossfade.
		GlideApp.with(getActivity()).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.5f).placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into((CircularImageView) ctLayout.findViewById(R.id.civPicture));        	
	    		
		//================================================
		// Load Details - Body
		//================================================
		try
		{
			((TextView) vRoot.findViewById(R.id.tvRegistrationNo)).setText(objChild.sRegistrationNo);
			((TextView) vRoot.findViewById(R.id.tvStatus)).setText(objChild.sStatus);
			((TextView) vRoot.findViewById(R.id.tvClassSection)).setText(objChild.sClass+" "+"("+objChild.sSection+")");
			((TextView) vRoot.findViewById(R.id.tvSchool)).setText(objChild.sSchool);
			
			// Statuses are matched case-insensitively against exact strings. Any status other than
			// the three named ones falls to the last branch, which uses one colour for the status
			// text and another for the header, border and scrim.
			if (objChild.sStatus.equalsIgnoreCase("Withdrawan"))
			{
				((TextView) vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#1e2830"));
				((LinearLayout) ctLayout.findViewById(R.id.llBackground)).setBackgroundColor(Color.parseColor("#1e2830"));
				((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));						
				ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
			}
			else if (objChild.sStatus.equalsIgnoreCase("Graduated"))
			{
				((TextView) vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#00bb00"));
				((LinearLayout) ctLayout.findViewById(R.id.llBackground)).setBackgroundColor(Color.parseColor("#00bb00"));
				((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));						
				ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
			}
			else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
			{
				((TextView) vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#bb0000"));
				((LinearLayout) ctLayout.findViewById(R.id.llBackground)).setBackgroundColor(Color.parseColor("#bb0000"));
				((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));						
				ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
			}
			else
			{
				((TextView) vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#222222"));
				((LinearLayout) ctLayout.findViewById(R.id.llBackground)).setBackgroundColor(Color.parseColor("#dcbb48"));
				((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#dcbb48"));						
				ctLayout.setContentScrimColor(Color.parseColor("#dcbb48"));
			}				
			
			// The status colours are already applied by this point. A missing personal key skips
			// the emergency fields and the edit-row decision.
			JSONObject objPersonal = new JSONObject(objChild.sPersonalInfo);
			
			((TextView) vRoot.findViewById(R.id.tvRegistrationDate)).setText(objPersonal.getString("RegistrationDate"));
			((TextView) vRoot.findViewById(R.id.tvJoiningDate)).setText(objPersonal.getString("JoiningDate"));
			((TextView) vRoot.findViewById(R.id.tvSession)).setText(objPersonal.getString("Session"));
			((TextView) vRoot.findViewById(R.id.tvPhone)).setText(objPersonal.getString("Phone"));
			((TextView) vRoot.findViewById(R.id.tvMobile)).setText(objPersonal.getString("Mobile"));
			((TextView) vRoot.findViewById(R.id.tvEmail)).setText(objPersonal.getString("Email"));
			((TextView) vRoot.findViewById(R.id.tvAddress)).setText(objPersonal.getString("StreetAddress")+"\n"+objPersonal.getString("TownCity")+" "+objPersonal.getString("PostalCode"));
			((TextView) vRoot.findViewById(R.id.tvDateOfBirth)).setText(objPersonal.getString("DateOfBirth"));
			((TextView) vRoot.findViewById(R.id.tvDisability)).setText(objPersonal.getString("Disability"));
			((TextView) vRoot.findViewById(R.id.tvBloodGroup)).setText(objPersonal.getString("BloodGroup"));
			((TextView) vRoot.findViewById(R.id.tvHand)).setText(objPersonal.getString("Hand"));
			((TextView) vRoot.findViewById(R.id.tvReligion)).setText(objPersonal.getString("Religion"));
			((TextView) vRoot.findViewById(R.id.tvNationality)).setText(objPersonal.getString("Nationality"));
			
			// Unlike the personal address, the emergency address shows street and town only, with
			// no postal code.
			JSONObject objEmergency = new JSONObject(objChild.sEmergencyInfo);
			
			((TextView) vRoot.findViewById(R.id.tvEmergencyName)).setText(objEmergency.getString("ContactName"));
			((TextView) vRoot.findViewById(R.id.tvEmergencyRelation)).setText(objEmergency.getString("Relation"));
			((TextView) vRoot.findViewById(R.id.tvEmergencyPhone)).setText(objEmergency.getString("Phone"));
			((TextView) vRoot.findViewById(R.id.tvEmergencyMobile)).setText(objEmergency.getString("Mobile"));
			((TextView) vRoot.findViewById(R.id.tvEmergencyAddress)).setText(objEmergency.getString("StreetAddress")+"\n"+objEmergency.getString("TownCity"));
			
			/*
			 * Displays edit option only if ...
			 * - Access for EDIT is set to 'Y'
			 * - Revision Request has not yet been submitted
			 * - The student is not 'Withdrawn' or 'Graduated'
			 */
			String sRevisionRequest = objPersonal.has("RevisionRequest") ? objPersonal.getString("RevisionRequest") : "Y";
			
		    // Same rule as the parents screen: the edit flag must be "Y", RevisionRequest must not
		    // be "Y" (a missing key counts as "Y"), and the status must not be "Withdrawan" or
		    // "Graduated".
		    if (App.sEdit.equalsIgnoreCase("Y") && ! sRevisionRequest.equalsIgnoreCase("Y") && ! objChild.sStatus.equalsIgnoreCase("Withdrawan") && ! objChild.sStatus.equalsIgnoreCase("Graduated"))
				vRoot.findViewById(R.id.llEditOption).setVisibility(View.VISIBLE);
		    else
		    	vRoot.findViewById(R.id.llEditOption).setVisibility(View.GONE);
		}
		catch (Exception ex)
		{
			
		}
		
		//================================================
		// Click Listener(s)
		//================================================		
		vRoot.findViewById(R.id.fabHomework).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((NavigationView) getActivity().findViewById(R.id.nvDrawer)).getMenu().getItem(2).setChecked(true);
				
				// The homework screen gets the same Child object and replaces this one in the
				// manager that holds this fragment, with a back stack entry.
				Fragment fgHomework = new StudentHomework();
				
				Bundle args = new Bundle();
				args.putSerializable("Child", objChild);
				fgHomework.setArguments(args);
				
				getFragmentManager().beginTransaction().replace(R.id.flScreen, fgHomework, "Homework").addToBackStack(null).commit();
		        
			}
		});		
				
		vRoot.findViewById(R.id.ivEdit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((NavigationView) getActivity().findViewById(R.id.nvDrawer)).getMenu().getItem(0).setChecked(true);
				
				Fragment fgProfileEdit = new StudentProfileEdit();
				
				Bundle args = new Bundle();
				args.putSerializable("Child", objChild);
			    fgProfileEdit.setArguments(args);
			    
			    // Targeting this fragment with PROFILE_REVISION_REQUEST is what makes the editor's
			    // result arrive in onActivityResult below.
			    fgProfileEdit.setTargetFragment(StudentProfile.this, App.PROFILE_REVISION_REQUEST);
			    
				getFragmentManager().beginTransaction().replace(R.id.flScreen, fgProfileEdit, "ProfileEdit").addToBackStack(null).commit();
			}
		});
		
		return vRoot;
	}
	
	/**
	 * Receives the editor's result through the target-fragment link set up when the edit icon is
	 * tapped.
	 */
	@Override
	public void onActivityResult(int iRequestCode, int iResultCode, Intent objIntent)
	{
		super.onActivityResult(iRequestCode, iResultCode, objIntent);
		
		// The edit row is hidden on any result, including a cancel or another request code.
		vRoot.findViewById(R.id.llEditOption).setVisibility(View.GONE);
		
		// Only an OK result for the profile revision request goes on to update the local copy.
		if (iResultCode == Activity.RESULT_OK && iRequestCode == App.PROFILE_REVISION_REQUEST)
		{
			// The result intent must carry a "RevisionRequest" extra; getStringExtra returns null
			// when it is absent, and this call would then throw.
			if (objIntent.getStringExtra("RevisionRequest").equalsIgnoreCase("Y"))
			{
				// Hide the 'Edit' option again after a short delay
				new Handler().postDelayed(new Runnable()
				{
            		// Runs about 100 ms later on the handler of the thread that created it, here
            		// the main thread.
            		@Override
            		public void run()
            		{
            			vRoot.findViewById(R.id.llEditOption).setVisibility(View.GONE);
            			
            			try
            			{
            				//================================================
            				// Modify local copy of the 'Personal Info' to hide edit option
            				//================================================
            				JSONObject objPersonal = new JSONObject(objChild.sPersonalInfo);
            				// With RevisionRequest set to "Y", the check in onCreateView keeps the
            				// edit row hidden whenever this view is built again from the same
            				// Child.
            				objPersonal.put("RevisionRequest", "Y");
            				
            				// Child keeps personal info as JSON text, so the edited object is
            				// serialised back in place of the old string.
            				objChild.sPersonalInfo = objPersonal.toString();
            			}
            			catch (Exception ex) { }
            		}	
				}, 100);
			}
		}
	}
}
