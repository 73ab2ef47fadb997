/*
 * Lists the replies to one comment, each row showing the author's photo, name, reply text, date
 * and a delete icon. The delete icon shows only when the viewer wrote the reply or owns the post.
 * Deletion is handed to the parent CommentAdapter, together with the list view and parent comment
 * given at construction. Tapping the photo or name opens the viewer's own account page or the
 * author's profile, routed the same way as in PostItemAdapter.
 */
package galrevio.storieschat.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.ViewProfileActivity;
import galrevio.storieschat.Models.CommentModelInfo;
import galrevio.storieschat.Models.CommentReplayModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.Utilities;

import com.jaychang.st.SimpleText;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ReplayAdapter extends RecyclerView.Adapter<ReplayAdapter.CommentViewHolder> {
    ArrayList<CommentReplayModelInfo> comments;
    private Activity activity;
    int postId;
    /**
     * These three are only passed back to CommentAdapter.delReplay when a reply is deleted.
     */
    CommentAdapter mCommentAdapter;
    RecyclerView mRecyclerView;
    CommentModelInfo mComment;

    /**
     * Held as a string and compared with the session id converted to text.
     */
    String postUserId;

    public ReplayAdapter(Activity activity, ArrayList<CommentReplayModelInfo> comments, String postUserId,
                         int postId, CommentAdapter mCommentAdapter, RecyclerView mRecyclerView, CommentModelInfo mComment) {
        this.activity = activity;
        this.comments = comments;
        this.postId = postId;
        this.postUserId = postUserId;
        this.mCommentAdapter = mCommentAdapter;
        this.mRecyclerView = mRecyclerView;
        this.mComment = mComment;
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View commentItemView = activity.getLayoutInflater().inflate(R.layout.item_replay, parent, false);
        return new CommentViewHolder(commentItemView);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        // Rows index straight into the list, so whoever changes it must notify the adapter.
        holder.bind(comments.get(position));
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView profilePhotoImage;
        private TextView usernameTextView;
        private TextView commentTextView;
        private TextView dateTextView;
        private ImageView del;

        private SimpleText simpleText;

        public CommentViewHolder(View itemView) {
            super(itemView);
            profilePhotoImage = (CircleImageView) itemView.findViewById(R.id.profile_photo_image);
            usernameTextView = (TextView) itemView.findViewById(R.id.username_text_view);
            commentTextView = (TextView) itemView.findViewById(R.id.comment_text_view);
            dateTextView = (TextView) itemView.findViewById(R.id.date_text_view);
            del = (ImageView) itemView.findViewById(R.id.img_comment_del);


        }

        public void bind(final CommentReplayModelInfo comment) {
            try {
                // Load failures show the error drawable. The catch covers exceptions that the call
                // throws at once and shows the same default image.
                Picasso.with(activity).load(comment.user_image)
                        .placeholder(R.drawable.ic_default_image_user)
                        .error(R.drawable.ic_default_image_user)
                        .into(profilePhotoImage);
            } catch (Exception e) {
                e.printStackTrace();
                profilePhotoImage.setImageResource(R.drawable.ic_default_image_user);
            }

            // The icon is hidden first, so a recycled row never keeps a delete icon for a reply
            // the viewer may not remove. Its listener is set only when it is shown.
            del.setVisibility(View.GONE);
            // Ids are compared as strings, so a session id of 42 must equal "42" exactly.
            // comment.user_id and postUserId must be non-null, or equals throws.
            if (comment.user_id.equals(LoginSession.getId(activity) + "") || postUserId.equals(LoginSession.getId(activity) + "")) {
                del.setVisibility(View.VISIBLE);
                del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the reply id along with the parent comment and the list view,
                        // leaving CommentAdapter to perform the deletion.
                        mCommentAdapter.delReplay(mRecyclerView, mComment, comment.id);
                    }
                });

            }

            usernameTextView.setText(comment.username);
            commentTextView.setText(comment.comment_replay);
            // The plain text is set first; a SimpleText built from the same reply text is then
            // handed to handleHashTag.
            simpleText = SimpleText.create(activity, comment.comment_replay);
            Utilities.handleHashTag(activity, commentTextView, comment.comment_replay, simpleText);
            dateTextView.setText(comment.created_at);
            profilePhotoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Integer.valueOf throws NumberFormatException unless user_id is a decimal
                    // number, so a tap needs a numeric id string.
                    openAccount(Integer.valueOf(comment.user_id));
                }
            });
            usernameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAccount(Integer.valueOf(comment.user_id));
                }
            });

        }

        /**
         * Same routing as the feed rows: the viewer's own id leads to their account page in
         * HomeActivity, and any other id opens ViewProfileActivity with the id as a string.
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
    }


}
