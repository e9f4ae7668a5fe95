/*
 * Shows a contact screen with a collapsing header, a feedback email button and a map with one
 * marker. onCreateView inflates the layout and wires the app bar listener, the button and the
 * child map fragment, and it registers this fragment as the map's callback. onMapReady therefore
 * runs only after onCreateView, once the map loads, and it places a fixed marker and sets the
 * camera. onDestroyView removes the child map fragment so it does not outlive the inflated view.
 */
package com.zalmelix.thelahorelyceum;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class HomeContact extends Fragment implements OnMapReadyCallback {
    /*
     * Root view that is used for easier findViewById purposes
     */
    protected View vRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.home_contact, container, false);

        setHasOptionsMenu(true);

        CollapsingToolbarLayout ctLayout = vRoot.findViewById(R.id.ctLayout);
        // A blank title keeps text hidden while the header is expanded; the offset listener below
        // swaps in the visible title.
        ctLayout.setTitle(" ");

        final AppBarLayout appBarLayout = vRoot.findViewById(R.id.abLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Tracks whether the title is currently shown, so the blank title is restored only
            // when moving back out of the collapsed zone.
            boolean bShowing = false;
            int iScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
                // The scroll range is read once on the first callback and cached; -1 marks it as
                // not yet read, and later layout changes do not refresh it.
                if (iScrollRange == -1) {
                    iScrollRange = layout.getTotalScrollRange();
                }

                // verticalOffset is 0 when expanded and reaches minus the range when collapsed;
                // with a range of 400 and an offset of -260 the sum is 140, which is at most 150,
                // so the title shows.
                if (iScrollRange + verticalOffset <= 150) {
                    ctLayout.setTitle("Contact Us");
                    bShowing = true;
                } else if (bShowing) {
                    ctLayout.setTitle(" ");
                    bShowing = false;
                }
            }
        });

        // The cast requires the app bar's parent to be a CoordinatorLayout; any other parent
        // throws ClassCastException.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();

        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout layout) {
                // Returning false stops the user from dragging the app bar itself.
                return false;
            }
        });

        // Replaces any behavior the layout had assigned to the app bar.
        layoutParams.setBehavior(behavior);

        FloatingActionButton fabEmail = vRoot.findViewById(R.id.fabEmail);
        fabEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent objEmail = new Intent(Intent.ACTION_SEND);
                objEmail.setType("text/plain");
                // EXTRA_EMAIL must hold a String array of recipients.
                objEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@school.example"});
                objEmail.putExtra(Intent.EXTRA_SUBJECT, "Example School Parents App - Feedback");
                objEmail.putExtra(Intent.EXTRA_TEXT, "");

                // The chooser lets the user pick which app sends the message.
                startActivity(Intent.createChooser(objEmail, "Send Feedback Email"));
            }
        });

        // The layout must declare the map fragment under fMap; a null result would throw on the
        // next line.
        SupportMapFragment fMap = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fMap);
        fMap.getMapAsync(this);

        return vRoot;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        inflater.inflate(R.menu.home_about, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Fixed coordinates; the marker and the camera both use this point.
        LatLng lnMyPosition = new LatLng(31.4906384, 74.2001307);

        MarkerOptions objMarkerOptions = new MarkerOptions();
        objMarkerOptions.position(lnMyPosition);
        objMarkerOptions.title("Example School");
        objMarkerOptions.snippet("1 Example Road");
        objMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker));

        googleMap.addMarker(objMarkerOptions);
        // Zoom level 11, animated from the map's starting camera.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lnMyPosition, 11));
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Looked up again here because no reference to the map fragment is kept in a field.
        SupportMapFragment fMap = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fMap);
        if (fMap != null) {
            // the state was saved with the screen stopped; the map goes with its view, kept or not
            getChildFragmentManager().beginTransaction().remove(fMap).commitAllowingStateLoss();
        }
    }
}
