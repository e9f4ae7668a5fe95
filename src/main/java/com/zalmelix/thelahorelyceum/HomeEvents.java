/*
 * Shows a list of events in two tabs, upcoming and past, reading from a cached JSON file and
 * refreshing it from a remote endpoint. A load starts from onCreateView or from
 * setUserVisibleHint: if the cache file exists, ListEvents parses it and, when the file is older
 * than App.CACHE_TIME, chains a background GetEvents(true). With no cache, GetEvents(false) posts
 * to the API behind a progress box, writes an OK response to the cache, then runs
 * ListEvents(false) to parse it. Parsing fills alUpcomingEvents and alPastEvents, and sType
 * decides which one setUpcomingEvents or setPastEvents copies into alEvents. The adapter holds
 * alEvents itself, so every change it makes is a change to that field. bFragmentLoaded stops a
 * second load while the tab stays visible, and onPause clears it.
 */
package com.zalmelix.thelahorelyceum;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeEvents extends Fragment {

    /**
     * True once a load has started for the current visible period. The constructor sets it when
     * App.sBlog is not "Y" because onCreateView then loads at once; when sBlog is "Y" it starts
     * false, so the first visible setUserVisibleHint call does the load.
     */
    private boolean bFragmentLoaded = false;
    protected Context cActivity;
    protected View vRoot;
    protected RecyclerView rvEvents;
    /**
     * Backing list handed to EventsAdapter, which keeps this same reference, so add and remove on
     * the adapter change this list.
     */
    protected ArrayList<Event> alEvents;
    protected ArrayList<Event> alUpcomingEvents;
    protected ArrayList<Event> alPastEvents;
    protected EventsAdapter objAdapter;
    protected Snackbar objSnackbar;
    /**
     * Either "Upcoming" or "Past". ListEvents reads it to pick which list to show, and the row
     * binding and the detail popup read it to pick date backgrounds and colours.
     */
    protected String sType = "Upcoming";

    public HomeEvents() {
        if (!App.sBlog.equalsIgnoreCase("Y")) {
            bFragmentLoaded = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        vRoot = inflater.inflate(R.layout.home_events, container, false);

        rvEvents = vRoot.findViewById(R.id.rvEvents);

        // One snackbar is reused by both tasks. Each task constructor restyles it before use, so
        // its text, colour and duration always come from whichever task ran last.
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        cActivity = getContext();

        alEvents = new ArrayList<>();
        alUpcomingEvents = new ArrayList<>();
        alPastEvents = new ArrayList<>();

        objAdapter = new EventsAdapter(alEvents);

        rvEvents.setHasFixedSize(false);
        rvEvents.setAdapter(objAdapter);

        LinearLayoutManager llmTimeline = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // With a reversed layout, adapter index 0 is drawn at the bottom. Because add() inserts at
        // index 0, source items [A, B, C] become the list [C, B, A], which is drawn top to bottom
        // as A, B, C. The on-screen order therefore matches the JSON order.
        llmTimeline.setReverseLayout(true);
        llmTimeline.setStackFromEnd(true);

        rvEvents.setLayoutManager(llmTimeline);

        // Freshness check: a positive modified time means a cached file exists. Refresh is due
        // once the current time passes modified time plus CACHE_TIME, measured in milliseconds.
        // For example, a file written at 1,000,000 ms with CACHE_TIME 600,000 gets refreshed after
        // 1,600,000 ms.
        if (!App.sBlog.equalsIgnoreCase("Y")) {
            long lModified = Common.getModifiedTime(cActivity, "events.json");

            if (lModified > 0) {
                boolean bRefresh = (System.currentTimeMillis() > (lModified + App.CACHE_TIME));

                new ListEvents(bRefresh).execute();
            } else {
                new GetEvents(false).execute();
            }
        }

        final TextView tvUpcoming = vRoot.findViewById(R.id.tvUpcoming);
        final TextView tvPast = vRoot.findViewById(R.id.tvPast);

        // The content description "selected" marks the active tab, so tapping the tab that is
        // already active does nothing. Otherwise the click swaps the two tabs' markers and colours
        // and rebuilds the list.
        tvUpcoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tvUpcoming = vRoot.findViewById(R.id.tvUpcoming);
                TextView tvPast = vRoot.findViewById(R.id.tvPast);

                if (!tvUpcoming.getContentDescription().toString().equalsIgnoreCase("selected")) {
                    sType = "Upcoming";

                    tvPast.setContentDescription("");
                    tvPast.setBackgroundColor(Color.parseColor("#97a0a7"));

                    tvUpcoming.setContentDescription("selected");
                    tvUpcoming.setBackgroundColor(Color.parseColor("#18ae84"));

                    setUpcomingEvents();
                }
            }
        });

        tvPast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tvUpcoming = vRoot.findViewById(R.id.tvUpcoming);
                TextView tvPast = vRoot.findViewById(R.id.tvPast);

                if (!tvPast.getContentDescription().toString().equalsIgnoreCase("selected")) {
                    sType = "Past";

                    tvUpcoming.setContentDescription("");
                    tvUpcoming.setBackgroundColor(Color.parseColor("#97a0a7"));

                    tvPast.setContentDescription("selected");
                    tvPast.setBackgroundColor(Color.parseColor("#18ae84"));

                    setPastEvents();
                }
            }
        });

        // A pager that made this tab visible before its view was there gets its load now
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }

        return vRoot;
    }

    /**
     * Runs the deferred load the first time the tab becomes visible with a view present. Calls
     * before onCreateView find vRoot null and do nothing, which is why onCreateView calls this
     * again. The branch matches the one in onCreateView: read the cache and maybe refresh, or
     * fetch when no cache exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && vRoot != null) {
            if (!bFragmentLoaded) {
                bFragmentLoaded = true;

                long lModified = Common.getModifiedTime(cActivity, "events.json");

                if (lModified > 0) {
                    boolean bRefresh = (System.currentTimeMillis() > (lModified + App.CACHE_TIME));

                    new ListEvents(bRefresh).execute();
                } else {
                    new GetEvents(false).execute();
                }
            }
        }
    }

    /**
     * Dismissing here keeps an indefinite "Refreshing" snackbar from staying on screen after the
     * fragment leaves. Clearing the flag lets the next visible setUserVisibleHint call start a new
     * load.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (objSnackbar != null) {
            objSnackbar.dismiss();
        }

        bFragmentLoaded = false;
    }

    /**
     * Rebuilds the adapter from alUpcomingEvents. Both tabs are disabled for one second so rapid
     * tab taps cannot interleave rebuilds. An entry whose iEvent matches one already added is
     * skipped, so the first occurrence wins. An empty result gets a single blank Event (iEvent 0),
     * which the adapter draws as the "no events" row.
     */
    public void setUpcomingEvents() {
        vRoot.findViewById(R.id.tvUpcoming).setEnabled(false);
        vRoot.findViewById(R.id.tvPast).setEnabled(false);

        // The count is taken once because each remove(0) shrinks the list. Checking getItemCount()
        // inside the loop would stop halfway.
        int iEvents = objAdapter.getItemCount();

        for (int i = 0; i < iEvents; i++) {
            objAdapter.remove(0);
        }

        for (int i = 0; i < alUpcomingEvents.size(); i++) {
            if (!objAdapter.exists(alUpcomingEvents.get(i))) {
                objAdapter.add(alUpcomingEvents.get(i));
            }
        }

        if (objAdapter.getItemCount() == 0) {
            objAdapter.add(new Event());
        }

        // The last index is drawn at the top of the reversed layout, so this scrolls to the first
        // event in source order.
        rvEvents.scrollToPosition(objAdapter.getItemCount() - 1);

        // A Handler created on the main thread runs the re-enable there after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                vRoot.findViewById(R.id.tvUpcoming).setEnabled(true);
                vRoot.findViewById(R.id.tvPast).setEnabled(true);
            }
        }, 1000);
    }

    /**
     * Same rebuild as setUpcomingEvents, using alPastEvents, including the one-second tab lock and
     * the blank placeholder when the list is empty.
     */
    public void setPastEvents() {
        vRoot.findViewById(R.id.tvUpcoming).setEnabled(false);
        vRoot.findViewById(R.id.tvPast).setEnabled(false);

        int iEvents = objAdapter.getItemCount();

        for (int i = 0; i < iEvents; i++) {
            objAdapter.remove(0);
        }

        for (int i = 0; i < alPastEvents.size(); i++) {
            if (!objAdapter.exists(alPastEvents.get(i))) {
                objAdapter.add(alPastEvents.get(i));
            }
        }

        if (objAdapter.getItemCount() == 0) {
            objAdapter.add(new Event());
        }

        rvEvents.scrollToPosition(objAdapter.getItemCount() - 1);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                vRoot.findViewById(R.id.tvUpcoming).setEnabled(true);
                vRoot.findViewById(R.id.tvPast).setEnabled(true);
            }
        }, 1000);
    }

    /**
     * Fills a full-screen, focusable popup with every field of the event. The time row is shown
     * only when a start time exists, the location row only when a location exists, and the date
     * range row only when the start and end dates differ. These rows are only ever switched to
     * VISIBLE here, so otherwise they keep the visibility the layout gives them.
     */
    public void showEventDetails(View v, Event e) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vPopup = inflater.inflate(R.layout.home_events_detail, null, false);

        TextView tvTitle = vPopup.findViewById(R.id.tvTitle);
        TextView tvCategory = vPopup.findViewById(R.id.tvCategory);
        TextView tvDate = vPopup.findViewById(R.id.tvDate);
        TextView tvTime = vPopup.findViewById(R.id.tvTime);
        TextView tvLocation = vPopup.findViewById(R.id.tvLocation);
        TextView tvSchool = vPopup.findViewById(R.id.tvSchool);
        TextView tvClass = vPopup.findViewById(R.id.tvClass);
        TextView tvDates = vPopup.findViewById(R.id.tvDates);
        TextView tvDetails = vPopup.findViewById(R.id.tvDetails);
        LinearLayout llTime = vPopup.findViewById(R.id.llTime);
        LinearLayout llLocation = vPopup.findViewById(R.id.llLocation);
        LinearLayout llDates = vPopup.findViewById(R.id.llDates);

        tvTitle.setText(e.sTitle);
        tvCategory.setText(e.sCategory);
        tvDate.setText(e.sDay);
        tvTime.setText(e.sStartTime + " - " + e.sEndTime);
        tvLocation.setText(e.sLocation);
        tvSchool.setText(e.sSchool);
        tvClass.setText(e.sClass);
        tvDates.setText(e.sStartDate + "  /  " + e.sEndDate);
        tvDetails.setText(e.sDetails);

        if (!e.sStartTime.equalsIgnoreCase("")) {
            llTime.setVisibility(View.VISIBLE);
        }

        if (!e.sLocation.equalsIgnoreCase("")) {
            llLocation.setVisibility(View.VISIBLE);
        }

        if (!e.sStartDate.equalsIgnoreCase(e.sEndDate)) {
            llDates.setVisibility(View.VISIBLE);
        }

        // The date badge uses the same upcoming or past drawable as the list rows, chosen from the
        // current tab.
        if (sType.equalsIgnoreCase("Upcoming")) {
            tvDate.setBackground(getResources().getDrawable(R.drawable.events_item_date));
        } else {
            tvDate.setBackground(getResources().getDrawable(R.drawable.events_past_date));
        }

        final PopupWindow objPopup = new PopupWindow(vPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        objPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        objPopup.setFocusable(true);
        objPopup.setTouchable(true);
        objPopup.setOutsideTouchable(true);
        objPopup.setAnimationStyle(R.style.SlideAnimation);
        objPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);

        // The content view must be focusable in touch mode to receive the back key, which then
        // closes only the popup.
        objPopup.getContentView().setFocusableInTouchMode(true);
        objPopup.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    objPopup.dismiss();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Binds alEvents to three row types. Type 0 is the "no events" placeholder (iEvent 0), type -1
     * is a heading (empty category), and type 1 is a regular event. Insertion at index 0 plus the
     * reversed layout manager gives the display order.
     */
    public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {

        private List<Event> lEvents;

        // Constructor
        public EventsAdapter(List<Event> events) {
            lEvents = events;
        }

        // Usually involves inflating a layout from XML and returning the holder
        @Override
        public EventsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the custom layout
            View view = inflater.inflate(R.layout.home_events_item, parent, false);

            if (viewType == 0) {
                view = inflater.inflate(R.layout.home_events_empty, parent, false);
            } else if (viewType == -1) {
                view = inflater.inflate(R.layout.home_events_heading, parent, false);
            }

            // Return a new holder instance
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EventsAdapter.ViewHolder holder, int position) {
            // Get the data model based on position
            Event event = lEvents.get(position);

            // Set item views based on your views and data model
            if (event != null) {
                // A list holding only the placeholder is not bound, so the empty layout shows as
                // inflated. Any exception while binding is swallowed inside the try, leaving that
                // row as it was.
                if ((lEvents.size() > 1) || (event.iEvent != 0)) {
                    if (holder != null) {
                        try {
                            holder.tvTitle.setText(event.sTitle);

                            // A heading row gets white text. "This Week" and "Next Week" get fixed
                            // backgrounds, and any other heading takes colours from the current
                            // tab.
                            if (event.sCategory.equalsIgnoreCase("")) {
                                holder.tvTitle.setTextColor(Color.parseColor("#ffffff"));

                                if (event.sTitle.equalsIgnoreCase("This Week")) {
                                    holder.llBackground.setBackgroundColor(Color.parseColor("#ad1457"));
                                } else if (event.sTitle.equalsIgnoreCase("Next Week")) {
                                    holder.llBackground.setBackgroundColor(Color.parseColor("#7cb342"));
                                } else {
                                    if (sType.equalsIgnoreCase("Upcoming")) {
                                        holder.tvTitle.setTextColor(Color.parseColor("#444444"));
                                        holder.llBackground.setBackgroundColor(Color.parseColor("#cfd8dc"));
                                    } else {
                                        holder.tvTitle.setTextColor(Color.parseColor("#ffffff"));
                                        holder.llBackground.setBackgroundColor(Color.parseColor("#005f93"));
                                    }
                                }
                            }

                            // Heading rows stop here, so their date, category, time and location
                            // views are never touched.
                            if (event.sCategory.equalsIgnoreCase("")) {
                                return;
                            }

                            holder.tvDate.setText(event.sDay);
                            holder.tvCategory.setText(event.sCategory);
                            holder.tvTime.setText(event.sStartTime + " - " + event.sEndTime);
                            holder.tvLocation.setText(event.sLocation);
                            // Rows are recycled, so both optional rows are reset to GONE before
                            // each bind. Otherwise a row that once showed a time would keep
                            // showing it. In the past tab they stay hidden.
                            holder.llTime.setVisibility(View.GONE);
                            holder.llLocation.setVisibility(View.GONE);

                            if (sType.equalsIgnoreCase("Upcoming")) {
                                if (!event.sStartTime.equalsIgnoreCase("")) {
                                    holder.llTime.setVisibility(View.VISIBLE);
                                }

                                if (!event.sLocation.equalsIgnoreCase("")) {
                                    holder.llLocation.setVisibility(View.VISIBLE);
                                }

                                holder.tvDate.setBackground(getResources().getDrawable(R.drawable.events_item_date));
                            } else {
                                holder.tvDate.setBackground(getResources().getDrawable(R.drawable.events_past_date));
                            }
                        } catch (Exception e) {}
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return lEvents.size();
        }

        /**
         * The iEvent test comes first, so the blank placeholder, which also has an empty category,
         * counts as type 0 and not as a heading.
         */
        @Override
        public int getItemViewType(int position) {
            if (lEvents.get(position).iEvent == 0) { //-- No Events
                return 0;
            } else if (lEvents.get(position).sCategory.equalsIgnoreCase("")) { //-- Header Cell
                return -1;
            }

            return 1; //-- Regular Cell
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inserting at the front is what reverses the source order. With the reversed layout, the
         * newest insert appears at the bottom.
         */
        public void add(Event event) {
            lEvents.add(0, event);
            notifyItemInserted(0);
        }

        public void add(int position, Event event) {
            lEvents.add(position, event);
            notifyItemInserted(position);
        }

        /**
         * The event must be in the list. Event does not override equals, so indexOf matches by
         * identity, and an absent event gives -1, which List.remove rejects with an exception.
         */
        public void remove(Event event) {
            int position = lEvents.indexOf(event);

            lEvents.remove(position);
            notifyItemRemoved(position);
        }

        public void remove(int position) {
            lEvents.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Matches by iEvent only, by linear scan. Calling it once per added item makes a rebuild
         * quadratic in the number of events.
         */
        public boolean exists(Event event) {
            boolean bEvent = false;
            for (int i= 0; i < lEvents.size(); i++) {
                if (lEvents.get(i).iEvent == event.iEvent) {
                    bEvent = true;
                    break;
                }
            }

            return bEvent;
        }

        /**
         * Caches the row's views and opens the detail popup on tap.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView tvTitle;
            public TextView tvCategory;
            public TextView tvDate;
            public TextView tvTime;
            public TextView tvLocation;
            public LinearLayout llTime;
            public LinearLayout llLocation;
            public LinearLayout llBackground;

            public ViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvCategory = itemView.findViewById(R.id.tvCategory);
                tvDate = itemView.findViewById(R.id.tvDate);
                tvTime = itemView.findViewById(R.id.tvTime);
                tvLocation = itemView.findViewById(R.id.tvLocation);
                llTime = itemView.findViewById(R.id.llTime);
                llLocation = itemView.findViewById(R.id.llLocation);
                llBackground = itemView.findViewById(R.id.llBackground);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position is NO_POSITION while the row is being removed or rebound, so those
                // taps are ignored.
                int i = this.getAdapterPosition();

                if (i != RecyclerView.NO_POSITION) {
                    Event event = lEvents.get(i);

                    // Headings and the placeholder have an empty category and open no details.
                    if (!event.sCategory.equalsIgnoreCase("")) {
                        showEventDetails(v, event);
                    }
                }
            }
        }
    }

    /**
     * Reads the cached events.json off the main thread, then parses it and rebuilds the visible
     * tab on the main thread. When bRefresh is set, it then starts a background GetEvents(true),
     * so the user sees cached data first and an updated list after the network call.
     */
    private class ListEvents extends AsyncTask<Void, Void, String> {

        private boolean bRefresh;

        public ListEvents(boolean bRefresh) {
            this.bRefresh = bRefresh;

            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            objSnackbar.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return Common.readFile(cActivity, "events.json");
        }

        @Override
        protected void onPostExecute(String sResult) {
            try {
                // A null or empty file skips parsing but still rebuilds the tab from the lists as
                // they stand, which gives the placeholder when both lists are empty.
                if ((sResult != null) && !sResult.equalsIgnoreCase("")) {
                    JSONObject objResponse = new JSONObject(sResult);
                    JSONArray aUpcomingEvents = objResponse.getJSONArray("UpcomingEvents");
                    JSONArray aPastEvents = objResponse.getJSONArray("PastEvents");

                    // The lists are cleared only after both arrays have been found, so a response
                    // missing either key leaves the previous data in place. A failure partway
                    // through the loops leaves the lists partly filled.
                    alUpcomingEvents.clear();
                    alPastEvents.clear();

                    for (int i = 0; i < aUpcomingEvents.length(); i++) {
                        // org.json's getString coerces a numeric Id to text, so both 7 and "7"
                        // parse. A non-numeric Id throws, and the catch below shows the error
                        // snackbar.
                        int iEvent = Integer.valueOf(aUpcomingEvents.getJSONObject(i).getString("Id"));
                        String sCategory = aUpcomingEvents.getJSONObject(i).getString("Category");
                        String sTitle = aUpcomingEvents.getJSONObject(i).getString("Title");
                        String sLocation = aUpcomingEvents.getJSONObject(i).getString("Venue");
                        String sDetails = aUpcomingEvents.getJSONObject(i).getString("Details");
                        String sStartTime = aUpcomingEvents.getJSONObject(i).getString("StartTime");
                        String sEndTime = aUpcomingEvents.getJSONObject(i).getString("EndTime");
                        String sStartDate = aUpcomingEvents.getJSONObject(i).getString("StartDate");
                        String sEndDate = aUpcomingEvents.getJSONObject(i).getString("EndDate");
                        String sDay = aUpcomingEvents.getJSONObject(i).getString("Day");
                        String sSchool = aUpcomingEvents.getJSONObject(i).getString("School");
                        String sClass = aUpcomingEvents.getJSONObject(i).getString("Class");

                        Event newEvent = new Event(iEvent, sTitle, sCategory, sSchool, sClass, sStartDate, sEndDate, sStartTime, sEndTime, sDay, sLocation, sDetails);

                        alUpcomingEvents.add(newEvent);
                    }

                    for (int i = 0; i < aPastEvents.length(); i++) {
                        int iEvent = Integer.valueOf(aPastEvents.getJSONObject(i).getString("Id"));
                        String sCategory = aPastEvents.getJSONObject(i).getString("Category");
                        String sTitle = aPastEvents.getJSONObject(i).getString("Title");
                        String sLocation = aPastEvents.getJSONObject(i).getString("Venue");
                        String sDetails = aPastEvents.getJSONObject(i).getString("Details");
                        String sStartTime = aPastEvents.getJSONObject(i).getString("StartTime");
                        String sEndTime = aPastEvents.getJSONObject(i).getString("EndTime");
                        String sStartDate = aPastEvents.getJSONObject(i).getString("StartDate");
                        String sEndDate = aPastEvents.getJSONObject(i).getString("EndDate");
                        String sDay = aPastEvents.getJSONObject(i).getString("Day");
                        String sSchool = aPastEvents.getJSONObject(i).getString("School");
                        String sClass = aPastEvents.getJSONObject(i).getString("Class");

                        Event newEvent = new Event(iEvent, sTitle, sCategory, sSchool, sClass, sStartDate, sEndDate, sStartTime, sEndTime, sDay, sLocation, sDetails);

                        alPastEvents.add(newEvent);
                    }
                }

                if (sType.equalsIgnoreCase("Upcoming")) {
                    setUpcomingEvents();
                } else if (sType.equalsIgnoreCase("Past")) {
                    setPastEvents();
                }

                objSnackbar.dismiss();
            } catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-login in the app");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }

            // This runs even after a parse failure, so a stale or broken cache is still refreshed
            // when it is due.
            if (bRefresh) {
                new GetEvents(true).execute();
            }
        }
    }

    /**
     * Posts the account id to events.php. With bRefresh false it is a first load behind a blocking
     * ProgressBox; with bRefresh true it is a background refresh that shows only the snackbar. On
     * success the raw response is stored as events.json and re-read through ListEvents, so the
     * display always comes from the cached file.
     */
    private class GetEvents extends AsyncTask<Void, Void, String> {

        private ProgressBox pbWorking;
        private boolean bRefresh;

        public GetEvents(boolean bRefresh) {
            pbWorking = ProgressBox.setup(cActivity);
            this.bRefresh = bRefresh;

            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (bRefresh) {
                objSnackbar.show();
            } else {
                pbWorking.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            ContentValues arguments = new ContentValues();
            arguments.put("AccountId", App.sAccountId);

            return API.POST("events.php", arguments);
        }

        @Override
        protected void onPostExecute(String sResult) {
            try {
                // A response that is not a JSON object, or has no Status, lands in the catch as a
                // generic retry message. A non-OK Status shows the server's Message field instead.
                JSONObject objResult = new JSONObject(sResult);

                if (objResult.getString("Status").equalsIgnoreCase("OK")) {
                    boolean bSaved = Common.writeFile(cActivity, "events.json", sResult);

                    if (bSaved) {
                        // False here keeps ListEvents from starting another fetch, which would
                        // otherwise loop. When the write fails, nothing further is shown.
                        new ListEvents(false).execute();
                    }
                } else {
                    objSnackbar.setText(objResult.getString("Message"));
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            } catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }

            // Only first-load mode showed the progress box, so only that mode dismisses it.
            if (!bRefresh) {
                if (pbWorking != null && pbWorking.isShowing()) {
                    pbWorking.dismiss();
                }
            }
        }
    }

    /**
     * One row of the list. An empty sCategory marks a heading row, and iEvent 0 marks the "no
     * events" placeholder.
     */
    public class Event implements Serializable {

        protected int iEvent;
        protected String sTitle;
        protected String sCategory;
        protected String sSchool;
        protected String sClass;
        protected String sStartDate;
        protected String sEndDate;
        protected String sStartTime;
        protected String sEndTime;
        protected String sDay;
        protected String sLocation;
        protected String sDetails;

        /**
         * Every string defaults to empty rather than null, so the equalsIgnoreCase checks in
         * binding, getItemViewType and the click handler have a string to call on.
         */
        public Event() {
            this.iEvent = 0;
            this.sTitle = "";
            this.sCategory = "";
            this.sSchool = "";
            this.sClass = "";
            this.sStartDate = "";
            this.sEndDate = "";
            this.sStartTime = "";
            this.sEndTime = "";
            this.sDay = "";
            this.sLocation = "";
            this.sDetails = "";
        }

        /**
         * ListEvents maps the JSON field "Venue" to sLocation and "Id" to iEvent. The other fields
         * keep their JSON names, and the argument order here differs from the order they are read
         * in.
         */
        public Event(int iEvent, String sTitle, String sCategory, String sSchool, String sClass, String sStartDate, String sEndDate, String sStartTime, String sEndTime, String sDay, String sLocation, String sDetails) {
            this.iEvent = iEvent;
            this.sTitle = sTitle;
            this.sCategory = sCategory;
            this.sSchool = sSchool;
            this.sClass = sClass;
            this.sStartDate = sStartDate;
            this.sEndDate = sEndDate;
            this.sStartTime = sStartTime;
            this.sEndTime = sEndTime;
            this.sDay = sDay;
            this.sLocation = sLocation;
            this.sDetails = sDetails;
        }

        public String getTitle() {
            return sTitle;
        }
    }

}
