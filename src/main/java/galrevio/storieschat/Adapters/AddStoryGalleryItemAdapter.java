/*
 * Shows each picked gallery bitmap as a row with a cancel icon, and a tap on that icon asks the
 * hosting story screen to remove the photo at that row. The adapter keeps the caller's list
 * reference rather than a copy, so the rows follow whatever that list holds. The same adapter
 * serves both the add and the edit story screens, so the host type is checked before the call.
 */
package galrevio.storieschat.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import galrevio.storieschat.Activities.AddStoryActivity;
import galrevio.storieschat.Activities.EditStoryActivity;
import galrevio.storieschat.Models.GalleryImage;
import galrevio.storieschat.R;

import java.util.ArrayList;

public class AddStoryGalleryItemAdapter extends RecyclerView.Adapter<AddStoryGalleryItemAdapter.AddPostGalleryItemViewHolder> {

    private Activity activity;
    private ArrayList<GalleryImage> images;

    public AddStoryGalleryItemAdapter(Activity activity, ArrayList<GalleryImage> images) {
        this.activity = activity;
        this.images = images;
    }

    @Override
    public AddPostGalleryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = activity.getLayoutInflater().inflate(R.layout.item_add_story_gallery, parent, false);
        AddPostGalleryItemViewHolder viewHolder = new AddPostGalleryItemViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AddPostGalleryItemViewHolder holder, final int position) {
        holder.bind(images.get(position));
        // The listener is set again on every bind, so a recycled holder never keeps the click
        // target of the row it showed before.
        holder.cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A host that is neither story screen gets no reaction to the tap.
                if (activity instanceof AddStoryActivity) {
                    ((AddStoryActivity) activity).removePhoto(position);
                } else if (activity instanceof EditStoryActivity) {
                    ((EditStoryActivity) activity).removePhoto(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public class AddPostGalleryItemViewHolder extends RecyclerView.ViewHolder {


        private ImageView galleryImage;
        private ImageView cancelImage;

        public AddPostGalleryItemViewHolder(View itemView) {
            super(itemView);
            galleryImage = (ImageView) itemView.findViewById(R.id.gallery_image);
            cancelImage = (ImageView) itemView.findViewById(R.id.cancel_image);

        }

        public void bind(GalleryImage image) {
            // Only the model's bitmap is drawn, with no loading or decoding done here.
            galleryImage.setImageBitmap(image.getBitmap());
        }

    }
}
