/*
 * Shows the home feed of posts as a paged list, loaded from the server one page at a time and kept
 * current by socket events. Every load goes through onRefresh: the first view creation, scrolling
 * to the end and pull to refresh all call it, and it calls getPosts. The answer arrives in
 * onCallBackResult, which ends the load and hands the page to setPosts. pageNumber, isLoading and
 * isLastPage are shared by these steps and decide when the scroll listener may start another load.
 * receiveResult edits allPosts in place for new posts, deleted posts and comment changes pushed
 * over the socket.
 */
package galrevio.storieschat.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Adapters.PostItemAdapter;
import galrevio.storieschat.Connections.SocketConnection;
import galrevio.storieschat.Connections.WebRequestOkHttp;
import galrevio.storieschat.Models.PostModel;
import galrevio.storieschat.Models.PostModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.BaseFragment;
import galrevio.storieschat.Utilities.GlobalVariables;
import galrevio.storieschat.Utilities.ResourceUtil;
import galrevio.storieschat.Utilities.SocketApp;

import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePostsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView.OnScrollListener postsRecyclerViewOnScrollListener;
    private RecyclerView postsRecyclerView;
    private RecyclerView.LayoutManager postsLayoutManager;
    /**
     * Next page to request. It starts at 1, setPosts raises it after every page that arrives
     * (empty or not), and only a pull to refresh sets it back to 1.
     */
    private int pageNumber = 1;
    private PostItemAdapter postItemAdapter;
    private ArrayList<PostModelInfo> allPosts;
    /**
     * Static fields, overwritten with the bars of each new view of this fragment.
     */
    public static ProgressBar progressBar, homePostsProgressBar;
    private TextView newPost;
    private View rootView;
    /**
     * True from onRefresh until endLoading or setPosts runs. While it is set, scrolling starts no
     * further load.
     */
    private boolean isLoading = false;
    /**
     * Set by setPosts when a page comes back empty, which stops scroll paging.
     */
    private boolean isLastPage = false;
    private SwipeRefreshLayout swipeToRefresh;
    Socket mSocket;

    public HomePostsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView outlives view recreation. On reuse, only isLastPage is reset, so scrolling to
        // the end asks for the next page again. The list, adapter and pageNumber are kept.
        if (rootView != null) {
            isLastPage = false;
            return rootView;
        }

        // The application-wide socket. It is also handed to the adapter in setPosts.
        mSocket = ((SocketApp)getActivity().getApplication()).getSocket();

        try {
            // Subscribes this fragment to the four events handled in receiveResult, each with this
            // fragment as target and an empty JSON object as payload.
            new SocketConnection(this, GlobalVariables.tags.comment_received, "comment_received", new JSONObject("{}"), false, mSocket);
            new SocketConnection(this, GlobalVariables.tags.post_deleted, "post_deleted", new JSONObject("{}"), false, mSocket);
            new SocketConnection(this, GlobalVariables.tags.comment_deleted, "comment_deleted", new JSONObject("{}"), false, mSocket);
            new SocketConnection(this, GlobalVariables.tags.post_received, "post_received", new JSONObject("{}"), false, mSocket);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        postsRecyclerView = (RecyclerView) rootView.findViewById(R.id.stories_recycler_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        homePostsProgressBar = (ProgressBar) rootView.findViewById(R.id.homePostsProgressBar);
        newPost = (TextView) rootView.findViewById(R.id.txt_new_post_count);
        newPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPost.setVisibility(View.GONE);
                // New posts were already prepended and shown by receiveResult. Tapping the banner
                // clears the counter and redraws. After a swipe refresh the adapter is null until
                // the first page arrives.
                count = 0;
                if (postItemAdapter != null)
                    postItemAdapter.notifyDataSetChanged();
            }
        });

        // The list is created once per new view. The adapter wraps this same list, so any change
        // to it shows after notifyDataSetChanged.
        allPosts = new ArrayList<>();
        postsLayoutManager = new LinearLayoutManager(getActivity());
        postsRecyclerView.setLayoutManager(postsLayoutManager);
        postsRecyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = postsLayoutManager.getChildCount();
                int totalItemCount = postsLayoutManager.getItemCount();
                int firstVisibleItemPosition = ((LinearLayoutManager) postsLayoutManager).findFirstVisibleItemPosition();
                if (!isLoading && !isLastPage) {
                    // Loads when the last item is on screen and at least one page has arrived.
                    // Example: 10 items, first visible at position 6 and 4 visible gives 6 + 4 =
                    // 10, which is at least 10, so the next page is requested.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && pageNumber > 1) {
                        onRefresh();
                    }
                }
            }
        };

        postsRecyclerView.addOnScrollListener(postsRecyclerViewOnScrollListener);
        swipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeToRefresh);
        swipeToRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeToRefresh.setOnRefreshListener(this);

        // First load. The swipe layout is not refreshing here, so onRefresh keeps pageNumber at 1
        // and shows the centre progress bar.
        onRefresh();

        return rootView;
    }

    /**
     * Called on the UI thread from onCallBackResult with one page. The adapter is built for the
     * first page after creation or after a swipe refresh, and it holds allPosts itself, so later
     * pages only need notifyDataSetChanged.
     */
    public void setPosts(ArrayList<PostModelInfo> posts) {
        Log.e("SETTING POSTS", pageNumber + "");
        homePostsProgressBar.setVisibility(View.GONE);
        // Raised even for an empty page: if page 3 comes back empty, pageNumber becomes 4 and
        // isLastPage becomes true.
        pageNumber++;
        if (posts.size() == 0)
            isLastPage = true;
        else
            isLastPage = false;
        isLoading = false;
        swipeToRefresh.setRefreshing(false);
        allPosts.addAll(posts);
        if (postItemAdapter == null) {
            postItemAdapter = new PostItemAdapter(getActivity(), this, allPosts, mSocket);
            postsRecyclerView.setAdapter(postItemAdapter);
        } else
            postItemAdapter.notifyDataSetChanged();
    }

    /**
     * position must be a valid index in allPosts, and the adapter must already exist.
     */
    public void removePost(int position) {
        progressBar.setVisibility(View.GONE);
        allPosts.remove(position);
        postItemAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        isLoading = true;
        // A pull to refresh starts over from page 1 with a fresh list and no adapter, so setPosts
        // builds a new adapter. Any other call keeps the list and shows the centre bar.
        if (!swipeToRefresh.isRefreshing())
            progressBar.setVisibility(View.VISIBLE);
        else {
            pageNumber = 1;
            postItemAdapter = null;
            allPosts = new ArrayList<>();
        }
        // When a page is being appended to a non-empty list, the bottom bar replaces the centre
        // one. Example: with 20 posts loaded and pageNumber 3, homePostsProgressBar shows. Right
        // after a swipe refresh the list is empty, so neither bar is switched here.
        if (allPosts.size() != 0 && pageNumber > 1) {
            homePostsProgressBar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        getPosts(pageNumber);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).editTool_BottomBars(8746);
        ((HomeActivity) getActivity()).refreshNotiCount();
    }

    /**
     * When offline, a toast is shown and the load ends at once, so paging and pull to refresh
     * work again.
     */
    private void getPosts(int pageNumber) {
        if (ResourceUtil.isNetworkAvailable(getContext())) {
            // Asks for the given page in the current app language. The last argument is true only
            // for page 1.
            new WebRequestOkHttp(this, GlobalVariables.SERVER_URL + "/v1/api/posts?page=" + pageNumber + "&lang=" + ConfigurationFile.getCurrentLanguage(getActivity()), null, GlobalVariables.tags.GetPosts, GlobalVariables.RequestType.Get, progressBar, pageNumber == 1);
        } else {
            endLoading();
            Toast toast = Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onCallBackResult(final String response, final GlobalVariables.tags tag) {
        try {
            // Once the fragment is detached, getActivity() is null, so the call throws; the outer
            // catch handles it and the answer is dropped.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (tag == GlobalVariables.tags.GetPosts) {
                            // Whatever came back, this load is over.
                            endLoading();
                            Type type = new TypeToken<PostModel>() {
                            }.getType();
                            PostModel responseModel = new Gson().fromJson(response, type);
                            // A failed answer adds nothing and leaves pageNumber unchanged, so the
                            // next scroll or refresh asks for the same page again.
                            if (responseModel.success) {
                                LoginSession.setCounts(getActivity(), responseModel.messages_count, responseModel.noti_count);
                                setPosts(responseModel.data);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request failed before an answer came, so this load is over.
     */
    @Override
    public void onCallFailed(GlobalVariables.tags tag) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endLoading();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a load, with or without a page: clears isLoading and stops the spinners, so paging
     * and pull to refresh work again.
     */
    private void endLoading() {
        isLoading = false;
        swipeToRefresh.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        homePostsProgressBar.setVisibility(View.GONE);
    }

    /**
     * Number of posts received over the socket since the banner was last tapped.
     */
    int count = 0;

    @Override
    public void receiveResult(JSONObject result, GlobalVariables.tags tag) {
        try {
            if (tag == GlobalVariables.tags.post_received) {
                // A post whose blocks_ids contains the logged-in user's id is ignored entirely and
                // not counted.
                JSONArray array = result.getJSONArray("blocks_ids");
                for (int i = 0; i < array.length(); i++) {
                    if (LoginSession.getId(getActivity()) == array.getInt(i))
                        return;
                }
                count++;
                newPost.setVisibility(View.VISIBLE);
                // Example: with count 3, the banner reads "3 " followed by the new_post string.
                newPost.setText(count + " " + getString(R.string.new_post));

                PostModelInfo postModelInfo = new Gson().fromJson(result.toString(), PostModelInfo.class);
                // Prepended and shown at once. After a swipe refresh the adapter is null until the
                // first page arrives, and the exception is caught below.
                allPosts.add(0, postModelInfo);
                postItemAdapter.notifyDataSetChanged();
            } else if (tag == GlobalVariables.tags.comment_received) {
                int postId = result.getInt("post_id");
                // Every post with that id is updated, not only the first match.
                for (int i = 0; i < allPosts.size(); i++) {
                    if (allPosts.get(i).id == postId) {
                        allPosts.get(i).comments_count++;
                    }
                }
                postItemAdapter.notifyDataSetChanged();
            } else if (tag == GlobalVariables.tags.comment_deleted) {
                int postId = result.getInt("post_id");
                for (int i = 0; i < allPosts.size(); i++) {
                    if (allPosts.get(i).id == postId) {
                        allPosts.get(i).comments_count--;
                    }
                }
                postItemAdapter.notifyDataSetChanged();
            } else if (tag == GlobalVariables.tags.post_deleted) {
                int postId = result.getInt("id");
                for (int i = 0; i < allPosts.size(); i++) {
                    if (allPosts.get(i).id == postId) {
                        // Decrementing i rechecks the index that the next post has shifted into.
                        // Example: ids [5, 7, 7] and a delete of 7 remove index 1, step i back to
                        // 0, then check index 1 again and remove the second 7.
                        allPosts.remove(i--);
                    }
                }
                postItemAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
