/*
 * Shows a post's images in a horizontal strip, each sized from the screen width and the number of
 * images. The size is computed once in the holder's constructor, using the list size at that
 * moment. Tapping an image opens a dialog that loads the same image at full size on a transparent
 * background. The dialog closes on an outside touch or a tap on its cancel icon.
 */
package galrevio.storieschat.Adapters;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import galrevio.storieschat.Models.PostGalleryModelInfo;
import galrevio.storieschat.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PostGalleryItemAdapter extends RecyclerView.Adapter<PostGalleryItemAdapter.PostGalleryItemViewHolder> {

    private Activity activity;
    private ArrayList<PostGalleryModelInfo> images;

    public PostGalleryItemAdapter(Activity activity, ArrayList<PostGalleryModelInfo> images) {
        this.activity = activity;
        this.images = images;
    }

    @Override
    public PostGalleryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layout = activity.getLayoutInflater().inflate(R.layout.item_post_gallery, parent, false);
        PostGalleryItemViewHolder postGalleryItemViewHolder = new PostGalleryItemViewHolder(layout);
        return postGalleryItemViewHolder;
    }

    @Override
    public void onBindViewHolder(PostGalleryItemViewHolder holder, int position) {
        holder.bind(images.get(position));
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public class PostGalleryItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView postGalleryImage;

        public PostGalleryItemViewHolder(View view) {
            super(view);

            postGalleryImage = (ImageView) view.findViewById(R.id.post_gallery_image);
            // Worked example with a 1080 px wide display: three images give each cell 360 by 360
            // px, while a single image gets 1080 px wide and 540 px high.
            int screenWith = activity.getWindowManager().getDefaultDisplay().getWidth();
            postGalleryImage.getLayoutParams().width = screenWith / images.size();

            // With one image the cell would otherwise be a full-screen-width square, so its height
            // is capped at half the width.
            if (images.size() != 1) {
                postGalleryImage.getLayoutParams().height = screenWith / images.size();
            } else {
                postGalleryImage.getLayoutParams().height = screenWith / 2;
            }

            // Changing the layout params alone does not re-measure the view, so a new layout pass
            // is requested.
            postGalleryImage.requestLayout();
        }

        public void bind(final PostGalleryModelInfo gallery) {

            try {
                // There is no placeholder or error drawable here; an exception is only logged.
                Picasso.with(activity).load(gallery.image).into(postGalleryImage);
            } catch (Exception error) {
                error.printStackTrace();
            }

            postGalleryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    // A null root is used because the dialog, not a parent view, hosts this
                    // layout.
                    View dialogView = inflater.inflate(R.layout.dialog_show_image, null);
                    dialog.setView(dialogView);

                    ImageView image = (ImageView) dialogView.findViewById(R.id.image);
                    try {
                        Picasso.with(activity).load(gallery.image).into(image);
                    } catch (Exception error) {
                        error.printStackTrace();
                    }

                    final AlertDialog alertDialog = dialog.create();
                    // The window background is made transparent so that only the inflated layout
                    // is visible around the image.
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();

                    // The cancel listener is attached after show, and it dismisses only while the
                    // dialog is still showing, so a dialog already closed by an outside touch is
                    // left alone.
                    ImageView cancelImage = (ImageView) dialogView.findViewById(R.id.cancel_image);
                    cancelImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        }
                    });

                }
            });
        }
    }
}
