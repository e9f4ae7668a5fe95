/*
 * Shows one student's exam results in a scrolling list under a collapsible header with the
 * student's name, number, class, picture and status color. onCreateView reads the Child argument
 * and builds the header and list. It then lists a cached JSON file named by the student id or, if
 * there is no cache, fetches the exams. GetExams posts to the exams endpoint, writes the returned
 * Exams array to that file and then runs ListExams, which reads the file into Exam objects, merges
 * new ids into the adapter and sorts them; a stale cache makes ListExams start GetExams(true)
 * afterwards. An Exam with id 0 stands in as an empty-list placeholder, and one indefinite
 * Snackbar reports progress and errors for both tasks.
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
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.thelahorelyceum.classes.Child;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields at the bottom are assigned in onCreateView and read by both tasks and the adapter, so
 * neither task may be started before that method has set them.
 */
public class StudentExams extends Fragment
{
    /**
     * Network fetch of the student's exams. bRefresh true means cached exams are already on
     * screen, so progress appears only in the Snackbar; false means nothing is cached yet, so a
     * blocking ProgressBox is shown and later dismissed in onPostExecute.
     */
    private class GetExams extends AsyncTask<Void, Void, String>
    {
        private ProgressBox pbWorking;

        private boolean bRefresh;

        public GetExams(boolean bRefresh)
        {
            this.pbWorking = ProgressBox.setup(cActivity);

            this.bRefresh = bRefresh;

            // Both tasks restyle the shared Snackbar in their constructors, since an earlier error
            // branch may have left it with the error background.
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));

            // snackbar_text is the Snackbar's own message view, looked up only to recolor its
            // text.
            TextView objText =  (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);

            objText.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // A refresh runs behind an already filled list, so only the non-blocking Snackbar is
            // used.
            if (bRefresh)
            {
                objSnackbar.show();
            }

