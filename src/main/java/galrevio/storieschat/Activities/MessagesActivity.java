/*
 * Shows the user's conversations as a paged list that reloads from page 1 on every resume and
 * fetches the next page when scrolled near the end. Requests go through WebRequestOkHttp and come
 * back to onCallBackResult, which stores the messages count and hands the page to setMessages. The
 * page counter and the isLoading and isLastPage flags, shared by these methods and the scroll
 * listener, keep one request in flight and stop after an empty page. A socket listener set up in
 * onCreate delivers new messages to receiveResult, which adds a new conversation or updates the
 * reply of an existing one.
 */
package galrevio.storieschat.Activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import galrevio.storieschat.Adapters.MessagesAdapter;
import galrevio.storieschat.Connections.SocketConnection;
import galrevio.storieschat.Connections.WebRequestOkHttp;
import galrevio.storieschat.Models.ConversationModel;
import galrevio.storieschat.Models.ConversationModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.BaseActivity;
import galrevio.storieschat.Utilities.GlobalVariables;
import galrevio.storieschat.Utilities.ResourceUtil;
import galrevio.storieschat.Utilities.SocketApp;

import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagesActivity extends BaseActivity {

    private Toolbar mainToolbar;
    private ImageView backImage;

    private ProgressBar progressBar;
    private RecyclerView list;
    private RecyclerView.OnScrollListener listScroll;
    private RecyclerView.LayoutManager listLayout;

    private MessagesAdapter messagesAdapter;

    private ArrayList<ConversationModelInfo> allMessages = new ArrayList<>();
    /**
     * isLoading blocks a second request while one is pending; isLastPage is set by an empty page
     * and stops scroll loads until the next resume.
     */
    private boolean isLoading = false, isLastPage = false;
    /**
     * Number of the next page to request; setMessages adds one after each response.
     */
    private int page = 1;

    Socket mSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        mSocket = ((SocketApp) getApplication()).getSocket();

        // SocketConnection listens on the application's socket for message_received events and
        // routes them to receiveResult under the message_received tag.
        try {
            new SocketConnection(MessagesActivity.this, GlobalVariables.tags.message_received,
                    "message_received", new JSONObject("{}"), false, mSocket);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);

        backImage = (ImageView) findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        list = (RecyclerView) findViewById(R.id.list);
        listLayout = new LinearLayoutManager(MessagesActivity.this);
        list.setLayoutManager(listLayout);
        listScroll = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Loads the next page when the visible rows end exactly two rows short of the
                // list's end. Example: with 20 rows, 8 visible and the first visible at 10, 8 + 10
                // equals 20 - 2, so a fetch starts. The page > 1 check waits until the first page
                // has arrived.
                int visibleItemCount = listLayout.getChildCount();
                int totalItemCount = listLayout.getItemCount();
                int pastVisiblesItems = ((LinearLayoutManager) listLayout)
                        .findFirstVisibleItemPosition();

                int limit = 2;

                if (!isLoading && !isLastPage) {

                    if ((visibleItemCount + pastVisiblesItems) == (totalItemCount - limit)
                            && page > 1) {
                        isLoading = true;
                        getMessages(page);
                    }
                }
            }
        };
        list.addOnScrollListener(listScroll);
    }

    /**
     * Takes one page of results: page moves on and the pending flag clears. When page has just
     * become 2, this was a first page, so a new adapter is set over allMessages; later pages only
     * notify the existing adapter.
     */
    public void setMessages(ArrayList<ConversationModelInfo> messagesList) {
        page += 1;
        isLoading = false;

        if (messagesList.size() == 0) {
            isLastPage = true;
        }

        allMessages.addAll(messagesList);

        if (messagesAdapter != null && page != 2) {
            messagesAdapter.notifyDataSetChanged();
        }
        else {
            messagesAdapter = new MessagesAdapter(MessagesActivity.this, allMessages);
            list.setAdapter(messagesAdapter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume reloads from page 1. isLoading stays true until the response, which blocks
        // scroll-triggered loads meanwhile. The list is told of the emptying at once, or a scroll
        // before the response would show rows that are gone.
        isLastPage = false;
        page = 1;
        allMessages.clear();
        if (messagesAdapter != null)
            messagesAdapter.notifyDataSetChanged();
        isLoading = true;
        getMessages(page);
    }

    @Override
    public void receiveResult(JSONObject object, GlobalVariables.tags tag) {
        try {
            if (tag == GlobalVariables.tags.message_received) {
                boolean newConversation = object.getBoolean("new_conversation");
                int conversationId = object.getInt("conversation_id");
                String reply = object.getString("reply");

                if (newConversation) {

                    ConversationModelInfo conversationModelInfo = new Gson().fromJson(object
                            .toString(), ConversationModelInfo.class);

                    conversationModelInfo.id = conversationId;

                    allMessages.add(conversationModelInfo);
                }
                else {

                    for (int i = 0; i < allMessages.size(); i++) {
                        if (conversationId == allMessages.get(i).id) {
                            allMessages.get(i).reply = reply;
                        }
                    }
                }

                messagesAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the conversations URL from the page and current language; page 3, for example, gives
     * conversations?page=3&lang= plus the language. It also tells WebRequestOkHttp whether this is
     * the first page. When offline, a toast is shown and no request is made.
     */
    private void getMessages(int page) {
        String apiUrl = null;

        if (ResourceUtil.isNetworkAvailable(this)) {

            apiUrl = GlobalVariables.SERVER_URL + "/v1/api/conversations?page=" + page + "&lang=" +
                    ConfigurationFile.getCurrentLanguage(this);
            new WebRequestOkHttp(MessagesActivity.this, apiUrl, null,
                    GlobalVariables.tags.GetMessages, GlobalVariables.RequestType.Get, progressBar, page == 1);
        }
        else {
            Toast.makeText(MessagesActivity.this, MessagesActivity.this.getString(R.string
                    .network_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCallBackResult(final String response, final GlobalVariables.tags tag) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (tag == GlobalVariables.tags.GetMessages) {
                            // The request is over whatever the answer, so a later scroll may ask
                            // again.
                            isLoading = false;
                            Type type = new TypeToken<ConversationModel>() {
                            }.getType();

                            ConversationModel conversations = new Gson().fromJson(response, type);

                            if (conversations.success) {

                                LoginSession.setMessagesCount(MessagesActivity.this,
                                        conversations.messages_count);

                                setMessages(conversations.data);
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
}
