/*
 * Shows one post in full: the title, date, category, HTML-rendered details, a column of tappable
 * pictures and, when the video URL points to YouTube, an embedded player. The Post comes as a
 * serializable intent extra on first launch. After recreation it is read back from the
 * saved-instance bundle, along with the video position and fullscreen flag that
 * onSaveInstanceState stores. The player callback keeps the player in objYtPlayer and copies
 * fullscreen changes into bFullScreen, which onBackPressed reads so that Back leaves fullscreen
 * before it closes the screen. Tapping a picture opens Picture, with the image URL carried in the
 * view's content description.
 */
package com.zalmelix.thelahorelyceum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.zalmelix.thelahorelyceum.classes.Post;

public class HomePostsDetail extends AppCompatActivity {
	/**
	 * Set in onCreate before any of its fields is read, and written to the saved state so a
	 * recreated activity shows the same post.
	 */
	protected Post objPost;
	/**
	 * Stays null until YouTube initialization succeeds; onBackPressed, onSaveInstanceState and
	 * onRestoreInstanceState all check it before touching player state.
	 */
	protected YouTubePlayer objYtPlayer = null;
	/**
	 * Kept in step with the player by its fullscreen listener; true makes Back exit fullscreen
	 * instead of closing the activity.
	 */
	protected boolean bFullScreen = false;
    /**
     * Playback offset in milliseconds to seek to once the player is ready; 0 on a fresh launch.
     */
    protected int iVideoPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.home_posts_detail);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A non-null bundle means the activity is being recreated, e.g. after rotation, so the
		// post and playback state come from what onSaveInstanceState wrote rather than from the
		// launching intent.
		if (savedInstances != null) {
            iVideoPosition = savedInstances.getInt("VideoPosition", 0);
            bFullScreen = savedInstances.getBoolean("FullScreen", false);
            objPost = (Post) savedInstances.getSerializable("Post");
        }
		else objPost = (Post) getIntent().getSerializableExtra("Post");

		TextView tvTitle = findViewById(R.id.tvTitle);
		TextView tvDateTime = findViewById(R.id.tvDateTime);
		TextView tvCategory = findViewById(R.id.tvCategory);
		TextView tvDetails = findViewById(R.id.tvDetails);
        LinearLayout llPictures = findViewById(R.id.llPictures);
		LayoutInflater objInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout llSection;
		ImageView ivPicture;

		tvTitle.setText(objPost.sTitle);
		tvDateTime.setText(objPost.sDateTime);
		tvCategory.setText(objPost.sCategory);
		// Details hold HTML, so tags are rendered as formatting instead of showing as text.
		tvDetails.setText(Html.fromHtml(objPost.sDetails));

        // Each of the three fixed picture fields adds a row only when it is non-empty. The URL is
        // also stored as the content description so showPicture can read it back on tap.
        if (!objPost.sPicture1.equalsIgnoreCase("")) {
            llSection = (LinearLayout) objInflater.inflate(R.layout.home_post_details_picture, null);
            llPictures.addView(llSection);
            ivPicture = llSection.findViewById(R.id.ivPicture);
            ivPicture.setContentDescription(objPost.sPicture1);
            // The URL doubles as the cache signature, a 40%-size thumbnail shows first, and the
            // placeholder stays until loading completes.
            GlideApp
					.with(this)
					.load(objPost.sPicture1)
					.signature(new ObjectKey(objPost.sPicture1))
					.thumbnail(0.4f)
					.placeholder(R.mipmap.placeholder)
					.transition(DrawableTransitionOptions.withCrossFade())
					.into(ivPicture)
			;
            ivPicture.setOnClickListener(showPicture);
        }
        if (!objPost.sPicture2.equalsIgnoreCase("")) {
            llSection = (LinearLayout) objInflater.inflate(R.layout.home_post_details_picture, null);
            llPictures.addView(llSection);
            ivPicture = llSection.findViewById(R.id.ivPicture);
            ivPicture.setContentDescription(objPost.sPicture2);
            GlideApp
					.with(this)
					.load(objPost.sPicture2)
					.signature(new ObjectKey(objPost.sPicture2))
					.thumbnail(0.4f)
					.placeholder(R.mipmap.placeholder)
					.transition(DrawableTransitionOptions.withCrossFade())
					.into(ivPicture)
			;
            ivPicture.setOnClickListener(showPicture);
        }
        if (!objPost.sPicture3.equalsIgnoreCase("")) {
            llSection = (LinearLayout) objInflater.inflate(R.layout.home_post_details_picture, null);
            llPictures.addView(llSection);
            ivPicture = llSection.findViewById(R.id.ivPicture);
            ivPicture.setContentDescription(objPost.sPicture3);
            GlideApp
					.with(this)
					.load(objPost.sPicture3)
					.signature(new ObjectKey(objPost.sPicture3))
					.thumbnail(0.4f)
					.placeholder(R.mipmap.placeholder)
					.transition(DrawableTransitionOptions.withCrossFade())
					.into(ivPicture)
			;
            ivPicture.setOnClickListener(showPicture);
        }

		// Pictures from the JSON array follow the three fixed ones. The catch sits outside the
		// loop, so any exception, such as a bad array entry, keeps the rows already added and
		// silently skips the rest.
		try {
			for (int i = 0; i < objPost.jaPictures.length(); i++) {
				llSection = (LinearLayout) objInflater.inflate(R.layout.home_post_details_picture, null);
				llPictures.addView(llSection);
				ivPicture = llSection.findViewById(R.id.ivPicture);
                ivPicture.setContentDescription(objPost.jaPictures.getString(i));
				GlideApp
						.with(this)
						.load(objPost.jaPictures.getString(i))
						.signature(new ObjectKey(objPost.jaPictures.getString(i)))
						.thumbnail(0.4f)
						.placeholder(R.mipmap.placeholder)
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(ivPicture)
				;
				ivPicture.setOnClickListener(showPicture);
			}
		} catch (Exception ignored) { }

		// Only URLs that contain "youtube" and not ".mp4" get the embedded player; for any other
		// URL the video section is left as the layout defines it.
		if (!objPost.sVideoUrl.contains(".mp4") && objPost.sVideoUrl.contains("youtube")) {
			YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.ytVideo);
			youTubePlayerFragment.initialize(getString(R.string.google_api_key), new YouTubePlayer.OnInitializedListener() {
				@Override
				public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youtubePlayer, boolean wasRestored) {
					LinearLayout llVideo = findViewById(R.id.llYoutubeVideo);
					llVideo.setVisibility(View.VISIBLE);

					// A new player (wasRestored false) must load the video itself; a restored one
					// already has it and only needs the seek.
					if(!wasRestored) {
						String sVideoUrl = objPost.sVideoUrl, sVideoId = "";
						// The video id is the text after "v=" up to the next "&"; for
						// ...watch?v=abc123&t=10 that gives abc123. A URL without "v=" leaves the
						// id empty.
						if (sVideoUrl.indexOf("v=") >= 0) sVideoId = sVideoUrl.substring(sVideoUrl.indexOf("v=") + 2);
						if (sVideoId.indexOf("&") >= 0) sVideoId = sVideoId.substring(0, sVideoId.indexOf("&"));
						youtubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION);
						youtubePlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
						youtubePlayer.setShowFullscreenButton(true);
						youtubePlayer.setFullscreen(false);
						youtubePlayer.loadVideo(sVideoId);
						// loadVideo starts playback, so the play and immediate pause leave a fresh
						// load paused at the saved offset rather than running.
						youtubePlayer.seekToMillis(iVideoPosition);
						youtubePlayer.play();
						youtubePlayer.pause();
					}
					else {
                        youtubePlayer.seekToMillis(iVideoPosition);
                        youtubePlayer.play();
					}
					objYtPlayer = youtubePlayer;
					// The listener is what keeps bFullScreen accurate when the user toggles
					// fullscreen with the player's own button.
					objYtPlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
						@Override
						public void onFullscreen(boolean b) {
							bFullScreen = b;
						}
					});
				}

				@Override
				public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
					LinearLayout llVideo = findViewById(R.id.llYoutubeVideo);
					llVideo.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
    public void onBackPressed() {
		// While fullscreen, Back only leaves fullscreen. The flag is cleared here as well as in
		// the listener, so a second Back closes the activity.
		if (bFullScreen && objYtPlayer != null) {
			bFullScreen = false;
			objYtPlayer.setFullscreen(false);
		}
		else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
	    super.onSaveInstanceState(savedState);
        // Position and fullscreen are saved only when a player exists. The post is saved every
        // time, so onCreate can rebuild the screen without the intent.
        if(objYtPlayer != null) {
            savedState.putInt("VideoPosition", objYtPlayer.getCurrentTimeMillis());
            savedState.putBoolean("FullScreen", bFullScreen);
        }
        savedState.putSerializable("Post", objPost);
    }

    @Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
        // On a newly created activity the player is still null, so this branch runs only if
        // initialization succeeded before the restore; onCreate has already read the same keys.
        if(objYtPlayer != null) {
            iVideoPosition = savedState.getInt("VideoPosition", 0);
            bFullScreen = savedState.getBoolean("FullScreen", false);
        }
		objPost = (Post) savedState.getSerializable("Post");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated; the toolbar carries only the up arrow.
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem objMenuItem) {
		int iItemId = objMenuItem.getItemId();

		// The toolbar's up arrow calls super directly, so it bypasses the fullscreen handling in
		// this class's onBackPressed.
		if (iItemId == android.R.id.home) {
			super.onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(objMenuItem);
	}

	/**
	 * Shared by every picture row. The content description holds the URL set when the row was
	 * built, and Picture reads it from the "Picture" extra.
	 */
	View.OnClickListener showPicture = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getBaseContext(), Picture.class);
			intent.putExtra("Picture", view.getContentDescription().toString());
			startActivity(intent);
		}
	};
}
