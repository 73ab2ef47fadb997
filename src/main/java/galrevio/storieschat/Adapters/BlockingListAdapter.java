package galrevio.storieschat.Adapters;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.Models.BLockingList;
import galrevio.storieschat.R;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists blocked users with an unblock button each; the list and progress bar are handed on to
 * ProfileConnection.postUnlock.
 */
public class BlockingListAdapter extends RecyclerView.Adapter<BlockingListAdapter.ViewHolder> {
    //the context and list of blocked users to display
    Activity context;
    List<BLockingList> blockedUsers;
    ProgressBar progressBar;

    public BlockingListAdapter(List<BLockingList> blockedUsers, Activity context, ProgressBar progressBar) {
        this.blockedUsers = blockedUsers;
        this.context = context;
        this.progressBar = progressBar;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflating the layout

        View v = (LayoutInflater.from(context)).inflate(R.layout.item_blocking_list, parent, false);
        //creating our view holder

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        //getting the user of specified position

        holder.textView.setText(blockedUsers.get(position).getUsername());

        //showing the image to imageview, falling back to the default image
        try {
            // Load failures inside Picasso fall back through error(); the catch covers exceptions
            // thrown while building the request and sets the same default image directly.
            Picasso.with(context)
                    .load(Uri.parse(blockedUsers.get(position).getImageurl()))
                    .placeholder(R.drawable.ic_default_image_user)
                    .error(R.drawable.ic_default_image_user)
                    .into(holder.user_image);
        } catch (Exception e) {
            e.printStackTrace();
            holder.user_image.setImageResource(R.drawable.ic_default_image_user);
        }

    }

    @Override
    public int getItemCount() {
        return blockedUsers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView user_image;
        TextView textView;
        Button unblockbutton;


        public ViewHolder(View itemView) {
            super(itemView);
            //getting views from layout

            user_image = (ImageView) itemView.findViewById(R.id.user_image);
            textView = (TextView) itemView.findViewById(R.id.name_of_userTV);
            unblockbutton = (Button) itemView.findViewById(R.id.unblock_BTN);
            unblockbutton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The holder is its own click listener, so this check limits unblocking to taps on the
            // button.
            if (v == unblockbutton) {
                int pos = getAdapterPosition();
                // NO_POSITION means the row was removed or the list changed and layout has not
                // caught up, as after a second quick tap. Returning avoids indexing the list with -1.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // The id is read before the row is removed, because removal shifts every later
                // user down one index.
                ProfileConnection.postUnlock(context, progressBar, blockedUsers, blockedUsers.get(pos).getId());
                blockedUsers.remove(pos);

                // Redraws the whole list so remaining rows are rebound at their new positions.
                notifyDataSetChanged();

            }
        }
    }
}
