/*
 * Shows a list of notices in a fragment, reading them first from a cached notices.json file and
 * also fetching them from the server when that file is missing or older than App.CACHE_TIME.
 * Loading starts in onCreateView when App.sBlog and App.sEvents are both not "Y". Otherwise it
 * waits for setUserVisibleHint(true), and bFragmentLoaded stops further loads until onPause clears
 * it. ListNotices parses the cache into Notice objects in the shared alNotices list and may chain
 * a GetNotices, which posts to notices.php, writes the reply's Notices array to the cache and
 * chains ListNotices(false) to show it. NoticesAdapter draws each Notice with up to three pictures
 * and three files, whose URLs ride in the views' content descriptions to the picture viewer and
 * download handlers; an empty list holds one placeholder Notice with Id 0.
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
import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Notices in the Home Screen
 */
public class HomeNotices extends Fragment
{
   /**
    * Is the Fragment running ?
    */
   private boolean bFragmentLoaded = false;
   /**
    * This View
    */
   protected View vRoot;
   /**
    * This Activity Context
    */
   protected Context cActivity;
   /**
    * Message Bar
    */
   protected Snackbar objSnackbar;
   /**
    * The RecyclerView
    */
   protected RecyclerView rvNotices;
   /**
    * The Adapter
    */
   protected NoticesAdapter objAdapter;
   /**
    * The ArrayList
    */
   protected ArrayList<Notice> alNotices;
   /**
    * Download Manager
    */
   protected DownloadManager dManager;

/* -----------------------------------------------------------------------------------------------------------------
-- Constructor
-----------------------------------------------------------------------------------------------------------------*/
   /**
    * Constructor
    */
   public HomeNotices()
   {
      // When neither App.sBlog nor App.sEvents is "Y", onCreateView loads the notices itself, so
      // the flag starts true to keep setUserVisibleHint from loading them a second time; otherwise
      // the load waits for the fragment to become visible.
      if (!App.sBlog.equalsIgnoreCase("Y") && !App.sEvents.equalsIgnoreCase("Y"))
         this.bFragmentLoaded = true;
   } /* Constructor */

/* -----------------------------------------------------------------------------------------------------------------
-- onCreate
-----------------------------------------------------------------------------------------------------------------*/
   @Override
   public void onCreate(Bundle b)
   {
      super.onCreate(b);
   } /* onCreate */

/* -----------------------------------------------------------------------------------------------------------------
-- onCreateView
-----------------------------------------------------------------------------------------------------------------*/
   @Override
   public View onCreateView(LayoutInflater objInflater, ViewGroup vgContainer, Bundle savedInstanceState)
   {
      // Starts as "also fetch from the server" and is cleared below only when the cache is still
      // fresh.
      boolean blGet = true;

      this.vRoot = objInflater.inflate(R.layout.home_notices, vgContainer, false);

      // One Snackbar per view is shared by both tasks, which restyle its text, colour and duration
      // before each show; it is anchored on the container passed in here.
      this.objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
      // Stored for the AsyncTasks and click handlers, which read and write files, show the
      // progress box and raise toasts with it.
      this.cActivity = this.getContext();

      this.rvNotices = this.vRoot.findViewById(R.id.rvNotices);
      // alNotices is the very list object the adapter holds, so the tasks' sort and reverse on
      // alNotices reorder what the adapter shows once notifyDataSetChanged is called.
      this.alNotices = new ArrayList<>();
      this.objAdapter = new NoticesAdapter(this.cActivity, this.alNotices);
      // The RecyclerView's own size may change as notices are added or removed.
      this.rvNotices.setHasFixedSize(false);
      this.rvNotices.setAdapter(this.objAdapter);
      LinearLayoutManager objLayout = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
      objLayout.scrollToPosition(0);
      this.rvNotices.setLayoutManager(objLayout);

      // Same test as the constructor: only in this case does the load happen here rather than on
      // visibility.
      if (!App.sBlog.equalsIgnoreCase("Y") && !App.sEvents.equalsIgnoreCase("Y"))
      {
         // Zero or less means no usable cached file, so the first load must come from the server.
         long lModified = Common.getModifiedTime(this.cActivity, "notices.json");
         if (lModified > 0)
         {
            // The cached list is refreshed from the server when older than 2 minutes
            if (System.currentTimeMillis() <= lModified + App.CACHE_TIME)
            {
               // Fresh cache: show it and skip the server. For a file written at time T, a view
               // created at T + App.CACHE_TIME - 1 ms only lists the cache, while one created at T
               // + App.CACHE_TIME + 1 ms lists it and then runs GetNotices(true).
               blGet = false;
            }

            // Shows the cached notices at once; with blGet true, ListNotices starts
            // GetNotices(true) in its onPostExecute so the server copy follows.
            new HomeNotices.ListNotices(blGet).execute();
         }
         else
         {
            // No cache: a foreground fetch under the progress box, whose success writes
            // notices.json and then lists it through ListNotices(false).
            new HomeNotices.GetNotices(false).execute();
         }
      }

      // Used by the adapter's downloadFile handler to enqueue requests; it is set after the load
      // tasks start but is only read on a click.
      this.dManager = (DownloadManager) this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

      // A pager that made this tab visible before its view was there gets its load now
      if (this.getUserVisibleHint())
      {
         this.setUserVisibleHint(true);
      }

      return this.vRoot;
   } /* onCreateView */

/* -----------------------------------------------------------------------------------------------------------------
-- setUserVisibleHint
-----------------------------------------------------------------------------------------------------------------*/
   @Override
   public void setUserVisibleHint(boolean bFlag)
   {
      // The base call comes first so getUserVisibleHint reflects the new value.
      super.setUserVisibleHint(bFlag);

      // Loads only when becoming visible, not yet loaded since creation or the last onPause, and
      // with a view present; the vRoot check matters because this hint can arrive before
      // onCreateView, when cActivity and the Snackbar are still unset.
      if (bFlag && bFragmentLoaded == false && this.vRoot != null)
      {
         boolean blGet = true;
         // Set before the tasks start so a repeated visible hint does not start a second load.
         this.bFragmentLoaded = true;
         // Same cache test as onCreateView: a fresh cache is only listed, a stale one is listed
         // and then refreshed, and a missing one is fetched under the progress box.
         long lModified = Common.getModifiedTime(this.cActivity, "notices.json");

         if (lModified > 0)
         {
            if (System.currentTimeMillis() <= lModified + App.CACHE_TIME)
            {
               blGet = false;
            }
            new HomeNotices.ListNotices(blGet).execute();
         }
         else
         {
            new HomeNotices.GetNotices(false).execute();
         }
      }
   } /* setUserVisibleHint */

