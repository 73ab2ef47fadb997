/*
 * Shows one profile's posts in a paged list and keeps it in step with socket events. The profile
 * id comes from the "id" argument, or without one from the logged-in user. getPosts requests a
 * page, onCallBackResult parses the JSON array on the UI thread, and setPosts appends it, advances
 * pageNumber and builds or refreshes PostItemAdapter; scrolling to the end asks for the next page.
 * setUserVisibleHint restarts from page 1 with a new list, and receiveResult adjusts comment
 * counts, inserts new posts or removes deleted ones.
 */
package galrevio.storieschat.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Adapters.PostItemAdapter;
import galrevio.storieschat.Connections.SocketConnection;
import galrevio.storieschat.Connections.WebRequestOkHttp;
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

public class TimelineFragment extends BaseFragment {

    private boolean isLoading = false;
    private boolean isLastPage = false;
    private int pageNumber = 1;

    private View rootView;
    private ProgressBar progressBar;
    private TextView noStoryText;

    private ArrayList<PostModelInfo> posts;

    private RecyclerView myPostsRecyclerView;
    private RecyclerView.LayoutManager myPostsLayoutManager;
    private RecyclerView.OnScrollListener myPostsScrollListener;
    private PostItemAdapter myPostsItemAdapter;
    Socket mSocket;
    private TextView newPost;

    int count = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is cached, so the socket registrations and the first load happen only once per
        // fragment instance.
        if (rootView != null) return rootView;

        mSocket = ((SocketApp)getActivity().getApplication()).getSocket();
        try {
            new SocketConnection(this, GlobalVariables.tags.comment_received, "comment_received",
                    new JSONObject("{}"), false, mSocket);
            new SocketConnection(this, GlobalVariables.tags.comment_deleted, "comment_deleted",
                    new JSONObject("{}"), false, mSocket);
            new SocketConnection(this, GlobalVariables.tags.post_received, "post_received",
                    new JSONObject("{}"), false, mSocket);
            new SocketConnection(this, GlobalVariables.tags.post_deleted, "post_deleted",
                    new JSONObject("{}"), false, mSocket);
        } catch (JSONException err) {
            err.printStackTrace();
        }

        // bundle is kept as a field because receiveResult checks it again: new posts are
        // considered only when an explicit "id" was passed.
        bundle = getArguments();
        if (bundle != null && bundle.containsKey("id"))
            id = bundle.getInt("id");
        else
            id = LoginSession.getId(getActivity());
        rootView = inflater.inflate(R.layout.fragment_timeline, container, false);

        progressBar = rootView.findViewById(R.id.progressBar);
        noStoryText = rootView.findViewById(R.id.no_story_text);

        myPostsRecyclerView = rootView.findViewById(R.id.my_posts_recycler_view);


        myPostsLayoutManager = new LinearLayoutManager(getActivity());
        myPostsRecyclerView.setLayoutManager(myPostsLayoutManager);

