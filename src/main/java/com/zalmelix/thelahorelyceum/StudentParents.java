/*
 * Shows one child's profile header in a collapsing toolbar and hosts two tabs for the father and
 * mother profiles. The Child comes from this fragment's arguments and is handed to each tab page
 * through the pager adapter. When the edit screen returns OK with a revision request, the matching
 * parent's JSON in the shared Child is flagged with RevisionRequest "Y" and the pager is told to
 * refresh. The header's separator, picture border and scrim colour depend on the child's status
 * string.
 */
package com.zalmelix.thelahorelyceum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.zalmelix.thelahorelyceum.classes.Child;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StudentParents extends Fragment
{
    /**
     * Read from the arguments in onCreateView. It is also passed to each pager page and updated in
     * onActivityResult.
     */
    protected Child objChild;
    private ViewPager objViewPager;
    private TabLayout objTabLayout;

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
    }

    @Override
    public View onCreateView(final LayoutInflater objLayoutInflater, ViewGroup objViewGroup, Bundle b)
    {
        View v = objLayoutInflater.inflate(R.layout.student_parents, objViewGroup, false);

        // The caller must put a Child under "Child"; everything below dereferences it.
        objChild = (Child)getArguments().getSerializable("Child");

        final CollapsingToolbarLayout ctLayout = v.findViewById(R.id.ctLayout);
        // A single space keeps the expanded header free of a title; the child's name appears only
        // after scrolling.
        ctLayout.setTitle(" ");

        AppBarLayout abLayout = v.findViewById(R.id.abLayout);
        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            // Remembers whether the name is shown, so the title is reset only once when the bar
            // expands again, not on every offset callback.
            boolean bShowing = false;
            int iScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int iVerticalOffset)
            {
                if(iScrollRange == -1)
                {
                    iScrollRange = appBarLayout.getTotalScrollRange();
                }

                // Offsets are zero when fully expanded and grow negative while collapsing. At -5
                // or below the name is shown, so even a small scroll reveals it.
                if(iVerticalOffset <= -5)
                {
                    ctLayout.setTitle(objChild.sName);
                    bShowing = true;
                }
                else if(bShowing == true)
                {
                    ctLayout.setTitle(" ");
                    bShowing = false;
                }
            }
        });

        TextView tvStudentName = ctLayout.findViewById(R.id.tvStudentName);
        TextView tvStudentRegNo = ctLayout.findViewById(R.id.tvStudentRegNo);
        TextView tvClassSection = ctLayout.findViewById(R.id.tvClassSection);

        tvStudentName.setText(objChild.sName);
        tvStudentRegNo.setText("# " + objChild.sRegistrationNo);
        tvClassSection.setText(objChild.sClass + " (" + objChild.sSection + ")");

        // The URL string is the cache signature, and the gender picks the placeholder: "Male"
        // selects the male image, and any other value selects the female one.
        GlideApp.with(getActivity())
            .load(objChild.sPicture)
            .signature(new ObjectKey(objChild.sPicture))
            .thumbnail(0.5f)
            .placeholder((objChild.sGender.equalsIgnoreCase("Male")) ? R.mipmap.male_student : R.mipmap.female_student)
            .dontAnimate()
            .into((CircularImageView)ctLayout.findViewById(R.id.civPicture));

        // Status strings are matched case-insensitively. Any status that is not one of the three
        // listed falls to the last branch's colour.
        if(objChild.sStatus.equalsIgnoreCase("Withdrawan"))
        {
            ((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
        }
        else if(objChild.sStatus.equalsIgnoreCase("Graduated"))
        {
            ((LinearLayout)ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView)ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
        }
        else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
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

        this.objViewPager = v.findViewById(R.id.viewPager);
        ViewPagerAdapter objViewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        objViewPagerAdapter.addFragment(new StudentParentsFather(), "Father Profile", R.drawable.tab_parents_father);
        objViewPagerAdapter.addFragment(new StudentParentsMother(), "Mother Profile", R.drawable.tab_parents_mother);

        this.objViewPager.setAdapter(objViewPagerAdapter);
        // The limit equals the page count (two pages), so both parent pages stay in memory when
        // the user swipes between them.
        this.objViewPager.setOffscreenPageLimit(objViewPagerAdapter.getCount());
        this.objTabLayout = v.findViewById(R.id.tabLayout);
        this.objTabLayout.setupWithViewPager(objViewPager);

        // setupWithViewPager creates one tab per page from getPageTitle. Each tab's view is then
        // replaced with the inflated icon-and-title layout for the same index.
        for(int iCount = 0; iCount < objTabLayout.getTabCount(); iCount++)
        {
            TabLayout.Tab objTab = objTabLayout.getTabAt(iCount);
            objTab.setCustomView(objViewPagerAdapter.getTabView(iCount));
        }

        objViewPager.setCurrentItem(0);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Asks the pager to refresh whenever this fragment returns to the foreground.
        PagerAdapter pAdapter = this.objViewPager.getAdapter();
        pAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int iRequestCode, int iResultCode, Intent objIntent)
    {
        super.onActivityResult(iRequestCode, iResultCode, objIntent);

        // Handles results from the edit screen, which is given this fragment as its target with
        // PROFILE_REVISION_REQUEST.
        if (iResultCode == Activity.RESULT_OK && iRequestCode == App.PROFILE_REVISION_REQUEST)
        {
            String sRevisionRequest = objIntent.getStringExtra("RevisionRequest");
            String sType = objIntent.getStringExtra("Type");

            if(sRevisionRequest.equalsIgnoreCase("Y"))
            {
                try
                {
                    // Father data is parsed first and replaced by mother data only when Type is
                    // "M", so any other Type updates the father profile.
                    JSONObject objProfile = new JSONObject(objChild.sFatherInfo);

                    if(sType.equalsIgnoreCase("M"))
                    {
                        objProfile = new JSONObject(objChild.sMotherInfo);
                    }

                    // Flags the profile as awaiting revision. The father page reads this key to
                    // hide its edit option.
                    objProfile.put("RevisionRequest", "Y");

                    if(sType.equalsIgnoreCase("M"))
                    {
                        objChild.sMotherInfo = objProfile.toString();
                    }
                    else
                    {
                        objChild.sFatherInfo = objProfile.toString();
                    }
                }
                catch(Exception ex) {}

                // Refreshes the pager after the flag is written, even if the JSON step failed and
                // was skipped by the empty catch.
                PagerAdapter pAdapter = this.objViewPager.getAdapter();
                pAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps three parallel lists (fragments, titles, icons) that addFragment fills together, so
     * one index refers to the same page in all three.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> lFragments = new ArrayList<>();
        private final List<String> lTitles = new ArrayList<>();
        private final List<Integer> iIcons = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager objFragmentManager)
        {
            super(objFragmentManager);
        }

        @Override
        public Fragment getItem(int iPosition)
        {
            Fragment objFragment = lFragments.get(iPosition);

            // Each page receives the same Child under "Child" whenever the pager requests it.
            Bundle b = new Bundle();
            b.putSerializable("Child", objChild);

            objFragment.setArguments(b);
            return objFragment;
        }

        @Override
        public int getCount()
        {
            return lFragments.size();
        }

        /**
         * Pages must be added before the adapter is set on the pager, and the order of calls sets
         * the tab order.
         */
        public void addFragment(Fragment fragment, String sTitle, int iIcon)
        {
            this.lFragments.add(fragment);
            this.lTitles.add(sTitle);
            this.iIcons.add(iIcon);
        }

        @Override
        public CharSequence getPageTitle(int iPosition)
        {
            return lTitles.get(iPosition);
        }

        public View getTabView(int iPosition)
        {
            // Inflated with no parent because TabLayout attaches the view when it becomes the
            // tab's custom view.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.tab, null);
            TextView tvTitle = v.findViewById(R.id.tvTitle);
            ImageView ivIcon = v.findViewById(R.id.ivIcon);

            tvTitle.setText(lTitles.get(iPosition));
            ivIcon.setImageResource(iIcons.get(iPosition));

            return v;
        }
    }
}
