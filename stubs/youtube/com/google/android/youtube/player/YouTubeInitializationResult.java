/*
 * Stand-in for the YouTube Android Player API, which no package registry serves (see README.md, "Stand-ins").
 * It renders no video: it keeps the calls that the app makes working, and nothing more.
 */
package com.google.android.youtube.player;

/** Why a player or thumbnail could not start; the stand-in never fails, so one value does. */
public enum YouTubeInitializationResult {
    SUCCESS
}
