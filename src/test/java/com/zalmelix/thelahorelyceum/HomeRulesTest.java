/*
 * Robolectric tests of Home that use HomeTest's helpers against a Portal whose notices carry files
 * of extra types. They build fresh Home screens with homeAgain to check several things: which tabs
 * App.sBlog and App.sEvents give, and when cached JSON files count as too old and are refreshed.
 * They also cover the icon a notice file gets from its extension, the colours of event heading
 * rows and what a tap on them does, and snackbars for an ended session and an unreachable portal.
 * The last test checks what Home does when download-complete broadcasts arrive.
 */
package com.zalmelix.thelahorelyceum;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static com.zalmelix.thelahorelyceum.HomeTest.home;
import static com.zalmelix.thelahorelyceum.HomeTest.idle;
import static com.zalmelix.thelahorelyceum.HomeTest.row;
import static com.zalmelix.thelahorelyceum.HomeTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that Home's jobs rest on: tabs by the account's flags, cache ages, file icons, event headings, failed requests, finished downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class HomeRulesTest {
    /**
     * Notice file names given in two cases or with two different extensions let the icon choice be
     * tested against the extension alone.
     */
    @ClassRule   // notices' files of more kinds
    public static Portal portal = new Portal("Winter-Vacation-Homework.pdf", "Winter-Vacation-Homework.PDF", "PTM-Schedule.doc", "PTM-Schedule.docx",
            "Fee-Schedule.pdf", "Fee-Schedule.mp3", "Fee-Forms.zip", "Fee-Forms.rar", "Bank-Branches.xls", "Bank-Branches.mp4");
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Host.start returns the Application whose files, preferences and system services the
        // tests use directly.
        app = Host.start();
    }

    /**
     * Builds a new Home from a plain intent, so it picks up whatever flags, cache files and
     * session the test has just set.
     */
    private Home homeAgain() {
        return Robolectric.buildActivity(Home.class, new Intent(app, Home.class)).setup().get();
    }

    @Test
    public void theTabsFollowTheBlogAndEventsFlagsAndTheFirstLoadsItself() throws Exception {
        home();
        String[][] flags = {{"Y", "N"}, {"N", "Y"}, {"N", "N"}};
        // The expected icons follow the rows of flags in order. Blog "Y" puts posts first, events
        // "Y" puts events first, and both "N" leave only notices and children.
        List<List<Integer>> icons = Arrays.asList(
                Arrays.asList(R.drawable.tab_home_posts, R.drawable.tab_home_notifices, R.drawable.tab_home_childs),
                Arrays.asList(R.drawable.tab_home_events, R.drawable.tab_home_notifices, R.drawable.tab_home_childs),
                Arrays.asList(R.drawable.tab_home_notifices, R.drawable.tab_home_childs));
        List<Integer> firstLists = Arrays.asList(R.id.rvPosts, R.id.rvEvents, R.id.rvNotices);
        for (int i = 0; i < flags.length; i++) {
            App.sBlog = flags[i][0];     // as the login's answer sets them
            App.sEvents = flags[i][1];
            Home home = homeAgain();
            TabLayout tabs = home.findViewById(R.id.tabLayout);
            assertEquals(icons.get(i).size(), tabs.getTabCount());
            for (int t = 0; t < tabs.getTabCount(); t++)
                assertEquals(icons.get(i).get(t).intValue(), shadowOf(tabs.getTabAt(t).getIcon()).getCreatedFromResId());
            // The first tab's list has to show and load without a tap. The last tab is the
            // children list in every case.
            RecyclerView first = home.findViewById(firstLists.get(i));
            assertTrue(first.isShown());
            Host.waitFor(() -> first.getAdapter().getItemCount() > 1);
            tab(home, tabs.getTabCount() - 1);
            assertTrue(home.findViewById(R.id.rvChilds).isShown());
        }
        // The flags are static and outlive this test, so both are put back to "Y".
        App.sBlog = App.sEvents = "Y";
    }

    @Test
    public void aCacheIsRefreshedOnlyWhenOlderThanItsAge() throws Exception {
        home();
        // posts.json holds the full list left by home(), and its first item seeds the one-item
        // cache below.
        JSONArray posts = new JSONArray(Common.readFile(app, "posts.json"));
        // A listed count of 1 means the one-item cache was kept, and the larger count means the
        // portal's full list replaced it. Posts at 30 s are kept and at 45 s refreshed to 5;
        // notices at 110 s are kept and at 130 s refreshed to 4.
        assertListedFromCache("posts.json", posts, 30, R.id.rvPosts, 0, 1);   // posts: 40 seconds
        assertListedFromCache("posts.json", posts, 45, R.id.rvPosts, 0, 5);
        // The notices cache may not exist yet, so the notices tab (index 2) is opened once and the
        // test waits for its file.
        tab(homeAgain(), 2);
        Host.waitFor(() -> !Common.readFile(app, "notices.json").isEmpty());
        JSONArray notices = new JSONArray(Common.readFile(app, "notices.json"));
        assertListedFromCache("notices.json", notices, 110, R.id.rvNotices, 2, 1);   // notices: 2 minutes
        assertListedFromCache("notices.json", notices, 130, R.id.rvNotices, 2, 4);
    }

    /** The list shows so many items when the cache holds only the first of these, written that many seconds ago. */
    private void assertListedFromCache(String file, JSONArray all, int seconds, int list, int tab, int listed) throws Exception {
        // The one-item cache is written and then backdated, because the file's modified time is
        // what its age is measured from. setLastModified has to succeed, or the test would prove
        // nothing.
        Common.writeFile(app, file, new JSONArray().put(all.get(0)).toString());
        assertTrue(new File(app.getFilesDir(), file).setLastModified(System.currentTimeMillis() - seconds * 1000L));
        Home home = homeAgain();
        tab(home, tab);
        RecyclerView rv = home.findViewById(list);
        Host.waitFor(() -> rv.getAdapter().getItemCount() == listed);
        // After the expected count is reached, polling goes on for about half a second (10 × 50
        // ms, idling the main looper each time), so an unchanged count shows that no refresh
        // happened.
        for (int i = 0; i < 10; i++) {   // a refresh would have answered by now
            Thread.sleep(50);
            idle();
        }
        assertEquals(listed, rv.getAdapter().getItemCount());
    }

    @Test
    public void aFilesIconFollowsItsExtension() throws Exception {
        tab(home(), 2);
        Home home = homeAgain();
        tab(home, 2);
        RecyclerView list = home.findViewById(R.id.rvNotices);
        Host.waitFor(() -> list.getAdapter().getItemCount() > 1);
        // Each file's name is shown without its extension, and the icon is chosen from that
        // extension.
        View winter = row(list, R.id.tvTitle, "Winter Vacation");
        assertIcon(R.mipmap.pdf, "Winter-Vacation-Homework", winter, R.id.ivFile1, R.id.tvFile1);
        View meeting = row(list, R.id.tvTitle, "Parent-Teacher Meeting");
        assertIcon(R.mipmap.doc, "PTM-Schedule", meeting, R.id.ivFile1, R.id.tvFile1);
        assertIcon(R.mipmap.xls, "PTM-Time-Slots", meeting, R.id.ivFile2, R.id.tvFile2);
        View fees = row(list, R.id.tvTitle, "Revised Fee Schedule");
        assertIcon(R.mipmap.audio, "Fee-Schedule", fees, R.id.ivFile1, R.id.tvFile1);
        assertIcon(R.mipmap.zip, "Fee-Forms", fees, R.id.ivFile2, R.id.tvFile2);
        assertIcon(R.mipmap.video, "Bank-Branches", fees, R.id.ivFile3, R.id.tvFile3);
    }

    private static void assertIcon(int icon, String name, View row, int iconId, int nameId) {
        assertEquals(name, ((TextView) row.findViewById(nameId)).getText().toString());
        // The icon is compared by the resource it was created from, which Robolectric's shadow
        // drawable keeps.
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(iconId)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eventsHeadingRowsAreColouredByTheirWeekAndOpenNothing() throws Exception {
        Home home = home();
        tab(home, 1);
        RecyclerView list = home.findViewById(R.id.rvEvents);
        Host.waitFor(() -> list.getAdapter().getItemCount() > 1);
        // Upcoming events use the first pair of colours for ordinary headings. After tvPast is
        // tapped, the past events use the second pair.
        checkHeadings(list, Color.parseColor("#cfd8dc"), Color.parseColor("#444444"));
        home.findViewById(R.id.tvPast).performClick();
        idle();
        checkHeadings(list, Color.parseColor("#005f93"), Color.WHITE);
    }

    /** Every heading row (no category): "This Week" and "Next Week" in their colours, the others in these; a tap opens no details. */
    private static void checkHeadings(RecyclerView list, int background, int text) {
        HomeEvents.EventsAdapter events = (HomeEvents.EventsAdapter) list.getAdapter();
        int headings = 0;
        for (int position = 0; position < events.getItemCount(); position++) {
            // View type −1 marks a heading row; all other types are events.
            if (events.getItemViewType(position) != -1) continue;
            // The test scrolls to each heading first, because RecyclerView only lays out rows near
            // the screen and findViewByPosition would otherwise find none.
            list.scrollToPosition(position);
            idle();
            View row = list.getLayoutManager().findViewByPosition(position);
            TextView title = row.findViewById(R.id.tvTitle);
            int colour = ((ColorDrawable) row.findViewById(R.id.llBackground).getBackground()).getColor();
            if (title.getText().toString().equals("This Week")) assertEquals(Color.parseColor("#ad1457"), colour);
            else if (title.getText().toString().equals("Next Week")) assertEquals(Color.parseColor("#7cb342"), colour);
            else {
                assertEquals(background, colour);
                assertEquals(text, title.getCurrentTextColor());
            }
            assertNull(row.findViewById(R.id.tvDate));
            // A tap counts as opening nothing when the latest popup window is still the same
            // object after the click.
            PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            row.performClick();
            assertTrue(before == shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
            headings++;
        }
        // Requiring at least two headings keeps the check from passing on an empty list.
        assertTrue(headings >= 2);
    }

    @Test
    public void aFailedRequestShowsItsMessage() throws Exception {
        home();
        // Deleting every cache file makes the new Home request its lists from the portal.
        for (String file : app.fileList()) app.deleteFile(file);
        ContentValues session = new ContentValues();
        session.put("AccountId", App.sAccountId);
        // Ending this account's session at the portal makes Home's next request answer as expired.
        API.POST("logout.php", session);   // the session ends at the portal (another phone logged out)
        Home home = homeAgain();
        Host.waitFor(() -> Host.snackbars(home).contains("Session expired, please login again"));

        String server = System.getProperty("portal.server");
        // The base address is read from this system property. It is pointed at a local port with
        // nothing listening so the request fails, and it is restored in finally so that later
        // tests reach the portal again.
        System.setProperty("portal.server", "http://127.0.0.1:1/api/parents/");   // no portal to be reached
        try {
            // The tab at index 1 starts a fresh request, which is the one that fails.
            tab(home, 1);
            Host.waitFor(() -> Host.snackbars(home).contains("Request failed due to time-out. please try again"));
        } finally {
            System.setProperty("portal.server", server);
        }
    }

    @Test
    public void aFinishedDownloadIsShownOnlyIfRememberedAndDoneAndOpenedOnlyIfNoPicture() throws Exception {
        Home home = home();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Three downloads are set up. The picture is remembered and succeeds, the failed one is
        // remembered but fails, and the last succeeds but is never remembered.
        long picture = manager.enqueue(Common.downloadFile(app, "http://127.0.0.1/files/post-sports-1.png"));
        long failed = manager.enqueue(Common.downloadFile(app, "http://127.0.0.1/files/Fee-Forms.rar"));
        long unknown = manager.enqueue(Common.downloadFile(app, "http://127.0.0.1/files/Other.pdf"));
        Common.addToDownloads(app, picture);
        Common.addToDownloads(app, failed);
        shadowOf(shadowOf(manager).getRequest(picture)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(shadowOf(manager).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(shadowOf(manager).getRequest(unknown)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // Neither the failed download nor the unremembered one may show a toast.
        int toasts = ShadowToast.shownToastCount();
        for (long id : new long[]{failed, unknown}) finish(id);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The toast names the file by the last segment that downloadFile took as its title. A
        // picture is not opened, so no activity starts and Home stays.
        finish(picture);
        assertEquals("post-sports-1.png downloaded successfully", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    private void finish(long id) {
        // This is the broadcast DownloadManager sends when a download ends, carrying its id.
        // Idling the looper then lets Home's receiver run.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }
}
