/*
 * Shows one student's fee vouchers: a collapsing header with the child's details, tinted by
 * status, above a list of voucher cards. Data flows from a per-student JSON cache file through
 * ListVouchers into the shared alVouchers list, which BillingAdapter renders. GetVouchers posts to
 * the billing endpoint, rewrites that cache file and hands off to ListVouchers again. The cache's
 * age picks the start. A fresh cache is only listed, a stale one is listed and then refreshed, and
 * with no cache the data is fetched first behind a progress box. An empty Voucher with Id 0 stands
 * in when nothing is listed. Each real card can expand its fee lines and download its PDF.
 */
package com.zalmelix.thelahorelyceum;

import android.app.DownloadManager;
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
import android.widget.Toast;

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

public class StudentBilling extends Fragment {

    /**
     * Root view inflated in onCreateView and handed back to the host; the header and list views
     * are looked up under it.
     */
    protected View vRoot;

    /**
     * Context taken in onCreateView; the tasks and click listeners use it for files, toasts and
     * the progress box, so they assume the view has already been created.
     */
    protected Context cActivity;
    /**
     * Download service fetched at the end of onCreateView; only the download listener uses it, and
     * that listener can fire only once cards are on screen.
     */
    protected DownloadManager dManager;
    /**
     * Student read from the "Child" argument; its id names the cache file and is posted to the
     * server, and its name, school and status drive the header and the cards.
     */
    protected Child objChild;
    /**
     * Both this adapter and the fragment hold the same alVouchers list object, so changes made
     * through either one are seen by the other.
     */
    protected BillingAdapter objAdapter;
    /**
     * One Snackbar shared by both tasks for progress and error messages; colors, text and duration
     * set by one task stay on it for the next show.
     */
    protected Snackbar objSnackbar;
    protected RecyclerView rvBilling;
    /**
     * After each listing pass this holds real vouchers sorted by descending Id or, when none were
     * read, just the placeholder Voucher.
     */
    protected ArrayList<Voucher> alVouchers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the host adds the returned view to container itself.
        this.vRoot = inflater.inflate(R.layout.student_billing, container, false);

        // Requires arguments holding a serialized Child under "Child"; the header fields and the
        // cache file name below all depend on it.
        this.objChild = (Child)this.getArguments().getSerializable("Child");
        // Indefinite length, so it stays until a task or onPause dismisses it; each task restyles
        // it before showing.
        this.objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        this.cActivity = this.getContext();

        final CollapsingToolbarLayout ctLayout = this.vRoot.findViewById(R.id.ctLayout);
        // A single-space title is the hidden state that the offset listener switches back to.
        ctLayout.setTitle(" ");

        AppBarLayout abLayout = this.vRoot.findViewById(R.id.abLayout);
        // Shows the student's name as the toolbar title once the bar has scrolled up; bShowing
        // makes the blank title get set only once on the way back, not on every offset.
        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean bShowing = false;
            int iScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (iScrollRange == -1) {
                    iScrollRange = appBarLayout.getTotalScrollRange();
                }

