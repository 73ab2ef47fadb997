/*
 * Binds a post's comments to RecyclerView rows and manages each comment's reply thread through the
 * server's replay_comments endpoint. All rows share one input box, send button and reply bar owned
 * by the host screen. Tapping a row's edit-reply text puts that box into reply mode for the row's
 * comment. The send button then either posts a reply through addReplay or hands the text to the
 * activity's own sendComment. Fetched reply lists are kept per comment id in shownReplays and
 * attached to rows on each bind, so every change to them is followed by notifyDataSetChanged.
 * Successful adds and deletes are broadcast over the shared socket, and addNewReply and delReply
 * apply replies added or removed elsewhere to the local lists.
 */
package galrevio.storieschat.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Activities.CommentsActivity;
import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.SplashActivity;
import galrevio.storieschat.Activities.StoryDetailsActivity;
import galrevio.storieschat.Activities.ViewProfileActivity;
import galrevio.storieschat.Connections.PostConnection;
import galrevio.storieschat.Connections.SocketConnection;
import galrevio.storieschat.Fragments.HomePostsFragment;
import galrevio.storieschat.Fragments.ProfileFragment;
import galrevio.storieschat.Models.CommentModelInfo;
import galrevio.storieschat.Models.CommentReplayModel;
import galrevio.storieschat.Models.CommentReplayModelInfo;
import galrevio.storieschat.Models.ResponseModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.BaseActivity;
import galrevio.storieschat.Utilities.GlobalVariables;
import galrevio.storieschat.Utilities.Utilities;

