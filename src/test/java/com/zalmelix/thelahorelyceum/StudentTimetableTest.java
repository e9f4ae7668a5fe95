/*
 * A Robolectric test of the timetable's six day tabs. It checks which tab opens for today and
 * which subjects a day's list holds. The periods helper reaches a tab's page through its pager
 * fragment tag, binds every row of that page's adapter itself, and orders the subjects by period
 * number.
 */
package com.zalmelix.thelahorelyceum;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import static com.zalmelix.thelahorelyceum.Parent.text;
import static org.junit.Assert.assertEquals;

/** The timetable (StudentTimetable) and its days (StudentTimetableDay). */
@RunWith(RobolectricTestRunner.class)
public class StudentTimetableTest {
    @ClassRule
    public static Portal portal = new Portal();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /** The subjects that a day's tab lists, row by row as its list shows them (the rows on screen and below). */
    private static List<String> periods(Student student, int day) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which is
        // how a day's page is found inside the Timetable fragment.
        View page = student.getSupportFragmentManager().findFragmentByTag("Timetable").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + day).getView();
        RecyclerView list = page.findViewById(R.id.rvPeriods);
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        TreeMap<Integer, String> subjects = new TreeMap<>();
        // Creates and binds a holder for every position, not just the attached child views, so
        // rows below the screen count too.
        for (int i = 0; i < rows.getItemCount(); i++) {
            RecyclerView.ViewHolder row = rows.createViewHolder(list, rows.getItemViewType(i));
            rows.bindViewHolder(row, i);
            // Keyed by period number, so the result follows period order rather than adapter
            // order. A repeated number would overwrite the earlier row, and non-numeric text makes
            // Integer.valueOf throw.
            subjects.put(Integer.valueOf(text(row.itemView, R.id.tvPeriodNo)), text(row.itemView, R.id.tvSubject));
        }
        return Arrays.asList(subjects.values().toArray(new String[0]));
    }

    @Test
    public void theDayTabsOpenOnTodayAndListEachDaysPeriods() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Ahmed Imran Qureshi");
        Parent.drawer(student, R.id.iTimetable, "MON");
        TabLayout tabs = student.findViewById(R.id.tabLayout);
        ViewPager pager = student.findViewById(R.id.viewPager);
        assertEquals(6, tabs.getTabCount());
        assertEquals("SAT", tabs.getTabAt(5).getText());
        // Calendar counts Sunday as 1 and Monday as 2, so Monday maps to tab 0 and Saturday (7) to
        // tab 5.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        assertEquals(today == Calendar.SUNDAY ? 0 : today - Calendar.MONDAY, pager.getCurrentItem()); // Sunday: Monday's

        // Tapping the SAT tab must move the pager to position 5.
        Host.tap(student, "SAT");
        assertEquals(5, pager.getCurrentItem());
        assertEquals(Arrays.asList("Science", "Mathematics", "Art", "Break", "Physical Education"), periods(student, 5));
        assertEquals(Arrays.asList("English", "Mathematics", "Urdu", "Break", "Science", "Islamiat", "Social Studies", "Computer"), periods(student, 0));
    }
}
