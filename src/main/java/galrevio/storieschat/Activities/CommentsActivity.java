/*
 * Shows the comments on one post, loaded a page at a time and kept current by socket events.
 * onCreate reads the post id, registers five socket tags, wires the list and asks PostConnection
 * for page 1. setComments takes each batch, puts it at the front of allComments and builds the
 * adapter the first time. Scrolling near the end requests the next page, and isLoading and
 * isLastPage stop repeated or useless requests. receiveResult applies live comment, reply and
 * deletion events to the same list, while commentAdded and commentDeleted reset paging and reload
 * from page 1.
 */
package galrevio.storieschat.Activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import galrevio.storieschat.Adapters.CommentAdapter;
import galrevio.storieschat.Connections.PostConnection;
import galrevio.storieschat.Connections.SocketConnection;
import galrevio.storieschat.Models.CommentModelInfo;
import galrevio.storieschat.Models.CommentReplayModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.Utilities.BaseActivity;
import galrevio.storieschat.Utilities.GlobalVariables;
import galrevio.storieschat.Utilities.SocketApp;

import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends BaseActivity {

  private Toolbar mainToolbar;
  private TextView toolbarTitle;
  private ImageView backImage;

  private EditText commentEditText;

  private ProgressBar progressBar;
  private ProgressBar commentsProgressBar;

  private RecyclerView commentsRecyclerView;
  private RecyclerView.LayoutManager commentsLayoutManager;
  private RecyclerView.OnScrollListener commentsScrollListener;

  private LinearLayout layReply;
  private TextView editTitleText;
  private ImageView closeReply;

  /**
   * Next page to request. It starts at 1 and rises only in setComments, so page > 1 means at least
   * one batch has arrived.
   */
  private int page = 1;
  /**
   * True from a request until setComments runs; the scroll listener sends nothing while it is set.
   */
  private boolean isLoading = false;
  /**
   * Set when a batch comes back empty, which stops further scroll requests until a reload clears
   * it.
   */
  private boolean isLastPage = false;

  /**
   * The one list the adapter shows. Every change edits it in place and then notifies the adapter,
   * because the adapter is built over this same list.
   */
  private ArrayList<CommentModelInfo> allComments = new ArrayList<>();
  private CommentAdapter commentAdapter;
  /**
   * Post id from the "id" extra. It is used for requests and to filter live events by their
   * post_id.
   */
  int id;
  int postUserId;

  private ImageView sendCommentButton;

  Socket mSocket;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_comments);

    mSocket = ((SocketApp) getApplication()).getSocket();

    // Each registration pairs a server event name with the tag that receiveResult switches on,
    // passing an empty JSON object as argument. A JSONException here is printed and the screen
    // carries on.
    try {
      new SocketConnection(this, GlobalVariables.tags.comment_received, "comment_received",
          new JSONObject("{}"), false, mSocket);
      new SocketConnection(this, GlobalVariables.tags.comment_deleted, "comment_deleted",
          new JSONObject("{}"), false, mSocket);
      new SocketConnection(this, GlobalVariables.tags.reply_received, "reply_received",
          new JSONObject("{}"), false, mSocket);

      new SocketConnection(this, GlobalVariables.tags.reply_deleted, "reply_deleted",
          new JSONObject("{}"), false, mSocket);
      new SocketConnection(this, GlobalVariables.tags.post_deleted, "post_deleted",
          new JSONObject("{}"), false, mSocket);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
    setSupportActionBar(mainToolbar);
    toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
    toolbarTitle.setText(getString(R.string.comments));
    backImage = (ImageView) findViewById(R.id.back_image);
    backImage.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });

    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    commentsProgressBar = (ProgressBar) findViewById(R.id.commentsProgressBar);

    layReply = (LinearLayout) findViewById(R.id.lay_replay_title);
    editTitleText = (TextView) findViewById(R.id.edit_title_text);
    closeReply = (ImageView) findViewById(R.id.img_close_reply);
    // Closing the reply bar restores the plain comment hint, and sendComment can post again.
    closeReply.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        layReply.setVisibility(View.GONE);
        commentEditText.setHint(R.string.write_comment);
      }
    });

    Bundle extras = getIntent().getExtras();
    // Without an "id" extra, none of the input, list or loading below is set up.
    if (extras != null && extras.containsKey("id")) {
      id = extras.getInt("id");
      postUserId = extras.getInt("post_user_id");

      commentEditText = (EditText) findViewById(R.id.comment_edit_text);
      sendCommentButton = (ImageView) findViewById(R.id.send_comment_button);
      sendCommentButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          sendComment();
        }
      });

      commentsRecyclerView = (RecyclerView) findViewById(R.id.comments_recycler_view);
      commentsLayoutManager = new LinearLayoutManager(this);
      commentsRecyclerView.setLayoutManager(commentsLayoutManager);
      commentsScrollListener = new RecyclerView.OnScrollListener() {
        @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
          super.onScrollStateChanged(recyclerView, newState);
        }

        @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);

          int visibleItemCount = commentsLayoutManager.getChildCount();
          int totalItemCount = commentsLayoutManager.getItemCount();
          // Worked example: 20 items with the first visible at 12 and 6 on screen gives 12 + 6 =
          // 18 = 20 - 2, so the next page is requested, as it is at any spot past that one.
          int pastVisibleItems =
              ((LinearLayoutManager) commentsLayoutManager).findFirstVisibleItemPosition();

          if (!isLoading && !isLastPage) {
            // page > 1 keeps scrolling from asking before the first batch is in. The - 2 makes the
            // request start two rows before the end.
            if ((visibleItemCount + pastVisibleItems) >= (totalItemCount - 2) && page > 1) {
              isLoading = true;
              commentsProgressBar.setVisibility(View.VISIBLE);
              PostConnection.getComments(CommentsActivity.this, id, page, progressBar);
            }
          }
        }
      };
      commentsRecyclerView.addOnScrollListener(commentsScrollListener);

      // Marked as loading before the first request, so a scroll during it cannot send a second
      // one.
      isLoading = true;
      // Keeps the keyboard closed when the screen opens.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      PostConnection.getComments(this, id, page, progressBar);
    }
  }

  public void sendComment() {
    // A new comment is posted only while the reply bar is hidden; otherwise this method does
    // nothing.
    if (layReply.getVisibility() != View.VISIBLE) {
      try {
        // Errors while hiding the keyboard, such as having no focused view, are printed and
        // ignored so that sending still goes ahead.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
      } catch (Exception e) {
        e.printStackTrace();
      }

      // An empty field sends nothing, but only after the keyboard has already been closed.
      if (commentEditText.getText().toString().isEmpty()) {
        return;
      }

      PostConnection.addComment(this, id, commentEditText.getText().toString(), progressBar, mSocket);
    }
  }

  public void setComments(ArrayList<CommentModelInfo> commentModels) {
    commentsProgressBar.setVisibility(View.GONE);
    // The page counter rises even for an empty batch; that batch then ends paging through
    // isLastPage.
    page++;
    isLoading = false;
    if (commentModels.size() == 0) {
      isLastPage = true;
    }
    // Each batch is reversed and put at the front, so later pages land above earlier ones. For
    // example, allComments [a, b] and batch [x, y] become [y, x, a, b].
    Collections.reverse(commentModels);
    // A live comment that came while this batch was on its way may be in the batch too; it is
    // listed once, in the batch's place.
    for (CommentModelInfo comment : commentModels) {
      for (int i = allComments.size() - 1; i >= 0; i--) {
        if (allComments.get(i).id == comment.id) {
          allComments.remove(i);
        }
      }
    }
    allComments.addAll(0, commentModels);
    // The adapter is built once over allComments. Later batches only need a notify, because the
    // adapter reads the same list.
    if (commentAdapter == null) {
      commentAdapter = new CommentAdapter(this, allComments, "" + postUserId, id, commentEditText, sendCommentButton,
          layReply, editTitleText, commentsRecyclerView, mSocket);
      commentsRecyclerView.setAdapter(commentAdapter);
    } else {
      commentAdapter.notifyDataSetChanged();
    }
  }

  /**
   * The parameter shadows the field, so the reload uses the id passed in, not this.id. Resets
   * paging to page 1 and drops the adapter so the next batch builds a new one. The old adapter is
   * told of the emptied list first, or a scroll before the reload would show rows that are gone.
   */
  public void commentAdded(int id) {
    commentEditText.setText("");
    page = 1;
    isLastPage = false;
    allComments.clear();
    if (commentAdapter != null) {
      commentAdapter.notifyDataSetChanged();
    }
    commentAdapter = null;
    isLoading = true;
    PostConnection.getComments(this, id, page, progressBar);
  }

  /**
   * Does the same reset and reload as commentAdded, again taking the parameter as the post id.
   */
  public void commentDeleted(int id) {
    commentEditText.setText("");
    page = 1;
    isLastPage = false;
    allComments.clear();
    if (commentAdapter != null) {
      commentAdapter.notifyDataSetChanged();
    }
    commentAdapter = null;
    isLoading = true;
    PostConnection.getComments(this, id, page, progressBar);
  }

  @Override public void receiveResult(JSONObject result, GlobalVariables.tags tag) {
    try {
      if (tag == GlobalVariables.tags.comment_received) {
        // Only comments on the post shown here are listed.
        if (result.getInt("post_id") != id) {
          return;
        }
        CommentModelInfo comment = new Gson().fromJson(result.toString(), CommentModelInfo.class);
        // Live comments go to the end of the list, while paged batches go to the front. One that a
        // batch has listed already is not listed again. Before a batch has come there is no
        // adapter yet, and that batch shows the list.
        for (CommentModelInfo shown : allComments) {
          if (shown.id == comment.id) {
            return;
          }
        }
        allComments.add(comment);
        if (commentAdapter != null) {
          commentAdapter.notifyDataSetChanged();
        }
      } else if (tag == GlobalVariables.tags.comment_deleted) {
        // Every shown entry whose id matches the deleted comment is removed from the list.
        int comment_id = result.getInt("id");
        for (int i = 0; i < allComments.size(); i++) {
          if (allComments.get(i).id == comment_id) {
            allComments.remove(i);
          }
        }
        commentAdapter.notifyDataSetChanged();
      } else if (tag == GlobalVariables.tags.reply_received) {
        // The matching comment's reply count goes up, and the parsed reply is handed to the
        // adapter along with its comment id.
        int comment_id = result.getInt("comment_id");
        for (int i = 0; i < allComments.size(); i++) {
          if (allComments.get(i).id == comment_id) {
            allComments.get(i).replay_comments_count++;
            CommentReplayModelInfo replay =
                new Gson().fromJson(result.toString(), CommentReplayModelInfo.class);
            commentAdapter.addNewReply(replay, comment_id);
          }
        }
        commentAdapter.notifyDataSetChanged();
      } else if (tag == GlobalVariables.tags.reply_deleted) {
        // The matching comment's reply count goes down, and the adapter drops the reply by its id.
        int comment_id = result.getInt("comment_id");
        int reply_id = result.getInt("id");
        for (int i = 0; i < allComments.size(); i++) {
          if (allComments.get(i).id == comment_id) {
            allComments.get(i).replay_comments_count--;
            commentAdapter.delReply(reply_id);
          }
        }
        commentAdapter.notifyDataSetChanged();
      } else if (tag == GlobalVariables.tags.post_deleted) {
        int deletedPostId = result.getInt("id");
        // If the deleted post is the one shown here, the screen is left.
        if (id == deletedPostId) {
          onBackPressed();
        }
      }
    } catch (Exception e) {
      // Any failure, such as a missing key in the event, is printed and that event is dropped.
      e.printStackTrace();
    }
  }

  @Override protected void onResume() {
    super.onResume();
  }
}