import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaychang.st.SimpleText;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds the list it is given rather than a copy, so changes made in place here, such as reply
 * counts, are seen by the caller's list too.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    public ArrayList<CommentModelInfo> comments;
    BaseActivity activity;
    /**
     * postId goes to PostConnection.delComment when a row's delete icon is tapped. postUserId is
     * the post owner's id as a string; it is compared with the logged-in id to allow deletion and
     * is handed to each ReplayAdapter.
     */
    int postId;
    String postUserId;
    /**
     * These views belong to the host screen and are shared by all rows; txtReplyBase being visible
     * is what marks reply mode for the send button.
     */
    EditText editCommentBase;

    TextView txtReplyNameBase;
    LinearLayout txtReplyBase;
    ImageView imgSendBase;
    /**
     * Index into comments of the row in reply mode, and currentComment that row's comment. Both
     * are set when that row's edit-reply text is tapped; the reply is sent to currentComment, which
     * stays the same comment when rows shift before it is sent, or to the row at currentPosition
     * when no row of this adapter was tapped.
     */
    public int currentPosition = 0;
    CommentModelInfo currentComment;

    /**
     * Gets one entry per bind, so a recycled holder is appended again each time it is rebound.
     */
    ArrayList<CommentViewHolder> holders;
    /**
     * currentRecyclerView is the reply list of the row whose edit-reply text was tapped last, and
     * addReplay refreshes that list. mainRecyclerView is handed to the ReplayAdapters built for
     * pushed replies, which have no row list at hand.
     */
    public RecyclerView currentRecyclerView, mainRecyclerView;
    /**
     * replays holds the reply list of whichever comment was fetched last. pushedReplays is the
     * list started for the last socket-pushed reply to a comment whose reply list was hidden.
     */
    public ArrayList<CommentReplayModelInfo> replays = new ArrayList<>(), pushedReplays = new ArrayList<>();
    /**
     * The reply list each comment shows, by comment id. Rows are recycled, so bind shows a row's
     * list from here; a comment without one shows none.
     */
    HashMap<Integer, ReplayAdapter> shownReplays = new HashMap<>();
    /**
     * The same socket is used for every broadcast and is also passed to PostConnection for comment
     * deletion.
     */
    Socket mSocket;

    /**
     * Only stores references; no view is touched until rows are bound.
     */
    public CommentAdapter(BaseActivity activity,
                          ArrayList<CommentModelInfo> comments,
                          String postUserId, int postId,
                          EditText editCommentBase,
                          ImageView imgSendBase, LinearLayout txtReplyBase,
                          TextView txtReplyNameBase,
                          RecyclerView mainRecyclerView,
                          Socket mSocket) {
        this.editCommentBase = editCommentBase;
        this.imgSendBase = imgSendBase;
        this.txtReplyBase = txtReplyBase;
        this.activity = activity;
        this.comments = comments;
        this.postId = postId;
        this.postUserId = postUserId;
        this.mainRecyclerView = mainRecyclerView;
        this.txtReplyNameBase = txtReplyNameBase;
        this.holders = new ArrayList<>();
        this.mSocket = mSocket;
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row itself.
        View view = activity.getLayoutInflater().inflate(R.layout.item_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        holders.add(holder);
        // The row's click listeners capture position, and edit-reply later stores it in
        // currentPosition, so it is the index at bind time.
        holder.bind(comments.get(position), position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a comment's id shifts when rows before it are added or
        // removed.
        return position;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Loads the replies of parentComment from the server and shows them under its row, replacing
     * its list only when the response reports success.
     */
    public void getReplays(RecyclerView recyclerReplay, CommentModelInfo parentComment) {
        // A new list is assigned instead of clearing the old one, so ReplayAdapter instances
        // created earlier keep their own list object, and the answer fills this call's list even
        // when another fetch has started since.
        replays = new ArrayList<>();
        final ArrayList<CommentReplayModelInfo> fetched = replays;
        // The progress bar is a static field of HomePostsFragment and can be null when that
        // fragment's view does not exist.
        if (HomePostsFragment.progressBar!=null) {
            HomePostsFragment.progressBar.setVisibility(View.VISIBLE);
        }
        // A new client is made for each request, so the header is set on this client only.
        AsyncHttpClient client = new AsyncHttpClient();
        // add the Authorization header
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));

        // The comment id and the stored language go in the query string; for example, comment 42
        // asks for ?comment_id=42&lang= followed by the current language.
        client.get(GlobalVariables.SERVER_URL + "/v1/api/replay_comments" + "?comment_id=" + parentComment.id + "&lang=" + ConfigurationFile.getCurrentLanguage(activity),
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString) {

                        // This runs on every 2xx answer, including ones whose body reports
                        // failure, so the bar is hidden before the body is checked.
                        if (HomePostsFragment.progressBar!=null) {
                            HomePostsFragment.progressBar.setVisibility(View.GONE);
                        }
                        Type listType = new TypeToken<CommentReplayModel>() {
                        }.getType();
                        CommentReplayModel replayModel = new Gson().fromJson(responseString, listType);
                        // Items are added before success is checked. A body with success false
                        // therefore still fills fetched, and so makes replays non-empty, but no
                        // adapter is made for it.
                        fetched.addAll(replayModel.data);

                        if (replayModel.success) {
                            // The server order is reversed before display; for example, a response
                            // A, B, C is shown as C, B, A.
                            Collections.reverse(fetched);
                            ReplayAdapter replayAdapter = new ReplayAdapter(activity, fetched, postUserId, ProfileFragment.id, CommentAdapter.this, recyclerReplay, parentComment);
                            // The adapter is stored under the comment id, replacing any earlier
                            // list for that comment. notifyDataSetChanged then rebinds all rows,
                            // so bind attaches the list to whichever row currently shows that
                            // comment.
                            shownReplays.put(parentComment.id, replayAdapter);
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                        // A 401 is taken to mean the account is gone: the session is cleared and
                        // the user told. Any other failure shows the network error.
                        if (statusCode == 401) {
                            Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                            LoginSession.clearData(activity);
                        }
                        else {
                            Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }
                        if (HomePostsFragment.progressBar!=null) {
                            HomePostsFragment.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Posts a reply text for parentComment. The input box is cleared and the reply bar hidden
     * before the request starts, so reply mode ends and the text is lost even when the post fails.
     */
    public void addReplay(RecyclerView recyclerReplay, CommentModelInfo parentComment, String comment) {
        HomePostsFragment.progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        editCommentBase.setText("");
        txtReplyBase.setVisibility(View.GONE);
        RequestParams params = new RequestParams();
        // The language here comes from SplashActivity's string resource, not from
        // ConfigurationFile as in getReplays.
        params.put("lang", SplashActivity.splashActivity.getString(R.string.lang));
        params.put("comment_id", parentComment.id);
        params.put("comment_replay", comment);
        // add the Authorization header
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));

        // A form-encoded POST to the same path that getReplays reads with GET.
        client.post(GlobalVariables.SERVER_URL + "/v1/api/replay_comments", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString) {
                HomePostsFragment.progressBar.setVisibility(View.GONE);
                Type listType = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, listType);
                if (responseModel.success) {
                    try {
                        // The reply object in the response body's data field is what gets
                        // broadcast. A missing field or bad JSON is caught here, so the local
                        // update below still runs.
                        JSONObject dataObj = new JSONObject(responseString).getJSONObject("data");
                        new SocketConnection(activity, GlobalVariables.tags.broadcast_reply, "broadcast_reply", dataObj, true, mSocket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(activity, activity.getString(R.string.replysuccess), Toast.LENGTH_LONG).show();
                    // The list reloaded is currentRecyclerView, the row whose edit-reply text was
                    // tapped last, not the recyclerReplay argument.
                    getReplays(currentRecyclerView, parentComment);
                    // The count is raised locally instead of being fetched again; for example, 3
                    // becomes 4, and notifyDataSetChanged redraws the row's label with the new
                    // number.
                    int cont = parentComment.replay_comments_count;
                    parentComment.replay_comments_count = cont+1;
                    notifyDataSetChanged();
                }
                else
                {
                    // When success is false, the server's own message is shown.
                    Toast.makeText(activity, responseModel.message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                }
                else {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                HomePostsFragment.progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Deletes reply reply_id on the server. On success it broadcasts the deletion, reloads
     * parentComment's replies and lowers that comment's count.
     */
    public void delReplay(RecyclerView recyclerReplay, CommentModelInfo parentComment, int reply_id) {
        HomePostsFragment.progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();

        // add the Authorization header
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        // The reply id goes in the path and the language in the query string.
        client.delete(GlobalVariables.SERVER_URL + "/v1/api/replay_comments/" + reply_id + "?lang=" + SplashActivity.splashActivity.getString(R.string.lang), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString) {
                HomePostsFragment.progressBar.setVisibility(View.GONE);
                Type listType = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, listType);
                if (responseModel.success) {
                    try {
                        JSONObject dataObj = new JSONObject(responseString).getJSONObject("data");
                        new SocketConnection(activity, GlobalVariables.tags.broadcast_reply_delete, "broadcast_reply_delete", dataObj, true, mSocket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(activity, activity.getString(R.string.commentdel), Toast.LENGTH_LONG).show();
                    // This reload uses the recyclerReplay passed in, unlike addReplay.
                    getReplays(recyclerReplay, parentComment);
                    // The count is lowered on each list entry whose id matches, rather than on
                    // parentComment itself, so the listed comment changes even if parentComment is
                    // another object with that id. Each match, for example 5 going to 4, triggers
                    // its own rebind.
                    for (int i = 0; i < comments.size(); i++)
                    {
                        if (parentComment.id == comments.get(i).id) {
                            int cont = comments.get(i).replay_comments_count;
                            comments.get(i).replay_comments_count = cont - 1;
                            notifyDataSetChanged();
                        }
                    }
                }
                else
                {
                    Toast.makeText(activity, responseModel.message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                }else {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                HomePostsFragment.progressBar.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Adds a reply pushed from elsewhere to the comment whose id matches commentId. A shown
     * reply list grows at its end and a hidden one starts anew in pushedReplays; either way the
     * list is then shown once the rows are bound again.
     */
    public void addNewReply(CommentReplayModelInfo reply, int commentId)
    {
        // Every comment with a matching id gets the reply; an id not in comments changes nothing.
        for (int i=0;i<comments.size();i++)
        {
            if (comments.get(i).id==commentId) {
                if(shownReplays.containsKey(commentId)) {
                    // Appends to the list the shown adapter holds, so the pushed reply lands at
                    // the end of that list.
                    shownReplays.get(commentId).comments.add(reply);
                }else{
                    // A fresh list for each pushed reply keeps the lists of earlier pushed
                    // adapters apart; the field points at the newest one.
                    pushedReplays = new ArrayList<>();
                    pushedReplays.add(reply);
                    // No row list is at hand here, so mainRecyclerView is passed, and the comment
                    // from the list is passed as the parent.
                    ReplayAdapter replayAdapter = new ReplayAdapter(activity, pushedReplays, postUserId, commentId, this, mainRecyclerView, comments.get(i));
                    shownReplays.put(commentId, replayAdapter);
                }
            }
        }
    }

    /**
     * Removes replies with the given id from the last fetched list and from every shown list, and
     * rebinds the comment rows.
     */
    public void delReply(int reply_id)
    {
        // Ids are compared, so every reply with reply_id is targeted, starting with the last
        // fetched list.
        for (int i=0;i<replays.size();i++)
        {
            if(replays.get(i).id == reply_id){
                replays.remove(i);
            }
        }
        // Then every list attached to a comment is searched, since the reply may be shown under
        // any of them.
        for (ReplayAdapter shown : shownReplays.values())
        {
            for (int i=0;i<shown.comments.size();i++)
            {
                if(shown.comments.get(i).id == reply_id){
                    shown.comments.remove(i);
                }
            }
        }
        // Rebinds the rows so the lists redraw; reply counts are not changed here.
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views once per inflated layout; bind fills them and sets fresh listeners
     * each time the row is reused.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView profilePhotoImage, userReplay;
        private TextView usernameTextView, commentTextView, dateTextView;
        private ImageView del;
        private LinearLayout layReplay;
        private RecyclerView recyclerReplay;
        private TextView replay, editReplay;

        private SimpleText simpleText;

        public CommentViewHolder(View itemView) {
            super(itemView);
            layReplay = (LinearLayout) itemView.findViewById(R.id.lay_replay);
            profilePhotoImage = (CircleImageView) itemView.findViewById(R.id.profile_photo_image);
            usernameTextView = (TextView) itemView.findViewById(R.id.username_text_view);
            commentTextView = (TextView) itemView.findViewById(R.id.comment_text_view);
            dateTextView = (TextView) itemView.findViewById(R.id.date_text_view);
            del = (ImageView) itemView.findViewById(R.id.img_comment_del);
            recyclerReplay = (RecyclerView) itemView.findViewById(R.id.replay_recycler_view);
            replay = (TextView) itemView.findViewById(R.id.post_replays_button);
            editReplay = (TextView) itemView.findViewById(R.id.comment_edit_text);
            userReplay = (CircleImageView) itemView.findViewById(R.id.user_photo_image);

        }

        /**
         * Fills the row from comment and replaces every click listener, since a recycled row may
         * still hold the listeners of the comment it showed before.
         */
        public void bind(final CommentModelInfo comment, final int position) {
            recyclerReplay.setTag(position);
            try
            {
                // Picasso shows the default user image while loading and on load errors; the catch
                // sets the same image when building the request throws.
                Picasso.with(activity).load(comment.user_image)
                        .placeholder(R.drawable.ic_default_image_user)
                        .error(R.drawable.ic_default_image_user)
                        .into(profilePhotoImage);
            }catch (Exception e)
            {
                e.printStackTrace();
                profilePhotoImage.setImageResource(R.drawable.ic_default_image_user);
            }

            // Hidden first so a recycled row does not keep the icon of a previous comment. Ids are
            // compared as strings (logged-in id 7 becomes "7"), and the icon shows for the
            // comment's author or the post's owner.
            del.setVisibility(View.GONE);
            if(comment.user_id.equals(""+LoginSession.getId(activity))
                    ||
                    postUserId.equals(""+LoginSession.getId(activity))
                    )
            {
                del.setVisibility(View.VISIBLE);
                del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // PostConnection.delComment handles the deletion and its progress bar, and
                        // it also gets the socket.
                        PostConnection.delComment(activity, postId, comment.id, HomePostsFragment.progressBar, mSocket);
                    }
                });
            }
            usernameTextView.setText(comment.username);
            commentTextView.setText(comment.comment);
            // The text is first set plainly, then handleHashTag works on a SimpleText of the same
            // text for this TextView.
            simpleText = SimpleText.create(activity, comment.comment);
            Utilities.handleHashTag(activity, commentTextView, comment.comment, simpleText);
            dateTextView.setText(comment.created_at);

            profilePhotoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // user_id is a string and is parsed to an int here, so a non-numeric value
                    // throws on tap.
                    openAccount(Integer.valueOf(comment.user_id));
                }
            });
            usernameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAccount(Integer.valueOf(comment.user_id));
                }
            });

            // The label shows the stored count; for example, a count of 3 gives the replay string
            // followed by " (3) ". addReplay and delReplay adjust this count locally.
            replay.setText(activity.getString(R.string.replay) + " (" + comment.replay_comments_count + ") ");
            LinearLayoutManager llm = new LinearLayoutManager(activity);
            recyclerReplay.setLayoutManager(llm);
            // A comment without an entry gets a null adapter, which detaches any list the recycled
            // row showed; visibility follows the same entry.
            recyclerReplay.setAdapter(shownReplays.get(comment.id));
            recyclerReplay.setVisibility(shownReplays.containsKey(comment.id) ? View.VISIBLE : View.GONE);

            replay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // replays is the last fetched list for any comment, so this check is not per
                    // row. Until something has been fetched, every tap loads; after that, a tap
                    // hides a shown list and drops its entry, or loads a hidden one.
                    if(replays.size()==0)
                    {
                        recyclerReplay.setVisibility(View.VISIBLE);
                        getReplays(recyclerReplay, comment);
                    }else{
                        if(recyclerReplay.getVisibility() == View.VISIBLE) {
                            recyclerReplay.setVisibility(View.GONE);
                            // Dropping the entry keeps the list hidden when the row is bound
                            // again, since bind shows only comments that have an entry.
                            shownReplays.remove(comment.id);
                        }else{
                            recyclerReplay.setVisibility(View.VISIBLE);
                            getReplays(recyclerReplay, comment);
                        }
                    }
                }
            });

            //send replay
            imgSendBase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Hiding the keyboard can throw when no view has focus; the error is
                        // caught so sending still goes ahead.
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reply mode is read from the reply bar's visibility, and an empty reply text
                    // sends nothing. Outside reply mode, the host activity sends a top-level
                    // comment; other host activities do nothing.
                    if(txtReplyBase.getVisibility() == View.VISIBLE) {
                        if (!editCommentBase.getText().toString().isEmpty()) {
                            // currentComment is preferred because it stays the tapped comment.
                            // currentPosition, 0 by default, is used when no edit-reply text of
                            // this adapter was tapped, and then at least one comment must exist.
                            addReplay(recyclerReplay, currentComment != null ? currentComment : comments.get(currentPosition), editCommentBase.getText().toString());
                        }
                    }else{
                        if(activity instanceof CommentsActivity)
                        ((CommentsActivity) activity).sendComment();
                        else
                        if(activity instanceof StoryDetailsActivity)
                            ((StoryDetailsActivity) activity).sendComment();
                    }
                }
            });

            // Enters reply mode for this comment: it shows the reply bar and its name label, opens
            // and reloads the row's reply list, and remembers the row as the reply target.
            editReplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txtReplyBase.setVisibility(View.VISIBLE);
                    recyclerReplay.setVisibility(View.VISIBLE);
                    getReplays(recyclerReplay, comment);
                    // Stored so that addReplay reloads this row's list after sending.
                    currentRecyclerView = recyclerReplay;
                    txtReplyNameBase.setText(activity.getString(R.string.add_reply) + " " + comment.username);
                    editCommentBase.setHint(activity.getString(R.string.write_replay));
                    try {
                        // These are the first statements in the try, so the target is set even
                        // when the focus or keyboard calls fail.
                        currentPosition = position;
                        currentComment = comment;
                        editCommentBase.requestFocus();
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_IMPLICIT asks for the keyboard without forcing it.
                        imm.showSoftInput(editCommentBase, InputMethodManager.SHOW_IMPLICIT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            try
            {
                // Loads the logged-in user's image into the row's reply avatar.
                Picasso.with(activity).load(LoginSession.getUserImage(activity))
                        .placeholder(R.drawable.ic_default_image_user)
                        .error(R.drawable.ic_default_image_user)
                        .into(userReplay);
            }catch (Exception e)
            {
                e.printStackTrace();
                profilePhotoImage.setImageResource(R.drawable.ic_default_image_user);
            }
        }

        /**
         * For the logged-in user's own id, opens fragment 4729 in HomeActivity: it is pushed
         * directly when already in HomeActivity, otherwise HomeActivity is started with 4729 as
         * the fragmentID extra. Any other id opens ViewProfileActivity with the id as a string
         * extra.
         */
        public void openAccount(int id)
        {
            if (id == LoginSession.getId(activity))
            {
                if(activity instanceof HomeActivity)
                    ((HomeActivity) activity).pushFragment(4729, null);
                else {
                    Intent intent = new Intent(activity, HomeActivity.class);
                    intent.putExtra("fragmentID", 4729);
                    activity.startActivity(intent);
                }
            }
            else
            {
                Intent i = new Intent (activity, ViewProfileActivity.class);
                i.putExtra("id", String.valueOf(id));
                activity.startActivity(i);
            }
        }
    }
}