        newPost = rootView.findViewById(R.id.txt_new_post_count);
        newPost.setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            newPost.setVisibility(View.GONE);
            count = 0;
            if (myPostsItemAdapter != null)
                myPostsItemAdapter.notifyDataSetChanged();
        }
    });

        // onScrollStateChanged only calls super; all paging logic is in onScrolled.
        myPostsScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = myPostsLayoutManager.getChildCount();
                int totalItemCount = myPostsLayoutManager.getItemCount();
                int firstVisibleItemPosition = ((LinearLayoutManager) myPostsLayoutManager).findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    // pageNumber > 1 holds off paging until the first page has arrived, and
                    // isLoading blocks a second request until setPosts or the no-network branch
                    // clears it.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && pageNumber > 1) {
                        isLoading = true;
                        getPosts(pageNumber);
                    }
                }
            }
        };
        myPostsRecyclerView.addOnScrollListener(myPostsScrollListener);

        posts = new ArrayList<>();
        // isLoading is set before the first request, so scrolling during that load cannot send a
        // duplicate page-1 request.
        isLoading = true;
        getPosts(pageNumber);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Adds one page of posts. pageNumber is incremented first, so pageNumber == 2 means the first
     * page has just arrived; in that case a new adapter is built over posts and scrolled to the
     * top. This matters after setUserVisibleHint has replaced posts with a new list, because the
     * old adapter still holds the old one. For example, after a reset page 1 brings 5 posts,
     * pageNumber goes from 1 to 2 and the adapter is rebuilt; page 2 then brings 0 posts,
     * pageNumber becomes 3, isLastPage becomes true and the adapter is only notified.
     */
    public void setPosts(ArrayList<PostModelInfo> postsInfo) {
        pageNumber++;
        isLoading = false;

        // isLastPage is only set to true here; setUserVisibleHint is what sets it back to false.
        if (postsInfo.size() == 0) {
            isLastPage = true;
        }

        posts.addAll(postsInfo);

        // The empty text appears only when the whole list is empty, not when a later page comes
        // back empty.
        if (posts.size() == 0) {
            myPostsRecyclerView.setVisibility(View.GONE);
            noStoryText.setVisibility(View.VISIBLE);
        } else {
            noStoryText.setVisibility(View.GONE);
            myPostsRecyclerView.setVisibility(View.VISIBLE);

            if (myPostsItemAdapter != null && pageNumber != 2) {
                myPostsItemAdapter.notifyDataSetChanged();
            } else {
                myPostsItemAdapter = new PostItemAdapter(getActivity(), this, posts,mSocket);
                myPostsRecyclerView.setAdapter(myPostsItemAdapter);
                myPostsRecyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Takes an index into posts; an index outside the list makes ArrayList.remove throw.
     */
    public void removePost(int index) {
        posts.remove(index);
        myPostsItemAdapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            isLastPage = false;
            posts = new ArrayList<>();
            isLoading = true;
            pageNumber = 1;
            getPosts(pageNumber);
        }
    }

    @Override
    public void receiveResult(JSONObject result, GlobalVariables.tags tag) {
        try {
            if (tag == GlobalVariables.tags.comment_received) {
                int postId = result.getInt("post_id");
                // Every post with that id has its count changed in place on the objects the
                // adapter shows, and then the adapter is notified.
                for (int i = 0; i < posts.size(); i++) {
                    if (posts.get(i).id == postId) {
                        posts.get(i).comments_count++;
                    }
                }
                myPostsItemAdapter.notifyDataSetChanged();

            } else if (tag == GlobalVariables.tags.comment_deleted) {
                int postId = result.getInt("post_id");

                for (int i = 0; i < posts.size(); i++) {
                    if (posts.get(i).id == postId) {
                        posts.get(i).comments_count--;
                    }
                }
                myPostsItemAdapter.notifyDataSetChanged();

            }  else if (tag == GlobalVariables.tags.post_received) {

                if (bundle != null && bundle.containsKey("id")) {
                    JSONArray jsonArray = result.getJSONArray("blocks_ids");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // If this profile's id appears in blocks_ids, the post is ignored.
                        if (id == jsonArray.getInt(i)) {
                            return;
                        }
                    }
                    // Only posts written by this profile are counted and inserted. They go to the
                    // top and are shown at once.
                    if (id != result.getInt("user_id"))
                        return;
                    count++;
                    newPost.setVisibility(View.VISIBLE);
                    newPost.setText(count + " " + getString(R.string.new_post));
                    Gson gson = new Gson();
                    PostModelInfo receivedPost = gson.fromJson(result.toString(), PostModelInfo.class);
                    if (id == receivedPost.getUser_id()) {
                        posts.add(0, receivedPost);
                        myPostsItemAdapter.notifyDataSetChanged();
                    }
                }

            } else if (tag == GlobalVariables.tags.post_deleted) {
                int postId = result.getInt("id");
                // Removes every post with the deleted id; i-- re-checks the element that slid into
                // the removed slot.
                for (int i = 0; i < posts.size(); i++) {
                    if (posts.get(i).id == postId) {
                        posts.remove(i--);
                    }
                }
                myPostsItemAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both are set in onCreateView: id chooses whose posts are requested and which new posts are
     * accepted, and bundle records whether an id was passed in.
     */
    private Bundle bundle;
    private int id;

    private void getPosts(int page) {
        if (ResourceUtil.isNetworkAvailable(getContext())) {
             // Requests one page of the profile's posts in the current language; the progress bar
             // and whether this is page 1 are passed on to WebRequestOkHttp.
             new WebRequestOkHttp(this,GlobalVariables.SERVER_URL + "/v1/api/profile/"+
                             String.valueOf(id)+"/posts?page=" + String.valueOf(page) +"&lang="+ConfigurationFile.getCurrentLanguage(getActivity()),null,
                     GlobalVariables.tags.GetPosts, GlobalVariables.RequestType.Get, progressBar, page == 1);
        } else {
            // Nothing is sent, so scrolling may ask for this page again.
            isLoading = false;
            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCallBackResult(String result, GlobalVariables.tags tag) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (tag == GlobalVariables.tags.GetPosts) {

                            // The response body is parsed as a bare JSON array of posts, not as an
                            // object with a success flag; a parse failure is caught below.
                            Type type = new TypeToken<ArrayList<PostModelInfo>>() {
                            }.getType();
                            ArrayList<PostModelInfo> postModelInfos = new Gson().fromJson(result, type);
                            setPosts(postModelInfos);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            });
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
