// Stand-in for the YouTube Android Player API (YouTubeThumbnailLoader), written from the app's
// callers. It fetches no image: once a video is set it reports the thumbnail as loaded.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

public class YouTubeThumbnailLoader {

    public interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason reason);
    }

    public enum ErrorReason {
    }

    private final YouTubeThumbnailView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnThumbnailLoadedListener listener;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the listener, so a report still posted reaches no one once the loader is released.
     */
    public void release() {
        listener = null;
    }

    /**
     * The report is posted, so a listener set right after this call still receives it.
     */
    public void setVideo(final String videoId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onThumbnailLoaded(view, videoId);
                }
            }
        });
    }
}
