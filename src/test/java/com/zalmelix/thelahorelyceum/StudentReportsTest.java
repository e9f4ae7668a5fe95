/*
 * Robolectric tests for a child's exam results and teachers' comments, each opened from the drawer
 * and checked on the rows of its list. Parent.scrollTo finds a row by its visible text, and the
 * colour helper reads a row part's plain background colour. One case empties the cached comments
 * before the screen opens, so the rows shown must come from the refresh.
 */
package com.zalmelix.thelahorelyceum;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static com.zalmelix.thelahorelyceum.Parent.text;
import static org.junit.Assert.assertEquals;

/** Exam results (StudentExams), passed or failed, with their subjects, and the teachers' comments (StudentComments). */
@RunWith(RobolectricTestRunner.class)
public class StudentReportsTest {
    /**
     * One Portal is shared by all tests of the class.
     */
    @ClassRule
    public static Portal portal = new Portal();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * Casts the part's background to ColorDrawable, so it throws if that part is drawn with any
     * other kind of drawable.
     */
    private static int colour(View row, int part) {
        return ((ColorDrawable) row.findViewById(part).getBackground()).getColor();
    }

    @Test
    public void resultsShowPassOrFailAndTheirSubjects() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Ahmed Imran Qureshi");
        Host.drawer(student, R.id.iExams);
        View passed = Parent.scrollTo(student, R.id.rvExams, "First Term Examination");
        assertEquals(Color.parseColor("#00aa00"), colour(passed, R.id.llStatus));
        assertEquals("473", text(passed, R.id.tvMarksObtained));
        assertEquals("600", text(passed, R.id.tvTotalMarks));

        // Builds the previous month's English name and year at run time, so the title always
        // matches the portal's test from last month; minusMonths rolls January back to December of
        // the year before.
        String month = LocalDate.now().minusMonths(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH));
        View failed = Parent.scrollTo(student, R.id.rvExams, "Monthly Test - " + month);
        assertEquals(Color.parseColor("#cc0000"), colour(failed, R.id.llStatus));
        // A result row starts collapsed, and tapping the arrow reveals its subject breakdown.
        assertEquals(View.GONE, failed.findViewById(R.id.llDetails).getVisibility());
        failed.findViewById(R.id.ivArrow).performClick();
        assertEquals(View.VISIBLE, failed.findViewById(R.id.llDetails).getVisibility());
        ViewGroup subjects = failed.findViewById(R.id.llExamResult);
        assertEquals(4, subjects.getChildCount());
        // Index 1 is the second of the four subject rows.
        View mathematics = subjects.getChildAt(1);
        assertEquals("Mathematics", text(mathematics, R.id.tvSubject));
        assertEquals("Mr. Adeel Raza", text(mathematics, R.id.tvTeacher));
        assertEquals("9", text(mathematics, R.id.tvMarks));
        assertEquals("25", text(mathematics, R.id.tvTotal));
        assertEquals("F", text(mathematics, R.id.tvGrade));
        assertEquals("Needs regular practice of Mathematics at home.", text(failed, R.id.tvComments));
    }

    @Test
    public void teachersCommentsAreColouredByTheirNature() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Fatima Imran Qureshi");
        Host.drawer(student, R.id.iComments);
        View praise = Parent.scrollTo(student, R.id.rvComments, "Neat handwriting"); // nature 1
        assertEquals(Color.parseColor("#d5eed5"), colour(praise, R.id.llBorder));
        assertEquals(Color.parseColor("#f1fcf1"), colour(praise, R.id.llBackground));
        View warning = Parent.scrollTo(student, R.id.rvComments, "Misbehaviour in class"); // nature -2
        assertEquals(Color.parseColor("#f1c1c1"), colour(warning, R.id.llBorder));
        assertEquals(Color.parseColor("#f5dede"), colour(warning, R.id.llBackground));
        // trim() guards against surrounding whitespace in the comment text, so only the words are
        // compared.
        assertEquals("Fatima was rude to a classmate during the break. Please talk to her.", text(warning, R.id.tvComments).trim());
    }

    @Test
    public void commentsThatShowedNoneShowWhatTheRefreshBrings() throws Exception {
        Student student = Parent.open("03001234567", "secret1", "Ahmed Imran Qureshi");
        // The cached comments for this child are set to an empty array before the screen opens, so
        // the row found afterwards can only come from the refresh.
        StudentFilesTest.staleAndEmpty(student, "comments-501.json", "[]");
        Host.drawer(student, R.id.iComments);
        assertEquals("General remarks", text(Parent.scrollTo(student, R.id.rvComments, "General remarks"), R.id.tvTitle));
    }
}