                // Offsets are 0 when fully expanded and negative while collapsing, so -5 shows the
                // name and -4 (once shown) blanks it again.
                if (verticalOffset <= -5) {
                    ctLayout.setTitle(objChild.sName);
                    bShowing = true;
                } else if (bShowing) {
                    ctLayout.setTitle(" ");
                    bShowing = false;
                }
            }
        });

        ((TextView)ctLayout.findViewById(R.id.tvStudentName)).setText(this.objChild.sName);
        ((TextView)ctLayout.findViewById(R.id.tvStudentRegNo)).setText("# " + this.objChild.sRegistrationNo);
        ((TextView)ctLayout.findViewById(R.id.tvClassSection)).setText(this.objChild.sClass + " (" + this.objChild.sSection + ")");
        // The picture URL doubles as the cache signature. A half-size thumbnail is shown first,
        // and any gender other than "Male", matched case-insensitively, gets the female
        // placeholder image.
        GlideApp.with(this.getActivity())
                .load(this.objChild.sPicture)
                .signature(new ObjectKey(this.objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder((this.objChild.sGender.equalsIgnoreCase("Male")? R.mipmap.male_student: R.mipmap.female_student))
                .dontAnimate()
                .into((CircularImageView)ctLayout.findViewById(R.id.civPicture));

        // The status picks one accent color for the separator, the photo border and the
        // collapsed-bar scrim; matching ignores case, and any status not listed takes the last
        // branch.
        if (this.objChild.sStatus.equalsIgnoreCase("Withdrawan")) {
            ((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
        } else if (this.objChild.sStatus.equalsIgnoreCase("Graduated")) {
            ((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
        } else if (this.objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
            ((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
        } else {
            ((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#dcbb48"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#dcbb48"));
            ctLayout.setContentScrimColor(Color.parseColor("#dcbb48"));
        }

        this.rvBilling = this.vRoot.findViewById(R.id.rvBilling);
        this.alVouchers = new ArrayList<Voucher>();
        // The adapter is handed the list the tasks will fill, so it must exist before any task
        // runs.
        this.objAdapter = new BillingAdapter(this.alVouchers);
        this.rvBilling.setHasFixedSize(false);
        this.rvBilling.setAdapter(this.objAdapter);

        // Reverse layout draws position 0 at the bottom and the last index at the top, and
        // stackFromEnd fills from the bottom; since vouchers sort by descending Id, the highest Id
        // sits at the bottom.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.scrollToPosition(0);
        this.rvBilling.setLayoutManager(linearLayoutManager);

        // Show the cached list first; refresh from the server when the cache is older than two minutes
        long lTime = Common.getModifiedTime(this.cActivity, "billing-" + this.objChild.iStudent + ".json");
        // A positive modified time is taken to mean the cache file is present.
        if (lTime > 0) {
            // Example: if the cache was written at T and the screen opens at T+150000 ms, that is
            // past T+120000, so the cache is listed and a refresh follows; at T+60000 only the
            // cache is listed.
            new ListVouchers((System.currentTimeMillis() > lTime + (2 * 60000))).execute();
        } else {
            // With no cache, fetch first behind the blocking progress box; that task then lists
            // the file it writes.
            new GetVouchers(false).execute();
        }

        this.dManager = (DownloadManager) this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        return this.vRoot;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The indefinite Snackbar is dismissed here so it does not outlive the screen; a task that
        // finishes later still calls show on it.
        if (this.objSnackbar != null) { this.objSnackbar.dismiss(); }
    }

    /**
     * One fee voucher as stored in the cache file. Every field is kept as received text except the
     * numeric Id and the raw FeeDetails array that the fee rows are built from.
     */
    public class Voucher implements Serializable, Comparable {
        protected int iVoucher;
        protected String sVoucherNo, sTitle, sSession, sSchool, sClass, sSection, sIssueDate, sDueDate, sPaidDate;
        protected String sConcession, sAmount, sFine, sDefaulter;
        protected JSONArray jaFeeDetails;

        /**
         * Placeholder voucher: its Id of 0 and empty number mark the empty-state row. Its null fee
         * details are never read, because binding returns early for it.
         */
        public Voucher() {
            this.iVoucher = 0;
            this.sVoucherNo = "";
            this.sTitle = "";
            this.sSession = "";
            this.sSchool = "";
            this.sClass = "";
            this.sSection = "";
            this.sIssueDate = "";
            this.sDueDate = "";
            this.sPaidDate = "";
            this.sConcession = "";
            this.sAmount = "";
            this.sFine = "";
            this.sDefaulter = "";
            this.jaFeeDetails = null;
        }

        /**
         * ListVouchers builds each voucher through this constructor, one JSON record per call, and
         * the values are stored unchanged.
         */
        public Voucher(int iVoucher, String sVoucherNo, String sTitle, String sSession, String sSchool, String sClass, String sSection,
                       String sIssueDate, String sDueDate, String sPaidDate, String sConcession, String sAmount, String sFine,
                       String sDefaulter, JSONArray jaFeeDetails) {
            this.iVoucher = iVoucher;
            this.sVoucherNo = sVoucherNo;
            this.sTitle = sTitle;
            this.sSession = sSession;
            this.sSchool = sSchool;
            this.sClass = sClass;
            this.sSection = sSection;
            this.sIssueDate = sIssueDate;
            this.sDueDate = sDueDate;
            this.sPaidDate = sPaidDate;
            this.sConcession = sConcession;
            this.sAmount = sAmount;
            this.sFine = sFine;
            this.sDefaulter = sDefaulter;
            this.jaFeeDetails = jaFeeDetails;
        }

        public String getTitle() {
            return this.sTitle;
        }

        /**
         * Orders by descending Id. Comparing Id 12 with Id 7 gives -1, so 12 sorts first and lands
         * at position 0. The argument must be a Voucher, or the cast throws.
         */
        @Override
        public int compareTo(Object obj) {
            int iVoucher = ((Voucher)obj).iVoucher;

            return (this.iVoucher > iVoucher)? -1: (this.iVoucher == iVoucher)? 0: 1;
        }
    }

    /**
     * Reads the cache file off the main thread, merges its records into the list, then optionally
     * starts a server refresh. bRefresh is true only for a stale cache, and the refresh lists with
     * false, so the chain stops after one round.
     */
    private class ListVouchers extends AsyncTask<Void,Void,String> {
        private boolean bRefresh;

        public ListVouchers(boolean bRefresh) {
            this.bRefresh = bRefresh;

            // Restyling happens in the constructor, on the thread that creates the task, and
            // replaces any red error background left from before.
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            objSnackbar.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Reads the whole cache file; a null or empty result lists nothing and is not treated
            // as an error.
            return Common.readFile(StudentBilling.this.cActivity,"billing-" + objChild.iStudent + ".json");
        }

        @Override
        protected void onPostExecute(String sVouchers) {
            try {
                if (sVouchers != null && !sVouchers.equalsIgnoreCase("")) {
                    // A parse failure anywhere jumps to the catch, keeping the vouchers added from
                    // earlier records.
                    JSONArray jaVouchers = new JSONArray(sVouchers);

                    for (int iRecord = 0; iRecord < jaVouchers.length(); iRecord++) {
                        // Every key is required: getInt, getString and getJSONArray throw when a
                        // key is missing or has the wrong type, so one incomplete record ends the
                        // pass.
                        int iVoucher = jaVouchers.getJSONObject(iRecord).getInt("Id");
                        String sVoucherNo = jaVouchers.getJSONObject(iRecord).getString("VoucherNo");
                        String sTitle = jaVouchers.getJSONObject(iRecord).getString("Title");
                        String sSession = jaVouchers.getJSONObject(iRecord).getString("Session");
                        String sSchool = jaVouchers.getJSONObject(iRecord).getString("School");
                        String sClass = jaVouchers.getJSONObject(iRecord).getString("Class");
                        String sSection = jaVouchers.getJSONObject(iRecord).getString("Section");

                        String sIssueDate = jaVouchers.getJSONObject(iRecord).getString("IssueDate");
                        String sDueDate = jaVouchers.getJSONObject(iRecord).getString("DueDate");
                        String sPaidDate = jaVouchers.getJSONObject(iRecord).getString("PaidDate");
                        String sConcession = jaVouchers.getJSONObject(iRecord).getString("Concession");
                        String sAmount = jaVouchers.getJSONObject(iRecord).getString("Amount");
                        String sFine = jaVouchers.getJSONObject(iRecord).getString("Fine");

                        String sDefaulter = jaVouchers.getJSONObject(iRecord).getString("Defaulter");
                        JSONArray jaFeeDetails = jaVouchers.getJSONObject(iRecord).getJSONArray("FeeDetails");

                        Voucher objVoucher = new Voucher(iVoucher, sVoucherNo, sTitle, sSession, sSchool, sClass,
                                sSection, sIssueDate, sDueDate, sPaidDate, sConcession, sAmount, sFine, sDefaulter,
                                jaFeeDetails);

                        // Records are matched by Id only, so a voucher already listed is left
                        // unchanged even if the file holds different values for it.
                        if (!objAdapter.exists(objVoucher)) {
                            // Drop the empty placeholder before adding real vouchers
                            if (objAdapter.getItemCount() == 1 && alVouchers.get(0).iVoucher == 0) {
                                objAdapter.remove(0);
                            }
                            // add inserts at position 0, so until the sort below the list is in
                            // reverse file order.
                            objAdapter.add(objVoucher);
                        }
                    }

                    // The sort moves items without per-item notices, so a full data-set refresh
                    // follows. Scrolling to the last index brings the lowest Id, drawn at the top,
                    // into view.
                    Collections.sort(alVouchers);
                    objAdapter.notifyDataSetChanged();
                    rvBilling.scrollToPosition(objAdapter.getItemCount() - 1);
                }
                // Dismissed whether or not any voucher was added.
                objSnackbar.dismiss();
            } catch (Exception ex) {
                // How long this error stays depends on the Snackbar's current duration: indefinite
                // from creation, or LONG if GetVouchers set it earlier.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Runs after success or failure alike: an empty list gets the placeholder so the
            // empty-state layout shows.
            if (objAdapter.getItemCount() == 0) {
                objAdapter.add(new Voucher());
            }

            // Starts only after the cache is on screen, so the stale list stays visible while the
            // refresh runs.
            if (this.bRefresh) {
                new GetVouchers(true).execute();
            }
        }
    }

    /**
     * Posts the account and student to the billing endpoint, saves the returned Vouchers array as
     * the cache file and lists it. bRefresh true marks a background refresh shown through the
     * Snackbar. False marks a first load shown behind the ProgressBox.
     */
    private class GetVouchers extends AsyncTask<Void,Void,String> {
        private ProgressBox pbWorking;
        private boolean bRefresh;

        public GetVouchers(boolean bRefresh) {
            // Set up for every run, but shown and dismissed only when bRefresh is false.
            this.pbWorking = ProgressBox.setup(StudentBilling.this.cActivity);
            this.bRefresh = bRefresh;

            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (bRefresh) { objSnackbar.show(); }
            else { this.pbWorking.show(); }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Only the account id and the student id are sent.
            ContentValues values = new ContentValues();
            values.put("AccountId", App.sAccountId);
            values.put("Student", objChild.iStudent);

            return API.POST("billing.php", values);
        }

        @Override
        protected void onPostExecute(String sResult) {
            try {
                // A null or non-JSON response, or one with no Status key, lands in the catch.
                JSONObject jsonObject = new JSONObject(sResult);
                if (jsonObject.getString("Status").equalsIgnoreCase("OK")) {
                    // Only the Vouchers array is cached, the same shape ListVouchers parses; if
                    // the write fails, nothing is relisted and no message shows.
                    if (Common.writeFile(StudentBilling.this.cActivity, "billing-" + objChild.iStudent + ".json", jsonObject.getJSONArray("Vouchers").toString())) {
                        // Passing false here keeps the chain from fetching again.
                        new ListVouchers(false).execute();
                    }
                } else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    // This LONG duration stays on the shared Snackbar for later shows by either
                    // task.
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            } catch (Exception ex) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // On a first load the progress box closes after every outcome, errors included.
            if (!bRefresh) {
                if (this.pbWorking != null && this.pbWorking.isShowing()) {
                    this.pbWorking.dismiss();
                }
            }
        }

    }

    /**
     * Renders alVouchers as a single empty-state layout when only the placeholder is present, and
     * otherwise as one voucher card per item, with expandable fee lines and a download action.
     */
    public class BillingAdapter extends RecyclerView.Adapter<BillingAdapter.ViewHolder> {

        private List<Voucher> lVouchers;

        public BillingAdapter(List<Voucher> lVouchers) {
            this.lVouchers = lVouchers;
        }

        @Override
        public BillingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater objLayoutInflater = LayoutInflater.from(parent.getContext());
            View objView = objLayoutInflater.inflate(R.layout.student_billing_voucher, parent, false);

            // The layout choice looks at the whole list, not at viewType: a single item with an
            // empty voucher number gets the empty-state layout.
            if (alVouchers.size() == 1 && alVouchers.get(0).sVoucherNo.equalsIgnoreCase("")) {
                objView = objLayoutInflater.inflate(R.layout.student_billing_empty, parent, false);
            }

            return new ViewHolder(objView);
        }

        @Override
        public void onBindViewHolder(BillingAdapter.ViewHolder viewHolder, int iPosition) {
            final Voucher objVoucher = lVouchers.get(iPosition);

            // The placeholder has no fields to fill, so binding stops here.
            if (objVoucher.sVoucherNo.equalsIgnoreCase("")) { return; }

            // Text is green when a paid date exists and dark gray otherwise; a defaulter voucher
            // then overrides it to dark red and turns the card background red.
            if (!objVoucher.sPaidDate.equalsIgnoreCase("")) {
                viewHolder.tvVoucherNo.setTextColor(Color.parseColor("#009900"));
            } else {
                viewHolder.tvVoucherNo.setTextColor(Color.parseColor("#333333"));
            }

            if (objVoucher.sDefaulter.equalsIgnoreCase("Y")) {
                viewHolder.tvVoucherNo.setTextColor(Color.parseColor("#990000"));
                viewHolder.llVoucher.setBackgroundColor(Color.parseColor("#bb0000"));
            } else {
                viewHolder.llVoucher.setBackgroundColor(Color.parseColor("#e6e6e6"));
            }

            viewHolder.tvVoucherNo.setText(objVoucher.sVoucherNo);

            // The school line shows only when the voucher's school differs from the child's,
            // compared case-insensitively.
            if (!objChild.sSchool.equalsIgnoreCase(objVoucher.sSchool)) {
                viewHolder.llSchool.setVisibility(View.VISIBLE);
                viewHolder.tvSchool.setText(objVoucher.sSchool);
            } else {
                viewHolder.llSchool.setVisibility(View.GONE);
            }
            viewHolder.tvClassSection.setText(objVoucher.sClass + " (" + objVoucher.sSection + ")");
            viewHolder.tvSession.setText(objVoucher.sSession);

            viewHolder.tvTitle.setText(objVoucher.sTitle);

            // The same Amount text fills both the headline and the total line.
            viewHolder.tvAmount.setText("Rs " + objVoucher.sAmount);
            viewHolder.tvDueDate.setText(objVoucher.sDueDate);

            viewHolder.tvIssueDate.setText(objVoucher.sIssueDate);
            viewHolder.tvTotalAmount.setText("Rs " + objVoucher.sAmount);

            // An empty concession or an empty paid date hides its row.
            if (objVoucher.sConcession.equalsIgnoreCase("")) {
                viewHolder.llConcession.setVisibility(View.GONE);
            } else {
                viewHolder.llConcession.setVisibility(View.VISIBLE);
                viewHolder.tvConcession.setText(objVoucher.sConcession);
            }

            if (objVoucher.sPaidDate.equalsIgnoreCase("")) {
                viewHolder.llPaidDate.setVisibility(View.GONE);
            } else {
                viewHolder.llPaidDate.setVisibility(View.VISIBLE);
                viewHolder.tvPaidDate.setText(objVoucher.sPaidDate);
            }

            // Only the exact text "0" hides the fine; any other value, an empty string included,
            // is shown with the Rs prefix.
            if (objVoucher.sFine.equalsIgnoreCase("0")) {
                viewHolder.llFine.setVisibility(View.GONE);
            } else {
                viewHolder.llFine.setVisibility(View.VISIBLE);
                viewHolder.tvFine.setText("Rs " + objVoucher.sFine);
            }

            // The holder rides on the arrow's tag, so one shared listener can find which details
            // panel to toggle.
            viewHolder.ivArrow.setOnClickListener(this.toggleDetails);
            viewHolder.ivArrow.setTag(viewHolder);

            // A failing fee record ends the row loop silently; rows already added stay, and the
            // rest of the card is still bound below.
            try {
                LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Cleared first, because a holder bound again would otherwise keep its earlier fee
                // rows.
                viewHolder.llVoucherDetails.removeAllViewsInLayout();
                for (int iRow = 0; iRow < objVoucher.jaFeeDetails.length(); iRow++) {
                    // Inflated without a parent and then added, so addView supplies the layout
                    // params.
                    TableLayout tlRow = (TableLayout) layoutInflater.inflate(R.layout.student_billing_voucher_row, null);
                    viewHolder.llVoucherDetails.addView(tlRow);

                    // Rows alternate shades: indexes 0 and 2 get #f9f9f9, index 1 gets #f0f0f0.
                    tlRow.setBackgroundColor(Color.parseColor(((iRow % 2) == 0)? "#f9f9f9": "#f0f0f0"));

                    ((TextView)tlRow.findViewById(R.id.tvCategory)).setText(objVoucher.jaFeeDetails.getJSONObject(iRow).getString("Category"));

                    // The comments line shows only when its text is not empty.
                    if (!objVoucher.jaFeeDetails.getJSONObject(iRow).getString("Comments").equalsIgnoreCase("")) {
                        ((TextView)tlRow.findViewById(R.id.tvComments)).setText(objVoucher.jaFeeDetails.getJSONObject(iRow).getString("Comments"));
                        tlRow.findViewById(R.id.tvComments).setVisibility(View.VISIBLE);
                    } else {
                        tlRow.findViewById(R.id.tvComments).setVisibility(View.GONE);
                    }

                    ((TextView)tlRow.findViewById(R.id.tvAmount)).setText("Rs " + objVoucher.jaFeeDetails.getJSONObject(iRow).getString("Amount"));
                }
            } catch (Exception ex) { }

            // The voucher number is stored as the content description of both download views, and
            // the download listener reads it back from there.
            viewHolder.ivFile.setContentDescription(objVoucher.sVoucherNo);
            viewHolder.tvFile.setContentDescription(objVoucher.sVoucherNo);

            viewHolder.ivFile.setOnClickListener(this.downloadVoucher);
            viewHolder.tvFile.setOnClickListener(this.downloadVoucher);
        }

        @Override
        public int getItemCount() {
            return lVouchers.size();
        }

        /**
         * Inserts at the head, not the end; callers that need Id order sort afterwards.
         */
        public void add(Voucher objVoucher) {
            this.lVouchers.add(0, objVoucher);
            this.notifyItemInserted(0);
        }

        public void add(int iPosition, Voucher objVoucher) {
            this.lVouchers.add(iPosition, objVoucher);
            this.notifyItemInserted(iPosition);
        }

        /**
         * indexOf uses Voucher's default identity equality, so the argument must be the very
         * object held in the list.
         */
        public void remove(Voucher objVoucher) {
            int iPosition = this.lVouchers.indexOf(objVoucher);
            this.lVouchers.remove(iPosition);
            this.notifyItemRemoved(iPosition);
        }

        public void remove(int iPosition) {
            this.lVouchers.remove(iPosition);
            this.notifyItemRemoved(iPosition);
        }

        /**
         * A linear scan that compares Ids only, so two vouchers with the same Id count as the
         * same.
         */
        public boolean exists(Voucher objVoucher) {
            boolean bExists = false;

            for (int iPosition = 0; iPosition < this.lVouchers.size(); iPosition++) {
                if (this.lVouchers.get(iPosition).iVoucher == objVoucher.iVoucher) {
                    bExists = true;
                    break;
                }
            }

            return bExists;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each real voucher's view type is its own position, so a holder is reused only for that
         * same position.
         */
        @Override
        public int getItemViewType(int iPosition) {
            // the empty placeholder's layout is a type of its own, so that no voucher is bound to it
            return lVouchers.get(iPosition).sVoucherNo.equalsIgnoreCase("") ? R.layout.student_billing_empty : iPosition;
        }

        /**
         * Expand state lives in the arrow's content description. "Right" means collapsed, so a tap
         * shows llDetails and switches to the down arrow. Any other text counts as expanded, and
         * the tap collapses it.
         */
        View.OnClickListener toggleDetails = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView ivArrow = (ImageView)view;
                BillingAdapter.ViewHolder viewHolder = (BillingAdapter.ViewHolder) ivArrow.getTag();

                if (ivArrow.getContentDescription().toString().equalsIgnoreCase("Right")) {
                    viewHolder.llDetails.setVisibility(View.VISIBLE);
                    ivArrow.setImageResource(R.mipmap.down_arrow);
                    ivArrow.setContentDescription("Down");
                } else {
                    viewHolder.llDetails.setVisibility(View.GONE);
                    ivArrow.setImageResource(R.mipmap.right_arrow);
                    ivArrow.setContentDescription("Right");
                }
            }
        };

        /**
         * Stops unless write permission is granted. Otherwise the voucher number names the PDF
         * requested from download-fee.php, and the returned download id is passed to
         * Common.addToDownloads.
         */
        View.OnClickListener downloadVoucher = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Common.checkWritePermission(cActivity, getActivity())) { return; }

                Toast.makeText(cActivity, "Starting voucher download ...", Toast.LENGTH_LONG).show();

                String sVoucherNo = "";
                // ImageView is checked first; any other kind of view leaves the number empty.
                if (view instanceof ImageView) {
                    sVoucherNo = ((ImageView)view).getContentDescription().toString();
                } else if (view instanceof TextView) {
                    sVoucherNo = ((TextView)view).getContentDescription().toString();
                }

                long lReferenceId = dManager.enqueue(Common.downloadFile(cActivity, API.getApiServer("download-fee.php?FeeId=" + sVoucherNo + ".pdf")));
                Common.addToDownloads(cActivity, lReferenceId);
            }
        };

        /**
         * Holds one card's views, looked up once per holder so that binding does no lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout llVoucher;
            public TextView tvVoucherNo;

            public TextView tvSchool;
            public TextView tvTitle;
            public TextView tvSession;
            public TextView tvClassSection;

            public TextView tvAmount;
            public TextView tvDueDate;

            public ImageView ivArrow;

            public LinearLayout llDetails;
            public LinearLayout llSchool;
            public LinearLayout llVoucherDetails;
            public LinearLayout llConcession;
            public LinearLayout llPaidDate;
            public LinearLayout llFine;

            public TextView tvConcession;
            public TextView tvIssueDate;
            public TextView tvPaidDate;
            public TextView tvFine;
            public TextView tvTotalAmount;

            public ImageView ivFile;
            public TextView tvFile;

            /**
             * The same constructor also serves the empty-state layout; findViewById gives null for
             * any id that layout lacks, and binding returns before using fields for the
             * placeholder.
             */
            public ViewHolder(View view) {
                super(view);

                this.llVoucher = view.findViewById(R.id.llVoucher);

                this.tvVoucherNo = view.findViewById(R.id.tvVoucherNo);

                this.tvTitle = view.findViewById(R.id.tvTitle);

                this.tvSchool = view.findViewById(R.id.tvSchool);
                this.tvClassSection = view.findViewById(R.id.tvClassSection);
                this.tvSession = view.findViewById(R.id.tvSession);

                this.tvAmount = view.findViewById(R.id.tvAmount);
                this.tvDueDate = view.findViewById(R.id.tvDueDate);

                this.ivArrow = view.findViewById(R.id.ivArrow);

                this.llDetails = view.findViewById(R.id.llDetails);
                this.llSchool = view.findViewById(R.id.llSchool);
                this.llVoucherDetails = view.findViewById(R.id.llVoucherDetails);
                this.llConcession = view.findViewById(R.id.llConcession);
                this.llPaidDate = view.findViewById(R.id.llPaidDate);
                this.llFine = view.findViewById(R.id.llFine);

                this.tvConcession = view.findViewById(R.id.tvConcession);
                this.tvIssueDate = view.findViewById(R.id.tvIssueDate);
                this.tvPaidDate = view.findViewById(R.id.tvPaidDate);
                this.tvFine = view.findViewById(R.id.tvFine);
                this.tvTotalAmount = view.findViewById(R.id.tvTotalAmount);

                this.ivFile = view.findViewById(R.id.ivFile);
                this.tvFile = view.findViewById(R.id.tvFile);
            }
        }
    }
}
