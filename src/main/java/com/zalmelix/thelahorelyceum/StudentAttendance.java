/*
 * Shows one student's monthly attendance as a calendar grid under a collapsing header. The header
 * shows the student's name, registration number, class, picture and a status colour. Each month is
 * kept as a JSON file named after the student id and year-month. onCreateView and the arrow
 * listener choose between ListAttendance, which renders that file, and GetAttendance, which posts
 * to the server, stores the reply in the same file and then runs ListAttendance to render it.
 * ListAttendance started with its refresh flag chains into a background GetAttendance after
 * painting the cached copy, so saved data shows at once and is then replaced. Both tasks share the
 * fragment's views, the Child and one Snackbar, whose text, colour and duration each task
 * constructor resets.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.thelahorelyceum.classes.Child;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects its arguments bundle to hold a serializable Child under "Child"; onCreateView reads it
 * with no fallback.
 */
public class StudentAttendance extends Fragment
{
    /**
     * Root of the inflated layout; ListAttendance looks up the counters, month title, arrows and
     * day cells through it after each load.
     */
    protected View          vRoot;
    /**
     * Student being shown; its iStudent names the cache file and is sent to the server, and its
     * name, status and gender drive the header.
     */
    protected Child         objChild;
    /**
     * Context captured in onCreateView, used by both tasks for cache file reads and writes and for
     * the progress box.
     */
    protected Context       cActivity;
    /**
     * Single Snackbar reused for both the blue "Refreshing ..." notice and the red error notice;
     * onPause dismisses it.
     */
    protected Snackbar      objSnackbar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater objLayoutInflator, ViewGroup objViewGroup, Bundle savedInstanceState)
    {
        vRoot                   = objLayoutInflator.inflate(R.layout.student_attendance,objViewGroup,false);
        objChild                = (Child)getArguments().getSerializable("Child");
        // Anchored on the container passed to onCreateView; it stays up until a task dismisses it
        // or onPause runs.
        objSnackbar             = Snackbar.make(objViewGroup, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity               = getContext();
        //========================================================================================================
        CollapsingToolbarLayout ctLayout    = vRoot.findViewById(R.id.ctLayout);
        //========================================================================================================
        ctLayout.setTitle(" ");
        //========================================================================================================
        AppBarLayout appBarLayout = vRoot.findViewById(R.id.abLayout);
        //========================================================================================================
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            // Remembers whether the name is in the title, so scrolling back resets it once rather
            // than on every offset change.
            boolean bShowing = false;
            int iScrollRange = -1;
            @Override
            public void onOffsetChanged(AppBarLayout layout, int iVerticalOffset)
            {
                if (iScrollRange == -1)
                {
                    iScrollRange = layout.getTotalScrollRange();
                }
                // Offsets are zero when fully expanded and grow negative as the bar collapses, so
                // the name appears after five pixels of collapse; for example -12 sets the name,
                // and a later -3 puts back the single space.
                if (iVerticalOffset <= -5)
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
        //========================================================================================================
        ((TextView)ctLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView)ctLayout.findViewById(R.id.tvStudentRegNo)).setText("# "+objChild.sRegistrationNo);
        ((TextView)ctLayout.findViewById(R.id.tvClassSection)).setText(objChild.sClass+" ("+objChild.sSection+")");
        // The picture URL doubles as the cache signature, so a new URL loads fresh instead of
        // reusing a cached image; any gender other than "Male" gets the female placeholder.
        GlideApp.with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
                .dontAnimate()
                .into((CircularImageView)ctLayout.findViewById(R.id.civPicture));
        //========================================================================================================
        if (objChild.sStatus.equalsIgnoreCase("Withdrawan"))
        {
            ((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            // One colour tints the separator, the picture border and the scrim over the collapsed
            // toolbar; statuses match ignoring case, and any unmatched status falls to the gold
            // default.
            ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
        }
        else if (objChild.sStatus.equalsIgnoreCase("Graduated"))
        {
            ((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
        }
        else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
        {
            ((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
        }
        else
        {
            ((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#dcbb48"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#dcbb48"));
            ctLayout.setContentScrimColor(Color.parseColor("#dcbb48"));
        }
        //========================================================================================================
        Calendar objCal = Calendar.getInstance();
        int iYear       = objCal.get(Calendar.YEAR);
        // Calendar months are zero-based, so one is added; a zero-based 2 becomes month 3.
        int iMonth      = objCal.get(Calendar.MONTH)+1;
        // Pads single-digit months so the key is year, dash, two-digit month: month 3 gives "-03",
        // month 11 gives "-11". The same text names the cache file and is posted as YearMonth.
        String sYearMonth= iYear+"-"+(iMonth<10 ? "0" : "")+iMonth;
        //========================================================================================================
        // Show the cached month if present; refresh it from the server when older than two minutes
        long lModifiedTime = Common.getModifiedTime(cActivity,"attendance-"+objChild.iStudent+"-"+sYearMonth+".json");
        // A modified time of zero or less is treated as no cached file for this month.
        if (lModifiedTime > 0)
        {
            // For the current month the cache counts as stale after 120 000 ms; a file written
            // three minutes ago is 180 000 ms old, so the list is drawn and then refreshed.
            new StudentAttendance.ListAttendance(System.currentTimeMillis() > lModifiedTime+(120*1000),sYearMonth).execute();
        }
        else
        {
            // With nothing cached, the fetch runs as a first load, showing the blocking progress
            // box instead of the snackbar.
            new StudentAttendance.GetAttendance(false,sYearMonth).execute();
        }
        //========================================================================================================
        vRoot.findViewById(R.id.ivPrevMonth).setOnClickListener(showMonthAttendance);
        vRoot.findViewById(R.id.ivNextMonth).setOnClickListener(showMonthAttendance);
        //========================================================================================================
        return vRoot;
    }

    View.OnClickListener showMonthAttendance = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The arrow's content description holds the year-month it leads to
            String sYearMonth = ((ImageView)view).getContentDescription().toString();
            //==================================================================================================
            if (sYearMonth != null && !sYearMonth.equalsIgnoreCase(""))
            {
                // Uses the same file naming as onCreateView, so a month visited before renders
                // straight from disk.
                long lModifiedTime  = Common.getModifiedTime(cActivity,"attendance-"+objChild.iStudent+"-"+sYearMonth+".json");
                if (lModifiedTime > 0)
                {
                    // Other months allow thirty minutes (1 800 000 ms) before the cached copy is
                    // refreshed from the server.
                    new StudentAttendance.ListAttendance(System.currentTimeMillis() > lModifiedTime+(30*60*1000),sYearMonth).execute();
                }
                else
                {
                    new StudentAttendance.GetAttendance(false,sYearMonth).execute();
                }
            }
            //==================================================================================================
        }
    };

    @Override
    public void onPause()
    {
        // Dismissing here keeps an indefinite notice from staying on screen after the fragment
        // stops being active.
        super.onPause();
        //====================================================================================================
        if (objSnackbar != null) { objSnackbar.dismiss(); }
        //====================================================================================================
    }

    //================================================================================================
    private class ListAttendance extends AsyncTask<Void, Void, String>
    {
        /**
         * When true, onPostExecute starts a background GetAttendance after rendering the cached
         * copy.
         */
        private boolean bRefresh;
        private String  sYearMonth;
        //============================================================================================
        public ListAttendance(boolean flag, String sYearMonth)
        {
            this.bRefresh                                           = flag;
            this.sYearMonth                                         = sYearMonth;
            // Resets text, duration and colours because an earlier error may have left the shared
            // snackbar red.
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }
        //============================================================================================
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            //========================================================================================
            objSnackbar.show();
            //========================================================================================
        }
        //============================================================================================
        @Override
        protected String doInBackground(Void... voids)
        {
            // Returns whatever the cache file holds; a null or empty result leaves the screen
            // unchanged.
            return Common.readFile(cActivity,"attendance-"+objChild.iStudent+"-"+sYearMonth+".json");
        }
        //============================================================================================
        @Override
        protected void onPostExecute(String sJSON)
        {
            try
            {
                // Each field below is read with getString or getJSONArray, which throw on a
                // missing key and send control to the catch block.
                if (sJSON != null && !sJSON.equalsIgnoreCase(""))
                {
                    JSONObject objJSONObject        = new JSONObject(sJSON);
                    String sMonthYear               = objJSONObject.getString("MonthYear");
                    String sPrevMonth               = objJSONObject.getString("PrevMonth");
                    String sNextMonth               = objJSONObject.getString("NextMonth");
                    String sPresents                = objJSONObject.getString("Presents");
                    String sAbsents                 = objJSONObject.getString("Absents");
                    String sLeaves                  = objJSONObject.getString("Leaves");
                    String sHolidays                = objJSONObject.getString("Holidays");
                    ((TextView)vRoot.findViewById(R.id.tvPresents)).setText(sPresents);
                    ((TextView)vRoot.findViewById(R.id.tvAbsents)).setText(sAbsents);
                    ((TextView)vRoot.findViewById(R.id.tvLeaves)).setText(sLeaves);
                    ((TextView)vRoot.findViewById(R.id.tvHolidays)).setText(sHolidays);
                    ((TextView)vRoot.findViewById(R.id.tvMonthYear)).setText(sMonthYear);
                    ((ImageView)vRoot.findViewById(R.id.ivPrevMonth)).setContentDescription(sPrevMonth);
                    // An empty PrevMonth or NextMonth hides that arrow, so the user cannot move
                    // past the months the server offers.
                    vRoot.findViewById(R.id.ivPrevMonth).setVisibility(sPrevMonth.equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
                    ((ImageView)vRoot.findViewById(R.id.ivNextMonth)).setContentDescription(sNextMonth);
                    vRoot.findViewById(R.id.ivNextMonth).setVisibility(sNextMonth.equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
                    //================================================================================
                    int aDayIds[] = {
                            R.id.tvDay1,R.id.tvDay2,R.id.tvDay3,R.id.tvDay4,R.id.tvDay5,R.id.tvDay6,R.id.tvDay7,
                            R.id.tvDay8,R.id.tvDay9,R.id.tvDay10,R.id.tvDay11,R.id.tvDay12,R.id.tvDay13,R.id.tvDay14,
                            R.id.tvDay15,R.id.tvDay16,R.id.tvDay17,R.id.tvDay18,R.id.tvDay19,R.id.tvDay20,R.id.tvDay21,
                            R.id.tvDay22,R.id.tvDay23,R.id.tvDay24,R.id.tvDay25,R.id.tvDay26,R.id.tvDay27,R.id.tvDay28,
                            R.id.tvDay29,R.id.tvDay30,R.id.tvDay31,R.id.tvDay32,R.id.tvDay33,R.id.tvDay34,R.id.tvDay35,
                            R.id.tvDay36,R.id.tvDay37,R.id.tvDay38,R.id.tvDay39,R.id.tvDay40,R.id.tvDay41,R.id.tvDay42};
                    //================================================================================
                    JSONArray jArray = objJSONObject.getJSONArray("Attendance");
                    // The grid has 42 cells, six rows of seven, and the JSON array lists cells in
                    // that same order, padding included.
                    for (int i=0; i<42; i++)
                    {
                        // Cells past the end of the array are left untouched and keep whatever
                        // text and background they already had.
                        if (i < jArray.length())
                        {
                            String sDay         = jArray.getJSONObject(i).getString("Day");
                            String sStatus      = jArray.getJSONObject(i).getString("Status");
                            int iBackgroundId   = R.drawable.attendance_none;
                            // A day of a single space marks a padding cell outside the month and
                            // keeps the plain background whatever its status.
                            if (!sDay.equalsIgnoreCase(" "))
                            {
                                if (sStatus.equalsIgnoreCase("P"))
                                {
                                    iBackgroundId = R.drawable.attendance_present;
                                }
                                else if (sStatus.equalsIgnoreCase("A"))
                                {
                                    iBackgroundId = R.drawable.attendance_absent;
                                }
                                else if (sStatus.equalsIgnoreCase("L"))
                                {
                                    iBackgroundId = R.drawable.attendance_leave;
                                }
                                else if (sStatus.equalsIgnoreCase("H"))
                                {
                                    iBackgroundId = R.drawable.attendance_holiday;
                                }
                                else
                                {
                                    // Unmarked days in the seventh column get the weekend style:
                                    // index 6 gives (6+1)%7 = 0 and index 13 gives 14%7 = 0, while
                                    // index 5 gives 6 and a normal day.
                                    iBackgroundId = ((i+1)%7) == 0 ? R.drawable.attendance_weekend : R.drawable.attendance_day;
                                }
                            }
                            ((TextView)vRoot.findViewById(aDayIds[i])).setText(sDay);
                            ((TextView)vRoot.findViewById(aDayIds[i])).setBackgroundResource(iBackgroundId);
                        }
                    }
                    //================================================================================
                }
                //========================================================================================
                objSnackbar.dismiss();
                //========================================================================================
            }
            catch (Exception e)
            {
                // Reached on any parse or view error; the snackbar keeps the indefinite duration
                // set in the constructor.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            //========================================================================================
            if (bRefresh)
            {
                // Runs whether or not rendering succeeded, so a cache file that fails to parse can
                // still be overwritten by a fresh server copy.
                new StudentAttendance.GetAttendance(true,sYearMonth).execute();
            }
            //========================================================================================
        }
    }

    //================================================================================================
    private class GetAttendance extends AsyncTask<Void, Void, String>
    {
        /**
         * Blocking progress dialog, shown only on a first load when no cached data is on screen.
         */
        private ProgressBox pbWorking;
        private boolean bRefresh;
        private String  sYearMonth;
        //============================================================================================
        public GetAttendance(boolean bRefresh, String sYearMonth)
        {
            // Set up on construction, on the thread that creates the task, before execute is
            // called.
            this.pbWorking = ProgressBox.setup(cActivity);
            this.bRefresh           = bRefresh;
            this.sYearMonth         = sYearMonth;
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }
        //============================================================================================
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            //========================================================================================
            if (bRefresh)
            {
                // A refresh already has cached data on screen, so it signals only through the
                // snackbar.
                objSnackbar.show();
            }
            else
            {
                pbWorking.show();
            }
            //========================================================================================
        }
        //============================================================================================
        @Override
        protected String doInBackground(Void... voids)
        {
            // Request body of account id, student id and year-month, posted as form fields.
            ContentValues objCV = new ContentValues();
            objCV.put("AccountId",App.sAccountId);
            objCV.put("Student",objChild.iStudent);
            objCV.put("YearMonth",sYearMonth);
            //==========================================================================================
            return API.POST("attendance.php",objCV);
            //==========================================================================================
        }
        //============================================================================================
        @Override
        protected void onPostExecute(String sJSONResponse)
        {
            try
            {
                // A null or non-JSON response throws here and ends in the catch block.
                JSONObject objResponse = new JSONObject(sJSONResponse);
                //========================================================================================
                if (objResponse.getString("Status").equalsIgnoreCase("OK"))
                {
                    // The raw response, Status field included, becomes the cache file, so it must
                    // carry the keys ListAttendance parses. The screen is redrawn only when the
                    // write succeeds.
                    if (Common.writeFile(cActivity,"attendance-"+objChild.iStudent+"-"+sYearMonth+".json",sJSONResponse))
                    {
                        // Rendering always goes through the saved file, with no further refresh,
                        // so the file and the screen show the same data.
                        new ListAttendance(false, sYearMonth).execute();
                    }
                }
                else
                {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    // Unlike the exception path, a refusal from the server shortens the notice to
                    // the timed long duration.
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            }
            catch (Exception e)
            {
                // Covers a failed request or an unparsable reply; the duration stays as set in the
                // constructor.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            //========================================================================================
            if (!bRefresh && pbWorking != null && pbWorking.isShowing()) { pbWorking.dismiss(); }
            //========================================================================================
        }
    }
}
