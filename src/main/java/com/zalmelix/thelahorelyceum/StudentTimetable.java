/*
 * Shows a student's weekly timetable as six day tabs under a collapsing header with the student's
 * name, photo, class and a status colour. A cached file named "timetable-<student>.json" decides
 * the work: with no file or a file older than two minutes, a GetTimetable task posts to
 * timetable.php. When a cached copy exists, the tabs are built from it at once and the refresh
 * only shows a snackbar. With no cache, a progress box shows until the download is saved and the
 * tabs are built. Each tab is a StudentTimetableDay given the child and a day number from 1 to 6,
 * and a task still running is cancelled when the view is destroyed.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zalmelix.thelahorelyceum.classes.Child;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class StudentTimetable extends Fragment
{
	protected View vRoot;
	/**
	 * Captured in onCreateView; the task uses it for its progress box and to write the cache file.
	 */
	protected Context cActivity;
	protected Child objChild;
	/**
	 * One snackbar is shared by the refresh notice and the error message, so its text, colour and
	 * duration are changed in place.
	 */
	protected Snackbar	objSnackbar;
	
	private TabLayout objTabLayout;
	private ViewPager objViewPager;
	/**
	 * An adapter count of zero means the tabs are not built yet, which onPostExecute checks so the
	 * tabs are never added twice.
	 */
	protected ViewPagerAdapter objAdapter;
	/**
	 * Kept only so onDestroyView can cancel a request that is still running.
	 */
	private GetTimetable objGetTimetable;
	
	//====================================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	//====================================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		vRoot = inflater.inflate(R.layout.student_timetable, container, false);
		
		//================================================
		// Retrieve and setup values
		//================================================
		objChild = (Child) getArguments().getSerializable("Child");
		// The snackbar is indefinite, so it stays until it is dismissed on success, on pause, or
		// replaced by a timed error.
		objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
		
		cActivity = getContext();
		
		//================================================
		// Load Details - Header
		//================================================
		final CollapsingToolbarLayout ctLayout = vRoot.findViewById(R.id.ctLayout);
		
	    ctLayout.setTitle(" ");
	    
	    ((AppBarLayout) vRoot.findViewById(R.id.abLayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
	    {
	    	boolean bShowing = false;
	    	int	iScrollRange = -1;
	        
	        @Override
	        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
	        {
	            if (iScrollRange == -1)
	                iScrollRange = appBarLayout.getTotalScrollRange();
	            
	            // Unlike the profile screen, the name appears once the bar has scrolled 5 px or
	            // more. For example, an offset of -5 shows it, and returning to -4 through 0
	            // blanks it again.
	            if (verticalOffset <= -5)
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
		((TextView) ctLayout.findViewById(R.id.tvClassSection)).setText(objChild.sClass+" "+"("+objChild.sSection+")");
		
		GlideApp.with(getActivity()).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.5f).placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into((CircularImageView) ctLayout.findViewById(R.id.civPicture));
		
		// Same status-to-colour mapping as the profile header, applied here to the separator, the
		// photo border and the scrim.
		if (objChild.sStatus.equalsIgnoreCase("Withdrawan"))
		{
			((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
			((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));						
			ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
		}
		else if (objChild.sStatus.equalsIgnoreCase("Graduated"))
		{
			((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
			((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));						
			ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
		}
		else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
		{
			((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
			((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));						
			ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
		}
		else
		{
			((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#dcbb48"));
			((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#dcbb48"));						
			ctLayout.setContentScrimColor(Color.parseColor("#dcbb48"));
		}
		
		//================================================
		// Prepare Tab container
		//================================================
		objViewPager = vRoot.findViewById(R.id.viewPager);
		
		// Pages live inside this fragment, so the child fragment manager owns them. Worked
		// freshness cases for the check that follows: no file gives 0 and a blocking download; a
		// file 180 s old exceeds 120 s and refreshes in the background over the cached tabs; a
		// file 60 s old makes no request.
		objAdapter = new ViewPagerAdapter(getChildFragmentManager());
		
		//================================================
		// Load Timetable
		//================================================
		long lPrevious = Common.getModifiedTime(cActivity, "timetable-"+objChild.iStudent+".json");
		
		//================================================
		// Refresh
		//================================================
		if (lPrevious == 0 || System.currentTimeMillis() > (lPrevious + 120 * 1000)) // Check if data hasn't been read from server in the past 2 mins
		{
			// With previously-saved data available, refresh in the background
			(objGetTimetable = new GetTimetable(lPrevious != 0)).execute();
		}
		
		//================================================
		// Previous
		//================================================
		if (lPrevious > 0) setupTimetableTabs();

		//================================================
		// Return 'View'
		//================================================
		return vRoot;
	}

	//====================================================================

	@Override
	public void onPause()
	{
		super.onPause();
		
		// Dismissing on pause keeps an indefinite refresh notice from staying on screen after
		// leaving.
		if (objSnackbar != null)
			objSnackbar.dismiss();
	}

	//====================================================================

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// A request still running goes with the screen, and so does its box
		if (objGetTimetable != null)
		{
			// cancel(true) interrupts the background request, and cancelled tasks skip
			// onPostExecute, so the progress box is dismissed here instead.
			objGetTimetable.cancel(true);
			objGetTimetable.pbWorking.dismiss();
		}
	}
	
	//===========================================================================
	// Downloads and caches the timetable
	//===========================================================================
	private class GetTimetable extends AsyncTask <Void, Void, String>
	{
		/**
		 * The progress box is created with the fragment's context when the task is constructed,
		 * but it is shown only for a first load.
		 */
		private ProgressBox pbWorking = ProgressBox.setup(cActivity);
		
		/**
		 * True when a cached copy exists, so the user already sees tabs and only needs the
		 * snackbar notice.
		 */
		private boolean bRefresh;
		
		public GetTimetable(boolean bRefresh)
		{
			this.bRefresh = bRefresh;
			
			// The shared snackbar is restyled each run because a previous error may have
			// recoloured it.
			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
			((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
		}
		
		@Override
		protected void onPreExecute()
		{			
			super.onPreExecute();
			
			// A background refresh shows the non-blocking snackbar; a first load shows the
			// progress box instead.
			if (bRefresh)
				objSnackbar.show();
			else
				pbWorking.show();
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			// The request identifies the account and the student, and the raw response text goes
			// to onPostExecute on the main thread.
			ContentValues cvParameters = new ContentValues();
			cvParameters.put("AccountId", App.sAccountId);
			cvParameters.put("Student", objChild.iStudent);
			
			return API.POST("timetable.php", cvParameters);
		}
		
		@Override
		protected void onPostExecute(String sResult)
		{
			try
			{
				// A null or non-JSON response throws here and lands in the same error branch as a
				// status other than "OK".
				JSONObject objResult = new JSONObject(sResult);

				if (objResult.getString("Status").equalsIgnoreCase("OK"))
				{
					//================================================
					// Cache timetable
					//================================================
					Common.writeFile(cActivity, "timetable-"+objChild.iStudent+".json", sResult);
					
					// On a background refresh the tabs already exist, so only the cache file is
					// rewritten and no pages are added.
					if (objAdapter.getCount() == 0)
						setupTimetableTabs();
					
					objSnackbar.dismiss();
				}
				else
				{
					// The snackbar becomes a red, timed error. This happens on a first load too,
					// where the progress box is also closed below.
					objSnackbar.setText("An ERROR occurred, please re-try");
					objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					objSnackbar.setDuration(Snackbar.LENGTH_LONG);
					objSnackbar.show();
				}
			}
			catch (Exception ex)
			{
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.setDuration(Snackbar.LENGTH_LONG);
				objSnackbar.show();
			}
			
			// The progress box is only shown when bRefresh is false, so only that case closes it.
			if (! bRefresh)
			{
				if (pbWorking != null && pbWorking.isShowing())
					pbWorking.dismiss();
			}
		}
	}
	
	//===========================================================================
	// ViewPager Adapter
	//===========================================================================
	class ViewPagerAdapter extends FragmentPagerAdapter 
	{
	    /**
	     * Fragments and titles are parallel lists: index i in both describes tab i.
	     */
	    private final List<Fragment> lFragments = new ArrayList<>();
	    private final List<String> lTitles = new ArrayList<>();
	    
	    //===========================================================================

	    public ViewPagerAdapter(FragmentManager fragmentManager) 
	    {
	        super(fragmentManager);
	    }
	    
	    //===========================================================================
	    // Returns the fragment to display for that page
	    //===========================================================================
	    @Override
	    public Fragment getItem(int iPosition) 
	    {
	    	// The fragment made in setupTimetableTabs is reused. Its arguments get the child and
	    	// Day = position + 1, so MON at 0 gets 1 and SAT at 5 gets 6.
	    	Fragment objView = lFragments.get(iPosition);
	    	
	    	//================================================
			// Pass data to fragment through extras
			//================================================
	    	Bundle vArguments = new Bundle();
			vArguments.putSerializable("Child", objChild);
			vArguments.putInt("Day", iPosition + 1);
			
			objView.setArguments(vArguments);
			
			return objView;
	    }

	    //===========================================================================

	    @Override
	    public int getCount() 
	    {
	        return lFragments.size();
	    }

	    //===========================================================================

	    public void addFragment(
	    		Fragment objFragment, 
	    		String sTitle) 
	    {
	        // Both lists are appended together so a position always pairs a fragment with its
	        // title.
	        lFragments.add(objFragment);
	        lTitles.add(sTitle);
	    }

	    //===========================================================================
	    // Returns the page title for the top indicator
	    //===========================================================================
	    @Override
	    public CharSequence getPageTitle(int iPosition) 
	    {
	        return lTitles.get(iPosition);
	    }
	}
	
	//===========================================================================
	// Builds the day tabs
	//===========================================================================
	public void setupTimetableTabs()
	{
		// Six tabs in fixed order, positions 0 to 5, Monday through Saturday.
		objAdapter.addFragment(new StudentTimetableDay(), "MON");
		objAdapter.addFragment(new StudentTimetableDay(), "TUE");
		objAdapter.addFragment(new StudentTimetableDay(), "WED");
		objAdapter.addFragment(new StudentTimetableDay(), "THU");
		objAdapter.addFragment(new StudentTimetableDay(), "FRI");
		objAdapter.addFragment(new StudentTimetableDay(), "SAT");
		
		// The adapter is notified after the pages are added and then attached; the offscreen limit
		// that follows keeps every page in memory.
		objAdapter.notifyDataSetChanged();
		
		objViewPager.setAdapter(objAdapter);
		
		// Keep all pages loaded so they are not recreated upon swiping
		objViewPager.setOffscreenPageLimit(objAdapter.getCount());
		
		//================================================
		// Prepare tabs and page indicator
		//================================================
		objTabLayout = vRoot.findViewById(R.id.tabLayout);
		// The tab labels come from getPageTitle, so they follow the titles given to addFragment.
		objTabLayout.setupWithViewPager(objViewPager);
		
		//================================================
		// Mark the current day as activated
		//================================================
		int iDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 2 maps Monday to tab 0
		// and Wednesday (4) to tab 2, WED. Sunday has no tab and opens on MON.
		objViewPager.setCurrentItem(iDay > 1 ? iDay - 2 : 0);
	}
}
