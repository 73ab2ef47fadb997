/*
 * Fills a RecyclerView with search results whose layout and click target depend on the static
 * SearchFragment.type. Types "2" and "3" bind a story tile (image, title, separator) that opens
 * StoryDetailsActivity. Type "1" binds a user row (avatar, name) that either pushes a fragment in
 * HomeActivity or opens ViewProfileActivity. onCreateViewHolder picks the layout and bind picks
 * the branch, and each reads the type at call time. So the inflated layout and the bind branch
 * agree only while the type stays the same. The results list is held by reference, so callers that
 * change it must notify the adapter.
 */
package galrevio.storieschat.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.StoryDetailsActivity;
import galrevio.storieschat.Activities.ViewProfileActivity;
import galrevio.storieschat.Fragments.SearchFragment;
import galrevio.storieschat.Models.SearchModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.LoginSession;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class Searchadapter extends RecyclerView.Adapter<Searchadapter.MyViewHolder> {

    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly, so
     * changes made by the owner show only after a notify call.
     */
    public ArrayList<SearchModel.SearchModelInfo> searchResults;
    /**
     * Holds only the most recently inflated row; each holder works on its own view through the
     * inherited ViewHolder.itemView instead.
     */
    View itemView;
    /**
     * Used for Picasso loads, the keyboard service and starting activities, and in the user branch
     * it is cast to HomeActivity.
     */
    Activity activity;

    public Searchadapter(Activity activity, ArrayList<SearchModel.SearchModelInfo> searchResults) {
        this.activity = activity;
        this.searchResults = searchResults;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // types "2" and "3" show stories, everything else shows users
        if (SearchFragment.type.equals("2") || SearchFragment.type.equals("3")) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_search, parent, false);
        } else {
            // Any type other than "2" or "3", including "1" and unknown values, gets the user
            // layout.
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_search_user, parent, false);
        }

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // position comes from RecyclerView and must lie within 0..size-1 of searchResults.
        final SearchModel.SearchModelInfo searchModel = searchResults.get(position);

        holder.bind(searchModel,position);

    }


    @Override
    public int getItemCount() {
        return searchResults.size();
    }

    /**
     * Looks up the views of both layouts; an id absent from the inflated layout leaves its field
     * null, and bind touches only the fields of the branch matching the type.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView separator;
        public ImageView img;
        private TextView userNameText;
        private CircleImageView profilePhoto;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            separator = (TextView) view.findViewById(R.id.t1);
            img = (ImageView) view.findViewById(R.id.img);
            // itemView here resolves to the inherited ViewHolder field set by super(view), not to
            // the adapter's field of the same name.
            profilePhoto = (CircleImageView) itemView.findViewById(R.id.user_profile_photo);
            userNameText = (TextView) itemView.findViewById(R.id.user_name_text);
        }

        /**
         * Does nothing for a type other than "1", "2" or "3", so a recycled row keeps whatever it
         * showed before.
         */
        public void bind(final SearchModel.SearchModelInfo searchModel, final int position) {

            if (SearchFragment.type.equals("2") || SearchFragment.type.equals("3")) {

                try {
                    // Picasso shows ic_post_default while loading and on a load error; its
                    // load(String) throws IllegalArgumentException for an empty path, which the
                    // catch turns into the same default image.
                    Picasso.with(activity).load(searchModel.image).placeholder(R.drawable.ic_post_default).error(R.drawable.ic_post_default).into(img);

                } catch (IllegalArgumentException e) {
                    img.setImageResource(R.drawable.ic_post_default);
                }

                title.setText(searchModel.title);
                // every third item in a row hides its separator
                if ((position + 1) % 3 == 0) {
                    // With position 2, (2+1)%3 is 0, so the separator hides; positions 0 and 1
                    // show it, and the pattern repeats at 5, 8 and so on.
                    separator.setVisibility(View.GONE);
                } else {
                    // The reset is needed because the holder may be recycled from a position where
                    // the separator was hidden.
                    separator.setVisibility(View.VISIBLE);
                }
                // Each bind replaces the previous listener, so a recycled row opens the story
                // captured for its current position.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, StoryDetailsActivity.class);
                        intent.putExtra("id", searchModel.id);
                        activity.startActivity(intent);

                    }
                });

            } else if (SearchFragment.type.equals("1"))
            {
                try {
                    // Catches any Exception, not only IllegalArgumentException, and falls back to
                    // the default user image.
                    Picasso.with(activity).load(searchModel.image)
                            .placeholder(R.drawable.ic_default_image_user)
                            .error(R.drawable.ic_default_image_user)
                            .into(profilePhoto);

                } catch (Exception e) {
                    e.printStackTrace();
                    profilePhoto.setImageResource(R.drawable.ic_default_image_user);
                }

                userNameText.setText(searchModel.username);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            // The keyboard is hidden through HomeActivity's searchEditText; if
                            // activity is not a HomeActivity the cast throws, and the catch lets
                            // the navigation below go ahead anyway.
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                            imm.hideSoftInputFromWindow(((HomeActivity) activity).searchEditText.getWindowToken(), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // own profile opens in the home screen, others in their own activity
                        if (Integer.valueOf(searchModel.id)==LoginSession.getId(activity)){
                              ((HomeActivity)activity).pushFragment(4729,null);
                        }else{
                            Intent intent = new Intent(activity, ViewProfileActivity.class);
                            intent.putExtra("id", searchModel.id);
                            activity.startActivity(intent);
                        }
                    }
                });

            }
        }

    }
}
