/*
 * Shows one child's complaints in a scrolling list under a collapsing header with the child's
 * name, registration number, class, picture and a status colour. The Child comes in as the "Child"
 * argument. ListComplaints reads the cached complaints.json and keeps only that child's entries.
 * GetComplaints fetches fresh data from the server, rewrites that file and hands off to
 * ListComplaints. Both tasks share one Snackbar and the alComplaints list the adapter renders,
 * where an entry with id 0 stands for "no complaints". The floating button opens the new-complaint
 * screen for the same child.
 */
package com.zalmelix.thelahorelyceum;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.thelahorelyceum.classes.Child;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentComplaints extends Fragment {

	protected Context cActivity;
	protected Child objChild;
	/**
	 * One indefinite Snackbar shared by both tasks for progress and error messages; each task's
	 * constructor restyles it and onPause dismisses it.
	 */
	protected Snackbar objSnackbar;
	protected View vRoot;
	protected RecyclerView rvComplaints;
	/**
	 * This is the same list object the adapter holds, so clearing or sorting it here changes what
	 * the adapter shows without going through the adapter.
	 */
	protected ArrayList<Complaint> alComplaints;
	protected ComplaintsAdapter objAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		vRoot = inflater.inflate(R.layout.student_complaints, container, false);
		// A Child stored under "Child" is required, since the header code below dereferences it
		// straight away.
		objChild = (Child) this.getArguments().getSerializable("Child");
		objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
		cActivity = this.getContext();

		CollapsingToolbarLayout ctLayout = vRoot.findViewById(R.id.ctLayout);
		// The title starts blank while the bar is expanded; the offset listener puts the child's
		// name in once the bar collapses.
		ctLayout.setTitle(" ");

		AppBarLayout abLayout = vRoot.findViewById(R.id.abLayout);
		abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

			boolean bShowing = false;
			int iScrollRange = -1;

			@Override
			public void onOffsetChanged(AppBarLayout layout, int iOffset) {
				if (iScrollRange == -1) {
					iScrollRange = layout.getTotalScrollRange();
				}

				// The offset is zero when fully expanded and goes negative as the bar collapses,
				// so scrolling up by 5 px or more shows the name. bShowing makes the blank title
				// be set once on the way back instead of on every offset change.
				if (iOffset <= -5) {
					ctLayout.setTitle(objChild.sName);
					bShowing = true;
				} else if (bShowing) {
					ctLayout.setTitle(" ");
					bShowing = false;
				}
			}
		});

		TextView tvStudentName = ctLayout.findViewById(R.id.tvStudentName);
		tvStudentName.setText(objChild.sName);

		TextView tvStudentRegNo = ctLayout.findViewById(R.id.tvStudentRegNo);
		tvStudentRegNo.setText("# " + objChild.sRegistrationNo);

		TextView tvClassSection = ctLayout.findViewById(R.id.tvClassSection);
		tvClassSection.setText(objChild.sClass + " (" + objChild.sSection + ")");

		// The picture URL doubles as the Glide signature. Any sGender other than "Male", ignoring
		// case, gets the female placeholder.
		GlideApp.with(this.getActivity()).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.5f).placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student: R.mipmap.female_student).dontAnimate().into((CircularImageView) ctLayout.findViewById(R.id.civPicture));

		// The status picks one colour for the separator, the picture border and the collapsed
		// scrim, compared ignoring case; a status matching none of the three strings falls to the
		// last branch.
		if (objChild.sStatus.equalsIgnoreCase("Withdrawan")) {
			((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
			((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
			ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
		} else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
			((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
			((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
			ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
		} else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
			((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
			((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
			ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
		} else {
			((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#e96800"));
			((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
			ctLayout.setContentScrimColor(Color.parseColor("#e96800"));
		}

		rvComplaints = vRoot.findViewById(R.id.rvComplaints);

		// The adapter is given this very list, so the tasks below fill it by calling
		// objAdapter.add and sort it in place.
		this.alComplaints = new ArrayList<Complaint>();
		objAdapter = new ComplaintsAdapter( this.alComplaints );
		rvComplaints.setHasFixedSize(false);
		rvComplaints.setAdapter(objAdapter);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager( cActivity, LinearLayoutManager.VERTICAL, false );
		mLayoutManager.scrollToPosition(0);
		rvComplaints.setLayoutManager(mLayoutManager);

		// With a positive modification time the cache is listed at once. A network refresh follows
		// only when the file is older than App.CACHE_TIME. Otherwise the server is asked first,
		// behind the blocking progress box.
		long iModifiedTime = Common.getModifiedTime( cActivity, "complaints.json" );
		if (iModifiedTime > 0) {
			long iCurrentTime = System.currentTimeMillis();
			// For a file modified at time t, refresh turns true once the current millisecond clock
			// passes t + CACHE_TIME, so CACHE_TIME is read as milliseconds.
			boolean bRefresh = iCurrentTime > iModifiedTime + App.CACHE_TIME;
			new ListComplaints( bRefresh ).execute();
		} else {
			new GetComplaints( false ).execute();
		}

		FloatingActionButton fabNew = vRoot.findViewById(R.id.fabNew);
		fabNew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				NavigationView nvDrawer = (NavigationView) getActivity().findViewById(R.id.nvDrawer);
				Menu menu = nvDrawer.getMenu();
				// Marks the drawer menu item at index 7 as checked before switching screens.
				menu.getItem(7).setChecked(true);

				StudentComplaintNew snComplaintNew = new StudentComplaintNew();
				FragmentManager objFragmentManager = getFragmentManager();
				Bundle bdComplaintNew = new Bundle();
				bdComplaintNew.putSerializable("Child", objChild);
				snComplaintNew.setArguments(bdComplaintNew);
				// Replacing flScreen and adding the transaction to the back stack lets Back return
				// to this list.
				objFragmentManager.beginTransaction().replace(R.id.flScreen, snComplaintNew, "ComplaintNew").addToBackStack(null).commit();
			}
		});

		return vRoot;
	}

	@Override
	public void onPause() {
		// The Snackbar is indefinite while a task runs, so it must be dismissed here or it would
		// stay over whatever screen comes next.
		super.onPause();

		if (objSnackbar != null) {
			objSnackbar.dismiss();
		}
	}

	/**
	 * Holds one complaint row. The no-argument form, with id 0 and empty strings, is the
	 * placeholder that the adapter turns into the empty view.
	 */
	public class Complaint implements Serializable, Comparable {

		protected int iComplaint;
		protected String sComplaintNo;
		protected String sType;
		protected String sDate;
		protected String sSchool;
		protected String sClass;
		protected String sComplaint;
		protected String sReviewDate;
		protected String sStatusDate;
		protected String sResolution;
		protected String sStatus;

		public Complaint() {
			iComplaint = 0;
			sComplaintNo = "";
			sType = "";
			sDate = "";
			sSchool = "";
			sClass = "";
			sComplaint = "";
			sReviewDate = "";
			sStatusDate = "";
			sResolution = "";
			sStatus = "";
		}

		public Complaint(int iComplaint, String sComplaintNo, String sType, String sDate, String sSchool, String sClass, String sComplaint, String sReviewDate, String sStatusDate, String sResolution, String sStatus) {
			this.iComplaint = iComplaint;
			this.sComplaintNo = sComplaintNo;
			this.sType = sType;
			this.sDate = sDate;
			this.sSchool = sSchool;
			this.sClass = sClass;
			this.sComplaint = sComplaint;
			this.sReviewDate = sReviewDate;
			this.sStatusDate = sStatusDate;
			this.sResolution = sResolution;
			this.sStatus = sStatus;
		}

		public String getComplaintNo() {
			return sComplaintNo;
		}

		@Override
		public int compareTo(Object objOther) {
			Complaint other = (Complaint) objOther;
			// Orders by iComplaint from highest to lowest: comparing id 7 with id 3 returns -1, so
			// 7 sorts first. A non-Complaint argument fails the cast with ClassCastException.
			return (this.iComplaint > other.iComplaint) ? -1 : (this.iComplaint == other.iComplaint) ? 0 : 1;
		}
	}

	/**
	 * Renders the shared list. Each real row's view type is its own position, so holders are not
	 * shared across positions. The placeholder's type is the empty layout's id.
	 */
	public class ComplaintsAdapter extends RecyclerView.Adapter<ComplaintsAdapter.ViewHolder> {
		private List<Complaint> lComplaints;

		public class ViewHolder extends RecyclerView.ViewHolder {

			public TextView tvComplaintNo;
			public TextView tvDate;
			public TextView tvType;
			public TextView tvSchool;
			public TextView tvClass;
			public TextView tvComplaint;
			public LinearLayout llResolution;
			public TextView tvResolution;
			public TextView tvStatus;
			public TextView tvStatusDate;
			public LinearLayout llStatusDate;

			public ViewHolder(View itemView) {
				super(itemView);

				tvComplaintNo = itemView.findViewById(R.id.tvComplaintNo);
				tvDate = itemView.findViewById(R.id.tvDate);
				tvType = itemView.findViewById(R.id.tvType);
				tvSchool = itemView.findViewById(R.id.tvSchool);
				tvClass = itemView.findViewById(R.id.tvClass);
				tvComplaint = itemView.findViewById(R.id.tvComplaint);
				llResolution = itemView.findViewById(R.id.llResolution);
				tvResolution = itemView.findViewById(R.id.tvResolution);
				tvStatus = itemView.findViewById(R.id.tvStatus);
				tvStatusDate = itemView.findViewById(R.id.tvStatusDate);
				llStatusDate = itemView.findViewById(R.id.llStatusDate);
			}
		}

		public ComplaintsAdapter(List<Complaint> lComplaints) {
			this.lComplaints = lComplaints;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;

			LayoutInflater objInflater = LayoutInflater.from(parent.getContext());
			view = objInflater.inflate(R.layout.student_complaints_item, parent, false);

			if (alComplaints.size() == 1 && alComplaints.get(0).iComplaint == 0) {
				// only the placeholder entry is present, so show the empty view
				view = objInflater.inflate(R.layout.student_complaints_empty, parent, false);
			}

			return new ViewHolder(view);
		}

		// binds the complaint data to the row views
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			Complaint complaint = lComplaints.get(position);

			// Rows with id 0 use the empty layout, which lacks these views, so binding is skipped
			// for them. Text goes through Html.fromHtml, so markup in the server strings is
			// rendered instead of shown raw.
			if ( complaint.iComplaint != 0 && complaint != null ) {
				holder.tvComplaintNo.setText(complaint.sComplaintNo);
				holder.tvDate.setText(complaint.sDate);
				holder.tvType.setText(Html.fromHtml(complaint.sType));
				holder.tvSchool.setText(Html.fromHtml(complaint.sSchool));
				holder.tvClass.setText(Html.fromHtml(complaint.sClass));
				holder.tvComplaint.setText(Html.fromHtml(complaint.sComplaint));
				holder.tvResolution.setText(Html.fromHtml(complaint.sResolution));
				holder.tvStatus.setText(Html.fromHtml(complaint.sStatus));
				holder.tvStatusDate.setText(Html.fromHtml(complaint.sStatusDate));
				// The status date and resolution rows are hidden when their text is empty.
				holder.llStatusDate.setVisibility( complaint.sStatusDate.equalsIgnoreCase("") ? View.GONE : View.VISIBLE );
				holder.llResolution.setVisibility( complaint.sResolution.equalsIgnoreCase("") ? View.GONE : View.VISIBLE );
			}
		}

		@Override
		public int getItemViewType( int position ) {
			// the empty placeholder's layout is a type of its own, so that no complaint is bound to it
			return ( lComplaints.get( position ).iComplaint == 0 ) ? R.layout.student_complaints_empty : position;
		}

		@Override
		public int getItemCount() {
			return lComplaints.size();
		}

		/**
		 * Inserts at the head, so entries added in JSON order come out reversed until the list is
		 * sorted.
		 */
		public void add( Complaint complaint ) {
			lComplaints.add( 0, complaint );
			notifyItemInserted( 0 );
		}
		public void add( int iPosition, Complaint complaint ) {
			lComplaints.add( iPosition, complaint );
			notifyItemInserted( iPosition );
		}
		/**
		 * The argument must be the very object in the list: Complaint does not override equals, so
		 * indexOf matches by identity.
		 */
		public void remove( Complaint complaint ) {
			int iPosition = lComplaints.indexOf( complaint );
			lComplaints.remove( iPosition );
			notifyItemRemoved( iPosition );
		}
		public void remove( int iPosition ) {
			lComplaints.remove( iPosition );
			notifyItemRemoved( iPosition );
		}

		/**
		 * Matches by id rather than by object, so a new Complaint carrying an id already listed
		 * counts as present. The scan stops at the first match.
		 */
		public boolean exists( Complaint complaint ) {
			boolean bFound = false;
			for ( int iIndex = 0; iIndex < lComplaints.size(); iIndex++ ) {
				if ( lComplaints.get(iIndex).iComplaint == complaint.iComplaint ) {
					bFound = true;
					break;
				}
			}
			return ( bFound );
		}

		@Override
		public long getItemId( int position ) {
			return( position );
		}
	}

	/**
	 * Reads the cached JSON in the background, then rebuilds the list on the main thread. When
	 * bRefresh is set, a GetComplaints(true) runs afterwards.
	 */
	private class ListComplaints extends AsyncTask<Void, Void, String> {

		private boolean bRefresh;

		public ListComplaints( boolean bRefresh ) {
			this.bRefresh = bRefresh;

			// Restores the normal dark style and white text on the shared Snackbar, undoing any
			// red left by an earlier error.
			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
			TextView tvMessage = objSnackbar.getView().findViewById(R.id.snackbar_text);
			tvMessage.setTextColor(Color.parseColor("#ffffff"));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			objSnackbar.show();
		}

		@Override
		protected String doInBackground(Void... voids) {
			String sJson = Common.readFile( cActivity, "complaints.json" );
			return ( sJson );
		}

		@Override
		protected void onPostExecute(String sJson) {
			try {
				// A missing or empty cache leaves the current list untouched and only dismisses
				// the Snackbar.
				if ( sJson == null || sJson.equalsIgnoreCase("") == true ) {
				} else {
					alComplaints.clear();
					objAdapter.notifyDataSetChanged();

					JSONObject joComplaints = new JSONObject(sJson);
					JSONArray jaComplaints = joComplaints.getJSONArray("Complaints");

					for (int iIndex = 0; iIndex < jaComplaints.length(); iIndex++) {
						int iId = jaComplaints.getJSONObject(iIndex).getInt("Id");
						int iStudentId = jaComplaints.getJSONObject(iIndex).getInt("StudentId");
						String sComplaintNo = jaComplaints.getJSONObject(iIndex).getString("ComplaintNo");
						String sType = jaComplaints.getJSONObject(iIndex).getString("Type");
						String sDate = jaComplaints.getJSONObject(iIndex).getString("Date");
						String sSchool = jaComplaints.getJSONObject(iIndex).getString("School");
						String sClass = jaComplaints.getJSONObject(iIndex).getString("Class");
						String sComplaint = jaComplaints.getJSONObject(iIndex).getString("Complaint");
						String sReviewDate = jaComplaints.getJSONObject(iIndex).getString("ReviewDate");
						String sStatusDate = jaComplaints.getJSONObject(iIndex).getString("StatusDate");
						String sResolution = jaComplaints.getJSONObject(iIndex).getString("Resolution");
						String sStatus = jaComplaints.getJSONObject(iIndex).getString("Status");

						// The file holds whatever the account-wide request returned. Only entries
						// whose StudentId equals this child's iStudent are listed.
						if ( iStudentId == objChild.iStudent ) {
							Complaint complaint = new Complaint(iId, sComplaintNo, sType, sDate, sSchool, sClass, sComplaint, sReviewDate, sStatusDate, sResolution, sStatus);
							objAdapter.add(complaint);
						}
					}

					// The sort puts higher ids first, and reversing then gives ascending ids. For
					// example, ids 5, 9, 2 become 9, 5, 2 and then 2, 5, 9.
					Collections.sort(alComplaints);
					Collections.reverse(alComplaints);
					rvComplaints.scrollToPosition(0);
				}

				objSnackbar.dismiss();
			} catch (Exception error) {
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
			}

			// When nothing was listed, the id-0 placeholder is inserted so the empty layout shows.
			// A list that already holds only the placeholder has a count of 1 and is left as it
			// is.
			if (objAdapter.getItemCount() == 0) {
				Complaint complaint = new Complaint();
				objAdapter.add(complaint);
			}

			// The refresh starts only after the cached list is shown, so the old data stays
			// visible while the server is asked. GetComplaints(true) later lists with bRefresh
			// false, which ends the chain.
			if (bRefresh) {
				new GetComplaints(true).execute();
			}
		}
	}

	/**
	 * Posts the account id to complaints.php in the background, saves an OK response as
	 * complaints.json and shows it by listing that file.
	 */
	private class GetComplaints extends AsyncTask<Void, Void, String> {
		private boolean bRefresh;
		/**
		 * Built with cActivity when the task is constructed, which works because onCreateView sets
		 * cActivity before starting any task.
		 */
		private ProgressBox pbWorking = ProgressBox.setup(cActivity);

		public GetComplaints( boolean bRefresh ) {
			this.bRefresh = bRefresh;

			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
			TextView tvMessage = objSnackbar.getView().findViewById(R.id.snackbar_text);
			tvMessage.setTextColor(Color.parseColor("#ffffff"));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A background refresh shows only the Snackbar, while a first load with no cache
			// blocks with the progress box.
			if ( this.bRefresh ) {
				objSnackbar.show();
			} else {
				pbWorking.show();
			}
		}

		@Override
		protected String doInBackground(Void... voids) {
			ContentValues cvParameters = new ContentValues();
			cvParameters.put("AccountId", App.sAccountId);

			String sResponse = API.POST( "complaints.php", cvParameters );

			return (sResponse);
		}

		@Override
		protected void onPostExecute(String sResponse) {
			JSONObject joResponse = null;
			String sStatus = "";

			try {
				joResponse = new JSONObject( sResponse );
				sStatus = joResponse.getString("Status");

				if ( sStatus.equalsIgnoreCase("OK") ) {
					String sFileName = "complaints.json";

					// The whole response is written, not just its Complaints array, which is the
					// shape ListComplaints parses.
					boolean bSaved = Common.writeFile( cActivity, sFileName, sResponse );

					// If the write fails, nothing is listed and no message is shown.
					if ( bSaved == true ) {
						new ListComplaints( false ).execute();
					}
				} else {
					// A status other than OK shows the red message for LENGTH_LONG. The catch
					// below keeps whatever duration the Snackbar already had.
					objSnackbar.setText("An ERROR occurred, please re-try");
					objSnackbar.getView().setBackgroundColor( Color.parseColor("#cc0000") );
					objSnackbar.setDuration( Snackbar.LENGTH_LONG );
					objSnackbar.show();
				}
			} catch (Exception error) {
				// A response that is not valid JSON or has no Status key lands here.
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor( Color.parseColor("#cc0000") );
				objSnackbar.show();
			}

			// The box is shown only when bRefresh is false, so only that case needs dismissing.
			if ( !bRefresh ) {
				if ( pbWorking != null && pbWorking.isShowing() == true ) {
					pbWorking.dismiss();
				}
			}
		}
	}
}
