/*
 * Stand-in for the YouTube Android Player API, which no package registry serves (see README.md, "Stand-ins").
 * It renders no video: it keeps the calls that the app makes working, and nothing more.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A player in a platform fragment. The stand-in's player keeps the state that the app reads back (the video,
 * the position, full screen, playing) and shows the video's id in a dark box instead of the video.
 */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private TextView tvScreen;
    private final Player objPlayer = new Player();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tvScreen = new TextView(inflater.getContext());
        tvScreen.setBackgroundColor(Color.BLACK);
        tvScreen.setTextColor(Color.WHITE);
        tvScreen.setGravity(Gravity.CENTER);
        tvScreen.setMinHeight((int) (200 * inflater.getContext().getResources().getDisplayMetrics().density));
        objPlayer.show();
        return tvScreen;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, objPlayer, false);
    }

    private class Player implements YouTubePlayer {
        private String sVideoId = "";
        private int iPosition = 0;
        private boolean bPlaying = false;
        private boolean bFullscreen = false;
        private OnFullscreenListener objFullscreenListener;

        void show() {
            if (tvScreen != null) tvScreen.setText("Video " + sVideoId + (bPlaying ? " (playing)" : " (paused)") + (bFullscreen ? " - full screen" : ""));
        }

        @Override
        public void setFullscreenControlFlags(int controlFlags) {
        }

        @Override
        public void addFullscreenControlFlag(int controlFlag) {
        }

        // The whole box stands for the full-screen button: a tap switches full screen, as the button would
        @Override
        public void setShowFullscreenButton(boolean show) {
            if (tvScreen != null) tvScreen.setOnClickListener(show ? new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setFullscreen(!bFullscreen);
                }
            } : null);
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            boolean bChanged = bFullscreen != fullscreen;
            bFullscreen = fullscreen;
            show();
            if (bChanged && objFullscreenListener != null) objFullscreenListener.onFullscreen(fullscreen);
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            objFullscreenListener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            sVideoId = videoId;
            iPosition = 0;
            bPlaying = true;
            show();
        }

        @Override
        public void seekToMillis(int milliSeconds) {
            iPosition = milliSeconds;
        }

        @Override
        public void play() {
            bPlaying = true;
            show();
        }

        @Override
        public void pause() {
            bPlaying = false;
            show();
        }

        @Override
        public int getCurrentTimeMillis() {
            return iPosition;
        }
    }
}