   /**
    * Clears the load flag so the next setUserVisibleHint(true) reloads from the cache or server,
    * even when the constructor had set it to skip visibility loads.
    */
   public void onPause()
   {
      super.onPause();

      if (this.objSnackbar != null)
      {
         // The Snackbar may be indefinite, so it would otherwise stay on screen after the fragment
         // is paused.
         this.objSnackbar.dismiss();
      }

      this.bFragmentLoaded = false;
   }

/* =================================================================================================================
-- The AsyncTasks
================================================================================================================= */
/* -----------------------------------------------------------------------------------------------------------------
-- Class:ListNotices
-----------------------------------------------------------------------------------------------------------------*/
   private class ListNotices extends AsyncTask<Void, Void, String>
   {
      /**
       * When true, onPostExecute starts GetNotices(true) after listing the cache, so a stale cache
       * is followed by the server copy.
       */
      private boolean bRefresh;

/* -----------------------------------------------------------------------------------------------------------------
-- Constructor
-----------------------------------------------------------------------------------------------------------------*/
      public ListNotices(boolean bRefreshFlag)
      {
         // Runs on the calling UI thread and resets the shared Snackbar to its neutral dark style,
         // since an earlier error may have left it red with LENGTH_LONG.
         this.bRefresh = bRefreshFlag;
         objSnackbar.setText("Refreshing ...");
         objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
         objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
         // snackbar_text is the Material Snackbar's message view; its text is made white against
         // the dark background.
         TextView tvTemp = objSnackbar.getView().findViewById(R.id.snackbar_text);
         tvTemp.setTextColor(Color.parseColor("#ffffff"));
      } /* Constructor */

/* -----------------------------------------------------------------------------------------------------------------
-- onPreExecute
-----------------------------------------------------------------------------------------------------------------*/
      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();
         // Shown while the cache is read; onPostExecute dismisses it when parsing succeeds.
         objSnackbar.show();
      } /* onPreExecute */

/* -----------------------------------------------------------------------------------------------------------------
-- doInBackground
-----------------------------------------------------------------------------------------------------------------*/
      @Override
      protected String doInBackground(Void... params)
      {
         // Runs off the UI thread; a null or empty result is treated by onPostExecute as nothing
         // to add.
         return Common.readFile(cActivity, "notices.json");
      } /* doInBackground */

/* -----------------------------------------------------------------------------------------------------------------
-- onPostExecute
-----------------------------------------------------------------------------------------------------------------*/
      @Override
      protected void onPostExecute(String sInfo)
      {
         JSONArray jaNotices;

         try
         {
            // Null or empty content skips parsing but still dismisses the Snackbar and falls
            // through to the placeholder and refresh steps.
            if (sInfo != null && !sInfo.equalsIgnoreCase(""))
            {
               jaNotices = new JSONArray(sInfo);

               // Each element must carry every key read below; getInt or getString throws on a
               // missing key, sending control to the catch, where notices already added stay but
               // are not sorted.
               for (int i = 0; i < jaNotices.length(); i++)
               {
                  int iNotice = jaNotices.getJSONObject(i).getInt("Id");
                  String sTitle = jaNotices.getJSONObject(i).getString("Title");
                  String sDate = jaNotices.getJSONObject(i).getString("Date");
                  String sNotice = jaNotices.getJSONObject(i).getString("Notice");
                  String sPic1 = jaNotices.getJSONObject(i).getString("Picture1");
                  String sPic2 = jaNotices.getJSONObject(i).getString("Picture2");
                  String sPic3 = jaNotices.getJSONObject(i).getString("Picture3");
                  String sDoc1 = jaNotices.getJSONObject(i).getString("File1");
                  String sDoc2 = jaNotices.getJSONObject(i).getString("File2");
                  String sDoc3 = jaNotices.getJSONObject(i).getString("File3");

                  Notice objTemp = new Notice(iNotice, sTitle, sNotice, sDate, sPic1, sPic2, sPic3, sDoc1, sDoc2, sDoc3);
                  // exists matches on Id only, so rereading the cache after a server refresh adds
                  // only notices whose Id is not yet shown; a notice with a known Id keeps its old
                  // text.
                  if (objAdapter.exists(objTemp) == false)
                  {
                     // The placeholder with Id 0 is the sole item when the list was empty; it is
                     // removed before the first real notice is added so both never show together.
                     if (objAdapter.getItemCount() == 1)
                     {
                        if (alNotices.get(0).iNotice == 0)
                        {
                           objAdapter.remove(0);
                        }
                     }
                     // add inserts at position 0; the final order is set by the sort below.
                     objAdapter.add(objTemp);
                  }
               }
               // compareTo puts larger Ids first and the reverse then gives ascending Ids: Ids 3,
               // 7, 5 sort to 7, 5, 3 and reverse to 3, 5, 7, with the lowest Id on top.
               Collections.sort(alNotices);
               Collections.reverse(alNotices);
               // A full refresh is needed because the sort moved items without per-item
               // notifications.
               objAdapter.notifyDataSetChanged();
               rvNotices.scrollToPosition(0);
            }
            objSnackbar.dismiss();
         }
         catch (Exception err)
         {
            // Any parse error turns the shared Snackbar red with a timed message in place of the
            // indefinite one.
            objSnackbar.setText("An ERROR occurred, please re-try");
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            objSnackbar.setDuration(Snackbar.LENGTH_LONG);
            objSnackbar.show();
         }

         // Runs on success and failure alike, so an empty result always leaves the placeholder,
         // which makes the adapter inflate the empty layout.
         if (objAdapter.getItemCount() == 0)
         {
            objAdapter.add(new Notice());
         }

         // The server refresh starts even after a parse error in the cache, so a bad file can
         // still be replaced.
         if (this.bRefresh)
         {
            new HomeNotices.GetNotices(true).execute();
         }
      } /* onPostExecute */
   }

