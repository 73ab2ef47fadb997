/*
 * Shows one story in full, chosen by the "id" intent extra, and keeps its comment list live.
 * onCreate binds the views, registers socket listeners and asks PostConnection for the details.
 * setPostDetails fills the header, gallery, YouTube thumbnail, SoundCloud link and trimmed text,
 * lists the first page of comments and hooks scroll paging. setComments adds later pages, while
 * commentAdded and commentDeleted empty the list and reload from page 1. Socket events reach
 * receiveResult, which edits the shared allComments list or closes the screen; isLoading,
 * isLastPage and commentsPage together decide when another page may be requested.
 */
package galrevio.storieschat.Activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Adapters.CommentAdapter;
import galrevio.storieschat.Adapters.PostGalleryItemAdapter;
import galrevio.storieschat.Connections.PostConnection;
import galrevio.storieschat.Connections.SocketConnection;
import galrevio.storieschat.Models.CommentModelInfo;
import galrevio.storieschat.Models.CommentReplayModelInfo;
import galrevio.storieschat.Models.PostModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.BaseActivity;
import galrevio.storieschat.Utilities.GlobalVariables;
import galrevio.storieschat.Utilities.SocketApp;
import galrevio.storieschat.Utilities.Utilities;

import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.gson.Gson;
import com.jaychang.st.OnTextClickListener;
import com.jaychang.st.Range;
import com.jaychang.st.SimpleText;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity and overrides its receiveResult hook to take the socket events registered
 * in onCreate.
 */
public class StoryDetailsActivity extends BaseActivity {

    /**
     * Reply header bar: sendComment posts a new comment only while it is hidden, and the same bar,
     * input box and send button are handed to CommentAdapter.
     */
    private LinearLayout layReply;
    private TextView editTitleText;
    private ImageView closeReply;

    private Toolbar mainToolbar;
    private TextView toolbarTitle;
    private ImageView backImage;

    private CircleImageView profilePhotoImage;
    private TextView usernameText;
    private TextView postDateText;
    private ImageView postOptionsImage;

    private TextView postTitleText;
    private RecyclerView postGalleryRecyclerView;
    private PostGalleryItemAdapter postGalleryItemAdapter;

    private RelativeLayout relativeLayoutOverYoutubeThumbnail;
    private YouTubeThumbnailView youtubeThumbnail;
    private ImageView btnYoutubePlayer;
    private CardView youtubeCardView;

    private TextView soundcloudUrlText;

    /**
     * Localized suffix put after trimmed text; handleContinueReading looks up its first occurrence
     * to make it the clickable span.
     */
    private String continueReading;
    /**
     * True while the shortened text is shown; each tap on the continueReading span flips it.
     */
    private boolean trim;
    /**
     * Styled text for the view being built; it is recreated whenever the shown text changes,
     * because the clickable span is found by searching its text.
     */
    private SimpleText simpleText;
    /**
     * Text currently shown in postContentText, equal to either postOriginalText or
     * postTrimmedText.
     */
    private String postText;
    private String postOriginalText;
    /**
     * Set only when the description is longer than 150 characters; otherwise it stays null and the
     * toggle is never attached.
     */
    private String postTrimmedText;
    private TextView postContentText;
    private Button postCommentsButton;

    private AdView adView;

    private RecyclerView commentsRecyclerView;
    private RecyclerView.LayoutManager commentsLayoutManager;
    private RecyclerView.OnScrollListener commentsScrollListener;
    private EditText commentEditText;
    private ImageView sendCommentButton;
    private CommentAdapter commentAdapter;
    /**
     * Starts at 2 because page 1 comes with the post details, so the first scroll request asks for
     * page 2. setComments adds one after every page, and commentAdded and commentDeleted reset it
     * to 1.
     */
    private int commentsPage = 2;
    /**
     * True while a page request is in flight; the scroll listener asks for nothing while it is
     * set.
     */
    private boolean isLoading = false;
    /**
     * Set when a page comes back empty and stops scroll paging until a reload from page 1 clears
     * it.
     */
    private boolean isLastPage = false;

