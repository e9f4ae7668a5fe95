/*
 * Stand-in for the YouTube Android Player API, which no package registry serves (see README.md, "Stand-ins").
 * It renders no video: it keeps the calls that the app makes working, and nothing more.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {
    private YouTubeStandalonePlayer() {
    }

    /** An intent that shows the video's page in whatever app views web addresses, from timeMillis on. */
    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis, boolean autoplay, boolean lightboxMode) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId + "&t=" + timeMillis / 1000 + "s"));
    }
}
