/*
 * Shows one student's comments in a fragment: a collapsing header with the student's details and a
 * status-coloured accent, above a reversed list of comment cards. Comments reach the list only
 * through a per-student JSON cache file. When the file exists, ListComments reads it at once and,
 * if it is stale, chains a GetComments refresh. When it is absent, GetComments posts to the
 * server, writes the returned array to the file and then runs ListComments. The fragment and
 * adapter share one list, which ListComments fills, de-duplicates by id and sorts by descending
 * id; a Comment with id 0 stands for the empty state.
 */
package com.zalmelix.thelahorelyceum;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.thelahorelyceum.classes.Child;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentComments extends Fragment {

	protected View vRoot;
	/**
	 * Deserialized from the "Child" argument in onCreateView, so the fragment must be created with
	 * that argument or the cast and field reads fail.
	 */
	protected Child objChild;
	/**
	 * Made with an indefinite duration and shared by both tasks, which recolour, retext and show
	 * it in turn; onPause dismisses it because it never hides by itself.
	 */
	protected Snackbar objSnackbar;
	protected Context cActivity;
	protected RecyclerView rvComments;
	protected CommentsAdapter objAdapter;
	/**
	 * The same list instance is handed to the adapter, so sorting it here reorders the adapter's
	 * data directly.
	 */
	protected ArrayList<Comment> alComments;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView (final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		vRoot = inflater.inflate(R.layout.student_comments, container, false);
		objChild = (Child) getArguments().getSerializable("Child");
		// The snackbar is anchored to the container passed in, not to vRoot.
		objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
		cActivity = getContext();

		final CollapsingToolbarLayout ctLayout = vRoot.findViewById(R.id.ctLayout);
		ctLayout.setTitle(" ");
		AppBarLayout abLayout = vRoot.findViewById(R.id.abLayout);
		abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			// Tracks whether the name is currently the title, so the blank title is restored only
			// once when the bar expands again.
			boolean bShowing = false;
			// Read once from the layout on the first callback; nothing else in this listener uses
			// it.
			int iScrollRange = -1;

			@Override
			public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
				if (iScrollRange == -1) {
					iScrollRange = layout.getTotalScrollRange();
				}
				// Offsets are zero when fully expanded and grow negative as the bar collapses, so
				// the name appears once it has scrolled up by 5 pixels.
				if (verticalOffset <= -5) {
					ctLayout.setTitle(objChild.sName);
					bShowing = true;
				} else if (bShowing) {
					ctLayout.setTitle(" ");
					bShowing = false;
				}
			}
		});

		((TextView) ctLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName);
		((TextView) ctLayout.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
		((TextView) ctLayout.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");

		// The picture URL also serves as the cache signature, so a new URL loads a fresh image;
		// the gender string picks the placeholder.
		GlideApp.with(getActivity())
			.load(objChild.sPicture)
			.signature(new ObjectKey(objChild.sPicture))
			.thumbnail(0.5f)
			.placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
			.dontAnimate()
			.into((CircularImageView) ctLayout.findViewById(R.id.civPicture));

		// The status string picks one colour, applied to the separator, the picture border and the
		// collapsed toolbar scrim; any status not matched falls to the last branch.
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
			((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#dcbb48"));
			((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#dcbb48"));
			ctLayout.setContentScrimColor(Color.parseColor("#dcbb48"));
		}

		rvComments = vRoot.findViewById(R.id.rvComments);
		alComments = new ArrayList<>();
		objAdapter = new CommentsAdapter(alComments);
		rvComments.setHasFixedSize(false);
		rvComments.setAdapter(objAdapter);
		LinearLayoutManager llmManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);
		// With reverse layout, adapter position 0 is drawn at the bottom, so items added at index
		// 0 appear at the bottom of the list.
		llmManager.setStackFromEnd(true);
		llmManager.setReverseLayout(true);
		llmManager.scrollToPosition(0);
		rvComments.setLayoutManager(llmManager);

		// Show the cached list; refresh from the server if the cache is older than two minutes
		long lModifiedTime = Common.getModifiedTime(cActivity, "comments-" + objChild.iStudent + ".json");
		if (lModifiedTime > 0) {
			// A cache older than the allowed age is shown first and then refreshed; a fresh one is
			// only shown.
			new ListComments(System.currentTimeMillis() > lModifiedTime + App.CACHE_TIME).execute();
		} else {
			// No cache file yet, so the first load goes to the server with the blocking progress
			// box instead of the snackbar.
			new GetComments(false).execute();
		}

		return vRoot;
	}

	@Override
	public void onPause () {
		super.onPause();
		if (objSnackbar != null) {
			objSnackbar.dismiss();
		}
	}

	/**
	 * Reads the cached JSON array off the main thread and merges it into the shared list on the
	 * main thread.
	 */
	private class ListComments extends AsyncTask<Void, Void, String> {

		/**
		 * When true, a server refresh is started after the cached list has been shown.
		 */
		private boolean bRefresh;

		public ListComments (final boolean bRefresh) {
			super();
			this.bRefresh = bRefresh;
			// Resets the snackbar colours, which an earlier error may have changed.
			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
			((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
		}

		@Override
		protected void onPreExecute () {
			super.onPreExecute();
			objSnackbar.show();
		}

		@Override
		protected String doInBackground (Void... objParams) {
			return Common.readFile(cActivity, "comments-" + objChild.iStudent + ".json");
		}

		@Override
		protected void onPostExecute(final String sResult) {
			try {
				// A null or empty read adds nothing and just dismisses the snackbar.
				if (sResult != null && !sResult.equalsIgnoreCase("")) {
					JSONArray jaComments = new JSONArray(sResult);
					for (int iInd = 0; iInd < jaComments.length(); iInd++) {
						// Each element must carry Id, Title, Comment, Date and Nature; a missing
						// key throws and sends control to the error snackbar. Ids should be
						// nonzero, since 0 marks the placeholder.
						int iComment = jaComments.getJSONObject(iInd).getInt("Id");
						String sTitle = jaComments.getJSONObject(iInd).getString("Title");
						String sComment = jaComments.getJSONObject(iInd).getString("Comment");
						String sDate = jaComments.getJSONObject(iInd).getString("Date");
						int iNature = jaComments.getJSONObject(iInd).getInt("Nature");

						Comment objNewComment = new Comment(iComment, sTitle, sDate, sComment, iNature);
						// Duplicates are judged by id alone, so re-reading the cache after a
						// refresh adds only ids not already listed.
						if (!objAdapter.exists(objNewComment)) {
							// The empty placeholder is dropped before the first real comment goes
							// in, so the two never show together.
							if ((objAdapter.getItemCount() == 1) && alComments.get(0).iComment == 0) {
								objAdapter.remove(0);
							}
							objAdapter.add(objNewComment);
						}
					}

					// Sorting puts the highest id at index 0; for ids 9 and 5 compareTo gives 1
					// for 5 against 9, so the order becomes 9, 5.
					Collections.sort(alComments);
					objAdapter.notifyDataSetChanged();
					// The last adapter position holds the lowest id and, in the reversed layout,
					// is the top row.
					rvComments.scrollToPosition(objAdapter.getItemCount() - 1);
				}

				objSnackbar.dismiss();
			} catch (Exception e) {
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
			}

			// Runs after both success and failure, so an empty or unreadable cache still leaves
			// the placeholder in place.
			if (objAdapter.getItemCount() == 0) {
				objAdapter.add(new Comment());
			}

			// The refresh is chained here rather than run alongside, so the cached list is shown
			// before the network reply arrives.
			if (bRefresh) {
				new GetComments(true).execute();
			}
		}
	}

	/**
	 * Fetches the student's comments from the server, stores them in the cache file and hands
	 * display back to ListComments.
	 */
	private class GetComments extends AsyncTask<Void, Void, String> {

		/**
		 * Created when the task is constructed, using the context saved in onCreateView.
		 */
		private ProgressBox pbWorking = ProgressBox.setup(cActivity);
		/**
		 * True for a background refresh of a list already shown (snackbar), false for a first load
		 * (progress box).
		 */
		private boolean bRefresh;

		public GetComments (final boolean bRefresh) {
			super();
			this.bRefresh = bRefresh;
			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
			((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
		}

		@Override
		protected void onPreExecute () {
			super.onPreExecute();
			if (bRefresh) {
				objSnackbar.show();
			} else {
				pbWorking.show();
			}
		}

		@Override
		protected String doInBackground (Void... objParams) {
			ContentValues cvData = new ContentValues();
			cvData.put("AccountId", App.sAccountId);
			cvData.put("Student", objChild.iStudent);
			// The reply is handed to onPostExecute as a string; a null or non-JSON result throws
			// there and shows the error snackbar.
			return API.POST("comments.php", cvData);
		}

		@Override
		protected void onPostExecute (final String sResult) {
			try {
				JSONObject joReply = new JSONObject(sResult);
				if (joReply.getString("Status").equalsIgnoreCase("OK")) {
					// Only the Comments array is cached, and it is displayed only after the write
					// reports success, so the screen always reflects the file.
					if (Common.writeFile(cActivity, "comments-" + objChild.iStudent + ".json", joReply.getJSONArray("Comments").toString())) {
						new ListComments(false).execute();
					}
				} else {
					objSnackbar.setText("An ERROR occurred, please re-try");
					objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					// A server-reported failure hides after a while, whereas the parse-failure
					// branch below keeps the snackbar's current duration.
					objSnackbar.setDuration(Snackbar.LENGTH_LONG);
					objSnackbar.show();
				}
			} catch (Exception e) {
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
			}

			// The progress box belongs to first loads only, matching onPreExecute.
			if (!bRefresh && pbWorking != null && pbWorking.isShowing()) {
				pbWorking.dismiss();
			}
		}
	}

	/**
	 * Binds the shared comment list to cards, choosing colours by each comment's nature and a
	 * separate layout for the id-0 placeholder.
	 */
	public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

		private List<Comment> lComments;

		public CommentsAdapter (List<Comment> lComments) {
			this.lComments = lComments;
		}

		@Override
		public CommentsAdapter.ViewHolder onCreateViewHolder (final ViewGroup parent, final int iPosition) {
			LayoutInflater iInflater = LayoutInflater.from(parent.getContext());
			View vView = iInflater.inflate(R.layout.student_comments_item, parent, false);

			// When the list holds only the placeholder, the empty-state layout replaces the item
			// layout; its view has none of the item ids.
			if (alComments.size() == 1 && alComments.get(0).iComment == 0) {
				vView = iInflater.inflate(R.layout.student_comments_empty, parent, false);
			}

			return new CommentsAdapter.ViewHolder(vView);
		}

		@Override
		public void onBindViewHolder(final CommentsAdapter.ViewHolder holder, int iPosition) {
			Comment objComment = lComments.get(iPosition);
			// The placeholder has nothing to bind and its layout lacks the holder's views, so
			// binding stops here.
			if (objComment.iComment == 0) {
				return;
			}

			holder.tvTitle.setText(objComment.sTitle);
			// The comment text is rendered as HTML, so markup from the server shows as formatted
			// text.
			holder.tvComments.setText(Html.fromHtml(objComment.sComment));
			holder.tvDate.setText(objComment.sDate);

			// Natures -1 and -2 pick two shades of one colour scheme, 1 and 2 two shades of
			// another; any other value leaves the colours from the layout.
			if (objComment.iNature == -1) {
				holder.llBorder.setBackgroundColor(Color.parseColor("#ffdada"));
				holder.llBackground.setBackgroundColor(Color.parseColor("#fff2f2"));
				holder.llSeparator.setBackgroundColor(Color.parseColor("#ffdada"));
			} else if (objComment.iNature == -2) {
				holder.llBorder.setBackgroundColor(Color.parseColor("#f1c1c1"));
				holder.llBackground.setBackgroundColor(Color.parseColor("#f5dede"));
				holder.llSeparator.setBackgroundColor(Color.parseColor("#f1c1c1"));
			} else if (objComment.iNature == 1) {
				holder.llBorder.setBackgroundColor(Color.parseColor("#d5eed5"));
				holder.llBackground.setBackgroundColor(Color.parseColor("#f1fcf1"));
				holder.llSeparator.setBackgroundColor(Color.parseColor("#d5eed5"));
			} else if (objComment.iNature == 2) {
				holder.llBorder.setBackgroundColor(Color.parseColor("#abd7ab"));
				holder.llBackground.setBackgroundColor(Color.parseColor("#d9efd9"));
				holder.llSeparator.setBackgroundColor(Color.parseColor("#abd7ab"));
			}
		}

		@Override
		public int getItemCount() {
			return lComments.size();
		}

		/**
		 * Inserts at the front, which the reversed layout draws at the bottom.
		 */
		public void add (final Comment objComment) {
			lComments.add(0, objComment);
			notifyItemInserted(0);
		}

		public void add(final int iPosition, final Comment objComment) {
			lComments.add(iPosition, objComment);
			notifyItemInserted(iPosition);
		}

		/**
		 * The comment must be the same instance held in the list: Comment does not override
		 * equals, so indexOf matches by identity and gives -1 otherwise.
		 */
		public void remove (final Comment objComment) {
			int iPosition = lComments.indexOf(objComment);
			lComments.remove(iPosition);
			notifyItemRemoved(iPosition);
		}

		public void remove (int iPosition) {
			lComments.remove(iPosition);
			notifyItemRemoved(iPosition);
		}

		/**
		 * Linear scan by id, so merging n comments costs up to n squared comparisons.
		 */
		public boolean exists (final Comment objComment) {
			boolean bExists = false;
			for (int iInd = 0; iInd < lComments.size(); iInd++) {
				if (lComments.get(iInd).iComment == objComment.iComment) {
					bExists = true;
					break;
				}
			}

			return bExists;
		}

		@Override
		public long getItemId (int position) {
			return position;
		}

		/**
		 * Each real row returns its own position as its type, so a row's view is only reused for
		 * that same position.
		 */
		@Override
		public int getItemViewType (int position) {
			// the empty placeholder's layout is a type of its own, so that no comment is bound to it
			return (lComments.get(position).iComment == 0) ? R.layout.student_comments_empty : position;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			public TextView tvTitle;
			public TextView tvDate;
			public TextView tvComments;
			public LinearLayout llBorder;
			public LinearLayout llBackground;
			public LinearLayout llSeparator;

			public ViewHolder(View v) {
				super(v);
				this.tvTitle = v.findViewById(R.id.tvTitle);
				this.tvDate = v.findViewById(R.id.tvDate);
				this.tvComments = v.findViewById(R.id.tvComments);
				this.llBorder = v.findViewById(R.id.llBorder);
				this.llBackground = v.findViewById(R.id.llBackground);
				this.llSeparator = v.findViewById(R.id.llSeparator);
			}
		}
	}

	/**
	 * One comment card; the no-argument constructor builds the id-0 placeholder used for the empty
	 * state.
	 */
	public class Comment implements Comparable {
		protected int iComment;
		protected String sTitle;
		protected String sDate;
		protected String sComment;
		protected int iNature;

		public Comment() {
			this.iComment = 0;
			this.sTitle = "";
			this.sDate = "";
			this.sComment = "";
			this.iNature = 0;
		}

		public Comment(int iComment, final String sTitle, final String sDate, final String sComment, int iNature) {
			this.iComment = iComment;
			this.sTitle = sTitle;
			this.sDate = sDate;
			this.sComment = sComment;
			this.iNature = iNature;
		}

		public String getTitle() {
			return this.sTitle;
		}

		/**
		 * Orders by descending id: a larger id sorts earlier, equal ids compare as 0.
		 */
		@Override
		public int compareTo(Object objIncoming) {
			Comment objComment = (Comment) objIncoming;
			return this.iComment > objComment.iComment ? -1 : (this.iComment == objComment.iComment ? 0 : 1);
		}
	}
}
