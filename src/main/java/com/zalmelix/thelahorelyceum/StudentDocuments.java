/*
 * Shows one child's documents in a scrolling list under a collapsing header with the child's name,
 * registration number, class and picture. onCreateView checks the child's cached JSON file. If it
 * exists, ListDocuments parses it into the adapter and, when the file is older than
 * App.CACHE_TIME, then runs GetDocuments to fetch fresh data. Otherwise GetDocuments runs first.
 * GetDocuments posts to the server, writes the returned array to that same file and runs
 * ListDocuments again, so the list is always filled from the file. The adapter and both tasks
 * share alDocuments and one reused Snackbar, and each document shows either a picture that opens
 * full screen or a file icon that starts a download.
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

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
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

/**
 * The fields are set in onCreateView and read by the inner tasks and the adapter, so those objects
 * must only be created after onCreateView has filled them.
 */
public class StudentDocuments extends Fragment
{
	protected View vRoot;
	protected Context cActivity;
	protected Child objChild;
	protected RecyclerView rvDocuments;
	protected Snackbar objSnackbar;
	protected DocumentsAdapter objAdapter;
	/**
	 * This is the backing list passed to the adapter; the tasks change it through the adapter and
	 * sort it in place.
	 */
	protected ArrayList<Document> alDocuments;
	protected DownloadManager dManager;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Initialization
		this.vRoot = inflater.inflate(R.layout.student_documents, container, false);
		// The fragment must be created with arguments holding a serialized Child under the key
		// "Child"; every header field and the cache file name are read from it.
		this.objChild = (Child)getArguments().getSerializable("Child");
		// It is made once against the container and reused by both tasks; being indefinite, it
		// stays until code dismisses it or onPause runs.
		this.objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
		// This is set before either task is created, since GetDocuments builds its ProgressBox
		// from cActivity in a field initializer.
		this.cActivity = this.getContext();

