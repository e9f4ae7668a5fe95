/*
 * Shows a feed of posts in a RecyclerView and a popup for reading and adding comments to one post.
 * The posts come from a posts.json file kept on the device, which is refreshed from the server.
 * GetPosts fetches from the server, merges or replaces the cached JSON, and hands off to
 * ListPosts, which parses the file, adds only posts not yet listed and sorts the list. Opening the
 * comments popup sets objSelectedPost and fresh alComments and objCommentsAdapter fields, which
 * ListComments, GetComments and SaveComments then read and change. A Post with iPost 0 and a
 * nameless Comment act as placeholder rows for the empty and load-more states, and click listeners
 * find their target through each view's tag.
 */
package com.zalmelix.thelahorelyceum;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.zalmelix.thelahorelyceum.classes.Post;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePosts extends Fragment {

    protected View vRoot;
    protected RecyclerView rvPosts, rvComments;
    protected Context cActivity;
    /**
     * Backing list of objPostsAdapter. The adapter holds this same list, so sorting or editing
     * alPosts directly changes what the adapter shows once a notify call follows.
     */
    protected ArrayList<Post> alPosts;
    /**
     * Replaced each time the comments popup opens, together with objCommentsAdapter and
     * rvComments, so the comment tasks act on the most recently opened popup.
     */
    protected ArrayList<Comment> alComments;
    protected PostsAdapter objPostsAdapter;
    protected CommentsAdapter objCommentsAdapter;
    protected SwipeRefreshLayout srLayout;
    /**
     * One Snackbar shared by every post task. Each task restyles it before use because the error
     * paths leave it red and short-lived.
     */
    protected Snackbar objSnackbar;
    /**
     * Set while GetComments runs, so a rebound load-more row shows a spinner instead of a
     * clickable link.
     */
    protected boolean bLoadingComments = false;
    /**
     * Post whose comments popup was opened last. It must be set before ListComments, GetComments
     * or SaveComments run, since all three read it.
     */
    protected Post objSelectedPost = null;

    /**
     * The image views carry their picture address in the content description, set during binding,
     * and it is handed to the Picture activity as the Picture extra.
     */
    View.OnClickListener showPicture = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent iPictureViewer = new Intent(getActivity(), Picture.class);
            iPictureViewer.putExtra("Picture", view.getContentDescription().toString());
            startActivity(iPictureViewer);
        }
    };

    View.OnClickListener showArticleDetail = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The summary view is tagged with its Post during binding. Putting it in the Intent
            // requires Post to be Parcelable or Serializable.
            Post objPost = (Post) view.getTag();

            Intent iArticleDetail = new Intent(getActivity(), HomePostsDetail.class);
            iArticleDetail.putExtra("Post", objPost);
            startActivity(iArticleDetail);
        }
    };

    /**
     * Opens a full-screen popup for the tapped post's comments, fills it from the comments cached
     * in the Post, and wires the back-key, input and send handlers.
     */
    View.OnClickListener showComments = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Post objPost = null;

            // The comment icon and label are both tagged with the Post, so either view type yields
            // it. Any other view leaves objPost null.
            if (view instanceof ImageView)
                objPost = (Post) ((ImageView) view).getTag();
            else if (view instanceof TextView)
                objPost = (Post) ((TextView) view).getTag();
            // Recorded before ListComments starts below, because that task reads the selected
            // post's cached comments.
            objSelectedPost = objPost;

            //  OPENING Comments POPUP WINDOW
            LayoutInflater lInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Local root for the popup, separate from the fragment's vRoot field.
            final View vRoot = lInflater.inflate(R.layout.home_posts_comments, null, false);
            final TextView tvTitle = vRoot.findViewById(R.id.tvTitle);
            final TextView tvDateTime = vRoot.findViewById(R.id.tvDateTime);
            final TextView tvHeading = vRoot.findViewById(R.id.tvHeading);
            final EditText etComments = vRoot.findViewById(R.id.etComments);
            final ImageView ivSend = vRoot.findViewById(R.id.ivSend);
            final ProgressBar pbSend = vRoot.findViewById(R.id.pbSend);

            //  SETTING VALUES
            tvTitle.setText(objPost.sTitle);
            tvDateTime.setText(objPost.sDateTime);
            // The plural suffix is dropped only for exactly one comment: 1 gives "1 Comment",
            // while 0 or 3 give "0 Comments" and "3 Comments".
            tvHeading.setText(objPost.iComments + " Comment" + (objPost.iComments == 1 ? "" : "s"));

            //  ADDING COMMENTS
            alComments = new ArrayList<Comment>();
            // A new list and adapter are made for each popup, and the fields are overwritten so
            // later load-more and save tasks update this popup's list.
            objCommentsAdapter = new CommentsAdapter(alComments);
            rvComments = vRoot.findViewById(R.id.rvComments);
            rvComments.setHasFixedSize(false);
            rvComments.setAdapter(objCommentsAdapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            layoutManager.scrollToPosition(0);
            rvComments.setLayoutManager(layoutManager);

            // Fills the list from comments already cached in the selected Post; no network request
            // is made here.
            new ListComments().execute();

            //  INIT THE POPUP WINDOW
            final PopupWindow objPopup = new PopupWindow(vRoot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            objPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            objPopup.setFocusable(true);
            objPopup.setTouchable(true);
            objPopup.setOutsideTouchable(true);
            objPopup.setAnimationStyle(R.style.ZoomAnimation);
            objPopup.showAtLocation(view, Gravity.CENTER, 0, 0);

            //  KEY PRESS EVENTS
            objPopup.getContentView().setFocusableInTouchMode(true);
            objPopup.getContentView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        objPopup.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            // The same back handling is set on the text field, which holds focus while typing, so
            // back also closes the popup from there.
            etComments.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        objPopup.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            //  INTERNAL VALIDATION
            etComments.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The send icon is highlighted only when the text has a non-blank character.
                    // For example, three spaces trim to length 0 and keep the plain icon.
                    if (charSequence.toString().trim().length() > 0)
                        ivSend.setImageResource(R.mipmap.send_selected);
                    else
                        ivSend.setImageResource(R.mipmap.send);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            //  SUBMIT COMMENTS
            ivSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty field just gets focus back. Otherwise the text goes to SaveComments
                    // and the keyboard is hidden through this icon's window token.
                    if (etComments.getText().toString().equalsIgnoreCase("")) {
                        etComments.requestFocus();
                    } else {
                        //  SAVE COMMENTS
                        new SaveComments(etComments, ivSend, pbSend, tvHeading).execute(etComments.getText().toString());
                        //  CLOSING VIRTUAL KEYBOARD
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });
        }
    };

    View.OnClickListener sharePost = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Post objPost = null;

            if (view instanceof ImageView)
                objPost = (Post)((ImageView) view).getTag();
            else if (view instanceof TextView)
                objPost = (Post)((TextView) view).getTag();

            // Plain-text share with the post link as body, its title as subject and the app name
            // as title, offered through a chooser so the user picks the target app.
            Intent iShare = new Intent(Intent.ACTION_SEND);
            iShare.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
            iShare.putExtra(Intent.EXTRA_SUBJECT, objPost.getTitle());
            iShare.putExtra(Intent.EXTRA_TEXT, objPost.sPostUrl);
            iShare.setType("text/plain");
            startActivity(Intent.createChooser(iShare, "Share campusnews.example Post"));
        }
    };

    View.OnClickListener playVideo = new View.OnClickListener () {
        @Override
        public void onClick(View view) {
            Post objPost = null;
            String sVideoId = "";

            // The thumbnail and the play icon are both tagged with the Post.
            if (view instanceof ImageView)
                objPost = (Post) ((ImageView) view).getTag();
            else if (view instanceof YouTubeThumbnailView)
                objPost = (Post) ((YouTubeThumbnailView) view).getTag();

            sVideoId = objPost.sVideoUrl;

            // The video id is the text after the first "v=" up to the next "&". For example,
            // "watch?v=abc123&t=10" becomes "abc123&t=10" and then "abc123"; without "v=" the id
            // is empty.
            if (sVideoId.indexOf("v=") >= 0)
                sVideoId = sVideoId.substring(sVideoId.indexOf("v=") + 2);
            else
                sVideoId = "";
            if (sVideoId.indexOf("&") >= 0)
                sVideoId = sVideoId.substring(0, sVideoId.indexOf("&"));

            // Opens the standalone player at 1000 ms with autoplay on and lightbox mode on, so the
            // video plays in a dialog over the app.
            Intent iVideo = YouTubeStandalonePlayer.createVideoIntent(getActivity(), getString(R.string.google_api_key), sVideoId, 1000, true, true);
            startActivity(iVideo);
        }
    };

    View.OnClickListener playFullScreenVideo = new View.OnClickListener () {
        @Override
        public void onClick(View view) {
            // Only the full-screen icon uses this listener, and its tag holds the Post.
            Post objPost = (Post) view.getTag();
            String sVideoId = objPost.sVideoUrl;

            if (sVideoId.indexOf("v=") >= 0)
                sVideoId = sVideoId.substring(sVideoId.indexOf("v=") + 2);
            else
                sVideoId = "";
            if (sVideoId.indexOf("&") >= 0)
                sVideoId = sVideoId.substring(0, sVideoId.indexOf("&"));

            // Uses the same id extraction and start time as playVideo, but lightbox mode is off,
            // so the player opens full screen.
            Intent iVideo = YouTubeStandalonePlayer.createVideoIntent(getActivity(), getString(R.string.google_api_key), sVideoId, 1000, true, false);
            startActivity(iVideo);
        }
    };

    View.OnClickListener loadMoreComments = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CommentsAdapter.ViewHolder vHolder = null;

            // The load-more row tags its own ViewHolder rather than a comment, so GetComments can
            // switch that row's spinner and label while it loads.
            if (view instanceof ImageView)
                vHolder = (CommentsAdapter.ViewHolder)((ImageView) view).getTag();
            else if (view instanceof TextView)
                vHolder = (CommentsAdapter.ViewHolder)((TextView) view).getTag();

            new GetComments(vHolder).execute();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.home_posts, container, false);

        //  DECLARATIONS
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity = getContext();

        //  SWIPE TO REFRESH
        srLayout = vRoot.findViewById(R.id.srlHomePosts);
        srLayout.setColorSchemeColors(Color.parseColor("#bb0000"), Color.parseColor("#ff9900"), Color.parseColor("#00bb00"), Color.parseColor("#0000bb"));
        srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull sends the id of the first listed post as LastPost, with request type "N".
                // An empty list sends 0, which skips the merge in GetPosts and lets the server
                // reply replace the cache.
                int iLastPost = 0;
                if (alPosts.size() > 0)
                    iLastPost = alPosts.get(0).iPost;
                new GetPosts(true, iLastPost, "N").execute();
                // The spinner stops at once, and both tasks skip the snackbar for type "N", so a
                // pull shows no progress.
                srLayout.setRefreshing(false);
            }
        });

        //  POSTS
        rvPosts = vRoot.findViewById(R.id.rvPosts);
        // Starts empty; rows arrive through ListPosts or as the placeholder added by GetPosts.
        alPosts = new ArrayList<Post>();
        objPostsAdapter = new PostsAdapter(alPosts);
        rvPosts.setHasFixedSize(false);
        rvPosts.setAdapter(objPostsAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        layoutManager.scrollToPosition(0);
        rvPosts.setLayoutManager(layoutManager);

        //  CHECK IF LOCAL FILE DATA EXIST
        long lFileModified = Common.getModifiedTime(cActivity, "posts.json");
        if (lFileModified > 0) {
            //  FETCHING LOCAL DATA - REFRESH FROM NETWORK IF OLDER THAN 40 SECONDS
            new ListPosts((System.currentTimeMillis() > (lFileModified + 40000)), "").execute();
        } else {
            // With no cache, a full fetch runs, and bRefresh false shows the blocking progress
            // box.
            new GetPosts(false, 0, "").execute();
        }

        return vRoot;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The refresh snackbar is indefinite, so it would otherwise stay on screen after the
        // fragment leaves.
        if (objSnackbar != null)
            objSnackbar.dismiss();
    }

    /**
     * Binds alPosts to post rows. Rows are inserted at the top by add and later reordered by
     * sorting the shared list in ListPosts.
     */
    public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.ViewHolder> {
        private List<Post> lPosts;

        public PostsAdapter(List<Post> lPosts) {
            this.lPosts = lPosts;
        }

        @Override
        public PostsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater lInflater = LayoutInflater.from(parent.getContext());
            View lView = lInflater.inflate(R.layout.home_posts_item, parent, false);
            // The view type is the post id (see getItemViewType), so 0, the placeholder Post, gets
            // the empty layout and every other id gets the normal post layout.
            if (viewType == 0)
                lView = lInflater.inflate(R.layout.home_posts_empty, parent, false);
            return new ViewHolder(lView);
        }

        @Override
        public void onBindViewHolder(final PostsAdapter.ViewHolder vHolder, final int position) {
            final Post post = lPosts.get(position);

            if (post != null) {
                // The placeholder and posts without a title bind nothing; the empty layout has no
                // fields to fill.
                if (post.iPost != 0 && vHolder != null && post.sTitle != null) {
                    vHolder.tvTitle.setText(post.sTitle);
                    vHolder.tvDateTime.setText(post.sDateTime);
                    vHolder.tvCategory.setText(post.sCategory);
                    // The summary holds HTML markup, which is rendered as styled text.
                    vHolder.tvSummary.setText(Html.fromHtml(post.sSummary));

                    vHolder.tvSummary.setTag(post);
                    vHolder.tvSummary.setOnClickListener(showArticleDetail);

                    if (post.sVideoUrl.contains(".mp4")) {
                    } else if (post.sVideoUrl.contains("youtube")) {
                        // A YouTube thumbnail loads asynchronously. Its frame is shown only once
                        // the thumbnail arrives and is hidden on any initialization or load error.
                        vHolder.ytThumbnail.initialize(getString(R.string.google_api_key), new YouTubeThumbnailView.OnInitializedListener() {
                            YouTubeThumbnailLoader.OnThumbnailLoadedListener onThumbnailLoadedListener = new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
                                @Override
                                public void onThumbnailError(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {
                                    vHolder.flYoutubeVideo.setVisibility(View.GONE);
                                }

                                @Override
                                public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String s) {
                                    vHolder.flYoutubeVideo.setVisibility(View.VISIBLE);
                                }
                            };

                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult errorReason) {
                                vHolder.flYoutubeVideo.setVisibility(View.GONE);
                            }

                            @Override
                            public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader thumbnailLoader) {
                                // Reads the post again by the position captured at bind time, then
                                // extracts the id the same way as playVideo.
                                String sVideoId = lPosts.get(position).sVideoUrl;

                                if (sVideoId.indexOf("v=") >= 0)
                                    sVideoId = sVideoId.substring(sVideoId.indexOf("v=") + 2);
                                else
                                    sVideoId = "";
                                if (sVideoId.indexOf("&") >= 0)
                                    sVideoId = sVideoId.substring(0, sVideoId.indexOf("&"));

                                thumbnailLoader.setVideo(sVideoId);
                                thumbnailLoader.setOnThumbnailLoadedListener(onThumbnailLoadedListener);
                            }
                        });

                        // All three video controls carry the Post for the play listeners.
                        vHolder.ytThumbnail.setTag(post);
                        vHolder.ivPlayVideo.setTag(post);
                        vHolder.ivFullScreen.setTag(post);
                        vHolder.ytThumbnail.setOnClickListener(playVideo);
                        vHolder.ivPlayVideo.setOnClickListener(playVideo);
                        vHolder.ivFullScreen.setOnClickListener(playFullScreenVideo);
                    } else {
                        // Posts whose address has neither "mp4" nor "youtube" hide both video
                        // frames.
                        vHolder.flMp4Video.setVisibility(View.GONE);
                        vHolder.flYoutubeVideo.setVisibility(View.GONE);
                    }

                    // Recycled holders keep their earlier visibility, so all three picture layouts
                    // are hidden first and at most one is shown again below.
                    vHolder.llOnePicture.setVisibility(View.GONE);
                    vHolder.llTwoPicture.setVisibility(View.GONE);
                    vHolder.llThreePicture.setVisibility(View.GONE);
                    if (!post.sPicture1.equalsIgnoreCase("") || !post.sPicture2.equalsIgnoreCase("") || !post.sPicture3.equalsIgnoreCase("")) {
                        // The layout is picked from the filled slots in order: all three set gives
                        // the three-picture row, 1 and 2 the two-picture row, and 1 alone the
                        // single picture. For example, Picture1 and Picture2 set with Picture3
                        // empty shows two.
                        if (!post.sPicture1.equalsIgnoreCase("") && !post.sPicture2.equalsIgnoreCase("") && !post.sPicture3.equalsIgnoreCase("")) {
                            vHolder.llThreePicture.setVisibility(View.VISIBLE);
                            // The content description carries the address that showPicture passes
                            // to the viewer.
                            vHolder.ivThreePicture1.setContentDescription(post.sPicture1);
                            vHolder.ivThreePicture2.setContentDescription(post.sPicture2);
                            vHolder.ivThreePicture3.setContentDescription(post.sPicture3);

                            // Glide keys its cache on the address through ObjectKey and first
                            // shows a copy at 0.2 of full size. The two-picture and one-picture
                            // rows use 0.3 and 0.4.
                            GlideApp.with(getActivity()).load(post.sPicture1).signature(new ObjectKey(post.sPicture1)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(vHolder.ivThreePicture1);
                            GlideApp.with(getActivity()).load(post.sPicture2).signature(new ObjectKey(post.sPicture2)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(vHolder.ivThreePicture2);
                            GlideApp.with(getActivity()).load(post.sPicture3).signature(new ObjectKey(post.sPicture3)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(vHolder.ivThreePicture3);
                        } else if (!post.sPicture1.equalsIgnoreCase("") && !post.sPicture2.equalsIgnoreCase("")) {
                            vHolder.llTwoPicture.setVisibility(View.VISIBLE);
                            vHolder.ivTwoPicture1.setContentDescription(post.sPicture1);
                            vHolder.ivTwoPicture2.setContentDescription(post.sPicture2);
                            GlideApp.with(getActivity()).load(post.sPicture1).signature(new ObjectKey(post.sPicture1)).thumbnail(0.3f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(vHolder.ivTwoPicture1);
                            GlideApp.with(getActivity()).load(post.sPicture2).signature(new ObjectKey(post.sPicture2)).thumbnail(0.3f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(vHolder.ivTwoPicture2);
                        } else if (!post.sPicture1.equalsIgnoreCase("")) {
                            vHolder.llOnePicture.setVisibility(View.VISIBLE);
                            vHolder.ivOnePicture.setContentDescription(post.sPicture1);
                            GlideApp.with(getActivity()).load(post.sPicture1).signature(new ObjectKey(post.sPicture1)).thumbnail(0.4f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(vHolder.ivOnePicture);
                        }

                        // Listeners go on all six image views whether visible or not; only the
                        // layout that is shown can be tapped.
                        vHolder.ivOnePicture.setOnClickListener(showPicture);
                        vHolder.ivTwoPicture1.setOnClickListener(showPicture);
                        vHolder.ivTwoPicture2.setOnClickListener(showPicture);
                        vHolder.ivThreePicture1.setOnClickListener(showPicture);
                        vHolder.ivThreePicture2.setOnClickListener(showPicture);
                        vHolder.ivThreePicture3.setOnClickListener(showPicture);
                    }

                    // The comment and share controls carry the Post, so their listeners know which
                    // post to act on.
                    vHolder.ivComment.setTag(post);
                    vHolder.tvComment.setTag(post);
                    vHolder.ivComment.setOnClickListener(showComments);
                    vHolder.tvComment.setOnClickListener(showComments);

                    vHolder.ivShare.setTag(post);
                    vHolder.tvShare.setTag(post);
                    vHolder.ivShare.setOnClickListener(sharePost);
                    vHolder.tvShare.setOnClickListener(sharePost);
                }
            }
        }

        @Override
        public int getItemCount() {
            return lPosts.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the post id as the view type; 0 selects the empty layout in
            // onCreateViewHolder.
            return lPosts.get(position).iPost;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvTitle, tvDateTime, tvCategory, tvSummary;
            public FrameLayout flMp4Video, flYoutubeVideo;
            public VideoView vvMp4Player;
            public ProgressBar pbLoading;
            public YouTubeThumbnailView ytThumbnail;
            public ImageView ivPlayVideo, ivFullScreen;
            public LinearLayout llOnePicture, llTwoPicture, llThreePicture;
            public ImageView ivOnePicture, ivTwoPicture1, ivTwoPicture2, ivThreePicture1, ivThreePicture2, ivThreePicture3;
            public ImageView ivComment, ivShare;
            public TextView tvComment, tvShare;

            public ViewHolder(View view) {
                super(view);

                tvTitle = view.findViewById(R.id.tvTitle);
                tvDateTime = view.findViewById(R.id.tvDateTime);
                tvCategory = view.findViewById(R.id.tvCategory);
                tvSummary = view.findViewById(R.id.tvSummary);

                flMp4Video = view.findViewById(R.id.flMp4Video);
                vvMp4Player = view.findViewById(R.id.vvMp4Player);
                pbLoading = view.findViewById(R.id.pbLoading);

                flYoutubeVideo = view.findViewById(R.id.flYoutubeVideo);
                ytThumbnail = view.findViewById(R.id.ytThumbnail);
                ivPlayVideo = view.findViewById(R.id.ivPlayVideo);
                ivFullScreen = view.findViewById(R.id.ivFullScreen);

                llOnePicture = view.findViewById(R.id.llOnePicture);
                llTwoPicture = view.findViewById(R.id.llTwoPicture);
                llThreePicture = view.findViewById(R.id.llThreePicture);
                ivOnePicture = view.findViewById(R.id.ivOnePicture);
                ivTwoPicture1 = view.findViewById(R.id.ivTwoPicture1);
                ivTwoPicture2 = view.findViewById(R.id.ivTwoPicture2);
                ivThreePicture1 = view.findViewById(R.id.ivThreePicture1);
                ivThreePicture2 = view.findViewById(R.id.ivThreePicture2);
                ivThreePicture3 = view.findViewById(R.id.ivThreePicture3);

                ivComment = view.findViewById(R.id.ivComment);
                ivShare = view.findViewById(R.id.ivShare);
                tvComment = view.findViewById(R.id.tvComment);
                tvShare = view.findViewById(R.id.tvShare);
            }
        }

        /**
         * Inserts at index 0. ListPosts later sorts the list and calls notifyDataSetChanged, which
         * settles the final order.
         */
        public void add(Post objNew) {
            //  ADD IN COLLECTION -  LATEST IN TOP
            lPosts.add(0, objNew);
            //  NOTIFY ADDITION
            notifyItemInserted(0);
        }

        public void add(int iPosition, Post objNew) {
            lPosts.add(iPosition, objNew);
            notifyItemInserted(iPosition);
        }

        /**
         * The post must be in the list; indexOf finds the row to remove and notify.
         */
        public void remove(Post objExisting) {
            int iPosition = lPosts.indexOf(objExisting);
            lPosts.remove(iPosition);
            notifyItemRemoved(iPosition);
        }
        
        public void remove(int iPosition) {
            lPosts.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        /**
         * A linear scan that matches by iPost only, so a post with the same id counts as present
         * even if its other fields differ.
         */
        public boolean exists(Post objPost) {
            boolean bExist = false;

            //  CHECKING IF IN COLLECTION
            for (int i = 0; i < lPosts.size(); i++) {
                if (lPosts.get(i).iPost == objPost.iPost) {
                    bExist = true;
                    break;
                }
            }

            return bExist;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }
    }

    /**
     * Rows for alComments. A nameless Comment becomes the empty row when it is the only entry, and
     * the load-more row otherwise.
     */
    public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {
        private List<Comment> lComments;

        public CommentsAdapter(List<Comment> lComments) {
            this.lComments = lComments;
        }

        @Override
        public CommentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater lInflater = LayoutInflater.from(parent.getContext());
            View lView = lInflater.inflate(R.layout.home_posts_comments_item, parent, false);
            // A view type of -1 inflates the loader/load-more layout, 0 the empty layout, and
            // anything else the comment layout; see getItemViewType.
            if (viewType == -1)
                lView = lInflater.inflate(R.layout.home_posts_comments_loader, parent, false);
            else if (viewType == 0)
                lView = lInflater.inflate(R.layout.home_posts_comments_empty, parent, false);
            return new ViewHolder(lView);
        }

        @Override
        public void onBindViewHolder(final CommentsAdapter.ViewHolder vHolder, final int position) {
            final Comment comment = lComments.get(position);

            //  EMPTY ITEM NEEDS NO BINDING, OTHER NAMELESS ITEMS ARE THE "LOAD MORE" ROW
            if ((lComments.size() == 1) && comment.sName.equalsIgnoreCase("")) {
            } else if (comment.sName.equalsIgnoreCase("")) {
                // While GetComments runs, the row shows a spinner and has no click target.
                // Otherwise it offers older comments and tags itself for loadMoreComments.
                if (bLoadingComments == true) {
                    vHolder.tvLoadMore.setText("Loading comments");
                    vHolder.ivLoadMore.setVisibility(View.GONE);
                    vHolder.pbLoading.setVisibility(View.VISIBLE);
                } else {
                    vHolder.tvLoadMore.setText("Load previous comments");
                    vHolder.ivLoadMore.setVisibility(View.VISIBLE);
                    vHolder.pbLoading.setVisibility(View.GONE);
                    vHolder.tvLoadMore.setTag(vHolder);
                    vHolder.ivLoadMore.setTag(vHolder);
                    vHolder.tvLoadMore.setOnClickListener(loadMoreComments);
                    vHolder.ivLoadMore.setOnClickListener(loadMoreComments);
                }
            } else {
                vHolder.tvName.setText(comment.sName);
                vHolder.tvDateTime.setText(comment.sDateTime);
                // Comment text is passed through Html.fromHtml, so markup in it renders as styled
                // text.
                vHolder.tvComments.setText(Html.fromHtml(comment.sComments));
            }
        }

        @Override
        public int getItemCount() {
            return lComments.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Worked cases: [blank] gives 0, the empty view; [c12, c9, blank] gives 1, 1, -1, with
            // load-more at the end. A named comment is always 1.
            int iType = 1;

            if (lComments.size() == 1 && lComments.get(position).sName.equalsIgnoreCase(""))
                iType = 0;
            else if (lComments.get(position).sName.equalsIgnoreCase(""))
                iType = -1;

            return iType;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvName, tvDateTime, tvComments;
            public ImageView ivPicture;
            public ProgressBar pbLoading;
            public ImageView ivLoadMore;
            public TextView tvLoadMore;

            public ViewHolder(View view) {
                super(view);

                tvName = view.findViewById(R.id.tvName);
                tvDateTime = view.findViewById(R.id.tvDateTime);
                tvComments = view.findViewById(R.id.tvComments);
                ivPicture = view.findViewById(R.id.ivPicture);
                pbLoading = view.findViewById(R.id.pbLoading);
                ivLoadMore = view.findViewById(R.id.ivLoadMore);
                tvLoadMore = view.findViewById(R.id.tvLoadMore);
            }
        }

        /**
         * Inserts at the top; callers sort alComments afterwards to restore highest-id-first
         * order.
         */
        public void add(Comment objNew) {
            //  LATEST IN TOP
            lComments.add(0, objNew);
            notifyItemInserted(0);
        }
        public void add(int iPosition, Comment objNew) {
            lComments.add(iPosition, objNew);
            notifyItemInserted(iPosition);
        }

        public void remove(Comment objExisting) {
            int iPosition = lComments.indexOf(objExisting);
            lComments.remove(iPosition);
            notifyItemRemoved(iPosition);
        }
        public void remove(int iPosition) {
            lComments.remove(iPosition);
            notifyItemRemoved(iPosition);
        }
        /**
         * Removes the first entry with iComment 0, which is what the no-argument Comment carries,
         * that is, the placeholder row. At most one entry goes.
         */
        public void removeLast() {
            for (int i = 0; i < lComments.size(); i++) {
                if (lComments.get(i).iComment == 0) {
                    lComments.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * One comment. The no-argument form, with iComment 0 and empty strings, serves as the empty or
     * load-more row.
     */
    public class Comment implements Comparable {
        protected int iComment = 0;
        protected String sName = "", sDateTime = "", sComments = "", sPicture = "";

        public Comment() {
        }

        public Comment(int iComment, String sName, String sDateTime, String sComments, String sPicture) {
            this.iComment = iComment;
            this.sName = sName;
            this.sDateTime = sDateTime;
            this.sComments = sComments;
            this.sPicture = sPicture;
        }

        public String getComments() {
            return sComments;
        }

        @Override
        public int compareTo(Object comparator) {
            int iComparer = ((Comment) comparator).iComment;
            // Orders by iComment, highest first. Comparing 12 to 9 gives -1, so 12 sorts ahead;
            // with positive ids the placeholder (0) lands at the end.
            return this.iComment > iComparer ? -1 : (this.iComment == iComparer) ? 0 : 1;
        }
    }


    /**
     * Requests posts from posts.php off the main thread, merges them into the cached file for a
     * pull, saves the result and hands off to ListPosts to show it.
     */
    private class GetPosts extends AsyncTask<Void, Void, String> {
        private ProgressBox pbWorking = ProgressBox.setup(cActivity);
        private boolean bRefresh = false;
        private int iLastPost = 0;
        /**
         * "N" marks a silent pull-to-refresh, for which no snackbar or progress box is shown.
         */
        private String sRequestType = "";

        public GetPosts(boolean bRefresh, int iLastPost, String sRequestType) {
            this.bRefresh = bRefresh;
            this.iLastPost = iLastPost;
            this.sRequestType = sRequestType;

            //  SETTING TEXT AND COLORS
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView objSnackbarText = objSnackbar.getView().findViewById(R.id.snackbar_text);
            objSnackbarText.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Request type "N" shows nothing. Otherwise a refresh shows the snackbar and a first
            // load shows the progress box.
            if (!sRequestType.equalsIgnoreCase("N")) {
                if (this.bRefresh) {
                    objSnackbar.show();
                } else {
                    pbWorking.show();
                }
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("AccountId", App.sAccountId);
            contentValues.put("LastPost", iLastPost);
            contentValues.put("RequestType", sRequestType);
            // Runs on the worker thread and sends the account, the last known post id and the
            // request type as form values.
            String sResponse = API.POST("posts.php", contentValues);

            //  CHECK IF ADHOC RECORD FETCH
            if (!this.sRequestType.equalsIgnoreCase("") && (this.iLastPost > 0)) {
                JSONObject jResponse;
                try {
                    //  CONVERTING STRING TO JSON OBJECT
                    jResponse = new JSONObject(sResponse);
                } catch (Exception ex) {
                    // An unparsable reply is returned as is; onPostExecute then fails to parse it
                    // too and shows the error snackbar.
                    return sResponse;
                }

                try {
                    if (jResponse.getString("Status").equalsIgnoreCase("OK")) {
                        //      APPEND NEW RECORDS WITH EXISTING DATA IF ANY
                        //      RETURN NEW + EXISTING RECORDS
                        JSONArray jaPostsNew = jResponse.getJSONArray("Posts");
                        String sJsonData = Common.readFile(cActivity, "posts.json");
                        if (sJsonData != null && !sJsonData.equalsIgnoreCase("")) {
                            JSONArray jaPostsLocal = new JSONArray(sJsonData);

                            //  APPENDING NEW RECORDS WITH EXISTING DATA IF ANY
                            for (int i = 0; i < jaPostsNew.length(); i++) {
                                JSONObject jPost = new JSONObject();
                                jPost.put("Id", jaPostsNew.getJSONObject(i).getInt("Id"));
                                jPost.put("Title", jaPostsNew.getJSONObject(i).getString("Title"));
                                jPost.put("Category", jaPostsNew.getJSONObject(i).getString("Category"));
                                jPost.put("DateTime", jaPostsNew.getJSONObject(i).getString("DateTime"));
                                jPost.put("Summary", jaPostsNew.getJSONObject(i).getString("Summary"));
                                jPost.put("Details", jaPostsNew.getJSONObject(i).getString("Details"));
                                jPost.put("Picture1", jaPostsNew.getJSONObject(i).getString("Picture1"));
                                jPost.put("Picture2", jaPostsNew.getJSONObject(i).getString("Picture2"));
                                jPost.put("Picture3", jaPostsNew.getJSONObject(i).getString("Picture3"));
                                jPost.put("VideoUrl", jaPostsNew.getJSONObject(i).getString("VideoUrl"));
                                jPost.put("Count", jaPostsNew.getJSONObject(i).getInt("Count"));
                                jPost.put("Comments", jaPostsNew.getJSONObject(i).getJSONArray("Comments"));
                                jPost.put("Pictures", jaPostsNew.getJSONObject(i).getJSONArray("Pictures"));
                                jPost.put("PostUrl", jaPostsNew.getJSONObject(i).getString("PostUrl"));

                                jaPostsLocal.put(jPost);
                            }
                            // The merged array replaces Posts in the reply so the full set gets
                            // written. If the cache is empty, the reply keeps only the new posts.
                            jResponse.put("Posts", jaPostsLocal);
                        }

                        sResponse = jResponse.toString();
                    }
                } catch (Exception ex) {
                }
            }

            return sResponse;
        }

        @Override
        protected void onPostExecute(final String sResponse) {
            try {
                //  CONVERTING STRING TO JSON OBJECT
                JSONObject jResponse = new JSONObject(sResponse);

                // Any OK reply overwrites posts.json with its Posts array, and only a successful
                // write leads to ListPosts. That ListPosts gets bRefresh false, so it starts no
                // further GetPosts and the chain ends.
                if (jResponse.getString("Status").equalsIgnoreCase("OK")) {
                    //  SAVE DATA IN DEVICE
                    if (Common.writeFile(cActivity, "posts.json", jResponse.getJSONArray("Posts").toString())) {
                        //  LIST DATA FROM DEVICE
                        new ListPosts(false, sRequestType).execute();
                    }
                } else {
                    //  COMMON ERROR MESSAGE
                    objSnackbar.setText(jResponse.getString("Message"));
                    // A non-OK reply shows the server's Message on a red snackbar for a long
                    // duration.
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            } catch (Exception ex) {
                //  COMMON ERROR MESSAGE
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }

            // The progress box is only shown when bRefresh is false, so only then is it dismissed.
            if (!this.bRefresh) {
                if (pbWorking != null && pbWorking.isShowing()) {
                    pbWorking.dismiss();
                }
            }

            //  PLACEHOLDER ITEM WHEN NO POSTS AVAILABLE
            if (rvPosts.getAdapter().getItemCount() == 0)
                objPostsAdapter.add(new Post());
        }
    }

    /**
     * Reads posts.json off the main thread and adds the posts not yet listed. When bRefresh is
     * set, it then starts a GetPosts to fetch from the server.
     */
    private class ListPosts extends AsyncTask<Void, Void, String> {
        private boolean bRefresh = false;
        private String sRequestType = "";

        public ListPosts(boolean bRefresh, String sRequestType) {
            this.bRefresh = bRefresh;
            this.sRequestType = sRequestType;

            //  SETTING TEXT AND COLORS
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView objSnackbarText = objSnackbar.getView().findViewById(R.id.snackbar_text);
            objSnackbarText.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Silent for request type "N"; otherwise the snackbar stays until the listing
            // finishes.
            if (!sRequestType.equalsIgnoreCase("N"))
                objSnackbar.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return Common.readFile(cActivity, "posts.json");
        }

        @Override
        protected void onPostExecute(final String sResponse) {
            try {
                if (sResponse != null && !sResponse.equalsIgnoreCase("")) {
                    boolean bNewRecords = false;
                    // The file holds a JSON array of post objects. A missing key makes getInt or
                    // getString throw, which sends control to the error snackbar.
                    JSONArray jArray = new JSONArray(sResponse);

                    for (int i = 0; i < jArray.length(); i++) {
                        //  ADDING POSTS
                        int iId = jArray.getJSONObject(i).getInt("Id");
                        String sTitle = jArray.getJSONObject(i).getString("Title");
                        String sCategory = jArray.getJSONObject(i).getString("Category");
                        String sDateTime = jArray.getJSONObject(i).getString("DateTime");
                        String sSummary = jArray.getJSONObject(i).getString("Summary");
                        String sDetails = jArray.getJSONObject(i).getString("Details");
                        String sPicture1 = jArray.getJSONObject(i).getString("Picture1");
                        String sPicture2 = jArray.getJSONObject(i).getString("Picture2");
                        String sPicture3 = jArray.getJSONObject(i).getString("Picture3");
                        String sVideoUrl = jArray.getJSONObject(i).getString("VideoUrl");
                        int iComments = jArray.getJSONObject(i).getInt("Count");
                        JSONArray jaComments = jArray.getJSONObject(i).getJSONArray("Comments");
                        JSONArray jaPictures = jArray.getJSONObject(i).getJSONArray("Pictures");
                        String sPostUrl = jArray.getJSONObject(i).getString("PostUrl");

                        // The Post gets every field, including the cached comments and pictures
                        // arrays that the comments popup reads later. Before the first new post
                        // goes in, the placeholder (the sole entry, with iPost 0) is removed so it
                        // does not stay beside real posts.
                        Post objPost = new Post(iId, sTitle, sCategory, sDateTime, sSummary, sDetails, sPicture1, sPicture2, sPicture3, sVideoUrl, iComments, jaComments, jaPictures, sPostUrl);

                        //  ADD ONLY IF POST NOT ALREADY LISTED
                        if (!objPostsAdapter.exists(objPost)) {
                            //  REMOVE PLACEHOLDER ITEM
                            if (objPostsAdapter.getItemCount() == 1 && alPosts.get(0).iPost == 0)
                                objPostsAdapter.remove(0);

                            //  ADD DATA
                            objPostsAdapter.add(objPost);
                            bNewRecords = true;
                        }
                    }

                    // Only when something was added is the list sorted by Post's natural order and
                    // fully redrawn; for a pull-to-refresh ("N") it is also scrolled to the top.
                    if (bNewRecords) {
                        // SORTING IN DESCENDING ORDER - LATEST DATA ON TOP
                        Collections.sort(alPosts);

                        //  ADAPTER NOTIFIED AND SCROLL UP ONLY FOR REFRESH
                        objPostsAdapter.notifyDataSetChanged();
                        if (sRequestType.equalsIgnoreCase("N"))
                            rvPosts.scrollToPosition(0);
                    }
                }

                //  CLOSING REFRESHING MESSAGE
                objSnackbar.dismiss();
            } catch (Exception ex) {
                // Any parse failure shows a generic red snackbar; posts added before the failure
                // stay listed.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }

            //  PLACEHOLDER ITEM WHEN NO POSTS AVAILABLE
            if (rvPosts.getAdapter().getItemCount() == 0)
                objPostsAdapter.add(new Post());

            // Chains the network fetch after the cached list is on screen. GetPosts with bRefresh
            // true shows the snackbar instead of the progress box.
            if (this.bRefresh) {
                //  GETTING DATA FROM SERVER
                new GetPosts(true, 0, sRequestType).execute();
            }
        }
    }


    /**
     * Loads older comments for objSelectedPost from post-comments.php, stores them in the cache
     * and the matching Post, and appends them to the popup's list.
     */
    private class GetComments extends AsyncTask<Void, Void, String> {
        CommentsAdapter.ViewHolder vHolder = null;

        public GetComments(CommentsAdapter.ViewHolder vHolder) {
            this.vHolder = vHolder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Switches the tapped row to its loading state and sets the shared flag, so the row
            // keeps that state if rebound.
            vHolder.pbLoading.setVisibility(View.VISIBLE);
            vHolder.ivLoadMore.setVisibility(View.GONE);
            vHolder.tvLoadMore.setText("Loading more comments");
            bLoadingComments = true;
        }

        @Override
        protected String doInBackground(Void... voids) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("AccountId", App.sAccountId);
            contentValues.put("Post", objSelectedPost.iPost);
            // After the highest-first sort the last entry is the load-more row, so size - 2 is the
            // oldest comment shown, and its id is sent as LastComment. For example, [c20, c15,
            // c11, blank] sends 11.
            contentValues.put("LastComment", alComments.get(alComments.size() - 2).iComment);
            String sResponse = API.POST("post-comments.php", contentValues);

            try {
                JSONObject jResponse = new JSONObject(sResponse);

                // On OK, the new comments are appended to the selected post's Comments array in
                // posts.json and given to the in-memory Post through setComments, then the file is
                // rewritten. Errors here are swallowed and the raw reply is still returned.
                if (jResponse.getString("Status").equalsIgnoreCase("OK")) {
                    String sJsonData = Common.readFile(cActivity, "posts.json");         //  FETCH FROM LOCAL
                    if (sJsonData != null && !sJsonData.equalsIgnoreCase("")) {
                        JSONArray jaPostsLocal = new JSONArray(sJsonData);

                        //  UPDATING COMMENTS - LOCAL
                        for (int i = 0; i < jaPostsLocal.length(); i++) {
                            int iId = jaPostsLocal.getJSONObject(i).getInt("Id");
                            JSONArray jaComments = jaPostsLocal.getJSONObject(i).getJSONArray("Comments");

                            // Both loops stop at the first match; the outer loop passes over posts
                            // whose id differs.
                            if (iId == objSelectedPost.iPost) {
                                for (int k = 0; k < alPosts.size(); k++) {
                                    if (alPosts.get(k).iPost == iId) {
                                        //  ADDING NEW COMMENTS
                                        JSONArray jaCommentsNew = jResponse.getJSONArray("Comments");
                                        for (int j = 0; j < jaCommentsNew.length(); j++) {
                                            JSONObject jComment = new JSONObject();
                                            jComment.put("Id", jaCommentsNew.getJSONObject(j).getInt("Id"));
                                            jComment.put("Name", jaCommentsNew.getJSONObject(j).getString("Name"));
                                            jComment.put("DateTime", jaCommentsNew.getJSONObject(j).getString("DateTime"));
                                            jComment.put("Comments", jaCommentsNew.getJSONObject(j).getString("Comments"));
                                            jComment.put("Picture", jaCommentsNew.getJSONObject(j).getString("Picture"));
                                            jaComments.put(jComment);
                                        }

                                        //  ADDING COMMENTS BACK IN THAT POST
                                        jaPostsLocal.getJSONObject(i).put("Comments", jaComments);
                                        alPosts.get(k).setComments(jaComments);
                                        break;
                                    }
                                }
                                break;
                            }
                        }

                        //  WRITE ON FILE
                        Common.writeFile(cActivity, "posts.json", jaPostsLocal.toString());
                    }
                }
            } catch (Exception ex) {
            }

            return sResponse;
        }

        @Override
        protected void onPostExecute(final String sResponse) {
            try {
                // Removes the load-more row before appending, so the count below measures only
                // real comments.
                objCommentsAdapter.removeLast();
                JSONObject jResponse = new JSONObject(sResponse);

                if (jResponse.getString("Status").equalsIgnoreCase("OK")) {
                    JSONArray jaComments = jResponse.getJSONArray("Comments");

                    //  APPENDING COMMENTS
                    for (int i = 0; i < jaComments.length(); i++) {
                        //ID, Name, DateTime, Comments (Content)
                        int iComment = jaComments.getJSONObject(i).getInt("Id");
                        String sName = jaComments.getJSONObject(i).getString("Name");
                        String sDateTime = jaComments.getJSONObject(i).getString("DateTime");
                        String sComments = jaComments.getJSONObject(i).getString("Comments");
                        String sPicture = jaComments.getJSONObject(i).getString("Picture");
                        objCommentsAdapter.add(new Comment(iComment, sName, sDateTime, sComments, sPicture));
                    }
                } else {
                    // A toast duration of 1 is Toast.LENGTH_LONG.
                    Toast.makeText(cActivity, jResponse.getString("Message"), 1).show();
                }
            } catch (JSONException ex) {
                Toast.makeText(cActivity, "An ERROR occurred, please re-try", 1).show();
            }

            // The load-more row comes back only while fewer comments are shown than the post's
            // count. With a count of 25, 10 shown and 10 returned, 20 < 25 adds the row; if the
            // next load returns 5, 25 < 25 is false and the row stays gone.
            if (objCommentsAdapter.getItemCount() < objSelectedPost.iComments)
                objCommentsAdapter.add(new Comment());

            //  SORTING IN DESCENDING ORDER
            Collections.sort(alComments);
            objCommentsAdapter.notifyDataSetChanged();
            // The list is sorted highest id first and then scrolled to the last entry, where the
            // older comments just loaded and any load-more row sit.
            rvComments.scrollToPosition(alComments.size()-1);
            // Clearing the flag lets the load-more row become clickable again.
            bLoadingComments = false;
        }
    }

    /**
     * Fills the popup with the comments cached in objSelectedPost. doInBackground does no work, so
     * the building happens in onPostExecute on the main thread.
     */
    private class ListComments extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            return "";
        }

        @Override
        protected void onPostExecute(final String sResponse) {
            //  PROCESSING LOCAL COMMENTS IN A POST
            try {
                // Each cached comment object needs Id, Name, DateTime, Comments and Picture. A
                // missing key stops the loop and shows an error toast, keeping the comments added
                // so far.
                for (int i = 0; i < objSelectedPost.jaComments.length(); i++) {
                    //ID, Name, DateTime, Comment (Content)
                    int iComment = objSelectedPost.jaComments.getJSONObject(i).getInt("Id");
                    String sName = objSelectedPost.jaComments.getJSONObject(i).getString("Name");
                    String sDateTime = objSelectedPost.jaComments.getJSONObject(i).getString("DateTime");
                    String sComments = objSelectedPost.jaComments.getJSONObject(i).getString("Comments");
                    String sPicture = objSelectedPost.jaComments.getJSONObject(i).getString("Picture");

                    objCommentsAdapter.add(new Comment(iComment, sName, sDateTime, sComments, sPicture));
                }
            } catch (Exception ex) {
                Toast.makeText(cActivity, "An ERROR occurred, please re-try", 1).show();
            }

            //  NO COMMENTS OR MORE ON SERVER - ADD EMPTY / LOAD MORE ITEM
            if (objCommentsAdapter.getItemCount() == 0 || objCommentsAdapter.getItemCount() < objSelectedPost.iComments)
                objCommentsAdapter.add(new Comment());

            //  SORTING IN DESCENDING ORDER
            Collections.sort(alComments);
            // Sorting puts the highest id first and, with positive ids, the placeholder last, so
            // the view starts at the newest comment.
            rvComments.scrollToPosition(0);
        }
    }

    /**
     * Posts the text from the field to save-comments.php and records the saved comment in
     * posts.json and the matching Post. It then adds the comment to the popup and updates the
     * heading.
     */
    private class SaveComments extends AsyncTask<String, Void, String> {
        EditText etComments;
        ImageView ivSend;
        ProgressBar pbSend;
        TextView tvHeading;

        public SaveComments(EditText etComments, ImageView ivSend, ProgressBar pbSend, TextView tvHeading) {
            this.etComments = etComments;
            this.ivSend = ivSend;
            this.pbSend = pbSend;
            this.tvHeading = tvHeading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The field is disabled and the send icon swapped for a spinner until onPostExecute,
            // which blocks a second send in the meantime.
            etComments.setEnabled(false);
            ivSend.setVisibility(View.GONE);
            pbSend.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... sComments) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("AccountId", App.sAccountId);
            contentValues.put("Post", objSelectedPost.iPost);
            // Only the first string passed to execute is sent.
            contentValues.put("Comments", sComments[0]);

            String sResponse = API.POST("save-comments.php", contentValues);

            try {
                JSONObject jResponse = new JSONObject(sResponse);

                // The reply itself carries the saved comment's Id, Name, DateTime, Comments and
                // Picture, which are appended to the post's cached Comments array.
                if (jResponse.getString("Status").equalsIgnoreCase("OK")) {
                    String sJsonData = Common.readFile(cActivity, "posts.json");         //  FETCH FROM LOCAL
                    if (sJsonData != null && !sJsonData.equalsIgnoreCase("")) {
                        JSONArray jaPostsLocal = new JSONArray(sJsonData);

                        for (int i = 0; i < jaPostsLocal.length(); i++) {
                            int iId = jaPostsLocal.getJSONObject(i).getInt("Id");
                            JSONArray jaComments = jaPostsLocal.getJSONObject(i).getJSONArray("Comments");

                            if (iId == objSelectedPost.iPost) {
                                for (int j = 0; j < alPosts.size(); j++) {
                                    if (alPosts.get(j).iPost == iId) {
                                        //  ADDING COMMENTS RECORDS
                                        JSONObject jComments = new JSONObject();
                                        jComments.put("Id", jResponse.getInt("Id"));
                                        jComments.put("Name", jResponse.getString("Name"));
                                        jComments.put("DateTime", jResponse.getString("DateTime"));
                                        jComments.put("Comments", jResponse.getString("Comments"));
                                        jComments.put("Picture", jResponse.getString("Picture"));

                                        jaComments.put(jComments);

                                        jaPostsLocal.getJSONObject(i).put("Comments", jaComments);
                                        // The in-memory Post gets the selected post's count plus
                                        // one, together with the updated array.
                                        alPosts.get(j).updateComments(objSelectedPost.iComments + 1, jaComments);     //  UPDATE IN CLASS
                                        break;
                                    }
                                }
                                break;
                            }
                        }

                        Common.writeFile(cActivity, "posts.json", jaPostsLocal.toString());
                    }
                }
            } catch (Exception ex) {
            }

            return sResponse;
        }

        @Override
        protected void onPostExecute(final String sResponse) {
            try {
                //  CONVERTING STRING TO JSON OBJECT
                JSONObject jResponse = new JSONObject(sResponse);

                if (jResponse.getString("Status").equalsIgnoreCase("OK")) {
                    // If the only entry is the empty-state row, it is removed before the new
                    // comment goes in.
                    if (objCommentsAdapter.getItemCount() == 1 && alComments.get(0).sName.equalsIgnoreCase(""))
                        objCommentsAdapter.remove(0);

                    //ID, Name, DateTime, Comment (Content)
                    objCommentsAdapter.add(new Comment(jResponse.getInt("Id"), jResponse.getString("Name"), jResponse.getString("DateTime"), jResponse.getString("Comments"), jResponse.getString("Picture")));

                    //  SORTING IN DESCENDING ORDER
                    Collections.sort(alComments);
                    objCommentsAdapter.notifyDataSetChanged();

                    rvComments.scrollToPosition(0);
                    // The heading takes the server's Count rather than a local tally. For example,
                    // Count 1 gives "1 Comment" and Count 4 gives "4 Comments".
                    tvHeading.setText(jResponse.getInt("Count") + " Comment" + (jResponse.getInt("Count") == 1 ? "" : "s"));
                    Toast.makeText(cActivity, "Your Comments have been posted successfully", 1).show();
                    // The field is cleared only on success, so a failed send keeps the typed text
                    // for another try.
                    etComments.setText("");
                } else {
                    etComments.requestFocus();
                    Toast.makeText(cActivity, jResponse.getString("Message"), 1).show();
                }
            } catch (JSONException ex) {
                Toast.makeText(cActivity, "An ERROR occurred, please re-try", 1).show();
            }

            // Restores the field and send icon on every outcome: success, server error or an
            // unparsable reply.
            etComments.setEnabled(true);
            ivSend.setVisibility(View.VISIBLE);
            pbSend.setVisibility(View.GONE);
        }
    }

}
