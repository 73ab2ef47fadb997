/*
 * Runs the app's messaging, push, block, sign-out and consultation group paths under Robolectric,
 * against a running server. Other users are registered through Backend. They send messages over
 * HTTP with send and announce them on their own sockets from socketOf, as their apps would. The
 * reader's session is stored with Ui.keepSession before any screen starts. Rows are read through
 * row, which binds a fresh view holder for a position instead of looking up the one on screen.
 * closeSockets disconnects every socket socketOf opened, and the app's socket, after each test.
 */
package galrevio.storieschat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import galrevio.storieschat.Activities.DetailsmessageActivity;
import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.LoginActivity;
import galrevio.storieschat.Activities.MessagesActivity;
import galrevio.storieschat.Firebase.MyFirebaseMessagingService;
import galrevio.storieschat.Fragments.ConsultationgroupsFragment;
import galrevio.storieschat.Fragments.DetailsconstaltantFragment;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.SocketApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

    /**
     * Filled by socketOf and emptied of connections by closeSockets.
     */
    private final List<Socket> sockets = new ArrayList<Socket>();

    @After
    public void closeSockets() {
        for (Socket socket : sockets) {
            socket.disconnect();
        }
        ((SocketApp) RuntimeEnvironment.getApplication()).getSocket().disconnect();
    }

    /**
     * Three unread messages from two people. The count must reach the session and the drawer's
     * first row. The conversation list shows one row per person with their last reply, newest
     * first. Socket events then update a known person's row where it is and add a new person's row
     * at the end.
     */
    @Test
    public void drawerOpensConversationsWithLastReplyAndUnreadCountKeptLive() throws Exception {
        JSONObject me = Backend.register(Backend.name("reader"));
        JSONObject bea = Backend.register(Backend.name("bea"));
        JSONObject cal = Backend.register(Backend.name("cal"));
        send(bea, me, "hello from bea");
        send(cal, me, "first from cal");
        send(cal, me, "second from cal");
        Ui.keepSession(me);

        final HomeActivity home = Ui.start(HomeActivity.class, null);
        // HomeActivity stores the unread count in LoginSession. 3 counts each message, not each
        // sender.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LoginSession.getMessagesCount(home) == 3;
            }
        });
        home.findViewById(R.id.menu_image).performClick();
        final RecyclerView menu = (RecyclerView) home.findViewById(R.id.slide_menu_recycler);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView.ViewHolder row = menu.findViewHolderForAdapterPosition(0);
                return row != null && "3".equals(text(row.itemView, R.id.counter_messages));
            }
        });
        // Row 0 of the drawer, the row holding the count, opens MessagesActivity.
        menu.findViewHolderForAdapterPosition(0).itemView.performClick();

        MessagesActivity messages = (MessagesActivity) Ui.next(home, 0);
        final RecyclerView list = (RecyclerView) messages.findViewById(R.id.list);
        waitForCount(list, 2);
        // cal wrote last, so cal's row comes first.
        assertRow(list, 0, name(cal), "second from cal");
        assertRow(list, 1, name(bea), "hello from bea");
        // Opening the list does not clear the unread count.
        assertEquals(3, LoginSession.getMessagesCount(messages));

        waitForSocket(((SocketApp) messages.getApplication()).getSocket());
        // Each message is made over HTTP, and its data is then emitted as send_message from the
        // sender's own socket.
        socketOf(bea).emit("send_message", send(bea, me, "again from bea").getJSONObject("data"));
        JSONObject dan = Backend.register(Backend.name("dan"));
        socketOf(dan).emit("send_message", send(dan, me, "hi, I am dan").getJSONObject("data"));
        // bea's row stays at position 1 with its new last reply, and dan, new here, is added as
        // row 2.
        waitForCount(list, 3);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "again from bea".equals(text(row(list, 1), R.id.message_text_view));
            }
        });
        assertRow(list, 2, name(dan), "hi, I am dan");
    }

    /**
     * The chat shows bea's messages as sender rows and the reader's as receiver rows. A sent
     * message appears, empties the box and reaches bea's socket; bea's live message is appended;
     * and a message from cal reaches the app socket without entering this chat.
     */
    @Test
    public void conversationOpensTheChatWhereMessagesAreSentAndArriveLive() throws Exception {
        JSONObject me = Backend.register(Backend.name("reader"));
        final JSONObject bea = Backend.register(Backend.name("bea"));
        send(bea, me, "one from bea");
        send(me, bea, "two from me");
        // The conversation_id in the answer lets the server's history be fetched as bea.
        final int conversation = send(bea, me, "three from bea").getJSONObject("data").getInt("conversation_id");
        Ui.keepSession(me);
        Socket beaSocket = socketOf(bea);
        // The listeners start before the screen does. calGot shows that the messages between the
        // reader and bea never reach cal.
        final List<String> beaGot = received(beaSocket);
        JSONObject cal = Backend.register(Backend.name("cal"));
        Socket calSocket = socketOf(cal);
        List<String> calGot = received(calSocket);

        MessagesActivity messages = Ui.start(MessagesActivity.class, null);
        RecyclerView conversations = (RecyclerView) messages.findViewById(R.id.list);
        waitForCount(conversations, 1);
        row(conversations, 0).performClick();
        final DetailsmessageActivity chat = (DetailsmessageActivity) Ui.next(messages, 0);
        assertEquals(name(bea), text(chat.getWindow().getDecorView(), R.id.name));
        final RecyclerView list = (RecyclerView) chat.findViewById(R.id.list);
        waitForCount(list, 3);
        assertEquals("one from bea", text(row(list, 0), R.id.sender_message));
        assertEquals("two from me", text(row(list, 1), R.id.receiver_message));
        assertEquals("three from bea", text(row(list, 2), R.id.sender_message));

        // A tap with the box empty shows no progress, and nothing is sent.
        chat.findViewById(R.id.send).performClick();
        assertEquals(View.GONE, chat.progress.getVisibility());
        ((EditText) chat.findViewById(R.id.edit)).setText("four from me");
        chat.findViewById(R.id.send).performClick();
        waitForCount(list, 4);
        assertEquals("four from me", text(row(list, 3), R.id.receiver_message));
        assertEquals("", text(chat.getWindow().getDecorView(), R.id.edit));
        // History page 1 is newest first: four entries, with four from me at index 0.
        JSONObject history = Backend.call("GET", "conversation?id=" + conversation + "&page=1", token(bea));
        assertEquals(4, history.getJSONArray("data").length());
        assertEquals("four from me", history.getJSONArray("data").getJSONObject(0).getString("reply"));
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return beaGot.contains("four from me");
            }
        });

        waitForSocket(((SocketApp) chat.getApplication()).getSocket());
        beaSocket.emit("send_message", send(bea, me, "five from bea").getJSONObject("data"));
        waitForCount(list, 5);
        assertEquals("five from bea", text(row(list, 4), R.id.sender_message));
        assertEquals(0, calGot.size());

        // A listener on the app socket shows that cal's message arrived before the chat's count is
        // checked.
        final List<String> appGot = received(((SocketApp) chat.getApplication()).getSocket());
        calSocket.emit("send_message", send(cal, me, "cal elsewhere").getJSONObject("data"));
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return appGot.contains("cal elsewhere");
            }
        });
        // Running the main looper lets any row it queued be added; the chat must still hold 5.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list.getAdapter().getItemCount());
    }

    /**
     * The message button on a post opens a chat with its author before any message exists. The
     * first live message from bea fills it, and the reader's answer follows.
     */
    @Test
    public void chatOpenedWithTheFriendOnlyFromAPostStartsTheConversation() throws Exception {
        JSONObject me = Backend.register(Backend.name("reader"));
        JSONObject bea = Backend.register(Backend.name("bea"));
        Backend.call("POST", "posts", token(bea), "title", "bea's story", "long_description", "told by bea", "lang", "en");
        Ui.keepSession(me);
        HomeActivity home = Ui.start(HomeActivity.class, null);
        final RecyclerView feed = (RecyclerView) home.findViewById(R.id.stories_recycler_view);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0;
            }
        });
        row(feed, 0).findViewById(R.id.post_message_button).performClick();
        DetailsmessageActivity chat = (DetailsmessageActivity) Ui.next(home, 0);
        // The chat header shows bea's name without a conversation to take it from.
        assertEquals(name(bea), text(chat.getWindow().getDecorView(), R.id.name));

        waitForSocket(((SocketApp) chat.getApplication()).getSocket());
        socketOf(bea).emit("send_message", send(bea, me, "first from bea").getJSONObject("data"));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list);
        waitForCount(list, 1);
        assertEquals("first from bea", text(row(list, 0), R.id.sender_message));
        ((EditText) chat.findViewById(R.id.edit)).setText("hello bea");
        chat.findViewById(R.id.send).performClick();
        waitForCount(list, 2);
        assertEquals("hello bea", text(row(list, 1), R.id.receiver_message));
    }

    /**
     * The push for bea's message is rebuilt from the server log and handed to the messaging
     * service, and the notification it posts opens the chat. A long press deletes one message and
     * the more menu deletes the whole conversation; both are checked on the server as bea.
     */
    @Test
    public void chatOpenedFromAPushDeletesAMessageThenTheConversation() throws Exception {
        JSONObject me = Backend.register(Backend.name("reader"));
        JSONObject bea = Backend.register(Backend.name("bea"));
        send(me, bea, "one from me");
        send(me, bea, "two from me");
        final int conversation = send(bea, me, "three from bea").getJSONObject("data").getInt("conversation_id");
        Ui.keepSession(me);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // lastPush gives the last push logged for the reader, the one for three from bea.
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(lastPush(id(me))).build());
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent carries the chat's intent, so starting
        // DetailsmessageActivity with it plays the tap.
        PendingIntent tap = Shadows.shadowOf(notifications).getAllNotifications().get(0).contentIntent;
        DetailsmessageActivity chat = Ui.start(DetailsmessageActivity.class, Shadows.shadowOf(tap).getSavedIntent());
        assertEquals(name(bea), text(chat.getWindow().getDecorView(), R.id.name));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list);
        waitForCount(list, 3);

        // Row 1 is two from me, and the dialog's positive button confirms the delete.
        row(list, 1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCount(list, 2);
        assertEquals("one from me", text(row(list, 0), R.id.receiver_message));
        assertEquals("three from bea", text(row(list, 1), R.id.sender_message));
        // Fetched without a page, the history is newest first too, so one from me is last, at
        // index 1.
        JSONArray history = Backend.call("GET", "conversation?id=" + conversation, token(bea)).getJSONArray("data");
        assertEquals(2, history.length());
        assertEquals("one from me", history.getJSONObject(1).getString("reply"));

        chat.findViewById(R.id.more).performClick();
        // The more button shows a popup; the first item of its list is delete conversation.
        ListView options = (ListView) Shadows.shadowOf(chat.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(chat.getString(R.string.delete_conversation), String.valueOf(((MenuItem) options.getAdapter().getItem(0)).getTitle()));
        options.performItemClick(null, 0, 0);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chat.isFinishing();
            }
        });
        // The server then has no such conversation: success is false for bea, and the reader has
        // no conversations left.
        assertFalse(Backend.call("GET", "conversation?id=" + conversation, token(bea)).getBoolean("success"));
        assertEquals(0, Backend.call("GET", "conversations", token(me)).getJSONArray("data").length());
    }

    /**
     * bea blocks the reader after the chat opens. A send is then refused with a toast and the text
     * stays in the box. After the reader's token is logged out on the server, the next send clears
     * the session and the token and starts LoginActivity.
     */
    @Test
    public void aSendTheServerRefusesKeepsTheTextAndARevokedSessionSignsOut() throws Exception {
        JSONObject me = Backend.register(Backend.name("reader"));
        JSONObject bea = Backend.register(Backend.name("bea"));
        Ui.keepSession(me);
        // The chat is opened with bea's id, as text, and name as extras, with no conversation
        // behind it.
        Intent fromProfile = new Intent(RuntimeEnvironment.getApplication(), DetailsmessageActivity.class);
        fromProfile.putExtra("id", String.valueOf(id(bea)));
        fromProfile.putExtra("name", name(bea));
        final DetailsmessageActivity chat = Ui.start(DetailsmessageActivity.class, fromProfile);
        Backend.call("POST", "block", token(bea), "friend_id", String.valueOf(id(me)));

        EditText edit = (EditText) chat.findViewById(R.id.edit);
        edit.setText("are you there?");
        chat.findViewById(R.id.send).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "This user is not available".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("are you there?", edit.getText().toString());
        // The refused message started no conversation.
        assertEquals(0, Backend.call("GET", "conversations", token(bea)).getJSONArray("data").length());

        // Logs the token out on the server only; the app still holds it until its next request.
        Backend.call("GET", "user/logout", token(me));
        chat.findViewById(R.id.send).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !LoginSession.isLogin(chat);
            }
        });
        assertEquals("", ConfigurationFile.getToken(chat));
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * 22 conversations and a 25-message chat, each more than one page of 20. Scrolling loads the
     * rest, offline scrolling only toasts, and restarting the list screen brings it back to one
     * page.
     */
    @Test
    public void conversationsAndHistoryLoadTheirNextPageOnScroll() throws Exception {
        JSONObject me = Backend.register(Backend.name("reader"));
        JSONObject first = Backend.register(Backend.name("first"));
        // first writes first, so first's conversation is the oldest. Then 21 friends write, and
        // the last of them is kept in bea.
        send(first, me, "hi 0");
        JSONObject bea = null;
        for (int i = 1; i < 22; i++) {
            bea = Backend.register(Backend.name("friend"));
            send(bea, me, "hi " + i);
        }
        for (int i = 1; i < 25; i++) {
            send(i % 2 == 0 ? bea : me, i % 2 == 0 ? me : bea, "line " + i);
        }
        Ui.keepSession(me);
        // The controller is kept so the screen can be paused and restarted later.
        ActivityController<MessagesActivity> shown = Robolectric.buildActivity(MessagesActivity.class).setup();
        MessagesActivity messages = shown.get();
        RecyclerView conversations = (RecyclerView) messages.findViewById(R.id.list);
        waitForCount(conversations, 20);
        // Scrolling down 40 pixels a step loads the second page, which holds 2 conversations.
        scrollUntil(conversations, 40, 22);
        assertRow(conversations, 0, name(bea), "line 24");
        assertRow(conversations, 21, name(first), "hi 0");

        row(conversations, 0).performClick();
        DetailsmessageActivity chat = (DetailsmessageActivity) Ui.next(messages, 0);
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list);
        waitForCount(list, 20);
        assertEquals("line 5", text(row(list, 0), R.id.receiver_message));
        Ui.offline(true);
        list.scrollBy(0, -100000);
        assertEquals(chat.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        Ui.offline(false);
        list.scrollBy(0, 200);
        scrollUntil(list, -40, 25);
        assertEquals("hi 21", text(row(list, 0), R.id.sender_message));
        assertEquals("line 24", text(row(list, 24), R.id.sender_message));

        // Pausing and restarting MessagesActivity brings its list back to one page of 20, with
        // bea's conversation still first.
        shown.pause().stop().restart().start().resume();
        conversations.scrollBy(0, -100000);
        waitForCount(conversations, 20);
        assertRow(conversations, 0, name(bea), "line 24");
    }

    /**
     * The groups come from data the server already holds: three groups, the first with two
     * consultants. Opening a group lists its consultants, and socket events then add a member and
     * remove one.
     */
    @Test
    public void groupsOpenTheirMembersWhoJoinAndLeaveOverTheSocket() throws Exception {
        JSONObject me = Backend.register(Backend.name("reader"));
        JSONObject bea = Backend.register(Backend.name("bea"));
        Ui.keepSession(me);
        final HomeActivity home = Ui.start(HomeActivity.class, null);
        home.findViewById(R.id.groups_image).performClick();
        RecyclerView groups = shownList(home, ConsultationgroupsFragment.class);
        waitForCount(groups, 3);
        // A count reads as the number, then a space, then the consultant string.
        String consultants = " " + home.getString(R.string.consultant);
        assertEquals("Family counselling", text(row(groups, 0), R.id.title));
        assertEquals("2" + consultants, text(row(groups, 0), R.id.number));
        assertEquals("Careers and law", text(row(groups, 2), R.id.title));

        row(groups, 0).performClick();
        RecyclerView members = shownList(home, DetailsconstaltantFragment.class);
        waitForCount(members, 2);
        assertEquals("Family counselling", home.groupNameText.getText().toString());
        assertEquals("2" + consultants, home.consultantCountText.getText().toString());
        assertEquals("dr_sara", text(row(members, 0), R.id.user_name_text));
        assertEquals("huda_law", text(row(members, 1), R.id.user_name_text));

        Socket socket = ((SocketApp) home.getApplication()).getSocket();
        // The event is fed to the app's listeners with bea's account data.
        serverSends(socket, "consultation_group_user_received", bea.getJSONObject("data"));
        waitForCount(members, 3);
        assertEquals(name(bea), text(row(members, 2), R.id.user_name_text));
        // The group and its first member, dr_sara, are fetched from the server, so the delete
        // event carries their real ids.
        JSONObject group = Backend.call("GET", "consultation_groups?page=1", token(me)).getJSONArray("data").getJSONObject(0);
        JSONObject sara = Backend.call("GET", "consultation_groups/" + group.getString("id"), token(me))
                .getJSONObject("data").getJSONArray("users").getJSONObject(0);
        serverSends(socket, "consultation_group_user_deleted", new JSONObject().put("id", sara.getInt("id")).put("group_id", group.getInt("id")));
        waitForCount(members, 2);
        assertEquals("huda_law", text(row(members, 0), R.id.user_name_text));
    }

    /** Plays the server's side: hands the event to the socket's listeners as the socket does when it arrives. */
    private static void serverSends(final Socket socket, final String event, final JSONObject payload) throws Exception {
        // The listeners run on their own thread, apart from the test thread, as socket events do.
        // join returns only after every listener has finished.
        Thread arrival = new Thread() {
            @Override
            public void run() {
                for (Emitter.Listener listener : socket.listeners(event)) {
                    listener.call(payload);
                }
            }
        };
        arrival.start();
        arrival.join();
    }

    /** The list of the fragment HomeActivity shows, once it is a fragment of that type. */
    private static RecyclerView shownList(final HomeActivity home, final Class<?> type) throws Exception {
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The container may still hold the previous fragment, or one whose view is not yet
                // made.
                Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                return type.isInstance(shown) && shown.getView() != null;
            }
        });
        return (RecyclerView) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.list);
    }

    private static int id(JSONObject account) throws Exception {
        return account.getJSONObject("data").getInt("id");
    }

    private static String name(JSONObject account) throws Exception {
        return account.getJSONObject("data").getString("username");
    }

    private static String token(JSONObject account) throws Exception {
        return account.getString("token");
    }

    /** The data message the server last pushed to the user, read from its log as the push service would deliver it. */
    private static Map<String, String> lastPush(int userId) throws Exception {
        // Every line is read and the last match kept, so the newest push wins. The trailing space
        // keeps user 1 from matching user 12. With no match, line stays null and the substring
        // call throws.
        String line = null;
        BufferedReader log = new BufferedReader(new FileReader(ServerProcess.LOG));
        for (String l; (l = log.readLine()) != null; ) {
            if (l.startsWith("push to user " + userId + " ")) {
                line = l;
            }
        }
        log.close();
        // The JSON starts right after the first "): " in the line.
        JSONObject data = new JSONObject(line.substring(line.indexOf("): ") + 3));
        Map<String, String> push = new HashMap<String, String>();
        // Each value is taken as a string, since RemoteMessage data is a map of strings.
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            push.put(key, data.getString(key));
        }
        return push;
    }

    /** The user of from sends text to the user of to over HTTP and returns the server's answer. */
    private static JSONObject send(JSONObject from, JSONObject to, String text) throws Exception {
        return Backend.call("POST", "message", token(from), "friend_id", String.valueOf(id(to)), "reply", text, "lang", "en");
    }

    /** The replies of the messages that arrive on socket. */
    private static List<String> received(Socket socket) {
        // Copy-on-write, since the socket's thread adds while the test reads. A message with no
        // reply adds an empty string.
        final List<String> replies = new CopyOnWriteArrayList<String>();
        socket.on("message_received", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                replies.add(((JSONObject) args[0]).optString("reply"));
            }
        });
        return replies;
    }

    /** A second user's socket, connected with their token. */
    private Socket socketOf(JSONObject account) throws Exception {
        // Kept in sockets so closeSockets disconnects it after the test.
        Socket socket = Backend.socket(token(account));
        sockets.add(socket);
        return socket;
    }

    private static void waitForSocket(final Socket socket) throws Exception {
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return socket.connected();
            }
        });
    }

    private static void waitForCount(final RecyclerView list, final int count) throws Exception {
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // An exact match, and a list with no adapter yet counts as not ready.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        });
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Scrolls as a finger does, dy pixels at a time, until the list holds count items. */
    private static void scrollUntil(final RecyclerView list, int dy, final int count) throws Exception {
        // A positive dy scrolls down and a negative one up. It stops after 200 steps or once count
        // is reached, and waitForCount then demands exactly count.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() != count; i++) {
            list.scrollBy(0, dy);
            Ui.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return true;
                }
            });
        }
        waitForCount(list, count);
    }

    /** The row at position as the list's adapter binds it. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        // A new holder is made outside the list and bound to position, so a row can be read
        // without the list scrolling to it.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static void assertRow(RecyclerView list, int position, String username, String reply) {
        View row = row(list, position);
        // The user name and the last reply of a conversation row.
        assertEquals(username, text(row, R.id.username_text_view));
        assertEquals(reply, text(row, R.id.message_text_view));
    }
}
