/*
 * Shows the slide menu's items as icon-and-name rows and routes taps to HomeActivity. The row at
 * position 0 also shows the unread messages count from LoginSession. That count is read at bind
 * time, so it refreshes only when that row is bound again. A tap passes the holder's adapter
 * position and the activity to the static HomeActivity.getFragment, so the list order decides
 * which screen each row opens.
 */
package galrevio.storieschat.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Models.ItemSlideMenu;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.LoginSession;

import java.util.List;

public class SlideMenuAdapter extends RecyclerView.Adapter<SlideMenuAdapter.ViewHolder> {
    /**
     * Held by reference; a row's index in this list is the value later handed to
     * HomeActivity.getFragment.
     */
    List<ItemSlideMenu> menuItems;
     Activity context;

    public SlideMenuAdapter(Activity context, List<ItemSlideMenu> menuItems) {
        this.menuItems = menuItems;
        this.context = context;
    }

    @Override
    public SlideMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the stored activity rather than parent.getContext(); parent is passed only
        // for layout params, with attachToRoot false.
        View view = LayoutInflater.from(context).inflate(R.layout.item_slide_menu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // the first menu item shows the unread messages counter
        if(position==0){
            holder.counterFormessages.setVisibility(View.VISIBLE);
            holder.counterFormessages.
                    setText(String.valueOf(LoginSession.getMessagesCount(context)));
        }
        // getImageIcon is used as a drawable resource id.
        holder.icon.setImageResource(menuItems.get(position).getImageIcon());
        holder.nameOfItemTextView.setText(menuItems.get(position).getName());


    }


    @Override
    public int getItemCount() {
        return menuItems.size();
    }



    /**
     * The holder is its own click listener, registered once in the constructor, so the listener
     * survives recycling and the position is resolved at tap time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder   implements View.OnClickListener  {
        TextView nameOfItemTextView,counterFormessages;
        ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
            nameOfItemTextView=(TextView)itemView.findViewById(R.id.item_name);
            icon=(ImageView)itemView.findViewById(R.id.icon_image);
            counterFormessages=(TextView)itemView.findViewById(R.id.counter_messages);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Log.e("eeeeee",String.valueOf(getAdapterPosition()));
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) when a tap lands during an
            // adapter update; that value is passed on unchanged.
            HomeActivity.getFragment(getAdapterPosition(),context);
        }
    }

}
