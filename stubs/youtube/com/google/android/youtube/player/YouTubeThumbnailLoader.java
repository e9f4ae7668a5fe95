/*
 * Stand-in for the YouTube Android Player API, which no package registry serves (see README.md, "Stand-ins").
 * It renders no video: it keeps the calls that the app makes working, and nothing more.
 */
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {
    enum ErrorReason {
        NETWORK_ERROR
    }

    interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

    void setVideo(String videoId);
}
