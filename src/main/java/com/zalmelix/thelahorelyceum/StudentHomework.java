/*
 * Shows one child's homework list below a collapsing header with the child's name, registration
 * number, class and picture. The list is loaded from a cached JSON file named after the student id
 * when that file exists; otherwise it is fetched from the server first. GetHomework posts to the
 * server, writes the returned array to the cache file and then runs ListHomework, which reads the
 * file and merges its entries into the list shared with HomeworkAdapter. When the cache is older
 * than App.CACHE_TIME, ListHomework shows the cached data first and then starts GetHomework, so
 * the list is refreshed in the background. Taps on pictures, details and file links open other
 * screens or queue a download.
 */
package com.zalmelix.thelahorelyceum;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.thelahorelyceum.classes.Child;
import com.zalmelix.thelahorelyceum.classes.Homework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

/**
 * Fragment whose arguments must carry the child under the key "Child"; onCreateView reads it
 * without a null check.
 */
public class StudentHomework extends Fragment
{
    /**
     * The child whose homework is shown; its iStudent is part of the cache file name and the
     * server request.
     */
    protected Child objChild;
    /**
     * One indefinite snackbar shared by both tasks and reused for progress and error messages;
     * each task constructor resets its colours because an error path turns it red.
     */
    protected Snackbar objSnackbar;

    /**
     * Context taken in onCreateView; both tasks and the adapter use it, so it must be set before
     * either task is created.
     */
    protected Context cActivity;
    protected View vRoot;
    /**
     * Set at the end of onCreateView; it is only used by download clicks, which happen after the
     * view is shown.
     */
    protected DownloadManager dManager;

