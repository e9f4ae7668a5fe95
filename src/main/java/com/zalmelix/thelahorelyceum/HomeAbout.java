/*
 * Shows a fixed layout and replaces the host activity's options menu with its own.
 */
package com.zalmelix.thelahorelyceum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class HomeAbout extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.home_about, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by other screens so that only this fragment's menu shows.
        menu.clear();

        inflater.inflate(R.menu.home_about, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }
}
