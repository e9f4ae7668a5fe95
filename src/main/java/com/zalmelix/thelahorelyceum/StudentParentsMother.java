/*
 * Shows a child's mother details, read from a JSON string on the Child object passed in the
 * fragment arguments under "Child". Each JSON field is copied into its own text view. The edit row
 * is shown or hidden from the account's edit flag, the record's revision-request flag and the
 * student's status. Tapping the edit icon replaces the main screen with StudentParentsEdit for
 * type "M" and sends its result to this fragment's parent.
 */
package com.zalmelix.thelahorelyceum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.zalmelix.thelahorelyceum.classes.Child;

import org.json.JSONObject;

public class StudentParentsMother extends Fragment
{	
	protected Child objChild;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View vRoot = inflater.inflate(R.layout.student_parents_mother, container, false);
		
		// Callers must put a serializable "Child" in the arguments; with no arguments at all,
		// getArguments() returns null and this line throws.
		objChild = (Child) getArguments().getSerializable("Child");
		
		//================================================
		// Load Details
		//================================================
		try
		{
			// Every field below uses getString, so one missing key throws a JSONException. The
			// rest of the try block is then skipped, including the edit-row visibility, and those
			// views keep their layout values.
			JSONObject objMother = new JSONObject(objChild.sMotherInfo);
			
			((TextView) vRoot.findViewById(R.id.tvName)).setText(objMother.getString("Name"));
			((TextView) vRoot.findViewById(R.id.tvCnic)).setText(objMother.getString("CnicNo"));
			((TextView) vRoot.findViewById(R.id.tvMaritalStatus)).setText(objMother.getString("MaritalStatus"));
			((TextView) vRoot.findViewById(R.id.tvPhone)).setText(objMother.getString("Phone"));
			((TextView) vRoot.findViewById(R.id.tvMobile)).setText(objMother.getString("Mobile"));
			((TextView) vRoot.findViewById(R.id.tvEmail)).setText(objMother.getString("Email"));
			((TextView) vRoot.findViewById(R.id.tvAddress)).setText(objMother.getString("StreetAddress")+"\n"+objMother.getString("TownCity")+" "+objMother.getString("PostalCode"));
			((TextView) vRoot.findViewById(R.id.tvQualification)).setText(objMother.getString("Qualification"));
			((TextView) vRoot.findViewById(R.id.tvOccupation)).setText(objMother.getString("Occupation"));
			((TextView) vRoot.findViewById(R.id.tvCompany)).setText(objMother.getString("Company"));
			((TextView) vRoot.findViewById(R.id.tvDepartment)).setText(objMother.getString("Department"));
			((TextView) vRoot.findViewById(R.id.tvDesignation)).setText(objMother.getString("Designation"));
			
			/*
			 * Displays edit option only if ...
			 * - Access for EDIT is set to 'Y'
			 * - Revision Request has not yet been submitted
			 * - The student is not 'Withdrawn' or 'Graduated'
			 */
			String sRevisionRequest = objMother.has("RevisionRequest") ? objMother.getString("RevisionRequest") : "Y";
			
		    // Example: sEdit "Y", RevisionRequest "N" and status "Active" shows the row. If the
		    // JSON has no RevisionRequest key, it defaults to "Y" above and the row stays hidden.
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
		vRoot.findViewById(R.id.ivEdit).setOnClickListener(new View.OnClickListener()
		{					
			// The listener is attached even when the edit row is hidden, and even if parsing
			// failed above.
			@Override
			public void onClick(View v)
			{
				((NavigationView) getActivity().findViewById(R.id.nvDrawer)).getMenu().getItem(1).setChecked(true);
				
				Fragment fgEdit = new StudentParentsEdit();
				
				Bundle args = new Bundle();
				args.putSerializable("Child", objChild);
				// The same "Child" object goes on to the editor together with Type "M".
				args.putString("Type", "M");
			    
			    fgEdit.setArguments(args);			    
			    // The result is routed to the parent fragment rather than to this one, under
			    // PROFILE_REVISION_REQUEST. If this fragment is not nested, getParentFragment()
			    // returns null and there is no target.
			    fgEdit.setTargetFragment(getParentFragment(), App.PROFILE_REVISION_REQUEST);
			    
				// The editor replaces whatever is in flScreen in the activity's manager, and the
				// back stack entry lets Back return to this screen.
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fgEdit, "ParentsEdit").addToBackStack(null).commit();
			}
		});
		
		return vRoot;
	}
}
