/*
 * Builds a tabbed pager whose pages depend on two App flags: posts when sBlog is "Y", events when
 * sEvents is "Y", then notices and children always. The tab icons are chosen by the same flag
 * combinations in the same order, so a change to the page list must be matched in the icon
 * branches. The starting tab comes from the "Tab" argument.
 */
package com.zalmelix.thelahorelyceum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class HomeDashboard extends Fragment {
    /**
     * Page index requested by the caller through the arguments.
     */
    private int iSelectedTab = 0;

    private ViewPager objViewPager;
    private TabLayout objTabLayout;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vRoot = inflater.inflate(R.layout.home_dashboard, container, false);

        // Arguments must be set, or getArguments() returns null and this throws; a missing "Tab"
        // key yields 0.
        iSelectedTab = getArguments().getInt("Tab");

        objViewPager = vRoot.findViewById(R.id.viewPager);

        ViewPagerAdapter vAdapter = new ViewPagerAdapter(getChildFragmentManager());
        // The order of addFragment calls fixes the tab order that the icon branches below rely on.
        if (App.sBlog.equalsIgnoreCase("Y"))
            vAdapter.addFragment(new HomePosts(), "");

        if (App.sEvents.equalsIgnoreCase("Y"))
            vAdapter.addFragment(new HomeEvents(), "");

        vAdapter.addFragment(new HomeNotices(), "");
        vAdapter.addFragment(new HomeChilds(), "");

        objViewPager.setAdapter(vAdapter);
        // The limit equals the page count, so every page stays alive; with 4 pages the limit is 4.
        objViewPager.setOffscreenPageLimit(vAdapter.getCount());

        objTabLayout = vRoot.findViewById(R.id.tabLayout);
        // One tab is created per page using getPageTitle, which is empty here, so the tabs show
        // icons only.
        objTabLayout.setupWithViewPager(objViewPager);


        // Mirrors the adapter order; for example, with only sEvents set, tabs 0 to 2 are events,
        // notices and children.
        if (App.sBlog.equalsIgnoreCase("Y") && App.sEvents.equalsIgnoreCase("Y")) {
            objTabLayout.getTabAt(0).setIcon(R.drawable.tab_home_posts);
            objTabLayout.getTabAt(1).setIcon(R.drawable.tab_home_events);
            objTabLayout.getTabAt(2).setIcon(R.drawable.tab_home_notifices);
            objTabLayout.getTabAt(3).setIcon(R.drawable.tab_home_childs);
        } else if (App.sBlog.equalsIgnoreCase("Y")) {
            objTabLayout.getTabAt(0).setIcon(R.drawable.tab_home_posts);
            objTabLayout.getTabAt(1).setIcon(R.drawable.tab_home_notifices);
            objTabLayout.getTabAt(2).setIcon(R.drawable.tab_home_childs);
        } else if (App.sEvents.equalsIgnoreCase("Y")) {
            objTabLayout.getTabAt(0).setIcon(R.drawable.tab_home_events);
            objTabLayout.getTabAt(1).setIcon(R.drawable.tab_home_notifices);
            objTabLayout.getTabAt(2).setIcon(R.drawable.tab_home_childs);
        } else {
            objTabLayout.getTabAt(0).setIcon(R.drawable.tab_home_notifices);
            objTabLayout.getTabAt(1).setIcon(R.drawable.tab_home_childs);
        }

        // An out-of-range index is ignored and the pager stays on the first page, for example
        // "Tab" 3 when only two pages exist.
        if (iSelectedTab < vAdapter.getCount())
            objViewPager.setCurrentItem(iSelectedTab);

        return vRoot;
    }

    /**
     * Keeps pre-built fragments and their titles in two parallel lists indexed by page position.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> lFragments = new ArrayList<>();
        private final List<String> lTitles = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return lFragments.get(position);
        }

        @Override
        public int getCount() {
            return lFragments.size();
        }

        /**
         * Both lists grow together so each title stays at the same index as its fragment.
         */
        public void addFragment(Fragment fragment, String title) {
            lFragments.add(fragment);
            lTitles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return lTitles.get(position);
        }
    }


}