/* -----------------------------------------------------------------------------------------------------------------
-- Class:GetNotices
-----------------------------------------------------------------------------------------------------------------*/
   private class GetNotices extends AsyncTask<Void, Void, String>
   {
      /**
       * Built when the task is constructed, on the UI thread, and shown only for a foreground
       * fetch, when there is no cached list to display.
       */
      private ProgressBox pbWorking = ProgressBox.setup(cActivity);
      /**
       * True for a background refresh after cached notices are shown, where progress appears in
       * the Snackbar instead of the ProgressBox.
       */
      private boolean bRefresh;

/* -----------------------------------------------------------------------------------------------------------------
-- Constructor
-----------------------------------------------------------------------------------------------------------------*/
      public GetNotices(boolean bRefreshFlag)
      {
         this.bRefresh = bRefreshFlag;
         objSnackbar.setText("Refreshing ...");
         objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
         objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
         TextView tvTemp = objSnackbar.getView().findViewById(R.id.snackbar_text);
         tvTemp.setTextColor(Color.parseColor("#ffffff"));
      } /* Constructor */

/* -----------------------------------------------------------------------------------------------------------------
-- onPreExecute
-----------------------------------------------------------------------------------------------------------------*/
      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();

         // A refresh keeps the list usable under the Snackbar; a first fetch has nothing to show,
         // so it blocks with the ProgressBox.
         if (this.bRefresh)
         {
            objSnackbar.show();
         }
         else
         {
            this.pbWorking.show();
         }
      } /* onPreExecute */

/* -----------------------------------------------------------------------------------------------------------------
-- doInBackground
-----------------------------------------------------------------------------------------------------------------*/
      @Override
      protected String doInBackground(Void... params)
      {
         ContentValues cvNameValuePairs = new ContentValues();
         // The server is asked for the notices of the current App.sAccountId, sent as a form
         // field.
         cvNameValuePairs.put("AccountId", App.sAccountId);

         // The raw response body goes to onPostExecute, where anything that is not a valid JSON
         // object ends in the catch.
         return API.POST("notices.php", cvNameValuePairs);
      } /* doInBackground */