    /**
     * The one list every CommentAdapter here is built over. Each page is reversed and put in front
     * of what is there, so later pages sit above earlier ones, while live comments are added at
     * the end.
     */
    private ArrayList<CommentModelInfo> allComments = new ArrayList<>();
    /**
     * Set by setPostDetails; sendComment and setComments read its id and user_id, so they rely on
     * the details having been set first.
     */
    private PostModelInfo mPost;
    /**
     * Socket shared through the application object; the same one goes to the socket listeners, the
     * comment and delete requests and the adapter.
     */
    Socket mSocket;
    /**
     * Post id as received in the intent; socket events are matched against it as strings.
     */
    String mid;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_details);


        mSocket = ((SocketApp) getApplication()).getSocket();
        try {
            // Registers listeners for five socket events, and each result comes back through
            // receiveResult with the matching tag. The objects are made only for this side effect.
            // Registration happens even when the intent carries no "id".
            new SocketConnection(StoryDetailsActivity.this, GlobalVariables.tags.comment_received, "comment_received", new JSONObject("{}"), false,mSocket);
            new SocketConnection(StoryDetailsActivity.this, GlobalVariables.tags.comment_deleted, "comment_deleted", new JSONObject("{}"), false,mSocket);
            new SocketConnection(StoryDetailsActivity.this, GlobalVariables.tags.reply_received, "reply_received", new JSONObject("{}"), false,mSocket);
            new SocketConnection(StoryDetailsActivity.this, GlobalVariables.tags.reply_deleted, "reply_deleted", new JSONObject("{}"), false,mSocket);
            new SocketConnection(StoryDetailsActivity.this, GlobalVariables.tags.post_deleted, "post_deleted", new JSONObject("{}"), false,mSocket);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Read once here because both the trimmed text and the clickable span search use this
        // exact string.
        continueReading = getString(R.string.continue_reading);

        mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        backImage = (ImageView) findViewById(R.id.back_image);
        // The toolbar arrow acts like the system back button.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Without extras or an "id" key the content views stay unbound and no details are
        // requested.
        Bundle bundleExtras = getIntent().getExtras();
        if (bundleExtras != null) {
            if (bundleExtras.containsKey("id")) {
                mid = bundleExtras.getString("id");
                profilePhotoImage = (CircleImageView) findViewById(R.id.profile_photo_image);

                usernameText = (TextView) findViewById(R.id.username_text);

                postDateText = (TextView) findViewById(R.id.post_date_text);

                postOptionsImage = (ImageView) findViewById(R.id.post_options_image);

                postTitleText = (TextView) findViewById(R.id.post_title_text);

                postGalleryRecyclerView = (RecyclerView) findViewById(R.id.post_gallery_recycler_view);

                youtubeCardView = (CardView) findViewById(R.id.youtube_card_view);
                youtubeThumbnail = (YouTubeThumbnailView) findViewById(R.id.youtube_thumbnail);
                relativeLayoutOverYoutubeThumbnail = (RelativeLayout) findViewById(R.id.relativeLayout_over_youtube_thumbnail);
                btnYoutubePlayer = (ImageView) findViewById(R.id.btnYoutube_player);

                soundcloudUrlText = (TextView) findViewById(R.id.soundcloud_url_text);

                postContentText = (TextView) findViewById(R.id.post_content_text);

                postCommentsButton = (Button) findViewById(R.id.post_comments_button);
                // The comments button and the ad view are hidden here and nothing in this class
                // shows them again.
                postCommentsButton.setVisibility(View.GONE);

                adView = (AdView) findViewById(R.id.adView);
                adView.setVisibility(View.GONE);
                layReply = (LinearLayout) findViewById(R.id.lay_replay_title);
                editTitleText = (TextView) findViewById(R.id.edit_title_text);
                closeReply = (ImageView) findViewById(R.id.img_close_reply);
                // Closing the reply bar also restores the plain hint, and with the bar hidden
                // sendComment posts a top-level comment again.
                closeReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layReply.setVisibility(View.GONE);
                        commentEditText.setHint(R.string.write_comment);

                    }
                });
                commentsRecyclerView = (RecyclerView) findViewById(R.id.comments_recycler_view);
                commentEditText = (EditText) findViewById(R.id.comment_edit_text);
                sendCommentButton = (ImageView) findViewById(R.id.send_comment_button);

                progressBar = (ProgressBar) findViewById(R.id.progressBar);

                // isLoading is true from the start and is cleared once the first page of comments
                // has come with the details, and after each page in setComments.
                isLoading = true;
                PostConnection.getPostDetails(StoryDetailsActivity.this, mid, progressBar);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fills the screen from the loaded post, keeps it in mPost and builds the first comment
     * adapter and the scroll paging. The listeners set here capture post, so they keep acting on
     * this copy of it.
     */
    public void setPostDetails(final PostModelInfo post) {
        mPost = post;
        toolbarTitle.setText(post.title);


        try {
            // Picasso loads the avatar asynchronously with a default placeholder and error image;
            // an exception thrown while setting up the request falls back to the same default.
            Picasso.with(this).load(post.user_image).placeholder(R.drawable.ic_default_image_user).error(R.drawable.ic_default_image_user).into(profilePhotoImage);
        } catch (Exception e) {
            e.printStackTrace();

            profilePhotoImage.setImageResource(R.drawable.ic_default_image_user);
        }

        profilePhotoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping one's own avatar opens HomeActivity with a fragmentID extra; any other
                // user's opens ViewProfileActivity with the user id turned into a string.
                if(post.user_id==LoginSession.getId(StoryDetailsActivity.this)){
                    Intent intent=new Intent(StoryDetailsActivity.this, HomeActivity.class);
                    intent.putExtra("fragmentID", 4729);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(StoryDetailsActivity.this, ViewProfileActivity.class);
                    intent.putExtra("id", String.valueOf(post.user_id));
                    startActivity(intent);
                }
            }
        });

        usernameText.setText(post.username);

        postDateText.setText(post.created_at);

        // Only the author gets the options menu with edit and delete; every other user gets a
        // block icon that blocks the post in one tap.
        if (LoginSession.getId(this) == post.user_id) {
            postOptionsImage.setImageResource(R.drawable.ic_more_vert_grey);
            postOptionsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(StoryDetailsActivity.this, postOptionsImage);
                    popupMenu.inflate(R.menu.post_options_menu);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.edit_post:
                                    Intent intentPost = new Intent(StoryDetailsActivity.this, EditStoryActivity.class);
                                    // The whole post goes as the "data" extra, which requires
                                    // PostModelInfo to be Serializable or Parcelable for this
                                    // putExtra overload.
                                    intentPost.putExtra("data", post);

                                    startActivity(intentPost);
                                    break;
                                case R.id.delete_post:
                                    // The socket is passed along with the post id for the delete
                                    // request.
                                    PostConnection.deletePost(StoryDetailsActivity.this,null, post.id, 0, progressBar,mSocket);
                                    break;
                            }
                            return false;
                        }
                    });

                    popupMenu.show();
                }
            });
        } else {
            postOptionsImage.setImageResource(R.drawable.ic_block_dark);
            postOptionsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PostConnection.blockPost(StoryDetailsActivity.this, null,post.id, 0, progressBar);

                }
            });
        }

        postTitleText.setText(post.title);

        if (post.gallery != null && post.gallery.size() > 0) {
            postGalleryRecyclerView.setVisibility(View.VISIBLE);

            // The grid gets one column per image, so the whole gallery sits in one row; three
            // images give three columns.
            postGalleryRecyclerView.setLayoutManager(new GridLayoutManager(this, post.gallery.size()));
            postGalleryItemAdapter = new PostGalleryItemAdapter(this, post.gallery);
            postGalleryRecyclerView.setAdapter(postGalleryItemAdapter);
        } else postGalleryRecyclerView.setVisibility(View.GONE);


        if (post.youtube_url != null && !post.youtube_url.isEmpty()) {
            youtubeCardView.setVisibility(View.VISIBLE);

            final YouTubeThumbnailLoader.OnThumbnailLoadedListener thumbnailLoadedListener = new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
                @Override
                public void onThumbnailLoaded(final YouTubeThumbnailView view, String videoId) {
                    // The thumbnail and the overlay on it are made visible only once a thumbnail
                    // has loaded; a load error leaves them as the layout set them.
                    view.setVisibility(View.VISIBLE);
                    relativeLayoutOverYoutubeThumbnail.setVisibility(View.VISIBLE);

                }

                @Override
                public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason reason) {

                }
            };
            youtubeThumbnail.initialize("YOUR_YOUTUBE_API_KEY", new YouTubeThumbnailView.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubeThumbnailView view, final YouTubeThumbnailLoader loader) {

                    Log.e("f", post.youtube_url);
                    if (post.youtube_url.contains("embed/")) {
                        String videoUrl = post.youtube_url;
                        loader.setVideo(videoUrl.substring(videoUrl.indexOf("embed/") + 6));
                        loader.setOnThumbnailLoadedListener(thumbnailLoadedListener);
                    } else if (post.youtube_url.contains("https://youtu.be/")) {
                        String url = post.youtube_url.replaceAll("https://youtu.be/", "");
                        loader.setVideo(url);
                        loader.setOnThumbnailLoadedListener(thumbnailLoadedListener);
                        Log.e("f", url);
                    }
                }

                @Override
                public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result) {
                    // A user-recoverable error shows the library's own dialog with request code 1;
                    // any other is put into the error_occurred string and shown in a long toast.
                    if (result.isUserRecoverableError()) {
                        result.getErrorDialog(StoryDetailsActivity.this, 1).show();
                    } else {
                        String errorMessage = String.format(getString(R.string.error_occurred), result.toString());
                        Toast.makeText(StoryDetailsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });

            btnYoutubePlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The id is taken the same two ways as for the thumbnail, so a URL of
                        // neither form makes the tap do nothing; failures building or starting the
                        // player intent end in the error toast.
                        if (post.youtube_url.contains("embed/")) {
                            String videoUrl = post.youtube_url;
                            String movieId = videoUrl.substring(videoUrl.indexOf("embed/") + 6);
                            Intent intent = YouTubeStandalonePlayer.createVideoIntent(StoryDetailsActivity.this, "YOUR_YOUTUBE_API_KEY", movieId);
                            startActivity(intent);
                        } else if (post.youtube_url.contains("https://youtu.be/")) {
                            String url = post.youtube_url.replaceAll("https://youtu.be/", "");
                            Intent intent = YouTubeStandalonePlayer.createVideoIntent(StoryDetailsActivity.this, "YOUR_YOUTUBE_API_KEY", url);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(StoryDetailsActivity.this, getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                    }

                }
            });
        } else youtubeCardView.setVisibility(View.GONE);


        // The SoundCloud link is underlined through an HTML u tag and opened with ACTION_VIEW; a
        // failure to start an activity for it, such as no app to handle it, is caught and shown as
        // a toast.
        if (post.soundcloud_url != null && !post.soundcloud_url.isEmpty()) {
            soundcloudUrlText.setVisibility(View.VISIBLE);
            soundcloudUrlText.setText(Html.fromHtml("<u>" + post.soundcloud_url + "</u>"));

            soundcloudUrlText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(post.soundcloud_url));
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(StoryDetailsActivity.this, getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else soundcloudUrlText.setVisibility(View.GONE);

        // The title gets its own SimpleText so its hashtags are handled separately from the
        // body's.
        simpleText = SimpleText.create(this, post.title);
        Utilities.handleHashTag(this, postTitleText, post.title, simpleText);

        // A 400-character description is cut to its first 150 characters plus "..." and
        // continueReading; one of 150 characters or fewer is shown whole and trim stays false.
        postOriginalText = postText = post.long_description;
        trim = (postText.length() > 150);
        if (trim) {
            postTrimmedText = postText = postText.substring(0, 150).concat("...").concat(continueReading);
        }
        simpleText = SimpleText.create(this, postText);
        postContentText.setText(post.long_description);
        Utilities.handleHashTag(this, postContentText, postText, simpleText);
        // Only trimmed text gets the clickable continueReading span.
        if (trim) {
            handleContinueReading(this, postContentText);
        }


        // Kept in a field because the scroll listener casts it back to LinearLayoutManager to read
        // the first visible position.
        commentsLayoutManager = new LinearLayoutManager(this);
        commentsRecyclerView.setLayoutManager(commentsLayoutManager);
        // The first page of comments is here, so scroll paging may ask for the next one.
        isLoading = false;
        // Reversed in place, so a page that arrives as c1, c2, c3 is listed c3, c2, c1, ahead of
        // any live comment already in allComments.
        Collections.reverse(post.comments);
        // A live comment that came while this page was on its way may be in it too; it is
        // listed once, in the page's place.
        for (CommentModelInfo comment : post.comments) {
            // Walking backwards lets remove(i) run without shifting the entries still to be
            // checked.
            for (int i = allComments.size() - 1; i >= 0; i--) {
                if (allComments.get(i).id == comment.id) {
                    allComments.remove(i);
                }
            }
        }
        allComments.addAll(0, post.comments);
        // The adapter gets the author id as a string, the post id, the input box, send button,
        // reply bar and title, the list view and the socket.
        commentAdapter = new CommentAdapter(StoryDetailsActivity.this, allComments, mPost.user_id + "", mPost.id, commentEditText, sendCommentButton, layReply, editTitleText, commentsRecyclerView,mSocket);
        commentsRecyclerView.setAdapter(commentAdapter);


        commentsScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // getChildCount counts the rows laid out on screen, while getItemCount counts
                // every item the adapter holds.
                int visibleItemCount = commentsLayoutManager.getChildCount();
                int totalItemCount = commentsLayoutManager.getItemCount();
                int pastVisibleItems = ((LinearLayoutManager) commentsLayoutManager).findFirstVisibleItemPosition();

                // Load the next page of comments when the list is two items from its end
                if (!isLoading && !isLastPage) {
                    // Paging fires once the first visible position plus the visible count
                    // reaches two less than the item count. With 20 comments, 6 on screen and the
                    // first at position 12, 12 + 6 = 18 triggers the request, as does any spot
                    // past it or a page that fits on screen whole. The
                    // commentsPage > 1 check holds paging off while a reload from page 1 is
                    // pending, because setComments raises the page to 2 only when that reload
                    // returns.
                    if ((visibleItemCount + pastVisibleItems) >= (totalItemCount - 2) && commentsPage > 1) {
                        isLoading = true;
                        PostConnection.getComments(StoryDetailsActivity.this, post.id, commentsPage, progressBar);
                    }
                }
            }
        };
        commentsRecyclerView.addOnScrollListener(commentsScrollListener);

        sendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });




    }

    /**
     * Posts the input box text as a new top-level comment, doing nothing while the reply bar is
     * visible. The keyboard is hidden before the empty check, so tapping send on an empty box
     * still closes it; only a truly empty string is skipped, and whitespace is sent.
     */
    public void sendComment() {
        if (layReply.getVisibility() != View.VISIBLE)
        {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // getCurrentFocus returns null when no view has focus, and the catch covers the
                // resulting exception.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (commentEditText.getText().toString().isEmpty()) {
                return;
            }

            // The post id comes from mPost, so this needs setPostDetails to have run.
            PostConnection.addComment(StoryDetailsActivity.this, mPost.id, commentEditText.getText().toString(), progressBar,mSocket);
        }
    }

    /**
     * Colors the first occurrence of continueReading in simpleText and makes it clickable. A tap
     * flips trim, rebuilds simpleText from the full or trimmed text and reapplies hashtags; only
     * when the text is trimmed again does it call itself to put the span back, so the full text
     * shows no link to shorten it.
     */
    public void handleContinueReading(final Activity activity, final TextView textView) {
        simpleText.first(continueReading).textColor(R.color.colorAccent).onClick(textView, new OnTextClickListener() {
            @Override
            public void onClicked(CharSequence text, Range range, Object data) {
                trim = !trim;
                if (trim) postText = postTrimmedText;
                else postText = postOriginalText;

                simpleText = SimpleText.create(activity, postText);
                Utilities.handleHashTag(activity, textView, postText, simpleText);
                if (trim)
                    handleContinueReading(activity, textView);
            }
        });

        // linkify runs on the styled text before it is set, so the view ends up showing simpleText
        // with the continueReading span.
        simpleText.linkify(textView);
        textView.setText(simpleText);
    }

    /**
     * Takes one page of comments, from scrolling or from a reload. commentsPage grows even when
     * the page is empty: after page 2 arrives the next request asks for page 3, and after a reload
     * from page 1 it asks for page 2.
     */
    public void setComments(ArrayList<CommentModelInfo> comments) {
        commentsPage++;
        isLoading = false;
        // An empty page is taken as the end, and isLastPage then stops the scroll listener until a
        // reload.
        if(comments.size()==0) isLastPage = true;

        Collections.reverse(comments);
        // A live comment that came while this page was on its way may be in it too; it is
        // listed once, in the page's place.
        for (CommentModelInfo comment : comments) {
            for (int i = allComments.size() - 1; i >= 0; i--) {
                if (allComments.get(i).id == comment.id) {
                    allComments.remove(i);
                }
            }
        }
        allComments.addAll(0, comments);
        // The adapter is null after commentAdded or commentDeleted, so a reload builds a fresh one
        // over allComments; otherwise the existing one is refreshed.
        if (commentAdapter == null) {
            commentAdapter = new CommentAdapter(StoryDetailsActivity.this, allComments,mPost.user_id+"",mPost.id, commentEditText, sendCommentButton, layReply, editTitleText, commentsRecyclerView,mSocket);
            commentsRecyclerView.setAdapter(commentAdapter);
        } else commentAdapter.notifyDataSetChanged();
    }

    /**
     * After the user's own comment is sent, the whole list is dropped and refetched from page 1.
     * The old adapter is told of the emptied list first, or a scroll before the reload would show
     * rows that are gone. isLoading is set first so the scroll listener cannot start another
     * request meanwhile.
     */
    public void commentAdded(int postID) {
        commentEditText.setText("");

        commentsPage = 1;
        isLastPage = false;
        allComments.clear();
        if (commentAdapter != null)
            commentAdapter.notifyDataSetChanged();
        commentAdapter = null;
        isLoading = true;
        PostConnection.getComments(StoryDetailsActivity.this, postID, commentsPage, progressBar);
    }

    /**
     * Same reset and reload from page 1 as commentAdded, run after a comment is removed; it also
     * empties the input box.
     */
    public void commentDeleted(int postID) {
        commentEditText.setText("");

        commentsPage = 1;
        isLastPage = false;
        allComments.clear();
        if (commentAdapter != null)
            commentAdapter.notifyDataSetChanged();
        commentAdapter = null;
        isLoading = true;
        PostConnection.getComments(StoryDetailsActivity.this, postID, commentsPage, progressBar);
    }

    /**
     * Handles the five socket events registered in onCreate, chosen by tag; each branch reads the
     * fields it needs from the event JSON.
     */
    @Override
    public void receiveResult(JSONObject msgResult, GlobalVariables.tags tag) {
        try {
            // commentAdapter is null before the details load and while a reload is pending. A
            // comment that comes then waits in allComments for that load, which lists it once; for
            // the other events the NullPointerException is caught below.
            if (tag == GlobalVariables.tags.comment_received) {
                // Only comments on the post shown here are listed.
                if (!msgResult.getString("post_id").equals(mid))
                    return;
                // The whole event JSON is read by Gson as a comment, so its field names must match
                // CommentModelInfo.
                CommentModelInfo comment = new Gson().fromJson(msgResult.toString(), CommentModelInfo.class);
                // One that a page has listed already is not listed again.
                for (CommentModelInfo shown : allComments) {
                    if (shown.id == comment.id)
                        return;
                }
                // A live comment goes at the end of the list, after every page already listed.
                allComments.add(comment);
                if (commentAdapter != null)
                    commentAdapter.notifyDataSetChanged();
            } else if (tag == GlobalVariables.tags.comment_deleted) {
                // Each comment whose id matches the event id is taken out of the list before the
                // adapter is refreshed.
                int comment_id = msgResult.getInt("id");
                for (int i = 0; i < allComments.size(); i++) {
                    if (allComments.get(i).id == comment_id) {
                        allComments.remove(i);
                    }
                }
                commentAdapter.notifyDataSetChanged();
            } else if (tag == GlobalVariables.tags.reply_received) {
                // Each comment matching comment_id has its reply count raised by one, and the
                // reply, read from the same JSON, is handed to the adapter for that comment.
                int comment_id = msgResult.getInt("comment_id");

                for (int i = 0; i < allComments.size(); i++) {
                    if (allComments.get(i).id == comment_id) {
                        allComments.get(i).replay_comments_count += 1;
                        CommentReplayModelInfo reply = new Gson().fromJson(msgResult.toString(), CommentReplayModelInfo.class);
                        commentAdapter.addNewReply(reply, comment_id);
                    }
                }
                commentAdapter.notifyDataSetChanged();

            }
            else if (tag == GlobalVariables.tags.reply_deleted) {
                // The matching comment's reply count drops by one and the adapter is asked to
                // remove the reply by its id.
                int comment_id = msgResult.getInt("comment_id");
                int reply_id = msgResult.getInt("id");
                for (int i = 0; i < allComments.size(); i++) {
                    if (allComments.get(i).id == comment_id) {
                        allComments.get(i).replay_comments_count -= 1;
                        commentAdapter.delReply(reply_id);
                    }
                }
            } else if (tag == GlobalVariables.tags.post_deleted) {
                // The post id is compared as a string with mid; a match leaves the screen just as
                // the back button does.
                String deletedPostId = msgResult.getString("id");
                if (mid.equals(deletedPostId)) {
                    onBackPressed();
                }
            }


        } catch (Exception e) {
            // A missing JSON field or a null adapter ends here, the stack trace is printed and the
            // event is dropped.
            e.printStackTrace();
        }
    }
}
