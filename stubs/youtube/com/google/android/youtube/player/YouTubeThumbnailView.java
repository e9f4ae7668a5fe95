/*
 * Stand-in for the YouTube Android Player API, which no package registry serves (see README.md, "Stand-ins").
 * It renders no video: it keeps the calls that the app makes working, and nothing more.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A video's thumbnail: the stand-in shows a plain dark frame in its place, then reports it loaded. */
public class YouTubeThumbnailView extends ImageView {
    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult errorReason);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubeThumbnailLoader() {
            private OnThumbnailLoadedListener objListener;

            @Override
            public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
                objListener = listener;
            }

            @Override
            public void setVideo(final String videoId) {
                setImageDrawable(new ColorDrawable(Color.DKGRAY));
                // Like the real loader, the result arrives later, after the caller has set its listener
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (objListener != null) objListener.onThumbnailLoaded(YouTubeThumbnailView.this, videoId);
                    }
                });
            }
        });
    }
}