/* -----------------------------------------------------------------------------------------------------------------
-- onPostExecute
-----------------------------------------------------------------------------------------------------------------*/
      @Override
      protected void onPostExecute(String sInfo)
      {
         JSONObject joInfo;

         try
         {
            // The reply must be a JSON object with a Status field; "OK" in any letter case means
            // its Notices array is read.
            joInfo = new JSONObject(sInfo);
            if (joInfo.getString("Status").equalsIgnoreCase("OK"))
            {
               // Only the Notices array is cached, which is the shape ListNotices parses; if the
               // write fails nothing is listed and no error is shown.
               if (Common.writeFile(cActivity, "notices.json", joInfo.getJSONArray("Notices").toString()))
               {
                  // Lists the new cache without chaining another fetch, which would loop; its
                  // onPostExecute also dismisses the Snackbar.
                  new HomeNotices.ListNotices(false).execute();
               }
            }
            else
            {
               // A non-OK Status leaves the cache and the shown list as they were.
               objSnackbar.setText("An ERROR occurred, please re-try");
               objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
               objSnackbar.setDuration(Snackbar.LENGTH_LONG);
               objSnackbar.show();
            }
         }
         catch (Exception err)
         {
            objSnackbar.setText("An ERROR occurred, please re-try");
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            objSnackbar.setDuration(Snackbar.LENGTH_LONG);
            objSnackbar.show();
         }

         // Only a foreground fetch showed the ProgressBox, so only it is dismissed here; for a
         // refresh the Snackbar is closed by ListNotices or left showing the error.
         if (!this.bRefresh && this.pbWorking != null && this.pbWorking.isShowing())
         {
            this.pbWorking.dismiss();
         }
      } /* onPostExecute */
   }

/* =================================================================================================================
-- class Notices
================================================================================================================= */
   public class Notice implements Serializable, Comparable
   {
      /**
       * Server Id of the notice; 0 marks the placeholder that stands for an empty list and is
       * never bound with content.
       */
      protected int iNotice;
      /**
       * Body text, rendered as HTML by the adapter.
       */
      protected String sNotice;
      protected String sTitle;
      protected String sDate;
      /**
       * Picture URLs; an empty string means no picture, and the adapter picks its one-, two- or
       * three-picture row from which are non-empty.
       */
      protected String sPicture1;
      protected String sPicture2;
      protected String sPicture3;
      /**
       * File URLs; an empty string means no file, otherwise the adapter shows a file row named
       * after the URL's last path segment.
       */
      protected String sFile1;
      protected String sFile2;
      protected String sFile3;

/* -----------------------------------------------------------------------------------------------------------------
-- Constructor
-----------------------------------------------------------------------------------------------------------------*/
      public Notice()
      {
         // Builds the placeholder: Id 0 and every string empty, so none of the adapter's
         // equalsIgnoreCase tests meets a null.
         this.iNotice = 0;
         this.sNotice = "";
         this.sDate = "";
         this.sTitle = "";
         this.sPicture1 = "";
         this.sPicture2 = "";
         this.sPicture3 = "";
         this.sFile1 = "";
         this.sFile2 = "";
         this.sFile3 = "";
      } /* Constructor */

/* -----------------------------------------------------------------------------------------------------------------
-- Constructor
-----------------------------------------------------------------------------------------------------------------*/
      public Notice(int iNoticeInt, String sTitleStr, String sNoticeStr, String sDateStr, String sPictureStr1, String sPictureStr2, String sPictureStr3, String sFileStr1, String sFileStr2, String sFileStr3)
      {
         this.iNotice = iNoticeInt;
         this.sTitle = sTitleStr;
         this.sNotice = sNoticeStr;
         this.sDate = sDateStr;
         this.sPicture1 = sPictureStr1;
         this.sPicture2 = sPictureStr2;
         this.sPicture3 = sPictureStr3;
         this.sFile1 = sFileStr1;
         this.sFile2 = sFileStr2;
         this.sFile3 = sFileStr3;
      } /* Constructor */

/* -----------------------------------------------------------------------------------------------------------------
-- getTitle
-----------------------------------------------------------------------------------------------------------------*/
      public String getTitle()
      {
         return this.sTitle;
      } /* getTitle */

/* -----------------------------------------------------------------------------------------------------------------
-- compareTo
-----------------------------------------------------------------------------------------------------------------*/
      @Override
      public int compareTo(Object oOther)
      {
         // Anything but a Notice throws ClassCastException; ordering is by Id only, larger Id
         // first, so Collections.sort gives descending Ids.
         HomeNotices.Notice objTemp = (HomeNotices.Notice) oOther;
         if (this.iNotice > objTemp.iNotice)
         { return -1; }
         else if (this.iNotice == objTemp.iNotice)
         { return 0; }
         else
         { return 1; }
      } /* compareTo */

   } /* class Notice */

