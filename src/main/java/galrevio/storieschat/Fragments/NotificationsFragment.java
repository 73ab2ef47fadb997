/*
 * Shows the user's notifications as a list loaded page by page through
 * ProfileConnection.getNotifications, whose answer comes back through setNotifications. The first
 * page is requested when the view is first created, and again from a cleared list whenever the
 * fragment becomes visible while attached. Later pages are requested as scrolling nears the end.
 * page, isLoading and isLastPage are shared by these paths: isLoading is set before each request
 * and cleared by an accepted answer.
 */
package galrevio.storieschat.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import galrevio.storieschat.Activities.NotificationsActivity;
import galrevio.storieschat.Adapters.NotificationsAdapter;
import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.Models.NotificationsModelInfo;
import galrevio.storieschat.R;

import java.util.ArrayList;

public class NotificationsFragment extends Fragment {

    private NotificationsAdapter notificationsAdapter;
    private RecyclerView.LayoutManager notificationsLayoutManager;
    private View rootView;
    private int page = 1;
    private ProgressBar progressBar;
    private ArrayList<NotificationsModelInfo> notificationsList;
    private RecyclerView notificationsRecyclerView;
    private RecyclerView.OnScrollListener notificationsRecyclerViewOnScrollListener;
    private boolean isLoading = false;
    private boolean isLastPage = false;

    public NotificationsFragment() {
        // The list is made once here, not in onCreateView, so it and the adapter that wraps it
        // survive view reuse. setUserVisibleHint clears it in place.
        notificationsList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A reused view is returned as it is, with no new request.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        notificationsRecyclerView = (RecyclerView) rootView.findViewById(R.id.notifications_recycler_view);
        notificationsLayoutManager = new LinearLayoutManager(getContext());
        notificationsRecyclerView.setLayoutManager(notificationsLayoutManager);
        notificationsRecyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = notificationsLayoutManager.getChildCount();
                int totalItemCount = notificationsLayoutManager.getItemCount();
                int firstVisibleItemPosition = ((LinearLayoutManager) notificationsLayoutManager).findFirstVisibleItemPosition();
                if (!isLoading && !isLastPage) {
                    // Starts loading two items before the end, once the first page is in. Example:
                    // 20 items, first visible at position 12 and 6 visible gives 18, which is at
                    // least 20 - 2, so the next page is requested.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 2 && page > 1) {
                        isLoading = true;
                        ProfileConnection.getNotifications((NotificationsActivity) getActivity(), NotificationsFragment.this, page, progressBar);
                    }
                }
            }
        };

        notificationsRecyclerView.addOnScrollListener(notificationsRecyclerViewOnScrollListener);
        // Set before the first request so the scroll listener cannot start a second one.
        isLoading = true;
        ProfileConnection.getNotifications((NotificationsActivity) getActivity(), this, page, progressBar);
        return rootView;
    }

    /**
     * Advances page to the next one to request. An empty result marks the last page and stops
     * scroll paging. An answer for another page than the one awaited, sent before the list was
     * reset or already received, is dropped.
     */
    public void setNotifications(ArrayList<NotificationsModelInfo> notifications, int requestedPage) {
        if (requestedPage != page)
            return;
        page++;
        isLoading = false;
        if (notifications.size() == 0) {
            isLastPage = true;
        } else {
            isLastPage = false;
        }

        notificationsList.addAll(notifications);

        if (notificationsAdapter == null) {
            notificationsAdapter = new NotificationsAdapter(getActivity(), notificationsList);
            notificationsRecyclerView.setAdapter(notificationsAdapter);
        } else {
            notificationsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // This can run before the fragment is attached. In that case there is no activity, and
            // onCreateView makes the first request instead.
            if (getActivity() == null)
                return;
            isLastPage = false;
            notificationsList.clear();
            if (notificationsAdapter != null)
                notificationsAdapter.notifyDataSetChanged();
            isLoading = true;
            // After this reset, setNotifications accepts only an answer for page 1.
            page = 1;
            ProfileConnection.getNotifications((NotificationsActivity) getActivity(), this, page, progressBar);
        }
    }

}
