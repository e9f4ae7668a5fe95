/*
 * Robolectric tests that drive the Home screen as a logged-in parent and check its tabs of posts,
 * events, notices and children, the comment popup, picture and file downloads, the drawer screens
 * About, Contact and Settings, and the contact map. Most tests start from home(), which logs in
 * through Host and builds Home from the activity the login started. The helpers tab, row, texts
 * and idle run the main looper and scroll RecyclerViews, so rows are laid out before they are
 * read. Several tests rewrite the cached JSON files in the app's files directory and then rebuild
 * Home to see how it uses that cache. The map test puts dynamic proxies in place of the Maps SDK
 * delegates, and every proxy records its calls into one shared list.
 */
package com.zalmelix.thelahorelyceum;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zalmelix.thelahorelyceum.classes.Child;
import com.zalmelix.thelahorelyceum.classes.Post;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs a parent does from Home (logged in as the father of the stand-in's data): posts, pictures, events, notices, children, the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class HomeTest {
    /**
     * One Portal instance, created once for the whole class and applied as a JUnit class rule
     * around all of its tests.
     */
    @ClassRule
    public static Portal portal = new Portal();
    /**
     * Set before each test from Host.start; the tests read files and shared preferences through it
     * and check the broadcasts and activities it started.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test works with the application that Host.start returns
        // at that moment.
        app = Host.start();
    }

    /** Home after the father's login, its posts listed. */
    static Home home() throws Exception {
        // The intent for Home is the next activity the login started, read through its shadow, so
        // Home opens exactly as it would after that login; setup() takes the activity through
        // create, start and resume and makes it visible.
        Home home = Robolectric.buildActivity(Home.class, shadowOf(Host.login("03001234567", "secret1")).getNextStartedActivity()).setup().get();
        RecyclerView rvPosts = home.findViewById(R.id.rvPosts);
        // Waits, through Host.waitFor, until the adapter holds more than one item, so callers can
        // count on rows being present.
        Host.waitFor(() -> rvPosts.getAdapter().getItemCount() > 1);
        return home;
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted work such as layout, adapter
        // updates and click handlers is finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The index follows the TabLayout order checked by the icon test: 0 posts, 1 events, 2
     * notices, 3 children. Idling after the select lets the tab's page attach and lay out.
     */
    static void tab(Home home, int index) {
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(index).select();
        idle();
    }

    /** The row of the list that shows this text in its view textId (scrolled to, if need be). */
    static View row(RecyclerView list, int textId, String text) {
        // Each position is scrolled to and laid out before the lookup, because the layout manager
        // holds views only for rows on screen; a null view or a row without textId is skipped. The
        // first match wins, so with duplicate texts the topmost row is returned, and if no
        // position matches an AssertionError is thrown.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            idle();
            View row = list.getLayoutManager().findViewByPosition(position);
            TextView tv = row == null ? null : row.findViewById(textId);
            if (tv != null && tv.getText().toString().equals(text)) return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts in the views textId of the list's rows, from the top down. */
    static List<String> texts(ViewGroup list, int textId) {
        // Only the attached children are read, so rows off screen are never included.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        // Children come in the order the view recycled them, not in screen order; sorting by top
        // gives the visual order, e.g. tops 200, 0, 100 become 0, 100, 200.
        rows.sort((a, b) -> a.getTop() - b.getTop());
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            TextView tv = row.findViewById(textId);
            // Rows lacking the view, or whose view is GONE or INVISIBLE, add nothing, so the
            // result can be shorter than the number of children.
            if (tv != null && tv.getVisibility() == View.VISIBLE) texts.add(tv.getText().toString());
        }
        return texts;
    }

    /**
     * Fails unless the intent is a chooser, then returns the intent it wraps in EXTRA_INTENT.
     */
    static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static PopupWindow popup() {
        // The latest popup the application shadow recorded; the assertion makes a popup that was
        // already dismissed fail the test.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    /**
     * The posts page is a child fragment of the Dashboard fragment, so tabFragment searches there.
     */
    static HomePosts posts(Home home) {
        return tabFragment(home, HomePosts.class);
    }

    @Test
    public void theDashboardShowsTheTabsOfTheAccountWithTheirIcons() throws Exception {
        Home home = home();
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        // The position in this array pairs each icon with a tab, and getCreatedFromResId tells
        // which drawable resource each tab icon was built from.
        int[] icons = {R.drawable.tab_home_posts, R.drawable.tab_home_events, R.drawable.tab_home_notifices, R.drawable.tab_home_childs};
        assertEquals(icons.length, tabs.getTabCount());
        for (int i = 0; i < icons.length; i++) assertEquals(icons[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
        tab(home, 3);
        assertTrue(home.findViewById(R.id.rvChilds).isShown());
    }

    @Test
    public void postsAreListedAndASwipeBringsOnlyNewerOnes() throws Exception {
        Home home = home();
        // Posts are held newest first, with ids in descending order.
        assertEquals(Arrays.asList(105, 104, 103, 102, 101), ids(posts(home).alPosts));

        // Home last fetched the posts before 105 was posted
        JSONArray cached = new JSONArray(Common.readFile(app, "posts.json"));
        // Removing index 0 drops post 105, the newest, so the Home built next starts with four
        // posts.
        cached.remove(0);
        Common.writeFile(app, "posts.json", cached.toString());
        // A plain Home intent with no login, so this Home depends on the session and cache left by
        // the first one.
        home = Robolectric.buildActivity(Home.class, new Intent(app, Home.class)).setup().get();
        HomePosts posts = posts(home);
        Host.waitFor(() -> posts.alPosts.size() == 4);
        assertEquals("Library Week", ((TextView) row(posts.rvPosts, R.id.tvTitle, "Library Week").findViewById(R.id.tvTitle)).getText());

        SwipeRefreshLayout srl = home.findViewById(R.id.srlHomePosts);
        swipeDown(srl);
        // The refresh has to add only post 105 at the top, grow the list back to five and stop the
        // spinner.
        Host.waitFor(() -> posts.alPosts.size() == 5 && !srl.isRefreshing());
        assertEquals(Arrays.asList(105, 104, 103, 102, 101), ids(posts.alPosts));
        // The refreshed list is written back, so the cache again holds five posts.
        assertEquals(5, new JSONArray(Common.readFile(app, "posts.json")).length());
        // row() above may have scrolled the list, so it is put back at the top before the first
        // visible title is read.
        posts.rvPosts.scrollToPosition(0);
        idle();
        assertEquals("Annual Sports Day Highlights", texts(posts.rvPosts, R.id.tvTitle).get(0));
    }

    private static List<Integer> ids(List<Post> posts) {
        List<Integer> ids = new ArrayList<>();
        for (Post post : posts) ids.add(post.iPost);
        return ids;
    }

    /** A parent's pull down on the list. The spinner then calls the listener at the end of its animation, which Robolectric does not run to its end: the test calls it. */
    private static void swipeDown(SwipeRefreshLayout srl) throws Exception {
        // Down at y=300, then 25 moves from 340 to 1300 in steps of 40 and up at 1300: a
        // 1000-pixel drag, far enough for the layout to start refreshing, which the assertion
        // below checks.
        srl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        for (int y = 340; y <= 1300; y += 40) srl.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 300, y, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(0, 1400, MotionEvent.ACTION_UP, 300, 1300, 0));
        assertTrue(srl.isRefreshing());
        // The private mListener field is read by reflection, so a rename inside the library breaks
        // this helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
    }

    @Test
    public void aPostsDetailShowsItsTextAndAllItsPictures() throws Exception {
        Home home = home();
        // Tapping the summary is what opens the details; its start intent is taken from Home's
        // shadow.
        row(posts(home).rvPosts, R.id.tvTitle, "Annual Sports Day Highlights").findViewById(R.id.tvSummary).performClick();
        HomePostsDetail detail = Robolectric.buildActivity(HomePostsDetail.class, shadowOf(home).getNextStartedActivity()).setup().get();

        assertEquals("Annual Sports Day Highlights", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tvDetails)).getText().toString().contains("Iqbal House won the trophy"));
        ViewGroup pictures = detail.findViewById(R.id.llPictures);
        assertEquals(4, pictures.getChildCount());
        for (int i = 0; i < 4; i++)
            assertTrue(pictures.getChildAt(i).findViewById(R.id.ivPicture).getContentDescription().toString().endsWith("/files/post-sports-" + (i + 1) + ".png"));
        assertEquals(View.GONE, detail.findViewById(R.id.llYoutubeVideo).getVisibility());

        // Tapping the fourth picture has to start an activity whose Picture extra holds that same
        // path.
        pictures.getChildAt(3).findViewById(R.id.ivPicture).performClick();
        assertTrue(shadowOf(detail).getNextStartedActivity().getStringExtra("Picture").endsWith("/files/post-sports-4.png"));
    }

    @Test
    public void aPictureOpensFullScreenAndItsDownloadIsRemembered() throws Exception {
        Home home = home();
        // The second view of the post's three-picture layout opens the Picture screen.
        row(posts(home).rvPosts, R.id.tvTitle, "Annual Sports Day Highlights").findViewById(R.id.ivThreePicture2).performClick();
        Intent shown = shadowOf(home).getNextStartedActivity();
        assertEquals(Picture.class.getName(), shown.getComponent().getClassName());
        Picture picture = Robolectric.buildActivity(Picture.class, shown).setup().get();

        // The download id is stored in the Downloads preference as a JSON array; index 0 is the
        // only entry, and it is looked up in the shadow DownloadManager.
        shadowOf(picture).clickMenuItem(R.id.iDownload);
        assertEquals("Starting download ...", ShadowToast.getTextOfLatestToast());
        JSONArray remembered = new JSONArray(app.getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE).getString("Downloads", "[]"));
        assertEquals(1, remembered.length());
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(remembered.getLong(0));
        assertEquals(shown.getStringExtra("Picture"), shadowOf(request).getUri().toString());
        // Both the title and the destination file name are the last segment of the picture's
        // address.
        assertEquals("post-sports-2.png", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/SchoolApp/post-sports-2.png"));
    }

    @Test
    public void aYouTubePostShowsItsThumbnailAndPlaysInTheDetailsPlayer() throws Exception {
        Home home = home();
        View row = row(posts(home).rvPosts, R.id.tvTitle, "Inter-School Debating Championship");
        // The row shows the video frame, and tapping its play icon starts an ACTION_VIEW intent
        // for the video's address.
        assertEquals(View.VISIBLE, row.findViewById(R.id.flYoutubeVideo).getVisibility());
        row.findViewById(R.id.ivPlayVideo).performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("https://www.youtube.com/watch?v=Lq7xT2bYk3E&t=1s", player.getDataString());

        row.findViewById(R.id.tvSummary).performClick();
        HomePostsDetail detail = Robolectric.buildActivity(HomePostsDetail.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.llYoutubeVideo).getVisibility());
        // Host.shown and Host.tap find the player by the label it presents, which changes when it
        // goes full screen.
        assertNotNull(Host.shown(detail, "Video Lq7xT2bYk3E (paused)"));
        Host.tap(detail, "Video Lq7xT2bYk3E (paused)");  // the player's full-screen button
        assertNotNull(Host.shown(detail, "Video Lq7xT2bYk3E (paused) - full screen"));
        // The first back only leaves full screen, so the activity must not be finishing yet; the
        // second back below does finish it.
        detail.onBackPressed();                       // back leaves full screen first
        assertFalse(detail.isFinishing());
        assertNotNull(Host.shown(detail, "Video Lq7xT2bYk3E (paused)"));
        Host.tap(detail, "Video Lq7xT2bYk3E (paused)");
        Host.tap(detail, "Video Lq7xT2bYk3E (paused) - full screen"); // in and out of full screen with the player's button
        assertNotNull(Host.shown(detail, "Video Lq7xT2bYk3E (paused)"));
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void commentsListLoadOlderOnesAndTakeANewOne() throws Exception {
        Home home = home();
        // Tapping the comment label opens the comments in a popup window, not in a new activity.
        row(posts(home).rvPosts, R.id.tvTitle, "Annual Sports Day Highlights").findViewById(R.id.tvComment).performClick();
        View screen = popup().getContentView();
        RecyclerView list = screen.findViewById(R.id.rvComments);
        TextView heading = screen.findViewById(R.id.tvHeading);
        idle();
        // The heading shows the total count, while the list first loads only some of the comments.
        assertEquals("12 Comments", heading.getText().toString());
        assertEquals(6, list.getAdapter().getItemCount());             // the newest 5 and "Load previous comments"
        assertEquals("Faisal Mehmood", texts(list, R.id.tvName).get(0));

        // Each load adds five older comments and puts the loader row back at the end, so 5 + 5 + 1
        // gives 11 items.
        row(list, R.id.tvLoadMore, "Load previous comments").findViewById(R.id.tvLoadMore).performClick();
        Host.waitFor(() -> list.getAdapter().getItemCount() == 11);   // 10 of 12, and the loader again
        // Position 9 is the tenth comment, the oldest one loaded so far.
        assertEquals("Nida Asif", ((TextView) list.getLayoutManager().findViewByPosition(9).findViewById(R.id.tvName)).getText());

        ((EditText) screen.findViewById(R.id.etComments)).setText("Thank you for the pictures");
        screen.findViewById(R.id.ivSend).performClick();
        // The send icon becomes visible again once posting has finished, so waiting on it waits
        // for the reply.
        Host.waitFor(() -> screen.findViewById(R.id.ivSend).getVisibility() == View.VISIBLE);
        assertEquals("Your Comments have been posted successfully", ShadowToast.getTextOfLatestToast());
        // The count goes from 12 to 13 and the new comment appears at the top, under the parent's
        // name.
        assertEquals("13 Comments", heading.getText().toString());
        list.scrollToPosition(0);
        idle();
        assertEquals("Imran Qureshi", texts(list, R.id.tvName).get(0));
        assertEquals("Thank you for the pictures", texts(list, R.id.tvComments).get(0));
    }

    @Test
    public void sharingAPostSendsItsAddress() throws Exception {
        Home home = home();
        row(posts(home).rvPosts, R.id.tvTitle, "Tree Plantation Drive").findViewById(R.id.tvShare).performClick();
        // Sharing goes through a chooser, which wraps an ACTION_SEND carrying the post's address
        // as text and its title as subject.
        Intent share = chosen(shadowOf(home).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://campusnews.example/posts/102-tree-plantation-drive", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Tree Plantation Drive", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void eventsSwitchBetweenUpcomingAndPastAndOpenTheirDetails() throws Exception {
        Home home = home();
        // Tab 1 holds the events; the first row is a week heading, and the first event follows it.
        tab(home, 1);
        RecyclerView list = home.findViewById(R.id.rvEvents);
        Host.waitFor(() -> list.getAdapter().getItemCount() > 1);
        assertEquals(Arrays.asList("This Week", "Science Quiz (Grades 5-7)"), texts(list, R.id.tvTitle).subList(0, 2));

        // The Past switch replaces the list with past events, the latest of them right after its
        // heading.
        home.findViewById(R.id.tvPast).performClick();
        idle();
        assertEquals("Class Photo Day", texts(list, R.id.tvTitle).get(1));   // the latest, under its week's heading
        // Tapping an event opens its details in a popup that shows the time range and the campus.
        row(list, R.id.tvTitle, "Inter-House Debate").performClick();
        View details = popup().getContentView();
        assertEquals("Inter-House Debate", ((TextView) details.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("11:00 AM - 01:00 PM", ((TextView) details.findViewById(R.id.tvTime)).getText().toString());
        assertEquals("Johar Town Campus", ((TextView) details.findViewById(R.id.tvSchool)).getText().toString());
        // Dismissed so that the next popup() call does not find this one still showing.
        popup().dismiss();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the switch takes a tap again after a second
        home.findViewById(R.id.tvUpcoming).performClick();
        idle();
        View holiday = row(list, R.id.tvTitle, "Winter Vacation");   // no time and no place
        // An event without a time or a place hides both of those rows, while an event with a time
        // keeps its time row.
        assertEquals(View.GONE, holiday.findViewById(R.id.llTime).getVisibility());
        assertEquals(View.GONE, holiday.findViewById(R.id.llLocation).getVisibility());
        assertEquals(View.VISIBLE, row(list, R.id.tvTitle, "Art Competition").findViewById(R.id.llTime).getVisibility());
    }

    @Test
    public void noticesDownloadAFileAndOpenItWhenDone() throws Exception {
        Home home = home();
        // Tab 2 holds the notices; an attachment shows in the single-picture layout under the
        // file's name.
        tab(home, 2);
        RecyclerView list = home.findViewById(R.id.rvNotices);
        Host.waitFor(() -> list.getAdapter().getItemCount() > 1);
        View winter = row(list, R.id.tvTitle, "Winter Vacation");
        assertEquals(View.VISIBLE, winter.findViewById(R.id.llOnePicture).getVisibility());
        assertEquals("Winter-Vacation-Homework", ((TextView) winter.findViewById(R.id.tvFile1)).getText().toString());

        row(list, R.id.tvTitle, "Revised Fee Schedule").findViewById(R.id.tvFile1).performClick();
        assertEquals("Starting download ...", ShadowToast.getTextOfLatestToast());
        // The download's id is read from the Downloads preference, as in the picture test.
        long id = new JSONArray(app.getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE).getString("Downloads", "[]")).getLong(0);
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        assertEquals("Fee-Schedule.pdf", shadowOf(request).getTitle().toString());

        // Marking the request successful and broadcasting completion with its id is what the app's
        // receiver reacts to.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertEquals("Fee-Schedule.pdf downloaded successfully", ShadowToast.getTextOfLatestToast());
        // The file is opened through the app's content provider URI, with the MIME type
        // application/pdf taken from the .pdf name.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("content://com.zalmelix.thelahorelyceum.provider/external_files/Download/SchoolApp/Fee-Schedule.pdf", open.getDataString());
    }

    @Test
    public void childrenComeFromTheirListAndATapOpensTheChild() throws Exception {
        Home home = home();
        // Removed before the tab is selected, so the children page cannot read the list from the
        // cache.
        app.deleteFile("students.json");   // not kept since the login: the list comes from students.php
        tab(home, 3);
        RecyclerView list = home.findViewById(R.id.rvChilds);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Fatima Imran Qureshi", "Ahmed Imran Qureshi"), texts(list, R.id.tvName));
        assertEquals("Class: Grade 5 (A)", ((TextView) row(list, R.id.tvName, "Ahmed Imran Qureshi").findViewById(R.id.tvClassSection)).getText().toString());

        row(list, R.id.tvName, "Ahmed Imran Qureshi").performClick();
        Intent student = shadowOf(home).getNextStartedActivity();
        assertEquals(Student.class.getName(), student.getComponent().getClassName());
        // The Child extra is Serializable and carries the student's id.
        assertEquals(501, ((Child) student.getSerializableExtra("Child")).iStudent);
    }

    /**
     * Title of the checked drawer item; fails with a NullPointerException if no item is checked.
     */
    private static String checked(Home home) {
        return ((NavigationView) home.findViewById(R.id.nvDrawer)).getCheckedItem().getTitle().toString();
    }

    @Test
    public void aboutContactAndTheOptionsMenuDoTheirJobs() throws Exception {
        Home home = home();
        // About is reached from the options menu here, and the drawer still has to mark About as
        // checked.
        shadowOf(home).clickMenuItem(R.id.iAbout);
        idle();
        assertEquals("About", home.getCurrentFragment());
        assertEquals("About", checked(home));
        assertNotNull(Host.shown(home, home.getString(R.string.about_text)));

        // Host.drawer picks an item in the navigation drawer; the fragment is tagged Contact while
        // the item's title is Contact Us.
        Host.drawer(home, R.id.iContact);
        assertEquals("Contact", home.getCurrentFragment());
        assertEquals("Contact Us", checked(home));
        home.findViewById(R.id.fabEmail).performClick();
        Intent email = chosen(shadowOf(home).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(Arrays.asList("info@school.example"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));

        // The Website menu item opens the school's site, and Share sends App.PLAYSTORE through a
        // chooser.
        shadowOf(home).clickMenuItem(R.id.iWebsite);
        assertEquals("https://www.school.example/", shadowOf(home).getNextStartedActivity().getDataString());
        shadowOf(home).clickMenuItem(R.id.iShare);
        assertEquals(App.PLAYSTORE, chosen(shadowOf(home).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));

        Host.drawer(home, R.id.iAbout);
        assertEquals("About", home.getCurrentFragment());
    }

    @Test
    public void backClosesTheDrawerThenGoesBackAScreenThenLeaves() throws Exception {
        Home home = home();
        DrawerLayout drawer = home.findViewById(R.id.dlDrawer);
        // Opening Settings and then Contact builds a back stack of Dashboard, Settings and
        // Contact.
        Host.drawer(home, R.id.iSettings);
        Host.drawer(home, R.id.iContact);

        // Opened without animation; back then starts the close animation, which the test steps
        // itself by running the looper for 16 ms and calling computeScroll, 30 frames or about 480
        // ms.
        drawer.openDrawer(Gravity.START, false);
        home.onBackPressed();
        for (int frame = 0; frame < 30; frame++) {   // the drawer slides shut, frame by frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // Closing the drawer must not pop a screen.
        assertEquals("Contact", home.getCurrentFragment());

        home.onBackPressed();
        // Each back pops one screen, and the drawer's checked item follows the screen now shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Settings", home.getCurrentFragment());
        assertEquals("Settings", checked(home));
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Dashboard", home.getCurrentFragment());
        assertEquals("Dashboard", checked(home));

        home.onBackPressed();
        // Back on the Dashboard moves the task to the back instead of finishing Home.
        assertTrue(shadowOf(home).isTaskMovedToBack());
    }

    @Test
    public void contactsMapGetsTheSchoolsMarker() throws Exception {
        Home home = home();
        Host.drawer(home, R.id.iContact);
        List<Object[]> calls = new ArrayList<>();
        // All three fakes share the calls list; the factories get their delegates through their
        // static setters before the map is used.
        BitmapDescriptorFactory.zza(fake(com.google.android.gms.internal.maps.zzi.class, calls));
        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate.class, calls));
        GoogleMap map = new GoogleMap(fake(IGoogleMapDelegate.class, calls));  // a map as Google Play services would hand it over

        ((HomeContact) home.getSupportFragmentManager().findFragmentByTag("Contact")).onMapReady(map);

        // Each record is {name, args...}, so index 1 is the first argument and index 2 the second;
        // the zoom is the second argument of newLatLngZoom.
        MarkerOptions marker = (MarkerOptions) call(calls, "addMarker")[1];
        assertEquals(31.4906384, marker.getPosition().latitude, 1e-9);
        assertEquals(74.2001307, marker.getPosition().longitude, 1e-9);
        assertEquals("Example School", marker.getTitle());
        assertEquals("1 Example Road", marker.getSnippet());
        assertEquals(R.mipmap.marker, call(calls, "zzj")[1]);               // the icon, from the app's marker
        assertEquals(11f, call(calls, "newLatLngZoom")[2]);
        assertNotNull(call(calls, "animateCamera"));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, call(calls, "setMapType")[1]);
        assertEquals(true, call(calls, "setZoomGesturesEnabled")[1]);
    }

    /** A Maps SDK interface that records its calls ({name, args...}) and answers with more of the same. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, List<Object[]> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object methods are answered locally without recording: equals is identity, hashCode
            // is 0 and toString gives the interface's name.
            if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getName();
            List<Object> call = new ArrayList<>(Arrays.asList(method.getName()));
            if (args != null) call.addAll(Arrays.asList(args));
            calls.add(call.toArray());
            Class<?> answer = method.getReturnType();
            // Answers depend on the return type: an IObjectWrapper wraps this call's record, an
            // interface gets another recording fake on the same list, boolean false, int 0, float
            // 0f, and anything else, void included, null.
            if (answer == IObjectWrapper.class) return ObjectWrapper.wrap(call);
            if (answer.isInterface()) return fake(answer, calls);
            if (answer == boolean.class) return false;
            return answer == int.class ? (Object) 0 : answer == float.class ? (Object) 0f : null;
        });
    }

    private static Object[] call(List<Object[]> calls, String name) {
        // Returns the first recorded call with that name, so later calls of the same name are
        // never seen.
        for (Object[] call : calls) if (call[0].equals(name)) return call;
        throw new AssertionError("not called: " + name);
    }

    /** Home again after the login, its controller to pause, resume and recreate it. */
    private ActivityController<Home> homeAgain(int tab) {
        // Built without logging in again, so it depends on an earlier home() in the same test; the
        // Tab extra chooses the tab Home opens on.
        return Robolectric.buildActivity(Home.class, new Intent(app, Home.class).putExtra("Tab", tab)).setup();
    }

    private static <T> T tabFragment(Home home, Class<T> type) {
        // Searches the Dashboard fragment's child fragments and returns the first of the type; a
        // missing Dashboard fragment throws a NullPointerException before the AssertionError can
        // be reached.
        for (Object fragment : home.getSupportFragmentManager().findFragmentByTag("Dashboard").getChildFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        throw new AssertionError("no " + type);
    }

    private static List<Object> dashboards(Home home) {
        // Counts the top-level fragments tagged Dashboard, so a duplicate left after recreation
        // shows up as a count above one.
        List<Object> found = new ArrayList<>();
        for (androidx.fragment.app.Fragment fragment : home.getSupportFragmentManager().getFragments())
            if ("Dashboard".equals(fragment.getTag())) found.add(fragment);
        return found;
    }

    @Test
    public void homeOpensOnItsRememberedTabAndKeepsOneDashboardWhenRecreated() throws Exception {
        // Called only for its login; each later Home is built with homeAgain.
        home();
        int[] lists = {R.id.rvEvents, R.id.rvNotices, R.id.rvChilds};
        for (int tab = 1; tab <= 3; tab++) {
            ActivityController<Home> controller = homeAgain(tab);
            // lists[tab - 1] pairs tabs 1 to 3 with their lists: events, notices, children.
            RecyclerView list = controller.get().findViewById(lists[tab - 1]);
            Host.waitFor(() -> list.isShown() && list.getAdapter().getItemCount() > 1);
        }
        // Recreating the activity must restore the single Dashboard, not add a second one next to
        // it.
        ActivityController<Home> controller = homeAgain(2).recreate();
        assertEquals(1, dashboards(controller.get()).size());
        RecyclerView notices = controller.get().findViewById(R.id.rvNotices);
        Host.waitFor(() -> notices.isShown() && notices.getAdapter().getItemCount() > 1);
    }

    @Test
    public void contactsMapIsStillThereWhenTheScreenComesBack() throws Exception {
        home();
        ActivityController<Home> controller = homeAgain(0);
        Home home = controller.get();
        Host.drawer(home, R.id.iContact);
        // The map fragment has to survive a pause and resume, a trip to Settings and back, and a
        // recreation.
        controller.pause().resume();   // as after the feedback email
        HomeContact contact = (HomeContact) home.getSupportFragmentManager().findFragmentByTag("Contact");
        assertNotNull(contact.getChildFragmentManager().findFragmentById(R.id.fMap));
        Host.drawer(home, R.id.iSettings);
        home.onBackPressed();
        idle();
        contact = (HomeContact) home.getSupportFragmentManager().findFragmentByTag("Contact");
        assertNotNull(contact.getChildFragmentManager().findFragmentById(R.id.fMap));
        contact = (HomeContact) controller.recreate().get().getSupportFragmentManager().findFragmentByTag("Contact");
        assertNotNull(contact.getChildFragmentManager().findFragmentById(R.id.fMap));
    }

    @Test
    public void anEventTheSchoolRemovedGoesAtTheNextRefresh() throws Exception {
        tab(home(), 1);
        // Waits until the events tab has written its cache before changing that file.
        Host.waitFor(() -> !Common.readFile(app, "events.json").isEmpty());
        JSONObject cached = new JSONObject(Common.readFile(app, "events.json"));
        JSONArray upcoming = cached.getJSONArray("UpcomingEvents");
        // The copy of the second upcoming event gets Id 77 and a new title, as if the school had
        // since removed it.
        upcoming.put(new JSONObject(upcoming.getJSONObject(1).toString()).put("Id", "77").put("Title", "Cancelled Trip"));
        Common.writeFile(app, "events.json", cached.toString());
        // 300000 ms backdates the file by five minutes, after which the test expects Home to fetch
        // the events again.
        assertTrue(new File(app.getFilesDir(), "events.json").setLastModified(System.currentTimeMillis() - 300000));

        Home home = homeAgain(0).get();
        tab(home, 1);
        HomeEvents events = tabFragment(home, HomeEvents.class);
        Host.waitFor(() -> events.alEvents.size() > 1);
        // Once the fetched list has replaced the file, the sleeps and idles give the page time to
        // show the new list.
        Host.waitFor(() -> !Common.readFile(app, "events.json").contains("Cancelled Trip"));
        for (int i = 0; i < 10; i++) { Thread.sleep(50); idle(); }   // the list from the new file
        List<String> titles = new ArrayList<>();
        for (HomeEvents.Event event : events.alEvents) titles.add(event.getTitle());
        assertTrue(titles.contains("Art Competition"));
        assertFalse(titles.contains("Cancelled Trip"));
    }

    @Test
    public void aNoticeFileWithoutExtensionShowsItsName() throws Exception {
        tab(home(), 2);
        Host.waitFor(() -> !Common.readFile(app, "notices.json").isEmpty());
        // Removing the extension from the cached name checks that the label then shows the whole
        // name unchanged.
        Common.writeFile(app, "notices.json", Common.readFile(app, "notices.json").replace("Fee-Schedule.pdf", "Fee-Schedule"));
        Home home = homeAgain(0).get();
        tab(home, 2);
        RecyclerView list = home.findViewById(R.id.rvNotices);
        Host.waitFor(() -> list.getAdapter().getItemCount() > 1);
        assertEquals("Fee-Schedule", ((TextView) row(list, R.id.tvTitle, "Revised Fee Schedule").findViewById(R.id.tvFile1)).getText().toString());
    }

    @Test
    public void childrenRefreshedAfterABadListShowRefreshingAgain() throws Exception {
        home();
        String good = Common.readFile(app, "students.json");
        // A child entry holding only an Id, which the page reports as an error in its snackbar.
        Common.writeFile(app, "students.json", "[{\"Id\": \"501\"}]");
        ActivityController<Home> controller = homeAgain(3);
        HomeChilds childs = tabFragment(controller.get(), HomeChilds.class);
        TextView message = childs.objSnackbar.getView().findViewById(R.id.snackbar_text);
        Host.waitFor(() -> message.getText().toString().equals("An ERROR occurred, please re-login in the app"));
        Common.writeFile(app, "students.json", good);
        // After the good list is restored, pause and resume reload it; the snackbar must say
        // Refreshing ... again and stay up indefinitely.
        controller.pause().resume();
        Host.waitFor(() -> childs.alChilds.size() == 2);
        assertEquals("Refreshing ...", message.getText().toString());
        assertEquals(com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE, childs.objSnackbar.getDuration());
    }
}
