/*
 * Tests the attendance screen reached from a child's drawer, whose calendar is 42 day cells,
 * tvDay1 to tvDay42, in six Monday-first rows. Each cell's status is read from the drawable
 * resource its background was created from. totalsMatchTheCells counts the four status drawables
 * over all cells and compares the counts with the four total texts. The tests step with the month
 * arrows and wait for the month heading to appear, since each month is fetched from the portal in
 * the background.
 */
package com.zalmelix.thelahorelyceum;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static com.zalmelix.thelahorelyceum.Parent.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Attendance (StudentAttendance): a month's calendar and totals, and the arrows to the months before and after. */
@RunWith(RobolectricTestRunner.class)
public class StudentAttendanceTest {
    @ClassRule
    public static Portal portal = new Portal();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * Order matters: position s pairs with the s-th total in totalsMatchTheCells and with the s-th
     * letter of PALH in the second test.
     */
    private static final int[] STATUS = {R.drawable.attendance_present, R.drawable.attendance_absent, R.drawable.attendance_leave, R.drawable.attendance_holiday};

    /**
     * Cells are found by resource name, so index i, from 0 to 41, maps to tvDay(i+1).
     */
    private static TextView cell(Student student, int i) {
        return student.findViewById(student.getResources().getIdentifier("tvDay" + (i + 1), "id", student.getPackageName()));
    }

    private static int shows(Student student, int i) {
        return shadowOf(cell(student, i).getBackground()).getCreatedFromResId();
    }

    private static String month(LocalDate day) {
        return day.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH));
    }

    /** The totals agree with the calendar's cells: presents, absents, leaves, holidays. */
    private static void totalsMatchTheCells(Student student) {
        int[] count = new int[4];
        for (int i = 0; i < 42; i++)
            for (int s = 0; s < 4; s++) if (shows(student, i) == STATUS[s]) count[s]++;
        int[] totals = {R.id.tvPresents, R.id.tvAbsents, R.id.tvLeaves, R.id.tvHolidays};
        for (int s = 0; s < 4; s++) assertEquals(String.valueOf(count[s]), text(student, totals[s]));
    }

    @Test
    public void theMonthsCalendarAndTotalsAndTheArrowsToTheMonthBeforeAndBack() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Fatima Imran Qureshi");
        LocalDate today = LocalDate.now();
        Parent.drawer(student, R.id.iAttendance, month(today));
        // getValue gives Monday 1 to Sunday 7, so minus one is the cell holding day 1; a month
        // starting on a Wednesday puts 1 in cell 2.
        int first = today.withDayOfMonth(1).getDayOfWeek().getValue() - 1; // Monday first
        assertEquals("1", cell(student, first).getText().toString());
        // The last cell lies past any month's end: day 31 reaches at most index 6 + 30 = 36, so
        // cell 41 is always padding.
        assertEquals(R.drawable.attendance_none, shows(student, 41));
        totalsMatchTheCells(student);
        assertEquals(View.VISIBLE, student.findViewById(R.id.ivPrevMonth).getVisibility());
        assertEquals(View.GONE, student.findViewById(R.id.ivNextMonth).getVisibility()); // no month to come

        student.findViewById(R.id.ivPrevMonth).performClick();
        Host.waitFor(() -> Host.shown(student, month(today.minusMonths(1))) != null);
        totalsMatchTheCells(student);
        assertEquals(View.GONE, student.findViewById(R.id.ivPrevMonth).getVisibility()); // the portal has no earlier month
        assertEquals(View.VISIBLE, student.findViewById(R.id.ivNextMonth).getVisibility());

        student.findViewById(R.id.ivNextMonth).performClick();
        Host.waitFor(() -> Host.shown(student, month(today)) != null);
    }

    @Test
    public void eachDayShowsItsStatusSundaysAsWeekendAndPaddingAsNone() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Ahmed Imran Qureshi");
        LocalDate first = LocalDate.now().withDayOfMonth(1).minusMonths(1);
        Parent.drawer(student, R.id.iAttendance, "Presents");
        student.findViewById(R.id.ivPrevMonth).performClick();
        Host.waitFor(() -> Host.shown(student, month(first)) != null);

        String statuses = "PPPPPPPPPPPAPPPPPPHHPPPPPLPPP"; // Ahmed's school days last month, in data.json
        int offset = first.getDayOfWeek().getValue() - 1, schoolDay = 0;
        for (int i = 0; i < 42; i++) {
            // For cell i the day is i minus the offset plus one; with an offset of 3, cell 0 is
            // day -2 (padding) and cell 3 is day 1.
            int day = i - offset + 1, expected;
            // Sundays take no letter, so schoolDay advances only on the month's other days,
            // matching the order of the statuses string.
            if (day < 1 || day > first.lengthOfMonth()) expected = R.drawable.attendance_none;
            else if (first.withDayOfMonth(day).getDayOfWeek() == DayOfWeek.SUNDAY) expected = R.drawable.attendance_weekend;
            else expected = STATUS["PALH".indexOf(statuses.charAt(schoolDay++))];
            assertEquals("cell " + i, expected, shows(student, i));
        }
        totalsMatchTheCells(student);
    }
}