    /**
     * Uses a reversed vertical layout, so index 0 is drawn at the bottom.
     */
    protected RecyclerView rvHomework;
    /**
     * The same list instance is handed to the adapter, so sorting it here reorders the adapter's
     * data and needs a full data-change notification afterwards.
     */
    protected ArrayList<Homework> alHomeworks;
    /**
     * Adapter over alHomeworks; all list changes in the tasks go through its add and remove
     * methods so that row inserts and removals are reported.
     */
    protected HomeworkAdapter objAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    } // Closing On Create

    /**
     * Builds the header, sets up the list and picks the first load: a cached read, possibly
     * followed by a refresh, or a server fetch when no cache exists.
     */
    @Override
    public View onCreateView(LayoutInflater objInflator, ViewGroup vContainer, Bundle savedInstanceState)
    {
        vRoot = objInflator.inflate(R.layout.student_homework, vContainer, false);

        // Throws if the fragment was created without arguments, since getArguments is used
        // directly.
        objChild = (Child) getArguments().getSerializable("Child");
        // Created once with LENGTH_INDEFINITE, so it stays until a task or onPause dismisses it.
        objSnackbar = Snackbar.make(vContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        // Stored before any task is created because ProgressBox.setup in GetHomework reads this
        // field when that task is constructed.
        cActivity = getContext();
        // The title starts as a single space so the expanded header shows no toolbar title; the
        // offset listener swaps in the child's name once collapsed.
        final CollapsingToolbarLayout ctLayout = vRoot.findViewById(R.id.ctLayout);
        ctLayout.setTitle(" ");

        AppBarLayout abLayout = vRoot.findViewById(R.id.abLayout);
        // Shows the child's name in the toolbar title while the app bar is collapsed and blanks it
        // again when expanded.
        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            // Tracks whether the name is showing, so the title is reset only once on the way back
            // up and not on every offset change.
            boolean bShowing = false;
            int iScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout objLayout, int iOffset)
            {
                // The scroll range is read lazily on the first callback, when the layout has been
                // measured.
                if (iScrollRange == -1)
                    iScrollRange = objLayout.getTotalScrollRange();

                // Offsets are 0 when fully expanded and negative while collapsing; for example, an
                // offset of -120 shows the name, and a later offset of -2 with the name showing
                // resets the title.
                if (iOffset <= -5) {
                    ctLayout.setTitle(objChild.sName);
                    bShowing = true;
                }
                else if (bShowing) {
                    ctLayout.setTitle(" ");
                    bShowing = false;
                }
            } // Closing On Offset Change
        }); // Closing Add On Offset Change Listener

        TextView tvName = ctLayout.findViewById(R.id.tvStudentName);
        tvName.setText(objChild.sName);
        TextView tvRegNo = ctLayout.findViewById(R.id.tvStudentRegNo);
        tvRegNo.setText("# " + objChild.sRegistrationNo);
        TextView tvClass = ctLayout.findViewById(R.id.tvClassSection);
        tvClass.setText(objChild.sClass + " (" + objChild.sSection + ")");

        // Glide caches the picture under its URL string as signature; a half-size thumbnail loads
        // first, and the placeholder is chosen by gender, with anything other than "Male" getting
        // the female image.
        CircularImageView civPicture = ctLayout.findViewById(R.id.civPicture);
        GlideApp.with(getActivity()).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.5f).placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into(civPicture);

        // The header scrim, separator and picture border all take one colour picked by the child's
        // status string, compared case-insensitively; any status not listed falls through to the
        // last colour.
        if (objChild.sStatus.equalsIgnoreCase("Withdrawan")) {
            ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
            ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
        } else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
            ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
            ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
        } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
            ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
            ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
        } else {
            ctLayout.setContentScrimColor(Color.parseColor("#dcbb48"));
            ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#dcbb48"));
            ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#dcbb48"));
        }

        // The list view is set up before any task starts, because both tasks update the adapter
        // created here.
        rvHomework = vRoot.findViewById(R.id.rvHomework);

        alHomeworks = new ArrayList<Homework>();
        objAdapter = new HomeworkAdapter(cActivity, alHomeworks);

        // Items differ in height by attachments, so the list size is not treated as fixed.
        rvHomework.setHasFixedSize(false);
        rvHomework.setAdapter(objAdapter);

        // With reverseLayout true, index 0 sits at the bottom and the highest index at the top;
        // stackFromEnd combined with it anchors the content in this reversed order.
        LinearLayoutManager objLayoutManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);
        objLayoutManager.setStackFromEnd(true);
        objLayoutManager.setReverseLayout(true);
        objLayoutManager.scrollToPosition(0);
        rvHomework.setLayoutManager(objLayoutManager);

        // A positive modified time is treated as the cache file existing; zero or less sends the
        // code to a fresh server fetch.
        long lFileCreatedOn = Common.getModifiedTime(cActivity, "homework-" + objChild.iStudent + ".json");
        if (lFileCreatedOn > 0) {
            boolean bRefresh = true;
            // The cache is stale once now passes the file time plus App.CACHE_TIME; for a file
            // written at time T, a call at T + CACHE_TIME + 1 ms sets bRefresh to true, and any
            // earlier call sets it to false.
            long lNow = System.currentTimeMillis();
            if (lNow > lFileCreatedOn + App.CACHE_TIME)
                bRefresh = true;
            else
                bRefresh = false;
            // Cached homework is shown at once; when stale, ListHomework starts GetHomework(true)
            // after it has listed the cached items.
            new ListHomework(bRefresh).execute();
        } else {
            // With no cache, the fetch runs in blocking mode behind a progress box; on success it
            // writes the cache and lists it.
            new GetHomework(false).execute();
        } // If File Exist

        dManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        return vRoot;
    } // Closing On Create View

    /**
     * The snackbar is indefinite, so it is dismissed here to keep it from staying on screen after
     * the fragment is left.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (objSnackbar != null)
            objSnackbar.dismiss();
    } // Closing On Pause

    /**
     * Posts the account id and student id to homework.php, writes the returned "Homework" array to
     * the cache file and then lists it. bRefresh picks how progress is shown: the snackbar for a
     * background refresh, or a progress box for the first load.
     */
    private class GetHomework extends AsyncTask<Void, Void, String>
    {
        /**
         * Field initialiser that runs when the task is constructed, so cActivity must already be
         * set.
         */
        private ProgressBox pbWorking = ProgressBox.setup(cActivity);
        private boolean bRefresh;

        public GetHomework(boolean bRefresh)
        {
            this.bRefresh = bRefresh;
            // Resets the snackbar to its normal colours because an earlier failure may have left
            // it red.
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView tv = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.parseColor("#ffffff"));
        } // Closing Constructor

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // A refresh keeps the cached list usable under a snackbar; the first load has nothing
            // to show, so the progress box is used instead.
            if (bRefresh)
                objSnackbar.show();
            else
                pbWorking.show();
        } // Closing On Pre Execute

        @Override
        protected String doInBackground(Void... objParams)
        {
            // Request body of the account id from App and the child's student id; the request runs
            // off the main thread.
            ContentValues objData = new ContentValues();
            objData.put("AccountId", App.sAccountId);
            objData.put("Student", objChild.iStudent);

            // The response string is passed to onPostExecute, which parses it as JSON.
            return API.POST("homework.php", objData);
        } // Closing Do In Background

        @Override
        protected void onPostExecute(String sResults)
        {
            // Any parse error, missing key or non-JSON response falls into the catch block and
            // shows the same error message.
            try {
                JSONObject objResults = new JSONObject(sResults);
                // Status is compared case-insensitively; only "OK" leads to caching the array.
                if (objResults.getString("Status").equalsIgnoreCase("OK")) {
                    // The list is rebuilt only if the write succeeds, because ListHomework reads
                    // from the file, not from this response.
                    if (Common.writeFile(cActivity, "homework-" + objChild.iStudent + ".json", objResults.getJSONArray("Homework").toString()))
                        new ListHomework(false).execute();
                } else {
                    // A non-OK status switches the snackbar to red with a long, timed duration so
                    // the message clears by itself.
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                } // If Data Returned
            } catch (Exception objException) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            } // Closing Try Catch

            // The progress box is shown only in the non-refresh mode, so it is dismissed only
            // then; it stays on screen until this point whether the fetch worked or not.
            if (bRefresh == false) {
                if (pbWorking != null && pbWorking.isShowing())
                    pbWorking.dismiss();
            } // If Not Refreshing
        } // Closing On Post Execute
    } // Closing Async

    /**
     * Reads the cached homework file on a background thread and merges its entries into the list
     * on the main thread. The list is never cleared: entries already listed by id are kept as they
     * are and only new ids are added. With bRefresh set, it chains GetHomework(true) when done.
     */
    private class ListHomework extends AsyncTask<Void, Void, String>
    {
        private boolean bRefresh;
        /**
         * Resets the snackbar colours, as GetHomework does, before showing it during the read.
         */
        public ListHomework(boolean bRefresh)
        {
            this.bRefresh = bRefresh;
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView tv = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.parseColor("#ffffff"));
        } // Closing Constructor

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            objSnackbar.show();
        } // Closing On Pre Execute

        @Override
        protected String doInBackground(Void... objParams)
        {
            // The file name must match the one GetHomework writes, built from the same prefix and
            // student id.
            return Common.readFile(cActivity, "homework-" + objChild.iStudent + ".json");
        } // Closing Do In Background

        /**
         * Parses the cached JSON array into Homework objects, adds unseen ids, sorts the list and
         * scrolls; it then keeps the placeholder rule and may start a refresh.
         */
        @Override
        protected void onPostExecute(String sResults)
        {
            try {
                // A null or empty read lists nothing and only dismisses the snackbar; the
                // placeholder check below then fills an empty list.
                if (sResults == null || sResults.equalsIgnoreCase("")) {

                } else {
                    // Each object must carry Id, Subject, Date, Details, Picture1 to Picture3 and
                    // File1 to File3; a missing key throws and stops the loop, keeping the items
                    // added so far.
                    JSONArray jaHomeworks = new JSONArray(sResults);
                    for(int i = 0; i < jaHomeworks.length(); i++) {
                        int iHomework = jaHomeworks.getJSONObject(i).getInt("Id");
                        String sSubject = jaHomeworks.getJSONObject(i).getString("Subject");
                        String sHomeworkDate = jaHomeworks.getJSONObject(i).getString("Date");
                        String sDetails = jaHomeworks.getJSONObject(i).getString("Details");
                        String sPicture1 = jaHomeworks.getJSONObject(i).getString("Picture1");
                        String sPicture2 = jaHomeworks.getJSONObject(i).getString("Picture2");
                        String sPicture3 = jaHomeworks.getJSONObject(i).getString("Picture3");
                        String sFile1 = jaHomeworks.getJSONObject(i).getString("File1");
                        String sFile2 = jaHomeworks.getJSONObject(i).getString("File2");
                        String sFile3 = jaHomeworks.getJSONObject(i).getString("File3");
                        Homework objHomework = new Homework(iHomework, sSubject, sHomeworkDate, sDetails, sPicture1, sPicture2, sPicture3, sFile1, sFile2, sFile3);
                        // Duplicates are matched only by id, so a cached entry whose other fields
                        // changed is not replaced.
                        if (objAdapter.exists(objHomework) == false) {
                            // The list treats a single entry with iHomework 0 as the empty
                            // placeholder, and it is removed before the first real item goes in.
                            if (objAdapter.getItemCount() == 1 && alHomeworks.get(0).iHomework == 0) {
                                objAdapter.remove(0);
                            } // If Only The Empty Placeholder Is Listed

                            // add inserts at index 0, so for example items A, B, C read in that
                            // order end up as C, B, A before sorting.
                            objAdapter.add(objHomework);
                        } // If Homework Not Already In The List
                    } // Looping Through The Homeworks

                    // Sorting uses Homework's own ordering and moves items in place, so the
                    // per-item notifications no longer match and a full refresh follows.
                    Collections.sort(alHomeworks);
                    objAdapter.notifyDataSetChanged();
                    // The last index is drawn at the top in this reversed layout, so this scrolls
                    // to the top of the list.
                    rvHomework.scrollToPosition(objAdapter.getItemCount() - 1);
                } // If Data Returned

                objSnackbar.dismiss();
            } catch (Exception objException) {
                // Red error text for a bad cache file; the snackbar keeps its indefinite duration
                // here.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            } // Closing Try Catch

            // Runs on success and failure alike, so an empty list always ends with the placeholder
            // entry.
            if (objAdapter.getItemCount() == 0) {
                Homework objHomework = new Homework();
                objAdapter.add(objHomework);
            } // If No Homework

            // The refresh starts only after the cached items are listed; its success then runs
            // ListHomework(false), which adds only the new ids.
            if (bRefresh)
                new GetHomework(true).execute();
        } // Closing On Post Execute
    } // Closing Async

    /**
     * Adapter over the fragment's shared homework list that binds subject, date, details, up to
     * three pictures and up to three file links per row. Pictures and file URLs are stored in the
     * views' content descriptions, and the click listeners read them back from there.
     */
    public class HomeworkAdapter extends RecyclerView.Adapter<HomeworkAdapter.ViewHolder>
    {
        /**
         * The same list object as alHomeworks, so changes made through either reference are seen
         * by both.
         */
        private List<Homework> lHomeworks;
        private Context cContext;

        /**
         * Keeps the list by reference rather than copying it, which is what lets Collections.sort
         * on alHomeworks reorder the rows.
         */
        public HomeworkAdapter(Context cContext, List<Homework> alHomeworks)
        {
            this.lHomeworks = alHomeworks;
            this.cContext = cContext;
        } // Closing Constructor

        /**
         * Looks up every view of a row once; a holder built on the empty layout gets nulls for
         * views that layout lacks, and binding skips placeholders, so those fields are never read.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView tvSubject, tvDate, tvDetails;
            public LinearLayout llOnePicture, llTwoPicture, llThreePicture;
            public ImageView ivOnePicture, ivTwoPicture1, ivTwoPicture2, ivThreePicture1, ivThreePicture2, ivThreePicture3;
            public LinearLayout llFiles, llFile1, llFile2, llFile3;
            public ImageView ivFile1, ivFile2, ivFile3;
            public TextView tvFile1, tvFile2, tvFile3;
            /**
             * All lookups are done here so binding does not call findViewById again.
             */
            public ViewHolder(View vRoot) {
                super(vRoot);

                tvSubject = vRoot.findViewById(R.id.tvSubject);
                tvDate = vRoot.findViewById(R.id.tvDate);
                tvDetails = vRoot.findViewById(R.id.tvDetails);

                llOnePicture = vRoot.findViewById(R.id.llOnePicture);
                llTwoPicture = vRoot.findViewById(R.id.llTwoPicture);
                llThreePicture = vRoot.findViewById(R.id.llThreePicture);

                ivOnePicture = vRoot.findViewById(R.id.ivOnePicture);
                ivTwoPicture1 = vRoot.findViewById(R.id.ivTwoPicture1);
                ivTwoPicture2 = vRoot.findViewById(R.id.ivTwoPicture2);
                ivThreePicture1 = vRoot.findViewById(R.id.ivThreePicture1);
                ivThreePicture2 = vRoot.findViewById(R.id.ivThreePicture2);
                ivThreePicture3 = vRoot.findViewById(R.id.ivThreePicture3);

                llFiles = vRoot.findViewById(R.id.llFiles);

                llFile1 = vRoot.findViewById(R.id.llFile1);
                llFile2 = vRoot.findViewById(R.id.llFile2);
                llFile3 = vRoot.findViewById(R.id.llFile3);

                ivFile1 = vRoot.findViewById(R.id.ivFile1);
                ivFile2 = vRoot.findViewById(R.id.ivFile2);
                ivFile3 = vRoot.findViewById(R.id.ivFile3);
                tvFile1 = vRoot.findViewById(R.id.tvFile1);
                tvFile2 = vRoot.findViewById(R.id.tvFile2);
                tvFile3 = vRoot.findViewById(R.id.tvFile3);
            } // Closing Constructor
        } // Closing View Holder

        /**
         * Item ids are just positions, so they change whenever items are inserted or sorted.
         */
        @Override
        public long getItemId(int iPosition)
        {
            return iPosition;
        } // Closing Get Item Id

        /**
         * Each real item's view type is its position, so a recycled holder is only reused for the
         * same position.
         */
        @Override
        public int getItemViewType(int iPosition)
        {
            // The empty placeholder's layout is a type of its own, so that no homework is bound to it
            return (lHomeworks.get(iPosition).iHomework == 0) ? R.layout.student_homework_empty : iPosition;
        } // Closing Item View Type

        /**
         * Inflates the normal row, then swaps to the empty layout while the list holds only the
         * placeholder; the choice reads the list, not iViewType.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup vgParent, int iViewType)
        {
            LayoutInflater objInflator = LayoutInflater.from(vgParent.getContext());
            // The normal row is inflated first and replaced below when the placeholder case
            // applies.
            View vRoot = objInflator.inflate(R.layout.student_homework_item, vgParent, false);

            // True only when the single entry has iHomework 0, matching the placeholder rule used
            // in ListHomework.
            if (alHomeworks.size() == 1 && alHomeworks.get(0).iHomework == 0)
                vRoot = objInflator.inflate(R.layout.student_homework_empty, vgParent, false);

            return new ViewHolder(vRoot);
        } // Closing On Create View Holder

        /**
         * Fills one row; the placeholder row has no bound data, while real rows hide every
         * attachment group first and show only the ones this homework needs.
         */
        @Override
        public void onBindViewHolder(ViewHolder objViewHolder, int iPosition)
        {
            final Homework objHomework = lHomeworks.get(iPosition);

            // Placeholder rows are left as inflated, since the empty layout has nothing to fill.
            if (objHomework.iHomework == 0) {

            } else {
                objViewHolder.tvSubject.setText(objHomework.sSubject);
                objViewHolder.tvDate.setText(objHomework.sDate);
                // Details are parsed as HTML, so markup in the text is shown formatted.
                objViewHolder.tvDetails.setText(Html.fromHtml(objHomework.sDetails));

                // The homework rides on the details view's tag so the shared click listener can
                // find it without knowing the position.
                objViewHolder.tvDetails.setTag(objHomework);
                objViewHolder.tvDetails.setOnClickListener(showHomeworkDetail);

                // All picture and file groups are hidden first so a rebound holder does not keep
                // groups shown for an earlier binding.
                objViewHolder.llOnePicture.setVisibility(View.GONE);
                objViewHolder.llTwoPicture.setVisibility(View.GONE);
                objViewHolder.llThreePicture.setVisibility(View.GONE);

                objViewHolder.llFiles.setVisibility(View.GONE);
                objViewHolder.llFile1.setVisibility(View.GONE);
                objViewHolder.llFile2.setVisibility(View.GONE);
                objViewHolder.llFile3.setVisibility(View.GONE);

                // An empty string means no picture in a slot; the group is chosen from all three
                // slots down to the first one alone.
                if (objHomework.sPicture1.equalsIgnoreCase("") == false || objHomework.sPicture2.equalsIgnoreCase("") == false || objHomework.sPicture3.equalsIgnoreCase("") == false) {
                    // All three slots filled uses the three-picture row with a 0.2 thumbnail
                    // multiplier; two use 0.3 and one uses 0.4.
                    if (objHomework.sPicture1.equalsIgnoreCase("") == false && objHomework.sPicture2.equalsIgnoreCase("") == false && objHomework.sPicture3.equalsIgnoreCase("") == false) {
                        objViewHolder.llThreePicture.setVisibility(View.VISIBLE);

                        // The URL is stored as content description so showPicture can read which
                        // picture was tapped.
                        objViewHolder.ivThreePicture1.setContentDescription(objHomework.sPicture1);
                        objViewHolder.ivThreePicture2.setContentDescription(objHomework.sPicture2);
                        objViewHolder.ivThreePicture3.setContentDescription(objHomework.sPicture3);
                        // Each load is cached under its URL as signature and cross-fades from the
                        // placeholder when done.
                        GlideApp.with(getActivity()).load(objHomework.sPicture1).signature(new ObjectKey(objHomework.sPicture1)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(withCrossFade()).into(objViewHolder.ivThreePicture1);
                        GlideApp.with(getActivity()).load(objHomework.sPicture2).signature(new ObjectKey(objHomework.sPicture2)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(withCrossFade()).into(objViewHolder.ivThreePicture2);
                        GlideApp.with(getActivity()).load(objHomework.sPicture3).signature(new ObjectKey(objHomework.sPicture3)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(withCrossFade()).into(objViewHolder.ivThreePicture3);
                    } else if (objHomework.sPicture1.equalsIgnoreCase("") == false && objHomework.sPicture2.equalsIgnoreCase("") == false) {
                        objViewHolder.llTwoPicture.setVisibility(View.VISIBLE);

                        objViewHolder.ivTwoPicture1.setContentDescription(objHomework.sPicture1);
                        objViewHolder.ivTwoPicture2.setContentDescription(objHomework.sPicture2);
                        GlideApp.with(getActivity()).load(objHomework.sPicture1).signature(new ObjectKey(objHomework.sPicture1)).thumbnail(0.3f).placeholder(R.mipmap.placeholder).transition(withCrossFade()).into(objViewHolder.ivTwoPicture1);
                        GlideApp.with(getActivity()).load(objHomework.sPicture2).signature(new ObjectKey(objHomework.sPicture2)).thumbnail(0.3f).placeholder(R.mipmap.placeholder).transition(withCrossFade()).into(objViewHolder.ivTwoPicture2);
                    } else if (objHomework.sPicture1.equalsIgnoreCase("") == false) {
                        objViewHolder.llOnePicture.setVisibility(View.VISIBLE);

                        objViewHolder.ivOnePicture.setContentDescription(objHomework.sPicture1);
                        GlideApp.with(getActivity()).load(objHomework.sPicture1).signature(new ObjectKey(objHomework.sPicture1)).thumbnail(0.4f).placeholder(R.mipmap.placeholder).transition(withCrossFade()).into(objViewHolder.ivOnePicture);
                    } // If Multiple Pictures

                    // Listeners are set on all six picture views, but only those in the visible
                    // group can be tapped.
                    objViewHolder.ivOnePicture.setOnClickListener(showPicture);
                    objViewHolder.ivTwoPicture1.setOnClickListener(showPicture);
                    objViewHolder.ivTwoPicture2.setOnClickListener(showPicture);
                    objViewHolder.ivThreePicture1.setOnClickListener(showPicture);
                    objViewHolder.ivThreePicture2.setOnClickListener(showPicture);
                    objViewHolder.ivThreePicture3.setOnClickListener(showPicture);
                } // If Pictures Exist

                // The file block appears when any of the three file slots is non-empty, and each
                // slot is then shown on its own.
                if (objHomework.sFile1.equalsIgnoreCase("") == false || objHomework.sFile2.equalsIgnoreCase("") == false || objHomework.sFile3.equalsIgnoreCase("") == false) {
                    objViewHolder.llFiles.setVisibility(View.VISIBLE);

                    // The file URLs go into both the icon and the label, since either one can be
                    // tapped to download.
                    objViewHolder.ivFile1.setContentDescription(objHomework.sFile1);
                    objViewHolder.ivFile2.setContentDescription(objHomework.sFile2);
                    objViewHolder.ivFile3.setContentDescription(objHomework.sFile3);
                    objViewHolder.tvFile1.setContentDescription(objHomework.sFile1);
                    objViewHolder.tvFile2.setContentDescription(objHomework.sFile2);
                    objViewHolder.tvFile3.setContentDescription(objHomework.sFile3);

                    // Each file slot follows the same steps: show its row, take the name and
                    // extension from the URL, pick an icon and attach the download listener.
                    if (objHomework.sFile1.equalsIgnoreCase("") == false) {
                        objViewHolder.llFile1.setVisibility(View.VISIBLE);

                        // Takes the text after the last slash and strips the last dot and what
                        // follows; for example "docs/Week 3.pdf" becomes "Week 3".
                        String sFile = objHomework.sFile1.substring(objHomework.sFile1.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                        // Text after the last dot; "docs/Week 3.pdf" gives "pdf", and with no dot
                        // the index is -1, so the whole URL is used.
                        String sExtension = objHomework.sFile1.substring(objHomework.sFile1.lastIndexOf(".") + 1);

                        objViewHolder.tvFile1.setText(sFile);
                        // Icons are picked by extension, ignoring case; ppt and pptx reuse the pdf
                        // icon, and an extension not listed sets no icon, leaving whatever image
                        // the view already has.
                        if (sExtension.equalsIgnoreCase("pdf"))
                            objViewHolder.ivFile1.setImageResource(R.mipmap.pdf);
                        else if (sExtension.equalsIgnoreCase("doc") || sExtension.equalsIgnoreCase("docx"))
                            objViewHolder.ivFile1.setImageResource(R.mipmap.doc);
                        else if (sExtension.equalsIgnoreCase("xls") || sExtension.equalsIgnoreCase("xlsx"))
                            objViewHolder.ivFile1.setImageResource(R.mipmap.xls);
                        else if (sExtension.equalsIgnoreCase("zip") || sExtension.equalsIgnoreCase("rar"))
                            objViewHolder.ivFile1.setImageResource(R.mipmap.zip);
                        else if (sExtension.equalsIgnoreCase("ppt") || sExtension.equalsIgnoreCase("pptx"))
                            objViewHolder.ivFile1.setImageResource(R.mipmap.pdf);
                        else if (sExtension.equalsIgnoreCase("flv") || sExtension.equalsIgnoreCase("swf") || sExtension.equalsIgnoreCase("mpg") || sExtension.equalsIgnoreCase("mp4") || sExtension.equalsIgnoreCase("wmv") || sExtension.equalsIgnoreCase("3gp"))
                            objViewHolder.ivFile1.setImageResource(R.mipmap.video);
                        else if (sExtension.equalsIgnoreCase("wav") || sExtension.equalsIgnoreCase("mp3"))
                            objViewHolder.ivFile1.setImageResource(R.mipmap.audio);

                        // Icon and label share one listener, which reads the URL from the tapped
                        // view's content description.
                        objViewHolder.ivFile1.setOnClickListener(downloadFile);
                        objViewHolder.tvFile1.setOnClickListener(downloadFile);
                    } // If File1 Exist

                    // Second file slot, handled the same way as the first.
                    if (objHomework.sFile2.equalsIgnoreCase("") == false) {
                        objViewHolder.llFile2.setVisibility(View.VISIBLE);

                        String sFile = objHomework.sFile2.substring(objHomework.sFile2.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                        String sExtension = objHomework.sFile2.substring(objHomework.sFile2.lastIndexOf(".") + 1);

                        objViewHolder.tvFile2.setText(sFile);
                        if (sExtension.equalsIgnoreCase("pdf"))
                            objViewHolder.ivFile2.setImageResource(R.mipmap.pdf);
                        else if (sExtension.equalsIgnoreCase("doc") || sExtension.equalsIgnoreCase("docx"))
                            objViewHolder.ivFile2.setImageResource(R.mipmap.doc);
                        else if (sExtension.equalsIgnoreCase("xls") || sExtension.equalsIgnoreCase("xlsx"))
                            objViewHolder.ivFile2.setImageResource(R.mipmap.xls);
                        else if (sExtension.equalsIgnoreCase("zip") || sExtension.equalsIgnoreCase("rar"))
                            objViewHolder.ivFile2.setImageResource(R.mipmap.zip);
                        else if (sExtension.equalsIgnoreCase("ppt") || sExtension.equalsIgnoreCase("pptx"))
                            objViewHolder.ivFile2.setImageResource(R.mipmap.pdf);
                        else if (sExtension.equalsIgnoreCase("flv") || sExtension.equalsIgnoreCase("swf") || sExtension.equalsIgnoreCase("mpg") || sExtension.equalsIgnoreCase("mp4") || sExtension.equalsIgnoreCase("wmv") || sExtension.equalsIgnoreCase("3gp"))
                            objViewHolder.ivFile2.setImageResource(R.mipmap.video);
                        else if (sExtension.equalsIgnoreCase("wav") || sExtension.equalsIgnoreCase("mp3"))
                            objViewHolder.ivFile2.setImageResource(R.mipmap.audio);

                        objViewHolder.ivFile2.setOnClickListener(downloadFile);
                        objViewHolder.tvFile2.setOnClickListener(downloadFile);
                    } // If File2 Exist

                    // Third file slot, handled the same way as the first.
                    if (objHomework.sFile3.equalsIgnoreCase("") == false) {
                        objViewHolder.llFile3.setVisibility(View.VISIBLE);

                        String sFile = objHomework.sFile3.substring(objHomework.sFile3.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                        String sExtension = objHomework.sFile3.substring(objHomework.sFile3.lastIndexOf(".") + 1);

                        objViewHolder.tvFile3.setText(sFile);
                        if (sExtension.equalsIgnoreCase("pdf"))
                            objViewHolder.ivFile3.setImageResource(R.mipmap.pdf);
                        else if (sExtension.equalsIgnoreCase("doc") || sExtension.equalsIgnoreCase("docx"))
                            objViewHolder.ivFile3.setImageResource(R.mipmap.doc);
                        else if (sExtension.equalsIgnoreCase("xls") || sExtension.equalsIgnoreCase("xlsx"))
                            objViewHolder.ivFile3.setImageResource(R.mipmap.xls);
                        else if (sExtension.equalsIgnoreCase("zip") || sExtension.equalsIgnoreCase("rar"))
                            objViewHolder.ivFile3.setImageResource(R.mipmap.zip);
                        else if (sExtension.equalsIgnoreCase("ppt") || sExtension.equalsIgnoreCase("pptx"))
                            objViewHolder.ivFile3.setImageResource(R.mipmap.pdf);
                        else if (sExtension.equalsIgnoreCase("flv") || sExtension.equalsIgnoreCase("swf") || sExtension.equalsIgnoreCase("mpg") || sExtension.equalsIgnoreCase("mp4") || sExtension.equalsIgnoreCase("wmv") || sExtension.equalsIgnoreCase("3gp"))
                            objViewHolder.ivFile3.setImageResource(R.mipmap.video);
                        else if (sExtension.equalsIgnoreCase("wav") || sExtension.equalsIgnoreCase("mp3"))
                            objViewHolder.ivFile3.setImageResource(R.mipmap.audio);

                        objViewHolder.ivFile3.setOnClickListener(downloadFile);
                        objViewHolder.tvFile3.setOnClickListener(downloadFile);
                    } // If File3 Exist
                } // If Files Exist
            } // If Normal Item
        } // Closing On Bind View Holder

        /**
         * Includes the placeholder entry, so a count of 1 can mean "no homework" when that entry
         * has iHomework 0.
         */
        @Override
        public int getItemCount()
        {
            return lHomeworks.size();
        } // Closing Get Item Count

        /**
         * Always inserts at the front and reports the insert, which is why ListHomework sorts
         * after adding.
         */
        public void add(Homework objHomework)
        {
            // Index 0 is the bottom row in the reversed layout.
            lHomeworks.add(0, objHomework);
            notifyItemInserted(0);
        } // Closing Add

        /**
         * Inserts at a given position; the position must lie between 0 and the current size or the
         * list throws.
         */
        public void add(int iPosition, Homework objHomework)
        {
            lHomeworks.add(iPosition, objHomework);
            notifyItemInserted(iPosition);
        } // Closing Add

        /**
         * The homework must be in the list, otherwise indexOf returns -1 and remove throws.
         */
        public void remove(Homework objHomework)
        {
            // indexOf uses Homework's equals, whereas exists compares ids.
            int iPosition = lHomeworks.indexOf(objHomework);
            lHomeworks.remove(iPosition);
            notifyItemRemoved(iPosition);
        } // Closing Remove

        /**
         * Removes by index and reports it; ListHomework uses this to drop the placeholder at index
         * 0.
         */
        public void remove(int iPosition)
        {
            lHomeworks.remove(iPosition);
            notifyItemRemoved(iPosition);
        } // Closing Remove

        /**
         * Linear scan by iHomework only, stopping at the first match; the placeholder counts too,
         * so an incoming item with id 0 would be seen as already present.
         */
        public boolean exists(Homework objHomework)
        {
            boolean bExists = false;

            // Each call walks the whole list in the worst case, so merging n items costs up to n
            // squared comparisons.
            for(int i = 0; i < lHomeworks.size(); i++) {
                if (lHomeworks.get(i).iHomework == objHomework.iHomework) {
                    bExists = true;
                    break;
                }
            } // Closing For Loop

            return bExists;
        } // Closing Exists

        /**
         * Opens the Picture screen with the URL stored as the tapped image's content description.
         */
        View.OnClickListener showPicture = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Relies on the description having been set during binding; a null description
                // would throw when converted to a string.
                Intent objIntent = new Intent(getActivity(), Picture.class);
                objIntent.putExtra("Picture", ((ImageView) v).getContentDescription().toString());
                startActivity(objIntent);
            } // Closing On Click
        }; // Closing Listener

        /**
         * Opens the detail screen for the Homework stored in the tapped view's tag; Homework must
         * be serialisable into the intent.
         */
        View.OnClickListener showHomeworkDetail = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag is set to the row's homework during binding, so the cast matches.
                Homework objHomework = (Homework) ((TextView) v).getTag();

                Intent objIntent = new Intent(getActivity(), StudentHomeworkDetail.class);
                objIntent.putExtra("Homework", objHomework);
                startActivity(objIntent);
            } // Closing On Click
        }; // Closing Show Homework Detail

        /**
         * Queues the tapped file's URL with the system DownloadManager after a write permission
         * check.
         */
        View.OnClickListener downloadFile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops when permission is not yet granted; the user must tap again after granting
                // it.
                if (Common.checkWritePermission(cActivity, getActivity()) == false)
                    return;

                Toast.makeText(cActivity, "Starting download ...", Toast.LENGTH_LONG).show();
                // The URL comes from the content description set during binding; ImageView is
                // checked first, and a view of neither type keeps the empty string.
                String sURL = "";
                // The file icons are ImageViews and the file names are TextViews, so both branches
                // are reached by the listeners set in binding.
                if (v instanceof ImageView)
                    sURL = ((ImageView) v).getContentDescription().toString();
                else if (v instanceof TextView)
                    sURL = ((TextView) v).getContentDescription().toString();
                // The request is built by Common.downloadFile, and the returned download id is
                // handed to Common.addToDownloads.
                long lDownload = dManager.enqueue(Common.downloadFile(cContext, sURL));
                Common.addToDownloads(cContext, lDownload);
            } // Closing On Click
        }; // Closing Download File
    } // Closing List Adapter
} // Closing Class
