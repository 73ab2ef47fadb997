/*
 * Shows one chat thread with a friend: older messages are fetched from the server page by page,
 * and new ones arrive live over the shared socket. onCreate reads the friend's name and id and an
 * optional conversation id from the intent extras. It then wires the delete menu, scroll paging
 * and the send button, and asks for the first page. getConversationDetails sends the request, and
 * its answer comes back through onCallBackResult, which hands the parsed list to setDetails. The
 * page counter and the isLoading and isLastPage flags are shared by the scroll listener, the
 * request and its callbacks, and they keep scrolling from asking again while a page is pending or
 * after the last one.
 */
package galrevio.storieschat.Activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Adapters.ConversationDetailsAdapter;
import galrevio.storieschat.Connections.ConversationConnection;
import galrevio.storieschat.Connections.SocketConnection;
import galrevio.storieschat.Connections.WebRequestOkHttp;
import galrevio.storieschat.Models.ConversationDetailsModel;
import galrevio.storieschat.Models.ConversationDetailsModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.Utilities.BaseActivity;
import galrevio.storieschat.Utilities.GlobalVariables;
import galrevio.storieschat.Utilities.ResourceUtil;
import galrevio.storieschat.Utilities.SocketApp;

import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailsmessageActivity extends BaseActivity {
    private Toolbar mainToolbar;
    private ImageView backImage;
    private TextView name;
    private ImageView more;
    private RecyclerView.LayoutManager listLayout;
    /**
     * Messages oldest first, newest last; this list is passed to the adapter, and every change to
     * it is followed by notifyDataSetChanged.
     */
    private ArrayList<ConversationDetailsModelInfo> allConversation = new ArrayList<>();
    private ConversationDetailsAdapter conversationDetailsAdapter;
    private RecyclerView list;
    public ProgressBar progress;
    private EditText edit;
    private ImageView send;
    /**
     * Number of the next page to request; starts at 1 and is advanced by setDetails after each
     * answered page.
     */
    private int page = 1;
    /**
     * True from the moment a page is requested until an answer, a failure or a missing network
     * clears it.
     */
    private boolean isLoading = false;
    /**
     * Set once a page comes back empty, which stops scroll paging; messageSent clears it.
     */
    private boolean isLastPage = false;
    private RecyclerView.OnScrollListener listScroll;
    /**
     * Stays -1 until it is known from the extras or from a server answer; while -1, tapping the
     * more icon shows no menu.
     */
    private int conversationId = -1;
    /**
     * Conversation id from the extras, if any; when set, the request uses it instead of friend_id,
     * and it is the fallback when an answer carries no id.
     */
    private int id = -1;
    private int friendId = -1;
    Socket mSocket;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailsmessage);

        mSocket = ((SocketApp) getApplication()).getSocket();
        try {
            // receiveResult checks for this same tag before it treats a payload as a live message;
            // new JSONObject("{}") declares JSONException, hence the try.
            new SocketConnection(DetailsmessageActivity.this, GlobalVariables.tags.message_received, "message_received", new JSONObject("{}"), false, mSocket);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);

        backImage = (ImageView) findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        name = (TextView) findViewById(R.id.name);
        more = (ImageView) findViewById(R.id.more);
        list = (RecyclerView) findViewById(R.id.list);
        progress = (ProgressBar) findViewById(R.id.progress);
        edit = (EditText) findViewById(R.id.edit);
        edit.requestFocus();
        send = (ImageView) findViewById(R.id.send);

        listLayout = new LinearLayoutManager(DetailsmessageActivity.this);
        list.setLayoutManager(listLayout);
        Bundle bundle = getIntent().getExtras();
        // Without extras none of the listeners are attached and no page is requested, so the
        // screen stays empty.
        if (bundle != null) {
            name.setText(bundle.getString("name"));
            // "id" is read as a String and parsed; a missing or non-numeric value makes parseInt
            // throw NumberFormatException.
            friendId = Integer.parseInt(bundle.getString("id"));
            // Unlike "id", the conversation id is stored as an int extra.
            if(bundle.containsKey("conversation_id")){
                id = bundle.getInt("conversation_id");
                conversationId = id;
            }
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(conversationId != -1) {
                        PopupMenu popupMenu = new PopupMenu(DetailsmessageActivity.this, more);
                        //Inflating the Popup using xml file
                        popupMenu.inflate(R.menu.conversation_options_menu);
                        //registering popup with OnMenuItemClickListener
                        popupMenu.setOnMenuItemClickListener(
                                new PopupMenu.OnMenuItemClickListener() {
                                    public boolean onMenuItemClick(MenuItem item) {
                                        if (item.getItemId() == R.id.delete_conversation) {
                                            ConversationConnection.deleteConversation(DetailsmessageActivity.this, conversationId, progress);
                                        }
                                        return false;
                                    }});

                        popupMenu.show();
                    }
                }
            });
            listScroll =  new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // listLayout is always created as a LinearLayoutManager in onCreate, so the
                    // cast holds.
                    int firstVisibleItemPosition = ((LinearLayoutManager) listLayout).findFirstVisibleItemPosition();
                    if (!isLoading && !isLastPage) {
                        // Older messages sit above, so the next page is asked for as the user
                        // scrolls up to within two of the top, however fast the list got there.
                        // page > 1 means the first page has already arrived.
                        if (dy < 0 && firstVisibleItemPosition <= 2 &&  page > 1) {
                            isLoading = true;
                            getConversationDetails();
                        }
                    }
                }
            };
            list.addOnScrollListener(listScroll);

            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        // getCurrentFocus can return null when nothing has focus; the resulting
                        // exception is caught so the send still goes ahead.
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only fully empty text is skipped; text made only of spaces is still sent.
                    if(!edit.getText().toString().isEmpty()) {
                       ConversationConnection.sendMessage(DetailsmessageActivity.this, friendId, edit.getText().toString(), progress, mSocket);
                    }
                }
            });
            // Marked loading before the first request so a scroll cannot start a second one
            // alongside it.
            isLoading = true;
            getConversationDetails();
        }
    }

    /**
     * Each page is reversed and put ahead of what is held, so a page arriving as [c, b, a]
     * followed by an older one as [f, e, d] gives [d, e, f, a, b, c]. Reverse changes the caller's
     * list in place.
     */
    public void setDetails(ArrayList<ConversationDetailsModelInfo> conversationDetails, int conversationId) {
        this.conversationId = conversationId;
        // page advances even when the page is empty. The empty page marks the end, and an empty
        // first page still gets the adapter that live messages are shown in.
        page++;
        isLoading = false;

        Collections.reverse(conversationDetails);
        allConversation.addAll(0, conversationDetails);
        if(conversationDetails.size() == 0){
            isLastPage = true;
        }
        // page is 2 here only right after the first page of a fresh load, since page starts at 1
        // and messageSent resets it to 1; that first page always gets a new adapter, and later
        // pages just notify.
        if(conversationDetailsAdapter == null || page == 2) {
            conversationDetailsAdapter = new ConversationDetailsAdapter(DetailsmessageActivity.this, allConversation);
            list.setAdapter(conversationDetailsAdapter);
        }
        else
            conversationDetailsAdapter.notifyDataSetChanged();
        // Jumps to the newest message after every page, including older pages loaded by scrolling
        // up.
        list.scrollToPosition(allConversation.size()-1);
    }

    /**
     * Throws away the loaded history and reloads from the first page, so the thread is rebuilt
     * from the server's answer.
     */
    public void messageSent(int conversationId) {
        edit.setText("");
        isLastPage = false;
        allConversation.clear();
        // The list is told at once, or a scroll before the reload would show rows that are gone.
        if (conversationDetailsAdapter != null)
            conversationDetailsAdapter.notifyDataSetChanged();
        isLoading = true;
        // Back to 1 so that setDetails, seeing page 2 after its increment, installs a fresh
        // adapter for the reload.
        page = 1;
        getConversationDetails();
    }

    /**
     * A position at or past the end leaves the list unchanged, but the adapter is still notified.
     */
    public void deleteMessage(int position) {
        if(allConversation.size()>position){
            allConversation.remove(position);
        }
        conversationDetailsAdapter.notifyDataSetChanged();
    }

    @Override
    public void receiveResult(JSONObject jsonObject, GlobalVariables.tags tag) {
        try {
            // Live messages go at the end, matching the bottom-most newest order. Only those sent
            // by the friend of this chat are shown. Any failure while parsing or updating is logged
            // and that message is dropped.
            if(tag == GlobalVariables.tags.message_received) {
                // The whole socket payload is mapped by Gson onto one message model.
                ConversationDetailsModelInfo conversationDetailsModelInfo = new Gson().fromJson(jsonObject.toString(), ConversationDetailsModelInfo.class);
                if (conversationDetailsModelInfo.user_id != friendId)
                    return;
                allConversation.add(conversationDetailsModelInfo);
                conversationDetailsAdapter.notifyDataSetChanged();
                list.scrollToPosition(allConversation.size()-1);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getConversationDetails() {
        if(ResourceUtil.isNetworkAvailable(DetailsmessageActivity.this)) {
            // For page 3 with a conversation id of 42 the query becomes "?page=3&id=42&lang=" plus
            // the current language; with no id it carries "&friend_id=" and the friend's id
            // instead.
            String url = GlobalVariables.SERVER_URL + "/v1/api/conversation?page=" + page;
            if(id != -1)
                url += "&id=" + id;
            else
                url += "&friend_id=" + friendId;
            url += "&lang=" +ConfigurationFile.getCurrentLanguage(DetailsmessageActivity.this);
            // The GetConsultationDetails tag is what onCallBackResult and onCallFailed match to
            // recognise this request's answer.
            new WebRequestOkHttp(DetailsmessageActivity.this, url,
                    null, GlobalVariables.tags.GetConsultationDetails, GlobalVariables.RequestType.Get, progress, true);
        }
        else {
            // Nothing is on its way, so a later scroll may ask again.
            isLoading = false;
            Toast.makeText(DetailsmessageActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCallBackResult(final String response, final GlobalVariables.tags tag) {
        try {
            // setDetails changes views, which Android allows only on the main thread, so the
            // handling is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (tag ==  GlobalVariables.tags.GetConsultationDetails) {
                            // The request is over whatever the answer, so a later scroll may ask
                            // again. When "success" is false, nothing else changes.
                            isLoading = false;
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getBoolean("success")) {
                                    Type foundListType = new TypeToken<ConversationDetailsModel>(){}.getType();
                                    ConversationDetailsModel conversationDetails = new Gson().fromJson(response, foundListType);
                                    // An id absent from the answer leaves the int field at 0, in
                                    // which case the id from the extras is passed on; that id may
                                    // itself be -1.
                                    setDetails(conversationDetails.data, conversationDetails.id != 0 ? conversationDetails.id : id);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCallFailed(GlobalVariables.tags tag) {
        // No answer came for the page, so a later scroll may ask again.
        if (tag == GlobalVariables.tags.GetConsultationDetails)
            isLoading = false;
    }
}