/* =================================================================================================================
-- class NoticesAdapter
================================================================================================================= */
   public class NoticesAdapter extends RecyclerView.Adapter<NoticesAdapter.ViewHolder>
   {
      /**
       * The same list object as alNotices, so changes made through either are seen by both;
       * onCreateViewHolder reads alNotices directly.
       */
      private List<HomeNotices.Notice> lNotices;
      private Context cContext;

      /**
       * Looks up the row's views once so each binding does not search the view tree again.
       */
      public class ViewHolder extends RecyclerView.ViewHolder
      {
         public TextView tvTitle;
         public TextView tvNotice;
         public TextView tvDate;
         public LinearLayout llOnePicture;
         public LinearLayout llTwoPicture;
         public LinearLayout llThreePicture;
         public ImageView ivOnePicture;
         public ImageView ivTwoPicture1;
         public ImageView ivTwoPicture2;
         public ImageView ivThreePicture1;
         public ImageView ivThreePicture2;
         public ImageView ivThreePicture3;
         public LinearLayout llFiles;
         public LinearLayout llFile1;
         public LinearLayout llFile2;
         public LinearLayout llFile3;
         public ImageView ivFile1;
         public ImageView ivFile2;
         public ImageView ivFile3;
         public TextView tvFile1;
         public TextView tvFile2;
         public TextView tvFile3;

         public ViewHolder(View view)
         {
            super(view);
            this.tvTitle = view.findViewById(R.id.tvTitle);
            this.tvDate = view.findViewById(R.id.tvDate);
            this.tvNotice = view.findViewById(R.id.tvNotice);
            this.llOnePicture = view.findViewById(R.id.llOnePicture);
            this.llTwoPicture = view.findViewById(R.id.llTwoPicture);
            this.llThreePicture = view.findViewById(R.id.llThreePicture);
            this.ivOnePicture = view.findViewById(R.id.ivOnePicture);
            this.ivTwoPicture1 = view.findViewById(R.id.ivTwoPicture1);
            this.ivTwoPicture2 = view.findViewById(R.id.ivTwoPicture2);
            this.ivThreePicture1 = view.findViewById(R.id.ivThreePicture1);
            this.ivThreePicture2 = view.findViewById(R.id.ivThreePicture2);
            this.ivThreePicture3 = view.findViewById(R.id.ivThreePicture3);
            this.llFiles = view.findViewById(R.id.llFiles);
            this.llFile1 = view.findViewById(R.id.llFile1);
            this.llFile2 = view.findViewById(R.id.llFile2);
            this.llFile3 = view.findViewById(R.id.llFile3);
            this.ivFile1 = view.findViewById(R.id.ivFile1);
            this.ivFile2 = view.findViewById(R.id.ivFile2);
            this.ivFile3 = view.findViewById(R.id.ivFile3);
            this.tvFile1 = view.findViewById(R.id.tvFile1);
            this.tvFile2 = view.findViewById(R.id.tvFile2);
            this.tvFile3 = view.findViewById(R.id.tvFile3);
         } /* ViewHolder */
      }

/* -----------------------------------------------------------------------------------------------------------------
-- Constructor
-----------------------------------------------------------------------------------------------------------------*/
      public NoticesAdapter(Context cContext, List<HomeNotices.Notice> lValues)
      {
         this.lNotices = lValues;
         this.cContext = cContext;
      } /* Constructor */

/* -----------------------------------------------------------------------------------------------------------------
-- onCreateViewHolder
-----------------------------------------------------------------------------------------------------------------*/
      @Override
      public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
      {
         // Because getItemViewType returns the position, each position gets its own holder, so the
         // layout choice here is made per row.
         LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
         View v = inflater.inflate(R.layout.home_notices_item, viewGroup, false);
         // When the list holds only the placeholder, the empty layout replaces the item layout
         // inflated above.
         if (alNotices.size() == 1 && alNotices.get(0).iNotice == 0)
         {
            v = inflater.inflate(R.layout.home_notices_empty, viewGroup, false);
         }
         return new ViewHolder(v);
      } /* onCreateViewHolder */

/* -----------------------------------------------------------------------------------------------------------------
-- onBindViewHolder
-----------------------------------------------------------------------------------------------------------------*/
      @Override
      public void onBindViewHolder(ViewHolder holder, int position)
      {
         final HomeNotices.Notice objNotice = lNotices.get(position);

         // The placeholder with Id 0 is left unbound, keeping whatever the empty layout shows.
         if (objNotice.iNotice != 0 && objNotice != null && holder != null)
         {
            holder.tvTitle.setText(objNotice.sTitle);
            holder.tvNotice.setText(Html.fromHtml(objNotice.sNotice));
            holder.tvDate.setText(objNotice.sDate);

            // Hide the pictures and files
            holder.llOnePicture.setVisibility(View.GONE);
            // Everything starts hidden and is switched on below only for the parts this notice
            // has, so a holder bound again never keeps another notice's pictures or files.
            holder.llTwoPicture.setVisibility(View.GONE);
            holder.llThreePicture.setVisibility(View.GONE);
            holder.llFiles.setVisibility(View.GONE);
            holder.llFile1.setVisibility(View.GONE);
            holder.llFile2.setVisibility(View.GONE);
            holder.llFile3.setVisibility(View.GONE);

            // The picture block runs when any picture URL is set, but the row is chosen from the
            // leading pictures: all three set gives the three-picture row, Picture1 and Picture2
            // the two-picture row, Picture1 alone the single one; Picture2 or Picture3 without
            // Picture1 shows no picture row.
            if (!objNotice.sPicture1.equalsIgnoreCase("") || !objNotice.sPicture2.equalsIgnoreCase("") || !objNotice.sPicture3.equalsIgnoreCase(""))
            {
               if (!objNotice.sPicture1.equalsIgnoreCase("") && !objNotice.sPicture2.equalsIgnoreCase("") && !objNotice.sPicture3.equalsIgnoreCase(""))
               {
                  // It's 3 Pictures, OMG
                  holder.llThreePicture.setVisibility(View.VISIBLE);
                  // The URL is stored as content description so showPicture can tell which picture
                  // was tapped.
                  holder.ivThreePicture1.setContentDescription(objNotice.sPicture1);
                  holder.ivThreePicture2.setContentDescription(objNotice.sPicture2);
                  holder.ivThreePicture3.setContentDescription(objNotice.sPicture3);
                  // The URL itself is the cache signature; a thumbnail at 20 percent of the target
                  // size shows first and cross-fades to the full image, with the placeholder
                  // drawable shown while loading.
                  GlideApp.with(getActivity()).load(objNotice.sPicture1).signature(new ObjectKey(objNotice.sPicture1)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivThreePicture1);
                  GlideApp.with(getActivity()).load(objNotice.sPicture2).signature(new ObjectKey(objNotice.sPicture2)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivThreePicture2);
                  GlideApp.with(getActivity()).load(objNotice.sPicture3).signature(new ObjectKey(objNotice.sPicture3)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivThreePicture3);
               }
               else if (!objNotice.sPicture1.equalsIgnoreCase("") && !objNotice.sPicture2.equalsIgnoreCase(""))
               {
                  // It's 2 pictures
                  holder.llTwoPicture.setVisibility(View.VISIBLE);
                  holder.ivTwoPicture1.setContentDescription(objNotice.sPicture1);
                  holder.ivTwoPicture2.setContentDescription(objNotice.sPicture2);
                  // Same loading as the three-picture row but with 30 percent thumbnails; the
                  // single picture below uses 40 percent.
                  GlideApp.with(getActivity()).load(objNotice.sPicture1).signature(new ObjectKey(objNotice.sPicture1)).thumbnail(0.3f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivTwoPicture1);
                  GlideApp.with(getActivity()).load(objNotice.sPicture2).signature(new ObjectKey(objNotice.sPicture2)).thumbnail(0.3f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivTwoPicture2);
               }
               else if (!objNotice.sPicture1.equalsIgnoreCase(""))
               {
                  // It's only 1 picture
                  holder.llOnePicture.setVisibility(View.VISIBLE);
                  holder.ivOnePicture.setContentDescription(objNotice.sPicture1);
                  GlideApp.with(getActivity()).load(objNotice.sPicture1).signature(new ObjectKey(objNotice.sPicture1)).thumbnail(0.4f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivOnePicture);
               }
               // Listeners go on all six image views, including hidden ones, which cannot be
               // tapped while GONE.
               holder.ivOnePicture.setOnClickListener(showPicture);
               holder.ivTwoPicture1.setOnClickListener(showPicture);
               holder.ivTwoPicture2.setOnClickListener(showPicture);
               holder.ivThreePicture1.setOnClickListener(showPicture);
               holder.ivThreePicture2.setOnClickListener(showPicture);
               holder.ivThreePicture3.setOnClickListener(showPicture);
            }

            // The file area shows if any file is set, then each of the three rows is filled on its
            // own, so File2 alone shows just its row.
            if (!objNotice.sFile1.equalsIgnoreCase("") || !objNotice.sFile2.equalsIgnoreCase("") || !objNotice.sFile3.equalsIgnoreCase(""))
            {
               holder.llFiles.setVisibility(View.VISIBLE);
               String sFileIcon;
               String sFileType;
               String sFileName;

               // The descriptions carry the URLs that downloadFile enqueues; empty ones belong to
               // hidden rows.
               holder.ivFile1.setContentDescription(objNotice.sFile1);
               holder.ivFile2.setContentDescription(objNotice.sFile2);
               holder.ivFile3.setContentDescription(objNotice.sFile3);
               holder.tvFile1.setContentDescription(objNotice.sFile1);
               holder.tvFile2.setContentDescription(objNotice.sFile2);
               holder.tvFile3.setContentDescription(objNotice.sFile3);

               if (!objNotice.sFile1.equalsIgnoreCase(""))
               {
                  holder.llFile1.setVisibility(View.VISIBLE);
                  sFileIcon = objNotice.sFile1;
                  // The name is the last path segment with its final extension removed, and the
                  // type is everything after the last dot: for uploads/term.plan.pdf the name is
                  // term.plan and the type is pdf. A URL with no dot gives the whole URL as its
                  // type, which matches none of the icons.
                  sFileName = sFileIcon.substring(sFileIcon.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                  sFileType = sFileIcon.substring(sFileIcon.lastIndexOf(".") + 1);
                  holder.tvFile1.setText(sFileName);
                  // Matching ignores case; an unlisted type sets no icon, leaving whatever image
                  // the view already had.
                  if (sFileType.equalsIgnoreCase("pdf"))
                  {
                     holder.ivFile1.setImageResource(R.mipmap.pdf);
                  }
                  else if (sFileType.equalsIgnoreCase("doc") || sFileType.equalsIgnoreCase("docx"))
                  {
                     holder.ivFile1.setImageResource(R.mipmap.doc);
                  }
                  else if (sFileType.equalsIgnoreCase("xls") || sFileType.equalsIgnoreCase("xlsx"))
                  {
                     holder.ivFile1.setImageResource(R.mipmap.xls);
                  }
                  else if (sFileType.equalsIgnoreCase("zip") || sFileType.equalsIgnoreCase("rar"))
                  {
                     holder.ivFile1.setImageResource(R.mipmap.zip);
                  }
                  else if (sFileType.equalsIgnoreCase("ppt") || sFileType.equalsIgnoreCase("pptx"))
                  {
                     holder.ivFile1.setImageResource(R.mipmap.pdf);
                  }
                  else if (sFileType.equalsIgnoreCase("flv") || sFileType.equalsIgnoreCase("swf") || sFileType.equalsIgnoreCase("mpg") || sFileType.equalsIgnoreCase("mp4") || sFileType.equalsIgnoreCase("wmv") || sFileType.equalsIgnoreCase("3gp"))
                  {
                     holder.ivFile1.setImageResource(R.mipmap.video);
                  }
                  else if (sFileType.equalsIgnoreCase("wav") || sFileType.equalsIgnoreCase("mp3"))
                  {
                     holder.ivFile1.setImageResource(R.mipmap.audio);
                  }
                  // Both the icon and the name start the download.
                  holder.ivFile1.setOnClickListener(downloadFile);
                  holder.tvFile1.setOnClickListener(downloadFile);
               }

               // Same steps as File1, applied to the second row.
               if (!objNotice.sFile2.equalsIgnoreCase(""))
               {
                  holder.llFile2.setVisibility(View.VISIBLE);
                  sFileIcon = objNotice.sFile2;
                  sFileName = sFileIcon.substring(sFileIcon.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                  sFileType = sFileIcon.substring(sFileIcon.lastIndexOf(".") + 1);
                  holder.tvFile2.setText(sFileName);
                  if (sFileType.equalsIgnoreCase("pdf"))
                  {
                     holder.ivFile2.setImageResource(R.mipmap.pdf);
                  }
                  else if (sFileType.equalsIgnoreCase("doc") || sFileType.equalsIgnoreCase("docx"))
                  {
                     holder.ivFile2.setImageResource(R.mipmap.doc);
                  }
                  else if (sFileType.equalsIgnoreCase("xls") || sFileType.equalsIgnoreCase("xlsx"))
                  {
                     holder.ivFile2.setImageResource(R.mipmap.xls);
                  }
                  else if (sFileType.equalsIgnoreCase("zip") || sFileType.equalsIgnoreCase("rar"))
                  {
                     holder.ivFile2.setImageResource(R.mipmap.zip);
                  }
                  else if (sFileType.equalsIgnoreCase("ppt") || sFileType.equalsIgnoreCase("pptx"))
                  {
                     holder.ivFile2.setImageResource(R.mipmap.pdf);
                  }
                  else if (sFileType.equalsIgnoreCase("flv") || sFileType.equalsIgnoreCase("swf") || sFileType.equalsIgnoreCase("mpg") || sFileType.equalsIgnoreCase("mp4") || sFileType.equalsIgnoreCase("wmv") || sFileType.equalsIgnoreCase("3gp"))
                  {
                     holder.ivFile2.setImageResource(R.mipmap.video);
                  }
                  else if (sFileType.equalsIgnoreCase("wav") || sFileType.equalsIgnoreCase("mp3"))
                  {
                     holder.ivFile2.setImageResource(R.mipmap.audio);
                  }
                  holder.ivFile2.setOnClickListener(downloadFile);
                  holder.tvFile2.setOnClickListener(downloadFile);
               }

               // Same steps as File1, applied to the third row.
               if (!objNotice.sFile3.equalsIgnoreCase(""))
               {
                  holder.llFile3.setVisibility(View.VISIBLE);
                  sFileIcon = objNotice.sFile3;
                  sFileName = sFileIcon.substring(sFileIcon.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                  sFileType = sFileIcon.substring(sFileIcon.lastIndexOf(".") + 1);
                  holder.tvFile3.setText(sFileName);
                  if (sFileType.equalsIgnoreCase("pdf"))
                  {
                     holder.ivFile3.setImageResource(R.mipmap.pdf);
                  }
                  else if (sFileType.equalsIgnoreCase("doc") || sFileType.equalsIgnoreCase("docx"))
                  {
                     holder.ivFile3.setImageResource(R.mipmap.doc);
                  }
                  else if (sFileType.equalsIgnoreCase("xls") || sFileType.equalsIgnoreCase("xlsx"))
                  {
                     holder.ivFile3.setImageResource(R.mipmap.xls);
                  }
                  else if (sFileType.equalsIgnoreCase("zip") || sFileType.equalsIgnoreCase("rar"))
                  {
                     holder.ivFile3.setImageResource(R.mipmap.zip);
                  }
                  else if (sFileType.equalsIgnoreCase("ppt") || sFileType.equalsIgnoreCase("pptx"))
                  {
                     holder.ivFile3.setImageResource(R.mipmap.pdf);
                  }
                  else if (sFileType.equalsIgnoreCase("flv") || sFileType.equalsIgnoreCase("swf") || sFileType.equalsIgnoreCase("mpg") || sFileType.equalsIgnoreCase("mp4") || sFileType.equalsIgnoreCase("wmv") || sFileType.equalsIgnoreCase("3gp"))
                  {
                     holder.ivFile3.setImageResource(R.mipmap.video);
                  }
                  else if (sFileType.equalsIgnoreCase("wav") || sFileType.equalsIgnoreCase("mp3"))
                  {
                     holder.ivFile3.setImageResource(R.mipmap.audio);
                  }
                  holder.ivFile3.setOnClickListener(downloadFile);
                  holder.tvFile3.setOnClickListener(downloadFile);
               }
            }
         }
      } /* onBindViewHolder */

/* -----------------------------------------------------------------------------------------------------------------
-- getItemCount
-----------------------------------------------------------------------------------------------------------------*/
      @Override
      public int getItemCount()
      {
         // Counts the placeholder too, so an empty list reports one item.
         return this.lNotices.size();
      } /* getItemCount */

/* -----------------------------------------------------------------------------------------------------------------
-- add
-----------------------------------------------------------------------------------------------------------------*/
      public void add(HomeNotices.Notice objNotice)
      {
         // Inserts at the top; callers wanting another order re-sort the list afterwards.
         this.lNotices.add(0, objNotice);
         notifyItemInserted(0);
      } /* add */

/* -----------------------------------------------------------------------------------------------------------------
-- add
-----------------------------------------------------------------------------------------------------------------*/
      public void add(int iPosition, HomeNotices.Notice objNotice)
      {
         // iPosition must be from 0 to the current size, or List.add throws
         // IndexOutOfBoundsException.
         this.lNotices.add(iPosition, objNotice);
         notifyItemInserted(iPosition);
      } /* add */

/* -----------------------------------------------------------------------------------------------------------------
-- remove
-----------------------------------------------------------------------------------------------------------------*/
      public void remove(HomeNotices.Notice objNotice)
      {
         // Notice keeps Object.equals, so only the same instance matches; an absent one gives
         // index -1 and the remove call throws.
         int iPosition = this.lNotices.indexOf(objNotice);
         this.lNotices.remove(iPosition);
         notifyItemRemoved(iPosition);
      } /* remove */

/* -----------------------------------------------------------------------------------------------------------------
-- remove
-----------------------------------------------------------------------------------------------------------------*/
      public void remove(int iPos)
      {
         // iPos must be a valid index; the removal is reported so the list can animate it.
         this.lNotices.remove(iPos);
         notifyItemRemoved(iPos);
      } /* remove */

/* -----------------------------------------------------------------------------------------------------------------
-- exists
-----------------------------------------------------------------------------------------------------------------*/
      public boolean exists(HomeNotices.Notice objNotice)
      {
         // Linear search by Id, one pass over the list per call; the placeholder's Id 0 would
         // match any other Notice with Id 0.
         boolean blFound = false;
         for (int i = 0; i < this.lNotices.size(); i++)
         {
            if (this.lNotices.get(i).iNotice == objNotice.iNotice)
            {
               blFound = true;
               break;
            }
         }
         return blFound;
      } /* exists */

/* -----------------------------------------------------------------------------------------------------------------
-- getItemId
-----------------------------------------------------------------------------------------------------------------*/
      @Override
      public long getItemId(int iPosition)
      {
         // Ids follow positions, so they change when the list is sorted or an item is inserted at
         // the top.
         return iPosition;
      } /* getItemId */

/* -----------------------------------------------------------------------------------------------------------------
-- getItemViewType
-----------------------------------------------------------------------------------------------------------------*/
      @Override
      public int getItemViewType(int iPosition)
      {
         // Every position is its own view type, so a holder built for one position is never reused
         // at another, and onCreateViewHolder runs for each new position.
         return iPosition;
      } /* getItemViewType */

/* -----------------------------------------------------------------------------------------------------------------
-- View.OnClickListener - showPicture - Show the picture
-----------------------------------------------------------------------------------------------------------------*/
      View.OnClickListener showPicture = new View.OnClickListener()
      {
         @Override
         public void onClick(View vPassed)
         {
            // Opens Picture with the tapped view's URL, which the binding step stored in its
            // content description.
            Intent iPictureViewer = new Intent(getActivity(), Picture.class);
            iPictureViewer.putExtra("Picture", vPassed.getContentDescription().toString());
            startActivity(iPictureViewer);
         } /* onClick */
      };

/* -----------------------------------------------------------------------------------------------------------------
-- View.OnClickListener - downloadFile - Download a file
-----------------------------------------------------------------------------------------------------------------*/
      View.OnClickListener downloadFile = new View.OnClickListener()
      {
         @Override
         public void onClick(View vPassed)
         {
            // Stops without a message when Common.checkWritePermission returns false.
            if (!Common.checkWritePermission(cActivity, getActivity()))
            {
               return;
            }
            Toast.makeText(cActivity, "Starting download ...", Toast.LENGTH_LONG).show();
            String sURL = "";
            // Both the file icon and the name label hold the URL; any other kind of view would
            // leave sURL empty.
            if (vPassed instanceof ImageView)
            {
               sURL = ((ImageView) vPassed).getContentDescription().toString();
            }
            else if (vPassed instanceof TextView)
            {
               sURL = ((TextView) vPassed).getContentDescription().toString();
            }
            // Common.downloadFile builds the request for the URL, and the id returned by enqueue
            // is recorded through Common.addToDownloads.
            long lDownloadReference = dManager.enqueue(Common.downloadFile(cContext, sURL));
            Common.addToDownloads(cContext, lDownloadReference);
         } /* onClick */
      };

   } /* class NoticesAdapter */

} /* class HomeNotices */
