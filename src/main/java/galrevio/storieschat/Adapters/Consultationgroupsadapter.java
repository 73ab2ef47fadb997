/*
 * Lists consultation groups, showing each group's title, its number followed by a localized label,
 * and an image. Tapping a row stores that group's id in a static field, then asks HomeActivity to
 * push a fragment with the group in a Bundle. The context comes from the parent view when a holder
 * is created, and binding uses it later.
 */
package galrevio.storieschat.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Models.Consultation_groupsModel;
import galrevio.storieschat.R;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class Consultationgroupsadapter extends RecyclerView.Adapter<Consultationgroupsadapter.MyViewHolder> {

    Context context;
    private List<Consultation_groupsModel> groups;
    /**
     * Static and shared by every instance, so other code can read the last tapped group without a
     * reference to the adapter; it stays null until a row is tapped.
     */
    public static String selectedGroupId;

    public Consultationgroupsadapter(List<Consultation_groupsModel> groups) {
        this.groups = groups;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_groups, parent, false);
        // Bind reads this field, which works because RecyclerView always creates a holder before
        // binding it.
        this.context = parent.getContext();

        return new MyViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.title.setText(groups.get(position).title);
        // For example, a number of 5 gives "5 " followed by the localized consultant string.
        holder.number.setText(groups.get(position).number + " " + context.getString(R.string.consultant));

        // Only IllegalArgumentException is caught here; the fallback puts the default drawable on
        // the view's background.
        try {
            Picasso.with(context).load(groups.get(position).img).error(R.drawable.ic_default_image_user).into(holder.img);
        } catch (IllegalArgumentException e) {
            holder.img.setBackgroundResource(R.drawable.ic_default_image_user);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static id is set before the fragment is pushed, so the new fragment can
                // already read it; the context must be a HomeActivity for the cast below.
                selectedGroupId = groups.get(position).id;
                Bundle bundle = new Bundle();
                // putSerializable requires Consultation_groupsModel to be Serializable.
                bundle.putSerializable("data", groups.get(position));
                ((HomeActivity)context).pushFragment(3849, bundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView title, number;
        public CircleImageView img;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            number = (TextView) view.findViewById(R.id.number);
            img = (CircleImageView) view.findViewById(R.id.img);
        }
    }
}
