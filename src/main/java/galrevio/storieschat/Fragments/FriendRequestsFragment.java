/*
 * Lists pending friend requests on the notifications screen, one server page at a time.
 * ProfileConnection.getFriendRequests fetches a page and hands it to setFriendRequests, which
 * appends it to friendRequestsList and attaches or refreshes the adapter. The scroll listener asks
 * for the next page near the end of the list, and becoming visible resets everything to page 1.
 * page is the next page to ask for, isLoading blocks overlapping scroll requests, and isLastPage
 * stops them once an empty page has arrived.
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
import galrevio.storieschat.Adapters.FriendRequestsAdapter;
import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.Models.FriendRequestsModelInfo;
import galrevio.storieschat.R;

import java.util.ArrayList;

public class FriendRequestsFragment extends Fragment {

    private FriendRequestsAdapter friendRequestsAdapter;
    private RecyclerView friendRequestsRecyclerView;
    private RecyclerView.LayoutManager friendRequestsLayoutManager;
    public ProgressBar progressBar;
    private RecyclerView.OnScrollListener friendRequestsRecyclerViewOnScrollListener;
    private View rootView;
    private int page = 1;
    private ArrayList<FriendRequestsModelInfo> friendRequestsList = new ArrayList();
    private boolean isLoading = false, isLastPage = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept across view re-creation, so returning to the tab gives back the same
        // view and list without sending a new first request.
        if (rootView != null)
            return rootView;
        rootView = inflater.inflate(R.layout.fragment_friend_requests, container, false);
        friendRequestsRecyclerView = rootView.findViewById(R.id.friendRequestsRecyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);
        friendRequestsLayoutManager = new LinearLayoutManager(getActivity());
        friendRequestsRecyclerView.setLayoutManager(friendRequestsLayoutManager);
        friendRequestsRecyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount, totalItemCount, pastVisiblesItems;
                visibleItemCount = friendRequestsLayoutManager.getChildCount();
                totalItemCount = friendRequestsLayoutManager.getItemCount();
                // Example: with 20 items, 8 visible and the first visible at position 10, 8 + 10 =
                // 18 >= 20 - 2, so the next page is requested; the page > 1 test keeps scrolling
                // from firing before page 1 has arrived.
                pastVisiblesItems = ((LinearLayoutManager) friendRequestsLayoutManager).findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 2 && page > 1) {
                        isLoading = true;
                        ProfileConnection.getFriendRequests((NotificationsActivity) getActivity(), FriendRequestsFragment.this, page, progressBar);
                    }
                }
            }
        };
        friendRequestsRecyclerView.addOnScrollListener(friendRequestsRecyclerViewOnScrollListener);
        // First request for page 1; the hosting activity must be a NotificationsActivity or the
        // cast fails.
        ProfileConnection.getFriendRequests((NotificationsActivity) getActivity(), this, page, progressBar);
        return rootView;
    }

    /**
     * Each response moves page on by one and appends. An empty page marks the end, so scrolling
     * stops requesting. An answer for another page than the one awaited, sent before the list was
     * reset or already received, is dropped.
     */
    public void setFriendRequests(ArrayList<FriendRequestsModelInfo> friendRequestsList, int requestedPage) {
        if (requestedPage != page)
            return;

        page++;
        isLoading = false;
        if (friendRequestsList.size() == 0) {
            isLastPage = true;
        }

        this.friendRequestsList.addAll(friendRequestsList);


        if (friendRequestsAdapter == null) {
            friendRequestsAdapter = new FriendRequestsAdapter(getActivity(), this, this.friendRequestsList);
            friendRequestsRecyclerView.setAdapter(friendRequestsAdapter);
        } else {
            friendRequestsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called with an adapter position; on an empty list the removal is skipped but the adapter is
     * still refreshed.
     */
    public void removeFromList(int position) {
        if (friendRequestsList.size() > 0) {
            friendRequestsList.remove(position);
        }
        if (friendRequestsAdapter != null) {
            friendRequestsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Refresh tab data:

        if (isVisibleToUser) {
            if (getActivity() != null) {
                // Becoming visible discards the loaded requests and restarts from page 1, with
                // isLoading set so scrolling cannot request meanwhile. A page 1 reply that is
                // already pending is still accepted, because its page matches the reset value.
                isLastPage = false;
                friendRequestsList.clear();
                if (friendRequestsAdapter != null)
                    friendRequestsAdapter.notifyDataSetChanged();
                isLoading = true;
                page = 1;
                ProfileConnection.getFriendRequests((NotificationsActivity) getActivity(), this, page, progressBar);
            }
        }
    }
}
