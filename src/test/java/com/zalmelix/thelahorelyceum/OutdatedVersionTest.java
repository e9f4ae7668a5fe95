/*
 * Checks App's version line when the portal reports a newer release. The Portal rule rewrites the
 * served version block from code 1 to code 2, and App must still print its own version, in red and
 * with an animation running.
 */
package com.zalmelix.thelahorelyceum;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class OutdatedVersionTest {
    @ClassRule
    public static Portal portal = new Portal("\"Version\": {\"Version\": \"1.0\", \"Code\": 1}", "\"Version\": {\"Version\": \"1.1\", \"Code\": 2}");

    @Test
    public void versionLineShowsTheAppsOwnVersionInRedWhenANewerOneIsOut() throws Exception {
        Host.start();
        App app = Robolectric.buildActivity(App.class).setup().get();
        TextView tvVersion = app.findViewById(R.id.tvVersion);
        // The version text is set only after a background request returns, so the test waits for
        // its prefix before reading text and colour.
        Host.waitFor(() -> tvVersion.getText().toString().startsWith("Version: "));

        assertEquals("Version: 1.0", tvVersion.getText().toString());
        assertEquals(Color.parseColor("#d60000"), tvVersion.getCurrentTextColor());
        assertNotNull(tvVersion.getAnimation());
    }
}
