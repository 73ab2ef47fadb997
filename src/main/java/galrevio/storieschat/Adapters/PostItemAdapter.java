/*
 * Shows story posts as feed rows: author photo and name, date, title, an image gallery grid, an
 * optional YouTube thumbnail with a play button, an optional SoundCloud link, story text cut to
 * 150 characters with a toggle, a comments button and, on some rows, a banner ad. onBindViewHolder
 * passes each PostModelInfo to the holder's bind. bind resets the visibility of every optional
 * part on each call, because holders are recycled across positions. Each holder keeps its own
 * state for the YouTube thumbnail loader and for the expand toggle, and onViewRecycled releases
 * the loader. Deleting goes through PostConnection, which also receives the fragment, the socket
 * and the live adapter position; editing, comments, messages and profiles open other activities.
 */
package galrevio.storieschat.Adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Activities.CommentsActivity;
import galrevio.storieschat.Activities.DetailsmessageActivity;
import galrevio.storieschat.Activities.EditStoryActivity;
import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.ViewProfileActivity;
import galrevio.storieschat.Connections.PostConnection;
import galrevio.storieschat.Fragments.HomePostsFragment;
import galrevio.storieschat.Models.PostModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.Utilities;

import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.jaychang.st.OnTextClickListener;
import com.jaychang.st.Range;
import com.jaychang.st.SimpleText;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostItemAdapter extends RecyclerView.Adapter<PostItemAdapter.PostItemViewHolder> {
    /**
     * Rows index straight into this list and getItemCount reads its size, so whoever changes the
     * list must notify the adapter for the rows to match.
     */
    private ArrayList<PostModelInfo> stories;
    private Activity activity;
    /**
     * The fragment and the socket are not used for display; they are only handed to
     * PostConnection.deletePost when a post is deleted.
     */
    private Fragment fragment;
    Socket mSocet;

    public PostItemAdapter(Activity activity, Fragment fragment, ArrayList<PostModelInfo> stories, Socket mSocet) {
        this.activity = activity;
        this.fragment = fragment;
        this.stories = stories;
        this.mSocet = mSocet;
    }

    @Override
    public PostItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View postItemView = activity.getLayoutInflater().inflate(R.layout.item_post, parent, false);
        return new PostItemViewHolder(postItemView);
    }

    @Override
    public void onBindViewHolder(PostItemViewHolder holder, int position) {
        Log.e("POST POSITION :: ", position + " " + stories.get(position).title);
        holder.bind(stories.get(position), position);
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    /**
     * A recycled row releases its thumbnail loader; its next video bind initializes a new one.
     */
    @Override
    public void onViewRecycled(PostItemViewHolder holder) {
        if (holder.thumbnailLoader != null) {
            holder.thumbnailLoader.release();
            holder.thumbnailLoader = null;
        }
    }


    private String getYouTubeId(String youTubeUrl) {
        String pattern = "(?<=youtu.be/|watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(youTubeUrl);
        // find stops at the first match, so only the first video reference in the URL is used.
        if (matcher.find()) {
            return matcher.group();
        } else {
            return "error";
        }
    }


    public class PostItemViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView profilePhotoImage;
        private TextView usernameText;
        private TextView postDateText;
        private ImageView postOptionsImage;
        private TextView postTitleText;
        private RecyclerView postGalleryRecyclerView;
        private RecyclerView.LayoutManager postGalleryLayoutManager;
        private PostGalleryItemAdapter postGalleryItemAdapter;
        private CardView youtubeCardView;
        private ImageView playButton;
        private RelativeLayout relativeLayoutOverYouTubeThumbnailView;
        private YouTubeThumbnailView youTubeThumbnailView;
        private TextView soundcloudUrlText;
        private TextView postContentText;
        /**
         * True while no initialize call is pending on this holder's thumbnail view. bind clears it
         * before initializing, and both initialization callbacks set it back.
         */
        private boolean readyForLoadingYoutubeThumbnail = true;
        /**
         * Set once initialization succeeds and reused by later binds of this holder;
         * onViewRecycled releases it and sets it back to null.
         */
        private YouTubeThumbnailLoader thumbnailLoader;
        /**
         * Holds the URL bound most recently, not the one bound when initialization started; the
         * success callback reads it so a pending initialization loads the newest video.
         */
        private String youtubeUrl;
        private Button postMessageButtom;
        private Button postCommentsButton;
        private AdView adView;

        public PostItemViewHolder(View itemView) {
            super(itemView);
            profilePhotoImage = (CircleImageView) itemView.findViewById(R.id.profile_photo_image);
            usernameText = (TextView) itemView.findViewById(R.id.username_text);
            postDateText = (TextView) itemView.findViewById(R.id.post_date_text);
            postOptionsImage = (ImageView) itemView.findViewById(R.id.post_options_image);
            postTitleText = (TextView) itemView.findViewById(R.id.post_title_text);
            postGalleryRecyclerView = (RecyclerView) itemView.findViewById(R.id.post_gallery_recycler_view);
            youtubeCardView = (CardView) itemView.findViewById(R.id.youtube_card_view);
            playButton = (ImageView) itemView.findViewById(R.id.btnYoutube_player);
            relativeLayoutOverYouTubeThumbnailView = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_over_youtube_thumbnail);
            youTubeThumbnailView = (YouTubeThumbnailView) itemView.findViewById(R.id.youtube_thumbnail);
            soundcloudUrlText = (TextView) itemView.findViewById(R.id.soundcloud_url_text);
            postContentText = (TextView) itemView.findViewById(R.id.post_content_text);
            postCommentsButton = (Button) itemView.findViewById(R.id.post_comments_button);
            postMessageButtom = (Button) itemView.findViewById(R.id.post_message_button);
            adView = (AdView) itemView.findViewById(R.id.adView);
            // The continue-reading phrase is read once per holder; trimming and
            // handleContinueReading both use it.
            continueReading = activity.getString(R.string.continue_reading);
        }

        public void bind(final PostModelInfo post, int position) {

            // The grid gets one column per image, so three images sit side by side in a single
            // row. With an empty gallery the holder keeps whatever layout manager it already had.
            if (post.gallery.size() >= 1) {
                postGalleryLayoutManager = new GridLayoutManager(activity, post.gallery.size());
                postGalleryRecyclerView.setLayoutManager(postGalleryLayoutManager);
            }
            // Load failures show the error drawable. The catch covers exceptions that the call
            // itself throws at once and shows the same default image.
            try {
                Picasso.with(activity).load(post.user_image)
                        .placeholder(R.drawable.ic_default_image_user)
                        .error(R.drawable.ic_default_image_user)
                        .into(profilePhotoImage);
            } catch (Exception e) {
                profilePhotoImage.setImageResource(R.drawable.ic_default_image_user);
            }
            profilePhotoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAccount(post.user_id);
                }
            });
            usernameText.setText(post.username);
            usernameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAccount(post.user_id);
                }
            });
            postDateText.setText(post.created_at);


            // The options menu appears only on the viewer's own posts. Visibility is set in both
            // branches, so a recycled row never shows a menu left over from another post.
            if (LoginSession.getId(activity) == post.user_id) {
                postOptionsImage.setImageResource(R.drawable.ic_more_vert_grey);
                postOptionsImage.setVisibility(View.VISIBLE);
                postOptionsImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popupMenu = new PopupMenu(activity, postOptionsImage);
                        popupMenu.inflate(R.menu.post_options_menu);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(final MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.delete_post:
                                        new AlertDialog.Builder(activity)
                                                .setTitle(activity.getString(R.string.delete_story))
                                                .setMessage(activity.getString(R.string.sure_delete_story))
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // getAdapterPosition is read when the user confirms,
                                                        // not at bind time, so the position is still correct
                                                        // if rows moved after this bind.
                                                        PostConnection.deletePost(activity, fragment, post.id, getAdapterPosition(), HomePostsFragment.progressBar, mSocet);
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .show();
                                        break;
                                    case R.id.edit_post:
                                        Intent intent = new Intent(activity, EditStoryActivity.class);
                                        // putExtra accepts the whole post only because
                                        // PostModelInfo is Serializable or Parcelable;
                                        // EditStoryActivity receives it under the key "data".
                                        intent.putExtra("data", post);
                                        activity.startActivity(intent);
                                        break;
                                }
                                return false;
                            }
                        });
                        popupMenu.show();

                    }
                });
            } else {
                postOptionsImage.setVisibility(View.GONE);
            }


            postTitleText.setText(post.title);

            postGalleryItemAdapter = new PostGalleryItemAdapter(activity, post.gallery);
            postGalleryRecyclerView.setAdapter(postGalleryItemAdapter);

            // The URL must be non-null, non-empty and contain "http". Any other value hides the
            // card, so a recycled row never shows the video of the post bound before.
            if (post.youtube_url != null && !post.youtube_url.isEmpty() && post.youtube_url.contains("http")) {
                youtubeCardView.setVisibility(View.VISIBLE);

                final int width = activity.getWindowManager().getDefaultDisplay().getWidth();
                // The card is half as tall as the display is wide. For example, a 1080 px wide
                // display gives a 540 px card.
                youtubeCardView.getLayoutParams().height = width / 2;

                // When a thumbnail loads, both the thumbnail and the overlay holding the play
                // button become visible. A load error leaves their visibility as it was.
                final YouTubeThumbnailLoader.OnThumbnailLoadedListener onThumbnailLoadedListener =
                        new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {

                            @Override
                            public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason reason) {
                            }

                            @Override
                            public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
                                view.setVisibility(View.VISIBLE);
                                relativeLayoutOverYouTubeThumbnailView.setVisibility(View.VISIBLE);
                            }
                        };


                // A holder keeps its loader and gives it each video it is bound to. Before it has
                // one, the flag is cleared before initialize and set back in the callbacks, so a
                // second bind cannot start another initialization while one is pending on this
                // view; the pending one loads the video bound last.
                youtubeUrl = post.youtube_url;
                if (thumbnailLoader != null) {
                    // An existing loader only needs the new video id. If no loader exists and an
                    // initialization is already pending, nothing starts here, and the pending one
                    // picks up youtubeUrl.
                    thumbnailLoader.setVideo(getYouTubeId(post.youtube_url));
                } else if (readyForLoadingYoutubeThumbnail) {
                    readyForLoadingYoutubeThumbnail = false;

                    youTubeThumbnailView.initialize("YOUR_YOUTUBE_API_KEY", new YouTubeThumbnailView.OnInitializedListener() {

                        @Override
                        public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader youTubeThumbnailLoader) {
                            thumbnailLoader = youTubeThumbnailLoader;
                            youTubeThumbnailLoader.setVideo(getYouTubeId(youtubeUrl));
                            youTubeThumbnailLoader.setOnThumbnailLoadedListener(onThumbnailLoadedListener);
                            readyForLoadingYoutubeThumbnail = true;
                        }

                        @Override
                        public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult youTubeInitializationResult) {
                            // A recoverable error shows the player library's own dialog, with
                            // request code 1. Any other failure shows a toast containing the
                            // result.
                            if (youTubeInitializationResult.isUserRecoverableError()) {
                                youTubeInitializationResult.getErrorDialog(activity, 1).show();
                            } else {
                                String errorMessage = String.format(
                                        activity.getString(R.string.error_occurred),
                                        youTubeInitializationResult.toString()
                                );
                                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                            }
                            readyForLoadingYoutubeThumbnail = true;
                        }
                    });
                }
                // The id is worked out at click time from the post captured in this bind. A URL
                // with no recognised prefix gives "error", which is thrown so that the same catch
                // shows the toast it shows for any failure to start the player.
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String videoId = getYouTubeId(post.youtube_url);
                            if (videoId.equals("error"))
                                throw new Exception(videoId);
                            Intent intent = YouTubeStandalonePlayer.createVideoIntent(
                                    activity,
                                    "YOUR_YOUTUBE_API_KEY",
                                    videoId);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, activity.getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                youtubeCardView.setVisibility(View.GONE);
            }
            // Opens a chat with the post's author, passing the user id as a string under "id"
            // together with the author's name.
            postMessageButtom.setVisibility(View.VISIBLE);
            postMessageButtom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent message = new Intent(activity, DetailsmessageActivity.class);
                    message.putExtra("name", post.username);
                    message.putExtra("id", String.valueOf(post.user_id));
                    activity.startActivity(message);
                }
            });

            // Uses the same URL test as the video. The link text is underlined through
            // Html.fromHtml, and the view is hidden for posts without a link.
            if (post.soundcloud_url != null && !post.soundcloud_url.isEmpty() && post.soundcloud_url.contains("http")) {
                soundcloudUrlText.setVisibility(View.VISIBLE);
                soundcloudUrlText.setText(Html.fromHtml("<u>" + post.soundcloud_url + "</u>"));
                soundcloudUrlText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // If no app can handle the ACTION_VIEW intent, startActivity throws,
                            // and the catch turns that into a toast.
                            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(post.soundcloud_url));
                            activity.startActivity(browse);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, activity.getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                soundcloudUrlText.setVisibility(View.GONE);

            }
            // The title gets its own SimpleText here. simpleText is then rebuilt for the story
            // body, so the field ends up holding the body's instance.
            simpleText = SimpleText.create(activity, post.title);
            Utilities.handleHashTag(activity, postTitleText, post.title, simpleText);


            postText = post.long_description;
            postOriginalText = post.long_description;

            // long stories are cut at 150 characters with a "continue reading" link
            trim = postText.length() > 150;
            if (trim) {
                // A 400-character story shows its first 150 characters, then "..." and the
                // continue-reading phrase. A story of exactly 150 characters is not trimmed.
                postTrimmedText = postOriginalText.substring(0, 150);
                postTrimmedText += "..." + continueReading;
                postText = postTrimmedText;
            }

            // simpleText is a holder field because handleContinueReading, called next, styles this
            // same instance. That instance is built from the possibly trimmed text, not from the
            // full description.
            simpleText = SimpleText.create(activity, postText);
            postContentText.setText(post.long_description);
            Utilities.handleHashTag(activity, postContentText, postText, simpleText);
            // Only trimmed text contains the continue-reading phrase, so the clickable link is
            // added only then.
            if (trim) {
                handleContinueReading(activity, postContentText);
            }


            // The button label is just the count in parentheses, for example " (7) ".
            // CommentsActivity receives the post id and the author id.
            postCommentsButton.setText(" (" + post.comments_count + ") ");
            postCommentsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, CommentsActivity.class);
                    intent.putExtra("id", post.id);
                    intent.putExtra("post_user_id", post.user_id);
                    activity.startActivity(intent);
                }
            });
            // An ad shows at positions 2, 5, 8 and so on, where position + 1 is a multiple of 3.
            // Each such bind requests a new ad. Every other row hides the ad view, so a recycled
            // row does not keep an old ad.
            if ((position + 1) % 3 == 0) {
                Log.e("VIDEO ADDED :: ", position + "");
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                adView.setVisibility(View.GONE);
            }

        }

        /**
         * For the viewer's own id, the account page is pushed directly when the host is already
         * HomeActivity; otherwise HomeActivity is started with the page id in the "fragmentID"
         * extra. Any other id opens ViewProfileActivity with the id as a string.
         */
        public void openAccount(int id) {
            if (id == LoginSession.getId(activity)) {
                // 4729 identifies the user's own account page in HomeActivity
                if (activity instanceof HomeActivity) {
                    ((HomeActivity) activity).pushFragment(4729, null);
                } else {
                    Intent intent = new Intent(activity, HomeActivity.class);
                    intent.putExtra("fragmentID", 4729);
                    activity.startActivity(intent);
                }
            } else {
                Intent intent = new Intent(activity, ViewProfileActivity.class);
                intent.putExtra("id", String.valueOf(id));
                activity.startActivity(intent);
            }
        }

        /**
         * State for the text toggle. Every bind overwrites all of these fields, so a click always
         * acts on the post this holder showed last.
         */
        private String continueReading;
        private SimpleText simpleText;
        private String postTrimmedText;
        private String postText;
        private String postOriginalText;
        private boolean trim;

        /**
         * Colours the first occurrence of the continue-reading phrase and makes it clickable. A
         * click flips trim, rebuilds simpleText from the trimmed or full text and passes it to
         * handleHashTag. When trim is true after the flip, it calls itself to add the link again.
         * Starting from trimmed text, the first click sets trim to false and shows the full text.
         */
        public void handleContinueReading(final Activity activity, final TextView textView) {
            simpleText.first(continueReading).textColor(R.color.colorAccent)
                    .onClick(textView, new OnTextClickListener() {
                        @Override
                        public void onClicked(CharSequence text, Range range, Object data) {
                            trim = !trim;
                            if (trim) {
                                postText = postTrimmedText;
                            } else {
                                postText = postOriginalText;
                            }
                            simpleText = SimpleText.create(activity, postText);
                            Utilities.handleHashTag(activity, textView, postText, simpleText);
                            if (trim) {
                                handleContinueReading(activity, textView);
                            }
                        }
                    });
            // setText runs after the styling and the click handler are attached, so the TextView
            // shows the finished SimpleText.
            simpleText.linkify(textView);
            textView.setText(simpleText);
        }
    }
}