            else
            {
                pbWorking.show();
            }
        }

        @Override
        protected String doInBackground(Void... params)
        {
            ContentValues   objData = new ContentValues();

            // App.sAccountId and the child's student id are the request values; the response body
            // comes back as a string for onPostExecute to parse.
            objData.put("AccountId", App.sAccountId);
            objData.put("Student", objChild.iStudent);

            return API.POST("exams.php", objData);
        }

        @Override
        protected void onPostExecute(String sResult)
        {
            try
            {
                // A result that is not a JSON object, or lacks Status or Exams, throws and lands
                // in the catch below, which shows the error Snackbar.
                JSONObject  jsonResult = new JSONObject(sResult);

                if (jsonResult.getString("Status").equalsIgnoreCase("OK"))
                {
                    // Only the Exams array is cached, under a per-student name such as
                    // exams-42.json for student 42; the list is filled from that file rather than
                    // from the response, so if the write fails nothing is listed.
                    if (Common.writeFile(cActivity, "exams-" + objChild.iStudent + ".json", jsonResult.getJSONArray("Exams").toString()))
                    {
                        // false so that listing does not start yet another fetch.
                        new ListExams(false).execute();
                    }
                }

                else
                {
                    // A Status other than OK leaves the cache and the list untouched and reports
                    // the error on the shared Snackbar for a long duration.
                    objSnackbar.setText("An ERROR occurred, please re-try");

                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            }

            catch (Exception e)
            {
                objSnackbar.setText("An ERROR occurred, please re-try");

                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                objSnackbar.show();
            }

            // The ProgressBox was shown only when bRefresh was false, so only then is it
            // dismissed; this runs after both success and failure.
            if (!bRefresh)
            {
                if (pbWorking != null && pbWorking.isShowing())
                {
                    pbWorking.dismiss();
                }
            }
        }
    }

    /**
     * Reads the cached exams file and merges it into the adapter. bRefresh true chains a
     * GetExams(true) after listing, so the cached data is shown first and a server fetch follows.
     */
    private class ListExams extends AsyncTask<Void, Void, String>
    {
        private boolean bRefresh;

        public ListExams(boolean bRefresh)
        {
            this.bRefresh = bRefresh;

            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));

            TextView objText =  (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);

            objText.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The Snackbar stays up until onPostExecute dismisses it on success.
            objSnackbar.show();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Reads the same per-student file that GetExams writes.
            return Common.readFile(cActivity, "exams-" + objChild.iStudent + ".json");
        }

        @Override
        protected void onPostExecute(String sResult)
        {
            try
            {
                Exam    objExam;

                JSONArray   jaExams;

                // A null or empty file skips parsing and leaves the list as it is.
                if (sResult != null && !sResult.equalsIgnoreCase(""))
                {
                    jaExams = new JSONArray(sResult);

                    for (int iLoop = 0; iLoop < jaExams.length(); iLoop ++)
                    {
                        // Every key is read with a throwing getter, so one object missing a field
                        // ends the loop in the catch; exams added before it stay in the list.
                        objExam = new Exam(
                                jaExams.getJSONObject(iLoop).getInt("Id"),
                                jaExams.getJSONObject(iLoop).getString("Title"),
                                jaExams.getJSONObject(iLoop).getString("Session"),
                                jaExams.getJSONObject(iLoop).getString("School"),
                                jaExams.getJSONObject(iLoop).getString("Class"),
                                jaExams.getJSONObject(iLoop).getString("Section"),
                                jaExams.getJSONObject(iLoop).getString("Total"),
                                jaExams.getJSONObject(iLoop).getString("Marks"),
                                jaExams.getJSONObject(iLoop).getString("Status"),
                                jaExams.getJSONObject(iLoop).getString("Comments"),
                                jaExams.getJSONObject(iLoop).getJSONArray("Subjects")
                        );

                        // Exams are matched by id alone, so an id already listed is not updated by
                        // newer data in the file.
                        if (! objAdapter.exists(objExam))
                        {
                            // Drop the "no exams" placeholder before adding the first real entry
                            if (objAdapter.getItemCount() == 1 && alExams.get(0).iExam == 0)
                            {
                                objAdapter.remove(0);
                            }

                            objAdapter.add(objExam);
                        }
                    }

                    // Sorting the backing list directly bypasses the adapter's per-item
                    // notifications, so a full notifyDataSetChanged follows. compareTo orders by
                    // descending id, e.g. ids 3, 9, 5 become 9, 5, 3.
                    Collections.sort(alExams);
                    objAdapter.notifyDataSetChanged();

                    // After the descending sort the last index holds the lowest id.
                    rvExams.scrollToPosition(objAdapter.getItemCount() - 1);
                }

                objSnackbar.dismiss();
            }

            catch (Exception e)
            {
                objSnackbar.setText("An ERROR occurred, please re-try");

                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                objSnackbar.show();
            }

            // Runs after success or failure: an empty adapter gets the id-0 placeholder so that
            // the empty layout is shown.
            if (objAdapter.getItemCount() == 0)
            {
                objAdapter.add(new Exam());
            }

            // The fetch is chained only after the cached list has been shown.
            if (bRefresh)
            {
                new GetExams(true).execute();
            }
        }
    }

    /**
     * Binds Exam objects from the list it is given; the fragment passes alExams, so adds, removes
     * and sorts through either reference change the same list.
     */
    public class ExamsAdapter extends RecyclerView.Adapter<ExamsAdapter.ViewHolder>
    {
        /**
         * Shared toggle for an exam's details panel. The arrow's content description holds its
         * state, Right for collapsed and Down for expanded, and its tag holds the ViewHolder set
         * in onBindViewHolder.
         */
        View.OnClickListener  toggleDetails = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ViewHolder  objHolder;

                ImageView   ivImage = (ImageView) v;

                objHolder = (ViewHolder) ivImage.getTag();

                if (ivImage.getContentDescription().toString().equalsIgnoreCase("Right"))
                {
                    objHolder.llDetails.setVisibility(View.VISIBLE);
                    ivImage.setImageResource(R.mipmap.down_arrow);
                    ivImage.setContentDescription("Down");
                }

                else
                {
                    objHolder.llDetails.setVisibility(View.GONE);
                    ivImage.setImageResource(R.mipmap.right_arrow);
                    ivImage.setContentDescription("Right");
                }
            }
        };

        private List<Exam> lExams;

        public ExamsAdapter(List<Exam> lExams)
        {
            this.lExams = lExams;
        }

        @Override
        public long getItemId(int iPosition)
        {
            return iPosition;
        }

        @Override
        public int getItemViewType(int iPosition)
        {
            // The empty placeholder's layout is a type of its own, so that no exam is bound to it
            return (lExams.get(iPosition).iExam == 0) ? R.layout.student_exams_empty : iPosition;
        }

        /**
         * The layout is picked from the list's state rather than from viewType: the empty layout
         * only when the list is exactly one id-0 placeholder, otherwise the result layout.
         */
        @Override
        public ExamsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater  inflater = LayoutInflater.from(parent.getContext());

            View    oView = inflater.inflate(R.layout.student_exams_result, parent, false);

            if (alExams.size() == 1 && alExams.get(0).iExam == 0)
            {
                oView = inflater.inflate(R.layout.student_exams_empty, parent, false);
            }

            return new ViewHolder(oView);
        }

        @Override
        public void onBindViewHolder(ExamsAdapter.ViewHolder holder, int position)
        {
            int iLoop;

            Exam    objExam = lExams.get(position);

            // The placeholder carries no exam data, so binding stops here.
            if (objExam.iExam == 0)
            {
                return;
            }

            TableLayout objTable;

            holder.tvTitle.setText(objExam.sTitle);
            holder.tvSession.setText(objExam.sSession);

            // The school line appears only for an exam held at a school other than the child's
            // current one.
            if (! objChild.sSchool.equalsIgnoreCase(objExam.sSchool))
            {
                holder.tvSchool.setVisibility(View.VISIBLE);
                holder.tvSchool.setText(objExam.sSchool);
            }

            else
            {
                holder.tvSchool.setVisibility(View.GONE);
            }

            holder.tvClassSection.setText(objExam.sClass + " (" + objExam.sSection + ")");

            holder.tvMarksObtained.setText(objExam.sMarks);
            holder.tvTotalMarks.setText(objExam.sTotal);
            holder.tvComments.setText(objExam.sComments);

            // Status is compared case-insensitively: Pass and Fail each get their own color and
            // any other value a neutral one.
            if (objExam.sStatus.equalsIgnoreCase("Pass"))
            {
                holder.llStatus.setBackgroundColor(Color.parseColor("#00aa00"));
            }

            else if (objExam.sStatus.equalsIgnoreCase("Fail"))
            {
                holder.llStatus.setBackgroundColor(Color.parseColor("#cc0000"));
            }

            else
            {
                holder.llStatus.setBackgroundColor(Color.parseColor("#aaaaaa"));
            }

            // One listener serves every row; the tag set next tells it which row's details to
            // toggle.
            holder.ivArrow.setOnClickListener(toggleDetails);

            holder.ivArrow.setTag(holder);

            try
            {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A recycled holder may still carry rows from an earlier exam, so the container is
                // cleared before subject rows are added.
                holder.llExamResult.removeAllViewsInLayout();

                // A null subject array or a subject missing a key throws, the catch below ends the
                // loop, and rows already added stay.
                for (iLoop = 0; iLoop < objExam.jaSubjects.length(); iLoop ++)
                {
                    objTable = (TableLayout) layoutInflater.inflate(R.layout.student_exams_result_row, null);

                    holder.llExamResult.addView(objTable);

                    // Rows alternate between two shades, the first on even indexes, e.g. three
                    // subjects get shades first, second, first.
                    objTable.setBackgroundColor(Color.parseColor(iLoop % 2 == 0 ? "#f9f9f9" : "#f0f0f0"));

                    ((TextView) objTable.findViewById(R.id.tvSubject)).setText(objExam.jaSubjects.getJSONObject(iLoop).getString("Subject"));
                    ((TextView) objTable.findViewById(R.id.tvTeacher)).setText(objExam.jaSubjects.getJSONObject(iLoop).getString("Teacher"));
                    ((TextView) objTable.findViewById(R.id.tvMarks)).setText(objExam.jaSubjects.getJSONObject(iLoop).getString("Marks"));
                    ((TextView) objTable.findViewById(R.id.tvTotal)).setText(objExam.jaSubjects.getJSONObject(iLoop).getString("Total"));
                    ((TextView) objTable.findViewById(R.id.tvGrade)).setText(objExam.jaSubjects.getJSONObject(iLoop).getString("Grade"));
                }
            }

            catch (Exception e)
            {
            }
        }

        @Override
        public int getItemCount()
        {
            return lExams.size();
        }

        /**
         * New exams go to index 0, so items sit in reverse order of adding until the list is
         * sorted.
         */
        public void add(Exam objExam)
        {
            lExams.add(0, objExam);

            notifyItemInserted(0);
        }

        public void add(int iIndex, Exam objExam)
        {
            lExams.add(iIndex, objExam);

            notifyItemInserted(iIndex);
        }

        /**
         * Exam does not override equals, so indexOf finds this exact object, not another with the
         * same id.
         */
        public void remove(Exam objExam)
        {
            int iIndex = lExams.indexOf(objExam);

            lExams.remove(iIndex);

            notifyItemRemoved(iIndex);
        }

        public void remove(int iIndex)
        {
            lExams.remove(iIndex);

            notifyItemRemoved(iIndex);
        }

        /**
         * Linear scan comparing ids only; true when any listed exam has the same iExam, including
         * the id-0 placeholder when objExam's id is 0.
         */
        public boolean exists(Exam objExam)
        {
            boolean bRetVal = false;

            for (int iLoop = 0; iLoop < lExams.size(); iLoop ++)
            {
                if (lExams.get(iLoop).iExam == objExam.iExam)
                {
                    bRetVal = true;
                    break;
                }
            }

            return bRetVal;
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView tvTitle;
            public TextView tvSession;
            public TextView tvSchool;
            public TextView tvClassSection;

            public LinearLayout llStatus;

            public ImageView ivArrow;

            public LinearLayout llDetails;

            public LinearLayout llExamResult;

            public TextView tvMarksObtained;
            public TextView tvTotalMarks;
            public TextView tvComments;

            public ViewHolder(View viewItem)
            {
                super(viewItem);

                this.tvTitle = viewItem.findViewById(R.id.tvTitle);
                this.tvSession = viewItem.findViewById(R.id.tvSession);
                this.tvSchool = viewItem.findViewById(R.id.tvSchool);
                this.tvClassSection = viewItem.findViewById(R.id.tvClassSection);

                this.llStatus = viewItem.findViewById(R.id.llStatus);

                this.ivArrow = viewItem.findViewById(R.id.ivArrow);

                this.llDetails = viewItem.findViewById(R.id.llDetails);

                this.llExamResult = viewItem.findViewById(R.id.llExamResult);

                this.tvMarksObtained = viewItem.findViewById(R.id.tvMarksObtained);
                this.tvTotalMarks = viewItem.findViewById(R.id.tvTotalMarks);
                this.tvComments = viewItem.findViewById(R.id.tvComments);
            }
        }
    }

    /**
     * One exam result as read from the cache. iExam 0 marks the placeholder built by the
     * no-argument constructor, while real exams take their id from the JSON Id field.
     */
    public class Exam implements Serializable, Comparable
    {
        protected int iExam;

        protected String sTitle;
        protected String sSession;
        protected String sSchool;

        protected String sClass;
        protected String sSection;
        protected String sTotal;
        protected String sMarks;
        protected String sStatus;
        protected String sComments;

        protected JSONArray jaSubjects;

        public Exam()
        {
            this.iExam = 0;

            this.sTitle = "";
            this.sSession = "";
            this.sSchool = "";

            this.sClass = "";
            this.sSection = "";
            this.sTotal = "";
            this.sMarks = "";
            this.sStatus = "";
            this.sComments = "";

            this.jaSubjects = null;
        }

        public Exam(int iExam, String sTitle, String sSession, String sSchool, String sClass, String sSection, String sTotal, String sMarks, String sStatus, String sComments, JSONArray jaSubjects)
        {
            this.iExam = iExam;

            this.sTitle = sTitle;
            this.sSession = sSession;
            this.sSchool = sSchool;

            this.sClass = sClass;
            this.sSection = sSection;
            this.sTotal = sTotal;
            this.sMarks = sMarks;
            this.sStatus = sStatus;
            this.sComments = sComments;

            this.jaSubjects = jaSubjects;
        }

        public String getTitle()
        {
            return this.sTitle;
        }

        /**
         * Orders by descending id: for ids 7 and 3, 7.compareTo(3) returns -1, so 7 sorts first.
         * The argument must be an Exam or the cast throws ClassCastException.
         */
        @Override
        public int compareTo(Object objObject)
        {
            int iRetVal;

            Exam objExam = (Exam) objObject;

            if (this.iExam > objExam.iExam)
            {
                iRetVal = -1;
            }

            else if (this.iExam == objExam.iExam)
            {
                iRetVal = 0;
            }

            else
            {
                iRetVal = 1;
            }

            return iRetVal;
        }
    }

    /**
     * The fragment's context, captured in onCreateView and used by both tasks for file access and
     * the ProgressBox.
     */
    protected Context cActivity;

    protected View vRoot;

    protected Snackbar objSnackbar;

    protected RecyclerView rvExams;

    protected Child objChild;
    protected ExamsAdapter objAdapter;
    /**
     * The adapter's backing list; ListExams reads and sorts it directly.
     */
    protected ArrayList<Exam> alExams;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        vRoot = inflater.inflate(R.layout.student_exams, container, false);

        // The Child must arrive as the Serializable "Child" argument; the header, file name and
        // request all read from it.
        objChild = (Child) getArguments().getSerializable("Child");

        // Made indefinite so it stays visible until a task or onPause dismisses it.
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        cActivity = getContext();

        final CollapsingToolbarLayout   ctLayout = vRoot.findViewById(R.id.ctLayout);
        ctLayout.setTitle(" ");

        AppBarLayout    abLayout = vRoot.findViewById(R.id.abLayout);

        // Swaps the collapsing title: the child's name once the bar has moved up by 5 or more
        // pixels, a blank title when it comes back. bShowing keeps the reset from running on every
        // offset change.
        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            boolean bShowing = false;
            int     iScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                if (iScrollRange == -1)
                {
                    iScrollRange = appBarLayout.getTotalScrollRange();
                }

                if (verticalOffset <= (-5))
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

        ((TextView) ctLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView) ctLayout.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
        ((TextView) ctLayout.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");

        // The ObjectKey signature ties Glide's cached image to the picture URL string, the
        // thumbnail loads at half size first, and the placeholder follows the child's gender.
        GlideApp.with(getActivity())

                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))

                .thumbnail(0.5F)

                .placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)

                .dontAnimate()
                .into((CircularImageView) ctLayout.findViewById(R.id.civPicture));

        // The status picks one color shared by the separator, picture border and collapsed-bar
        // scrim; any status not matched falls to the last branch.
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

        rvExams = vRoot.findViewById(R.id.rvExams);

        alExams = new ArrayList<Exam>();

        ExamsAdapter adapter = new ExamsAdapter(alExams);

        rvExams.setHasFixedSize(false);
        rvExams.setAdapter(adapter);

        objAdapter = adapter;

        // Reverse layout draws index 0, which holds the highest id after sorting, at the far end
        // of the list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayout.VERTICAL, false);

        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);

        layoutManager.scrollToPosition(0);

        rvExams.setLayoutManager(layoutManager);

        // The file's modified time decides how the screen starts; a value above zero is taken to
        // mean that a cache exists.
        long    lModifiedOn = Common.getModifiedTime(cActivity, "exams-" + objChild.iStudent + ".json");

        // Show the cached list; refresh from the server if the cache is older than two minutes
        if (lModifiedOn > 0)
        {
            // The refresh flag is true only when the file's age exceeds App.CACHE_TIME; at exactly
            // that age it is still false.
            new ListExams(System.currentTimeMillis() > lModifiedOn + App.CACHE_TIME).execute();
        }

        else
        {
            // With no cache there is nothing to show yet, so GetExams(false) uses the blocking
            // ProgressBox.
            new GetExams(false).execute();
        }

        return vRoot;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (objSnackbar != null)
        {
            objSnackbar.dismiss();
        }
    }
}