		//Setup CollapsingToolbarLayout
		final CollapsingToolbarLayout ctLayout = this.vRoot.findViewById(R.id.ctLayout);
		ctLayout.setTitle(" ");
		AppBarLayout abLayout = this.vRoot.findViewById(R.id.abLayout);
		abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
		{
			int iScrollRange = -1;
			boolean bShowing = false;

			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int iVerticalOffset)
			{
				if(this.iScrollRange == -1) this.iScrollRange = appBarLayout.getTotalScrollRange();

				// Once the bar has scrolled up by 5 pixels or more (offset -5 or lower) the
				// child's name becomes the title; scrolling back restores the blank title, and
				// bShowing limits that reset to the first offset change after the name was shown.
				if(iVerticalOffset <= -5)
				{
					ctLayout.setTitle(objChild.sName);
					this.bShowing = true;
				}
				else if(this.bShowing)
				{
					ctLayout.setTitle(" ");
					this.bShowing = false;
				}
			}
		});

		//Setup CollapsingToolbar data
		((TextView)ctLayout.findViewById(R.id.tvStudentName)).setText(this.objChild.sName);
		((TextView)ctLayout.findViewById(R.id.tvStudentRegNo)).setText("# " + this.objChild.sRegistrationNo);
		((TextView)ctLayout.findViewById(R.id.tvClassSection)).setText(this.objChild.sClass + " (" + this.objChild.sSection + ")");

		//Setup image (profile picture)
		GlideApp.with(this.getActivity()).load(this.objChild.sPicture).signature(new ObjectKey(this.objChild.sPicture)).thumbnail(0.5F).placeholder(this.objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into((CircularImageView)ctLayout.findViewById(R.id.civPicture));
		// The status picks one color for the separator, the picture border and the collapsed
		// scrim; a status matching none of the three names falls to the last branch.
		if(this.objChild.sStatus.equalsIgnoreCase("Withdrawan"))
		{
			((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
			((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
			ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
		}
		else if(this.objChild.sStatus.equalsIgnoreCase("Graduated"))
		{
			((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
			((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
			ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
		}
		else if(this.objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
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

		//Get components
		this.rvDocuments = this.vRoot.findViewById(R.id.rvDocuments);

		//Setup adapter
		this.alDocuments = new ArrayList<>();
		this.objAdapter = new DocumentsAdapter(this.alDocuments);
		this.rvDocuments.setHasFixedSize(false);
		this.rvDocuments.setAdapter(this.objAdapter);

		//Setup layout manager
		LinearLayoutManager lmVertical = new LinearLayoutManager(this.cActivity, LinearLayoutManager.VERTICAL, false);
		// With reverse layout, index 0 of alDocuments is drawn at the bottom and later indexes
		// above it.
		lmVertical.setStackFromEnd(true);
		lmVertical.setReverseLayout(true);
		lmVertical.scrollToPosition(0);
		this.rvDocuments.setLayoutManager(lmVertical);

		//Read list from file, refresh from server if older than 2 minutes
		long lDocumentsModification = Common.getModifiedTime(this.cActivity, "documents-" + objChild.iStudent + ".json");
		// A modification time above 0 is taken as an existing cache file. Example: if the file was
		// written at T and CACHE_TIME were 120000 ms, opening at T+150000 shows the cache and then
		// refreshes it, while opening at T+60000 only shows the cache.
		if(lDocumentsModification > 0L) new ListDocuments(System.currentTimeMillis() > lDocumentsModification + App.CACHE_TIME).execute();
		else new GetDocuments(false).execute();

		//Setup download manager
		this.dManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

		//return
		return this.vRoot;
	}


	@Override
	public void onPause()
	{
		// The Snackbar is indefinite, so it is dismissed here to keep it from staying on screen
		// after the fragment is paused.
		super.onPause();

		//Close objSnackbar
		if(this.objSnackbar != null) this.objSnackbar.dismiss();
	}




	//ListDocuments class (extends AsyncTask)
	private class ListDocuments extends AsyncTask<Void, Void, String>
	{
		/**
		 * When true, a server fetch follows once the cached list has been shown.
		 */
		private boolean bRefresh;

		public ListDocuments(boolean bRefresh)
		{
			this.bRefresh = bRefresh;
			// The error paths recolor the shared Snackbar, so each new task restores its
			// background and text colors before showing it.
			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
			((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			objSnackbar.show();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			// Runs off the main thread and returns the raw JSON array text from the child's cache
			// file.
			return Common.readFile(cActivity, "documents-" + objChild.iStudent + ".json");
		}

		@Override
		protected void onPostExecute(String sResponse)
		{
			//Try
			try
			{
				//Parse documents from json
				if(sResponse != null && !sResponse.equalsIgnoreCase(""))
				{
					// Each entry must have Id, Title, Details and File; a missing key throws into
					// the catch, and entries added before it stay in the list.
					JSONArray jaDocuments = new JSONArray(sResponse);
					for(int i = 0; i < jaDocuments.length(); i++)
					{
						int iDocument = jaDocuments.getJSONObject(i).getInt("Id");
						String sTitle = jaDocuments.getJSONObject(i).getString("Title");
						String sDetails = jaDocuments.getJSONObject(i).getString("Details");
						String sFile = jaDocuments.getJSONObject(i).getString("File");

						//Create document
						Document objDocument = new Document(iDocument, sTitle, sDetails, sFile);

						//Add, if does not exist already
						if(!objAdapter.exists(objDocument))
						{
							//Remove existing empty message
							if(objAdapter.getItemCount() == 1 && alDocuments.get(0).iDocument == 0) objAdapter.remove(0);
							// The placeholder is removed first only when it is the sole entry.
							// Insertion at index 0 does not fix the order, because the sort below
							// does.
							objAdapter.add(objDocument);
						}
					}

					//Sort ArrayList
					Collections.sort(alDocuments);
					// Sorting moves items without per-item notifications, so the whole list is
					// redrawn. Example: cached ids 3, 7, 5 end up as 7, 5, 3, and the view then
					// scrolls to the last index, the lowest id.
					objAdapter.notifyDataSetChanged();

					//Set cursor at the bottom
					rvDocuments.scrollToPosition(objAdapter.getItemCount() - 1);
				}

				//Dismiss objSnackbar
				objSnackbar.dismiss();
			}
			catch(Exception error)
			{
				// On success or failure, an empty list afterwards gets the id-0 placeholder, and
				// if bRefresh is set the server fetch then starts.
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
			}

			//If empty, add empty message
			if(objAdapter.getItemCount() == 0) objAdapter.add(new Document());

			//Start Asynctask, if refresh required
			if(this.bRefresh) new GetDocuments(true).execute();
		}
	}




	//GetDocuments class (extends AsyncTask)
	private class GetDocuments extends AsyncTask<Void, Void, String>
	{
		//Variables
		private boolean bRefresh;
		/**
		 * Built when the task is constructed, so cActivity must already be set; it is shown only
		 * for a first load, while refreshes use the Snackbar.
		 */
		private ProgressBox pbWorking = ProgressBox.setup(cActivity);

		public GetDocuments(boolean bRefresh)
		{
			this.bRefresh = bRefresh;
			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
			((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if(this.bRefresh) objSnackbar.show();
			else this.pbWorking.show();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			//Variables
			String sResponse;

			//Compulsory values
			ContentValues cvDocuments = new ContentValues();
			// The request names the account and the one student; API.POST returns the response
			// body as a String.
			cvDocuments.put("AccountId", App.sAccountId);
			cvDocuments.put("Student", objChild.iStudent);

			//Get records from server
			sResponse = API.POST("documents.php", cvDocuments);

			//Return
			return sResponse;
		}

		/**
		 * A Status of OK stores the Documents array as the child's cache file, and only a
		 * successful write runs ListDocuments(false) to show it. Passing false stops the chain
		 * from fetching again. Any other status or any parse error shows the error Snackbar
		 * instead.
		 */
		@Override
		protected void onPostExecute(String sResponse)
		{
			//Try
			try
			{
				//Parse response
				JSONObject joResponse = new JSONObject(sResponse);

				//Response from server: OK
				if(joResponse.getString("Status").equalsIgnoreCase("OK"))
				{
					//Write to file
					if(Common.writeFile(cActivity, "documents-" + objChild.iStudent + ".json", joResponse.getJSONArray("Documents").toString())) new ListDocuments(false).execute();
				}

				//default
				else
				{
					//Show errors
					objSnackbar.setText("An ERROR occurred, please re-try");
					objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					objSnackbar.setDuration(Snackbar.LENGTH_LONG);
					objSnackbar.show();
				}
			}

			//Catch
			catch(Exception error)
			{
				// Whatever the outcome, a first-load progress box is closed afterwards; refreshes
				// leave the Snackbar to ListDocuments or to the error text.
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
			}

			//Close progress box
			if(!this.bRefresh && this.pbWorking != null && this.pbWorking.isShowing()) this.pbWorking.dismiss();
		}
	}




	//Document (public class)
	public class Document implements Comparable
	{
		//Variables
		protected int iDocument;
		/**
		 * iDocument 0 marks the empty-list placeholder, which the adapter draws with its own
		 * layout and does not bind.
		 */
		protected String sTitle, sDetails, sFile;

		//Constructor
		public Document()
		{
			// The no-argument form builds that placeholder: id 0 and empty strings.
			this.iDocument = 0;
			this.sTitle = "";
			this.sDetails = "";
			this.sFile = "";
		}

		//Constructor
		public Document(int iDocument, String sTitle, String sDetails, String sFile)
		{
			this.iDocument = iDocument;
			this.sTitle = sTitle;
			this.sDetails = sDetails;
			this.sFile = sFile;
		}

		public String getTitle()
		{
			return this.sTitle;
		}

		//Sort descending by iDocument
		@Override
		public int compareTo(Object objDocument)
		{
			// Example: this=9, that=5 gives -1, so 9 sorts before 5; an argument that is not a
			// Document throws ClassCastException.
			int iDocumentThis = ((Document)this).iDocument;
			int iDocumentThat = ((Document)objDocument).iDocument;
			return iDocumentThis > iDocumentThat ? -1 : (iDocumentThis == iDocumentThat ? 0 : 1);
		}
	};




	//DocumentsAdapter class (public class)
	public class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.ViewHolder>
	{
		//Variables
		private List<Document> lDocuments;


		//View holder, for each document
		public class ViewHolder extends RecyclerView.ViewHolder
		{
			//Keep variables
			public TextView tvTitle;
			public LinearLayout llDetails, llPicture, llFile;
			public TextView tvDetails, tvFile;
			public ImageView ivPicture, ivFile;


			//Constructor
			public ViewHolder(View vItem)
			{
				// Binding returns early for the placeholder, so these fields are only used with
				// the item layout.
				super(vItem);

				//Setup variables
				this.tvTitle = vItem.findViewById(R.id.tvTitle);
				this.llDetails = vItem.findViewById(R.id.llDetails);
				this.tvDetails = vItem.findViewById(R.id.tvDetails);
				this.llPicture = vItem.findViewById(R.id.llPicture);
				this.ivPicture = vItem.findViewById(R.id.ivPicture);
				this.llFile = vItem.findViewById(R.id.llFile);
				this.ivFile = vItem.findViewById(R.id.ivFile);
				this.tvFile = vItem.findViewById(R.id.tvFile);
			}
		}


		//Constructor
		public DocumentsAdapter(List<Document> lDocuments)
		{
			// The list is kept by reference, so add and remove here change the fragment's
			// alDocuments directly.
			this.lDocuments = lDocuments;
		}


		//Show picture (onClick)
		View.OnClickListener showPicture = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The image's content description carries the picture URL set during binding; it
				// goes to the Picture activity as the "Picture" extra.
				Intent iPicture = new Intent(getActivity(), Picture.class);
				iPicture.putExtra("Picture", ((ImageView)v).getContentDescription().toString());
				startActivity(iPicture);
			}
		};


		//Download file (onClick)
		View.OnClickListener downloadFile = new View.OnClickListener()
		{
			// Nothing happens if Common.checkWritePermission reports false. Otherwise the URL is
			// read from the clicked icon's or label's content description, a request from
			// Common.downloadFile is queued with the system DownloadManager, and the returned id
			// goes to Common.addToDownloads.
			@Override
			public void onClick(View v)
			{
				//Check write permission
				if(!Common.checkWritePermission(cActivity, getActivity())) return;

				//Show toast and start downloading file
				Toast.makeText(cActivity, "Starting download ...", Toast.LENGTH_LONG).show();
				String sFile = "";
				if(v instanceof ImageView) sFile = ((ImageView)v).getContentDescription().toString();
				if(v instanceof TextView) sFile = ((TextView)v).getContentDescription().toString();
				// dManager is set in onCreateView, before any row can be clicked.
				long lDownloadReference = dManager.enqueue(Common.downloadFile(cActivity, sFile));
				Common.addToDownloads(cActivity, lDownloadReference);
			}
		};


		//Create viewHolder
		@Override
		public DocumentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			//Keep variables
			View viewItem;
			// The placeholder check reads alDocuments at creation time, not viewType, so while the
			// placeholder is the only entry the holder gets the empty layout.
			LayoutInflater itemInflater = LayoutInflater.from(parent.getContext());

			//Inflate layout
			viewItem = itemInflater.inflate(R.layout.student_documents_item, parent, false);

			//For no records, show icon and text
			if(alDocuments.size() == 1 && alDocuments.get(0).iDocument == 0) viewItem = itemInflater.inflate(R.layout.student_documents_empty, parent, false);

			//Create viewHolder
			return new DocumentsAdapter.ViewHolder(viewItem);
		}


		//Bind data
		@Override
		public void onBindViewHolder(final DocumentsAdapter.ViewHolder objViewHolder, final int iPosition)
		{
			//Data of document in processing
			final Document objDocument = this.lDocuments.get(iPosition);

			//Empty message
			if(objDocument.iDocument == 0) return;

			//Reset layouts
			objViewHolder.llDetails.setVisibility(View.GONE);
			// Holders are reused, so every optional section is hidden first and reopened only when
			// this document needs it.
			objViewHolder.llPicture.setVisibility(View.GONE);
			objViewHolder.llFile.setVisibility(View.GONE);

			//Fill data
			objViewHolder.tvTitle.setText(objDocument.sTitle);
			// Details are rendered as HTML; the section is shown only when the details are not
			// empty.
			objViewHolder.tvDetails.setText(Html.fromHtml(objDocument.sDetails));
			if(!objDocument.sDetails.equalsIgnoreCase("")) objViewHolder.llDetails.setVisibility(View.VISIBLE);

			//Picture type
			if(objDocument.sFile.endsWith(".jpg") || objDocument.sFile.endsWith(".jpeg") || objDocument.sFile.endsWith(".png") || objDocument.sFile.endsWith(".gif"))
			{
				//Show layout
				objViewHolder.llPicture.setVisibility(View.VISIBLE);

				//Download picture
				objViewHolder.ivPicture.setContentDescription(objDocument.sFile);
				// The extension test is case-sensitive, so a name ending ".JPG" takes the file
				// branch. Glide first shows a thumbnail at 0.4 of full size and cross-fades to the
				// full picture.
				GlideApp.with(getActivity()).load(objDocument.sFile).thumbnail(0.4F).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(objViewHolder.ivPicture);
				objViewHolder.ivPicture.setOnClickListener(showPicture);
			}

			//File type
			else if(!objDocument.sFile.equalsIgnoreCase(""))
			{
				//Show layout
				objViewHolder.llFile.setVisibility(View.VISIBLE);
				// Both the icon and the label carry the URL, so either one can start the download.
				objViewHolder.ivFile.setContentDescription(objDocument.sFile);
				objViewHolder.tvFile.setContentDescription(objDocument.sFile);

				//Get filename from path, without extension
				String sFilename = objDocument.sFile.substring(objDocument.sFile.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
				// Example: for .../files/42-Report.final.pdf with id 42, the part after the last
				// slash is 42-Report.final.pdf, stripping the last extension gives
				// 42-Report.final, sExtension is pdf, and removing "42-" shows Report.final. A
				// path with no dot yields the whole path as sExtension, which matches no icon
				// branch.
				String sExtension = objDocument.sFile.substring(objDocument.sFile.lastIndexOf(".") + 1);
				objViewHolder.tvFile.setText(sFilename.replace(objDocument.iDocument + "-", ""));

				//Choose icon, according to extension
				if(sExtension.equalsIgnoreCase("pdf")) objViewHolder.ivFile.setImageResource(R.mipmap.pdf);
				else if(sExtension.equalsIgnoreCase("doc") || sExtension.equalsIgnoreCase("docx")) objViewHolder.ivFile.setImageResource(R.mipmap.doc);
				else if(sExtension.equalsIgnoreCase("xls") || sExtension.equalsIgnoreCase("xlsx")) objViewHolder.ivFile.setImageResource(R.mipmap.xls);
				else if(sExtension.equalsIgnoreCase("zip") || sExtension.equalsIgnoreCase("rar")) objViewHolder.ivFile.setImageResource(R.mipmap.zip);
				else if(sExtension.equalsIgnoreCase("ppt") || sExtension.equalsIgnoreCase("pptx")) objViewHolder.ivFile.setImageResource(R.mipmap.pdf);
				else if(sExtension.equalsIgnoreCase("flv") || sExtension.equalsIgnoreCase("swf") || sExtension.equalsIgnoreCase("mpg") || sExtension.equalsIgnoreCase("mp4") || sExtension.equalsIgnoreCase("wmv") || sExtension.equalsIgnoreCase("3gp")) objViewHolder.ivFile.setImageResource(R.mipmap.video);
				else if(sExtension.equalsIgnoreCase("wav") || sExtension.equalsIgnoreCase("mp3")) objViewHolder.ivFile.setImageResource(R.mipmap.audio);

				//Attach onClick for file download
				objViewHolder.ivFile.setOnClickListener(downloadFile);
				objViewHolder.tvFile.setOnClickListener(downloadFile);
			}
		}


		//Getters
		@Override
		public long getItemId(int iPosition)
		{
			// Positions serve as item ids.
			return iPosition;
		}


		/**
		 * Each real row gets its own position as view type, so a holder is only reused for the
		 * same position.
		 */
		@Override
		public int getItemViewType(int iPosition)
		{
			//Empty message's layout is a type of its own, so that no document is bound to it
			return (lDocuments.get(iPosition).iDocument == 0) ? R.layout.student_documents_empty : iPosition;
		}


		@Override
		public int getItemCount()
		{
			return lDocuments.size();
		}


		//Add document
		public void add(Document objDocument)
		{
			// New documents go to index 0.
			this.add(0, objDocument);
		}


		public void add(int iPosition, Document objDocument)
		{
			this.lDocuments.add(iPosition, objDocument);
			this.notifyItemInserted(iPosition);
		}


		//Remove document
		public void remove(Document objDocument)
		{
			// Document does not override equals, so indexOf matches by reference. A document not
			// in the list gives -1, and List.remove then throws IndexOutOfBoundsException.
			int iPosition = this.lDocuments.indexOf(objDocument);
			this.remove(iPosition);
		}


		public void remove(int iPosition)
		{
			this.lDocuments.remove(iPosition);
			this.notifyItemRemoved(iPosition);
		}


		//Check existence of document
		public boolean exists(Document objDocument)
		{
			// Duplicates are detected by id alone, so re-reading the cache after a refresh adds
			// only ids not already shown, and ids already shown are never removed here.
			boolean bExists = false;
			for(int i = 0; i < this.lDocuments.size(); i++)
				if(this.lDocuments.get(i).iDocument == objDocument.iDocument)
				{
					bExists = true;
					break;
				}
			return bExists;
		}
	};
}
