/*
 * Shows one day of a student's timetable in a list. The fragment's arguments must carry the Child
 * and the day number before the view is created. The background task ListPeriods reads the text
 * that Common.readFile returns for that student's timetable file. On the main thread it parses the
 * chosen day's array into Period objects and adds them through PeriodsAdapter. The fragment, the
 * task and the adapter all share the alPeriods list. When nothing is loaded, a single Period with
 * id 0 acts as a placeholder, which the adapter draws with a separate empty layout and leaves
 * unbound.
 */
package com.zalmelix.thelahorelyceum;

import android.content.Context;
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
import com.zalmelix.thelahorelyceum.classes.Child;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentTimetableDay extends Fragment
{
    protected View                  vRoot;
    protected Child                 objChild;
    /**
     * Selects which "Day"+n array is read from the timetable JSON; for example, 3 reads "Day3".
     */
    protected int                   iDay = 0 ;
    protected Context               cActivity;
    protected RecyclerView          rvPeriods;
    protected PeriodsAdapter        objAdapter;
    /**
     * The adapter holds this same list instance, so the direct reads in onPostExecute and
     * onCreateViewHolder see every add and remove made through the adapter.
     */
    protected ArrayList<Period>     alPeriods;

    public StudentTimetableDay()
    {
    }

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.vRoot      = inflater.inflate(R.layout.student_timetable_day,container, false);
        this.objChild   = (Child) getArguments().getSerializable("Child");
        // Bundle.getInt returns 0 when "Day" is absent, which would make the task look up "Day0".
        this.iDay       = getArguments().getInt("Day");
        this.cActivity  = getContext();

        this.rvPeriods  = this.vRoot.findViewById(R.id.rvPeriods);
        this.alPeriods  = new ArrayList<>();
        // The adapter wraps alPeriods itself rather than a copy, so both names refer to one list.
        this.objAdapter = new PeriodsAdapter(this.alPeriods);
        this.rvPeriods.setHasFixedSize(false);
        this.rvPeriods.setAdapter(this.objAdapter);

        // Items are inserted at index 0, so the list is laid out reversed
        LinearLayoutManager lm = new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false);
        lm.setStackFromEnd(true);
        lm.setReverseLayout(true);
        lm.scrollToPosition(0);
        this.rvPeriods.setLayoutManager(lm);

        // The task starts only after the adapter and layout manager are attached, because
        // onPostExecute adds rows to them directly.
        new ListPeriods().execute();
        return vRoot;
    }
    private class ListPeriods extends AsyncTask<Void,Void,String>
    {
        @Override
        protected String doInBackground(Void... voids)
        {
            // The file name is built from the student id; for example, iStudent 42 reads
            // "timetable-42.json".
            return Common.readFile(cActivity, "timetable-" + objChild.iStudent + ".json");
        }

        @Override
        protected void onPostExecute(String sResponse)
        {
            try
            {
                String sData = sResponse;
                // A null or empty response skips parsing and falls through to the placeholder
                // check below.
                if(sData != null && sData.equalsIgnoreCase("") == false)
                {
                    JSONObject jo = new JSONObject(sData);
                    if(jo.has("Timetable"))
                    {
                        JSONObject joTimetable          = jo.getJSONObject("Timetable");
                        // getJSONArray throws when the day key is missing; the catch below
                        // swallows it, so that day shows the placeholder.
                        JSONArray jaSchedule            = joTimetable.getJSONArray("Day" + iDay);
                        // Each entry needs all six keys; a missing one throws and ends the loop,
                        // but periods already added stay in the list.
                        for(int iIndex = 0; iIndex < jaSchedule.length(); iIndex++)
                        {
                            int iPeriod             = jaSchedule.getJSONObject(iIndex).getInt("Id");
                            String sTiming          = jaSchedule.getJSONObject(iIndex).getString("Timing");
                            String sSubject         = jaSchedule.getJSONObject(iIndex).getString("Subject");
                            String sTeacher         = jaSchedule.getJSONObject(iIndex).getString("Teacher");
                            String sGender          = jaSchedule.getJSONObject(iIndex).getString("Gender");
                            String sPicture         = jaSchedule.getJSONObject(iIndex).getString("Picture");

                            Period objPeriod        = new Period(iPeriod, sTiming, sSubject, sTeacher, sGender, sPicture);
                            // Drop the empty placeholder row before adding real periods
                            if(objAdapter.getItemCount() == 1 && alPeriods.get(0).iPeriod == 0)
                                objAdapter.remove(0);
                            // add inserts at index 0, so the list ends up reversed. For JSON
                            // [A,B,C] the list becomes [C,B,A], and the reversed layout puts
                            // position 0 at the bottom, so the screen shows A, B, C from top to
                            // bottom.
                            objAdapter.add(objPeriod);
                        }
                    }
                }
            }
            catch(Exception ex){}

            // Show an empty placeholder row when there are no periods
            if(objAdapter.getItemCount() == 0)
            {
                // The no-argument constructor gives id 0, which both the adapter and the removal
                // check above treat as the placeholder marker.
                Period objPeriod        = new Period();
                objAdapter.add(objPeriod);
            }
        }
    }

    /**
     * One row of a day's schedule; id 0 is reserved for the placeholder and is never shown as a
     * period number.
     */
    public class Period implements java.io.Serializable
    {
        protected int       iPeriod;
        protected String    sTiming, sSubject, sTeacher, sGender, sPicture;

        public Period()
        {
            this.iPeriod    = 0;
            this.sTiming    = "";
            this.sSubject   = "";
            this.sTeacher   = "";
            this.sGender    = "";
            this.sPicture   = "";
        }
        public Period(int iPeriod, String sTiming, String sSubject, String sTeacher, String sGender, String sPicture)
        {
            this.iPeriod    = iPeriod;
            this.sTiming    = sTiming;
            this.sSubject   = sSubject;
            this.sTeacher   = sTeacher;
            this.sGender    = sGender;
            this.sPicture   = sPicture;
        }

        /**
         * Despite its name, this returns the subject, not the period id.
         */
        public String getPeriod()
        {
            return this.sSubject;
        }
    }
    public class PeriodsAdapter extends RecyclerView.Adapter<PeriodsAdapter.ViewHolder>
    {
        private List<Period> lPeriods;

        public PeriodsAdapter(List<Period> lPeriods)
        {
            this.lPeriods = lPeriods;
        }
        // Create new views (invoked by the layout manager)
        @Override
        public PeriodsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View vInflatedView      = inflater.inflate(R.layout.student_timetable_period, parent, false);

            // This checks the fragment's alPeriods, the same list as lPeriods. When the only item
            // is the placeholder, the empty layout replaces the period layout.
            if(alPeriods.size() == 1 && alPeriods.get(0).iPeriod == 0)
                vInflatedView = inflater.inflate(R.layout.student_timetable_empty, parent, false);
            ViewHolder vh           = new ViewHolder(vInflatedView);
            return vh;
        }
        @Override
        public void onBindViewHolder(ViewHolder holder, int iPos)
        {
            Period objPeriod = this.lPeriods.get(iPos);
            // The placeholder binds nothing, so the holder's views are left as inflated.
            if(objPeriod.iPeriod == 0)
                return;

            holder.tvPeriodNo.setText(String.valueOf(objPeriod.iPeriod));
            holder.tvTiming.setText(objPeriod.sTiming);
            holder.tvSubject.setText(objPeriod.sSubject);
            holder.tvTeacher.setText(objPeriod.sTeacher);
            // An empty picture hides the image. Otherwise Glide loads the URL, uses the URL as the
            // cache signature and shows a 30% thumbnail first. The placeholder is the male image
            // when the gender equals "Male" in any case, and the female image for any other value.
            if(objPeriod.sPicture.equalsIgnoreCase(""))
                holder.civPicture.setVisibility(View.GONE);
            else
            {
                holder.civPicture.setVisibility(View.VISIBLE);
                GlideApp.with(getActivity())
                        .load(objPeriod.sPicture)
                        .signature(new ObjectKey(objPeriod.sPicture))
                        .thumbnail(0.3f)
                        .placeholder(objPeriod.sGender.equalsIgnoreCase("Male")?R.mipmap.male_teacher:R.mipmap.female_teacher)
                        .dontAnimate()
                        .into(holder.civPicture);
            }
        }
        @Override
        public int getItemCount()
        {
            return this.lPeriods.size();
        }

        /**
         * Inserting at the front is what makes the reversed layout in onCreateView show items in
         * their source order.
         */
        public void add(Period objPeriod)
        {
            lPeriods.add(0, objPeriod);
            notifyItemInserted(0);
        }
        public void add(int iPos, Period objPeriod)
        {
            lPeriods.add(iPos, objPeriod);
            notifyItemInserted(iPos);
        }
        /**
         * The object must be in the list: Period does not override equals, so indexOf matches by
         * identity, and a miss returns -1, which makes remove throw.
         */
        public void remove(Period objPeriod)
        {
            int iPosition = lPeriods.indexOf(objPeriod);
            lPeriods.remove(iPosition);
            notifyItemRemoved(iPosition);
        }
        public void remove(int iPos)
        {
            lPeriods.remove(iPos);
            notifyItemRemoved(iPos);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }
        /**
         * Returning the position gives every position its own view type, so onCreateViewHolder
         * runs per position and a holder is reused only at the same position.
         */
        @Override
        public int getItemViewType(int position)
        {
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView tvPeriodNo, tvTiming, tvSubject, tvTeacher;
            public CircularImageView civPicture;

            public ViewHolder(View itemView)
            {
                super(itemView);
                // findViewById returns null for any id that the inflated layout does not contain.
                tvPeriodNo          = itemView.findViewById(R.id.tvPeriodNo);
                tvTiming            = itemView.findViewById(R.id.tvTiming);
                tvSubject           = itemView.findViewById(R.id.tvSubject);
                tvTeacher           = itemView.findViewById(R.id.tvTeacher);
                civPicture          = itemView.findViewById(R.id.civPicture);
            }
        }
    }
}
