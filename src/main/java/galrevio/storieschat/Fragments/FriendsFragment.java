/*
 * Shows a user's friends list, paged from the server, for the user id given in the "id" argument
 * or otherwise the logged-in user. setUserVisibleHint resets paging and requests page 1 through
 * ProfileConnection.getFriends, whose result reaches setFriends and is appended to allFriends,
 * while the scroll listener requests further pages near the end. isLoading, isLastPage and
 * pageNumber are the paging state shared by these three paths, with pageNumber holding the next
 * page to request.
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

import galrevio.storieschat.Adapters.FriendsAdapter;
import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.Models.FriendsModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.LoginSession;

import java.util.ArrayList;

public class FriendsFragment extends Fragment {

    public boolean isLoading = false, isLastPage = false;
    private FriendsAdapter friendsAdapter;
    private RecyclerView friendsRecyclerView;
    private RecyclerView.LayoutManager friendsLayoutManager;
    private RecyclerView.OnScrollListener friendsScrollListener;

    private ArrayList<FriendsModel> allFriends = new ArrayList<>();
    private int pageNumber = 1;
    private View rootView;
    public ProgressBar progressBar;
    /**
     * Whose friends are listed; set once, when the view is first created.
     */
    private int id;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reusing the view keeps the list and paging state when the view is re-created.
        if (rootView != null)
            return rootView;
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("id")) {
            id = bundle.getInt("id");
        } else {
            id = LoginSession.getId(getActivity());
        }
        rootView = inflater.inflate(R.layout.fragment_friends, container, false);
        friendsRecyclerView = rootView.findViewById(R.id.friends_recycler_view);
        friendsLayoutManager = new LinearLayoutManager(getActivity());
        friendsRecyclerView.setLayoutManager(friendsLayoutManager);
        friendsScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount, totalItemCount, pastVisiblesItems;
                visibleItemCount = friendsLayoutManager.getChildCount();
                totalItemCount = friendsLayoutManager.getItemCount();
                pastVisiblesItems = ((LinearLayoutManager) friendsLayoutManager).findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    // Requests the next page when the last visible row is within two of the end;
                    // for example, 15 items with 6 visible from position 7 gives 13 >= 13. The
                    // pageNumber > 1 test waits until page 1 has arrived.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 2 && pageNumber > 1) {
                        isLoading = true;
                        ProfileConnection.getFriends(getActivity(), FriendsFragment.this, id, pageNumber, progressBar);
                    }
                }
            }
        };
        friendsRecyclerView.addOnScrollListener(friendsScrollListener);
        // The first page is loaded by setUserVisibleHint, here when the tab was made visible
        // before its view existed.
        progressBar = rootView.findViewById(R.id.progressBar);
        if (getUserVisibleHint())
            setUserVisibleHint(true);
        return rootView;
    }

    /**
     * Takes the next page of friends without checking which page it answers. Each call moves
     * pageNumber on by one, and an empty page ends paging.
     */
    public void setFriends(ArrayList<FriendsModel> listFriends) {
        pageNumber++;
        isLoading = false;
        if (listFriends.size() == 0) {
            isLastPage = true;
        }
        allFriends.addAll(listFriends);
        // pageNumber is 2 only right after page 1 has arrived, so a reset gets a fresh adapter
        // over allFriends; later pages only refresh the existing one.
        if (friendsAdapter != null && pageNumber != 2) {
            friendsAdapter.notifyDataSetChanged();
        } else {
            friendsAdapter = new FriendsAdapter(getActivity(), this, allFriends, id);
            friendsRecyclerView.setAdapter(friendsAdapter);
        }
    }

    /**
     * Needs the adapter to exist, which means at least one page must have been received.
     */
    public void removeFriend(int posotion) {
        allFriends.remove(posotion);
        friendsAdapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Refresh tab data:

        if (isVisibleToUser) {
            // Resets paging and reloads page 1 once onCreateView has set the id. isLoading stays
            // true until setFriends runs.
            if (getActivity() != null && rootView != null) {
                allFriends.clear();
                if (friendsAdapter != null)
                    friendsAdapter.notifyDataSetChanged();
                isLastPage = false;
                isLoading = true;
                pageNumber = 1;
                ProfileConnection.getFriends(getActivity(), FriendsFragment.this, id, pageNumber, progressBar);
            }
        }
    }
}
