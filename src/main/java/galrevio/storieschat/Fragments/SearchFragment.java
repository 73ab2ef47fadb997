/*
 * Shows server search results in a paged RecyclerView and keeps them current from socket events.
 * The static type selects the mode: "2" is the default grid, "1" a linear list for text typed
 * without '#', and "3" a grid for '#' queries or a "query" argument. setsearch switches mode and
 * empties the list, and getSearch sends a request for the current page. onCallBackResult passes
 * the parsed data of the latest answer to setSearchResults, which appends it and advances page.
 * Scrolling to the end asks for the next page, text changes in HomeActivity's search box restart
 * at page 1, and post_received and post_deleted events edit allSearchResults directly.
 */
package galrevio.storieschat.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Adapters.Searchadapter;
import galrevio.storieschat.Connections.SocketConnection;
import galrevio.storieschat.Connections.WebRequestOkHttp;
import galrevio.storieschat.Models.PostGalleryModelInfo;
import galrevio.storieschat.Models.PostModelInfo;
import galrevio.storieschat.Models.SearchModel;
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

public class SearchFragment extends BaseFragment {
    /**
     * Static, so every instance shares it and it outlives the fragment; getSearch sends it as the
     * type parameter and both setSearchResults and receiveResult compare against it.
     */
    public static String type = "2";
    /**
     * Set in initView and used by the text watcher to reach HomeActivity's search box, so
     * afterTextChanged depends on initView having run first.
     */
    static Activity activity;
    /**
     * Next page to request: it starts at 1, setsearch puts it back to 1, and only setSearchResults
     * advances it, after an answer has arrived.
     */
    private int page = 1;
    /**
     * Backing list given to Searchadapter; it is cleared and refilled in place, so the adapter
     * keeps the same reference between pages.
     */
    ArrayList<SearchModel.SearchModelInfo> allSearchResults = new ArrayList<>();
    private RecyclerView list;
    private boolean isLoading = false;
    private boolean isLastPage = false;
    private String query = "";
    private Searchadapter searchadapter;
    GridLayoutManager gridLayoutManager;
    LinearLayoutManager linearLayoutManager;
    private ProgressBar progress;
    private View v;
    Socket mSocket;
    private TextView newPost;
    /**
     * Number of socket-pushed posts announced in the banner since it was last tapped.
     */
    int count = 0;
    private TextWatcher searchWatcher;
    /**
     * Requests sent and not yet answered. Only the answer to the last one is applied, so a
     * query typed on while an earlier one is pending does not mix their results.
     */
    private int pending = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and cached in v, so coming back to the fragment reuses the list,
        // listeners and socket registrations instead of adding them again.
        if (v == null) {
            mSocket = ((SocketApp) getActivity().getApplication()).getSocket();
            try {
                // Registers this fragment for the two socket events that receiveResult handles;
                // the catch exists for the JSONObject constructor parsing "{}".
                new SocketConnection(this, GlobalVariables.tags.post_received,
                        "post_received", new JSONObject("{}"), false, mSocket);
                new SocketConnection(this, GlobalVariables.tags.post_deleted,
                        "post_deleted", new JSONObject("{}"), false, mSocket);
            } catch (JSONException err) {
                err.printStackTrace();
            }
            v = inflater.inflate(R.layout.fragment_search, container, false);
            initView();
            // Starts in grid mode "2"; a "query" argument switches to mode "3" before the first
            // request, so getSearch sends that query with type 3.
            setsearch("2");
            Bundle bundle = getArguments();
            if (bundle != null && bundle.containsKey("query")) {
                query = bundle.getString("query");
                setsearch("3");
            }
            getSearch(page, query);
            // Both run after initView, because they use list and the activity that initView sets
            // up.
            makeScroll();
            makesearch();
        }
        return v;
    }

    private void initView() {
        activity = getActivity();
        ((HomeActivity) getActivity()).searchEditText.setTextColor(getResources().getColor(R.color.black));
        ((HomeActivity) getActivity()).searchFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).searchFrameLayout.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).inputSearchFrameLayout.setVisibility(View.VISIBLE);
                ((HomeActivity) getActivity()).searchEditText.requestFocus();
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Opening the input box switches to linear mode "1" and empties the results until
                // text is typed.
                setsearch("1");
            }
        });

        list = v.findViewById(R.id.list);
        gridLayoutManager = new GridLayoutManager(getContext(), 3);
        linearLayoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(gridLayoutManager);

        ((HomeActivity) getActivity()).cancelSearchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).searchEditText.setText("");
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(((HomeActivity) getActivity()).searchEditText.getWindowToken(), 0);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((HomeActivity) getActivity()).inputSearchFrameLayout.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).searchFrameLayout.setVisibility(View.VISIBLE);
                setsearch("2");
                // Reloads the grid for the search box text, which was just emptied; setsearch has
                // already put page back to 1.
                getSearch(page, ((HomeActivity) getActivity()).searchEditText.getText().toString());
            }
        });

        ((HomeActivity) getActivity()).clearSearchTextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).searchEditText.setText("");
                setsearch("1");
            }
        });
        progress = v.findViewById(R.id.progress);

        newPost = v.findViewById(R.id.txt_new_post_count);
        newPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows pushed by socket events are already shown; tapping the banner resets the
                // counter and redraws. After a mode change the adapter is null until new results.
                newPost.setVisibility(View.GONE);
                count = 0;
                if (searchadapter != null)
                    searchadapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Switches mode and resets paging to page 1. Nulling the adapter makes the next
     * setSearchResults create a new Searchadapter and attach it, so the rows are laid out by the
     * layout manager chosen here. isLoading and isLastPage are left unchanged; setSearchResults
     * sets both on the next answer.
     */
    public void setsearch(String newType) {
        page = 1;
        type = newType;
        if (newType.equals("2") || newType.equals("3")) {
            list.setLayoutManager(gridLayoutManager);
        } else {
            list.setLayoutManager(linearLayoutManager);
            // Leaving the hashtag modes drops the stored query, so later pages read the search box
            // instead.
            query = "";
        }
        // The list is cleared and the old adapter notified before it is dropped, so the adapter
        // never shows rows for items that are gone.
        allSearchResults.clear();
        if (searchadapter != null) {
            searchadapter.notifyDataSetChanged();
        }
        searchadapter = null;
    }

    private void makeScroll() {
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = 0;
                int totalItemCount = 0;
                int firstVisibleItemPosition = 0;
                // Modes "2" and "3" read the grid manager; mode "1" reads the linear manager.
                if (!type.equals("1")) {
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
                } else {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                }
                if (!isLoading && !isLastPage) {
                    // Loads the next page once the last item is visible. page > 1 holds off paging
                    // until the first page has arrived, and isLoading blocks a second request
                    // until its answer or failure clears it.
                    if ((visibleItemCount + firstVisibleItemPosition)
                            >= totalItemCount
                            && page > 1) {
                        isLoading = true;
                        String searchQuery = "";
                        // Mode "3" pages with the stored query, which has had its '#' removed; the
                        // other modes read the box as it is.
                        if (type.equals("3")) {
                            searchQuery = query;
                        } else {
                            searchQuery = ((HomeActivity) getActivity()).searchEditText.getText().toString();
                        }
                        getSearch(page, searchQuery);
                    }
                }
            }
        });
    }

    private void makesearch() {
        ((HomeActivity) getActivity()).searchEditText.addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any '#' switches to hashtag mode, and every '#' is removed before searching,
                // e.g. "#cats" is sent as "cats" and kept in query for the next pages.
                if (s.toString().contains("#")) {
                    // setsearch also resets page, so page is 1 when getSearch runs.
                    page = 1;
                    setsearch("3");
                    String searchQuery = query = ((HomeActivity) activity).searchEditText.getText().toString().replaceAll("#", "");
                    getSearch(page, searchQuery);
                } else {
                    page = 1;
                    setsearch("1");
                    getSearch(page, ((HomeActivity) activity).searchEditText.getText().toString());
                }
            }
        });
    }

    /**
     * Applies the answer to the latest request. If resultType differs from the current mode,
     * setsearch switches and empties the list first. A page-1 answer replaces the list and other
     * pages append; an empty batch marks the last page. For example, when page 3 returns [],
     * isLastPage becomes true, page becomes 4, and scrolling stops asking.
     */
    public void setSearchResults(ArrayList<SearchModel.SearchModelInfo> results, int pageNo, String resultType) {
        if (!type.equals(resultType))
            setsearch(resultType);
        if (pageNo == 1) {
            allSearchResults.clear();
            if (searchadapter != null)
                searchadapter.notifyDataSetChanged();
        }
        // page moves past the page just received, which is why the scroll listener's page > 1
        // check passes only after the first answer.
        page++;
        isLoading = false;
        if (results.size() == 0)
            isLastPage = true;
        else
            isLastPage = false;
        allSearchResults.addAll(results);
        // The first batch after a reset creates the adapter over allSearchResults; later batches
        // only notify it.
        if (searchadapter == null) {
            searchadapter = new Searchadapter(getActivity(), allSearchResults);
            list.setAdapter(searchadapter);
        } else {
            searchadapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).editTool_BottomBars(8327);
    }

    /**
     * The search box belongs to HomeActivity and outlives this fragment, so the watcher goes with it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((HomeActivity) getActivity()).searchEditText.removeTextChangedListener(searchWatcher);
    }

    private void getSearch(int page, String query) {
        if (ResourceUtil.isNetworkAvailable(this.getContext())) {
            // The GET URL carries the query text, page number, current language and the static
            // mode; the progress bar and whether this is page 1 are passed on to WebRequestOkHttp.
            String url = GlobalVariables.SERVER_URL + "/v1/api/search?query=" + query + "&page=" + page + "&lang=" + ConfigurationFile.getCurrentLanguage(activity) + "&type=" + type;
            // Counted before sending, so onCallBackResult can tell whether an answer belongs to
            // the most recent request.
            pending++;
            new WebRequestOkHttp(this, url, null, GlobalVariables.tags.GetSearch, GlobalVariables.RequestType.Get, progress, page == 1);
        } else {
            // Nothing is sent, so scrolling may ask for this page again.
            isLoading = false;
            Toast.makeText(this.getContext(), this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCallBackResult(String result, GlobalVariables.tags tag) {
        try {
            // Work is posted to the UI thread, where pending, the list and the adapter are
            // changed, so the counter and the views are touched from one thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (tag == GlobalVariables.tags.GetSearch) {
                            // A later request is pending, so this answer is stale and dropped.
                            if (--pending > 0)
                                return;
                            // Whatever came back, this load is over.
                            isLoading = false;
                            JSONObject jsonObject = new JSONObject(result);
                            // An answer without success true is consumed, but the list is left as
                            // it was; pending and isLoading were already updated above.
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                Type modelType = new TypeToken<SearchModel>() {
                                }.getType();
                                SearchModel searchModel = new Gson().fromJson(result, modelType);
                                // page still holds the requested number here, as this answers the
                                // last request, so a page-1 response replaces the list.
                                setSearchResults(searchModel.data, page, type);
                            }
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

    /**
     * The request failed before an answer came, so it is no longer pending and scrolling may
     * ask for the page again.
     */
    @Override
    public void onCallFailed(GlobalVariables.tags tag) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pending--;
                    isLoading = false;
                }
            });
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public void receiveResult(JSONObject result, GlobalVariables.tags tag) {
        try {
            if (tag == GlobalVariables.tags.post_received) {
                // If the logged-in user's id appears in blocks_ids, the event is ignored and
                // nothing is counted.
                JSONArray jsonArray = result.getJSONArray("blocks_ids");
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (LoginSession.getId(getActivity()) == jsonArray.getInt(i)) {
                        return;
                    }
                }
                // Only the grid of all stories takes new posts; user and hashtag results would show
                // it as a wrong row.
                if (!type.equals("2"))
                    return;
                count++;
                newPost.setVisibility(View.VISIBLE);
                newPost.setText(count + " " + getString(R.string.new_post));
                Gson gson = new Gson();
                PostModelInfo postModelInfo = gson.fromJson(result.toString(), PostModelInfo.class);
                String postId = String.valueOf(postModelInfo.getId());
                ArrayList<PostGalleryModelInfo> gallery = postModelInfo.getGallery();
                // The thumbnail is the last gallery image, or an empty string when the gallery has
                // no images.
                String thumbnail = gallery.size() > 0 ? gallery.get(gallery.size() - 1).getImage() : "";
                String content = postModelInfo.getTitle();
                String username = postModelInfo.getUsername();
                SearchModel.SearchModelInfo searchModelInfo = new SearchModel.SearchModelInfo(postId, content, username, thumbnail);
                // New posts go to the top and are shown at once. After a mode change the adapter is
                // null until new results, and the exception is caught below.
                allSearchResults.add(0, searchModelInfo);
                searchadapter.notifyDataSetChanged();
            } else if (tag == GlobalVariables.tags.post_deleted) {
                String deletedPostId = result.getString("id");
                // Removes every row with the deleted id; i-- keeps the index on the element that
                // slid into the removed slot, so adjacent matches are all removed.
                for (int i = 0; i < allSearchResults.size(); i++) {
                    if (allSearchResults.get(i).id.equals(deletedPostId)) {
                        allSearchResults.remove(i--);
                    }
                }
                searchadapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
