/*
 * Drives the app's comment screen, live comment and reply events, hashtag links and search box
 * under Robolectric, against a running server. Backend acts for the other users over HTTP and over
 * their own sockets. Each test registers fresh users and seeds posts, comments or replies, signs a
 * new reader in with signedIn, taps views, then checks what the lists show against what the server
 * keeps. The private helpers below pass their checks to Ui.waitFor and pace scrolling as a user
 * would. settle and logCount read ServerProcess.LOG, the server's log file.
 */
package galrevio.storieschat;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import galrevio.storieschat.Activities.CommentsActivity;
import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.SplashActivity;
import galrevio.storieschat.Activities.ViewProfileActivity;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.SocketApp;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommentSearchJobsTest {

    /**
     * Twelve comments by another user make two pages. The first page shows the newest ten with the
     * oldest on top, so row 0 is note 3. Scrolling then loads notes 1 and 2 above it. The reader
     * then adds a comment and a reply and deletes both, and each step is checked against the
     * server's own pages.
     */
    @Test
    public void commentsArePagedAddedRepliedAndDeletedFromTheFeed() throws Exception {
        String owner = Backend.register(Backend.name("author")).getString("token");
        int post = Backend.call("POST", "posts", owner, "title", "A walk", "description", "by the sea").getJSONObject("data").getInt("id");
        // The comments are made in order from note 1 to note 12, so note 12 is the newest.
        for (int i = 1; i <= 12; i++)
            Backend.call("POST", "comments", owner, "post_id", "" + post, "comment", "note " + i);
        HomeActivity home = signedIn();
        RecyclerView feed = (RecyclerView) home.findViewById(R.id.stories_recycler_view);
        row(feed, 0).findViewById(R.id.post_comments_button).performClick();
        CommentsActivity screen = (CommentsActivity) Ui.next(home, 0);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.comments_recycler_view);
        waitForCount(list, 10);
        assertEquals("note 3", text(list, 0, R.id.comment_text_view));
        // The reader did not write note 3, so no delete icon is shown for it.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.img_comment_del).getVisibility());
        // A long downward scroll asks for the second page. With 12 comments that page holds only
        // notes 1 and 2, which end up at rows 0 and 1.
        list.scrollBy(0, 100000);
        waitForCount(list, 12);
        assertEquals("note 1", text(list, 0, R.id.comment_text_view));
        assertEquals("note 12", text(list, 11, R.id.comment_text_view));

        View send = screen.findViewById(R.id.send_comment_button);
        // The input is looked up within the send button's parent view.
        EditText input = (EditText) ((View) send.getParent()).findViewById(R.id.comment_edit_text);
        // The trailing space limits the count to requests for the bare comments path, not paths
        // with an id after it.
        int posts = logCount("POST /v1/api/comments ");
        // A tap while the box is still empty must send nothing: the count checked below rises by
        // exactly one, for the text typed next.
        send.performClick();
        input.setText("mine #trip");
        send.performClick();
        // After its own comment the screen shows a first page of ten again: note 4 to note 12,
        // plus mine #trip.
        waitForCount(list, 10);
        // a reply begun on the top row, 'note 4'; the older comments load above it before it is sent
        row(list, 0).findViewById(R.id.comment_edit_text).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lay_replay_title).getVisibility());
        // Three older rows, notes 1 to 3, load above the others. That moves note 4 to row 3 and
        // leaves the reader's comment last, at row 12.
        scrollToEnd(list, 13);
        waitForText(list, 12, R.id.comment_text_view, "mine #trip");
        // Two taps on send gave one comment request.
        assertEquals(posts + 1, logCount("POST /v1/api/comments "));
        // The server's page 1 is newest first. Index 0 is the reader's comment and index 9 is note
        // 4, the comment replied to below.
        JSONArray page = Backend.call("GET", "comments?post_id=" + post + "&page=1", owner).getJSONArray("data");
        JSONObject kept = page.getJSONObject(0);
        assertEquals("mine #trip", kept.getString("comment"));
        assertEquals("" + LoginSession.getId(screen), kept.getString("user_id"));

        // The reply goes to note 4, the comment chosen before the older rows loaded, and it must
        // land under row 3 even though that row has moved.
        input.setText("a reply");
        send.performClick();
        waitForText(list, 3, R.id.post_replays_button, screen.getString(R.string.replay) + " (1) ");
        waitForReplies(list, 3, 1);
        // Only row 3 may show a reply list, and only row 12, the reader's own comment, a delete
        // icon.
        assertRowStates(list, 3, 12);
        RecyclerView replies = (RecyclerView) row(list, 3).findViewById(R.id.replay_recycler_view);
        assertEquals("a reply", text(replies, 0, R.id.comment_text_view));
        assertEquals(1, Backend.call("GET", "replay_comments?comment_id=" + page.getJSONObject(9).getInt("id"), owner).getJSONArray("data").length());

        // The reply is the reader's own, so it has a delete icon. Deleting it brings the button
        // back to (0) and leaves the server with no replies.
        assertEquals(View.VISIBLE, row(replies, 0).findViewById(R.id.img_comment_del).getVisibility());
        row(replies, 0).findViewById(R.id.img_comment_del).performClick();
        waitForText(list, 3, R.id.post_replays_button, screen.getString(R.string.replay) + " (0) ");
        waitForReplies(list, 3, 0);
        assertEquals(0, Backend.call("GET", "replay_comments?comment_id=" + page.getJSONObject(9).getInt("id"), owner).getJSONArray("data").length());

        // Deleting the reader's comment at row 12 reloads a first page of ten, notes 3 to 12.
        // Scrolling back to 12 rows puts note 12 last again, and it is first on the server's page.
        assertEquals(View.VISIBLE, row(list, 12).findViewById(R.id.img_comment_del).getVisibility());
        row(list, 12).findViewById(R.id.img_comment_del).performClick();
        waitForCount(list, 10);
        scrollToEnd(list, 12);
        waitForText(list, 11, R.id.comment_text_view, "note 12");
        assertEquals("note 12", Backend.call("GET", "comments?post_id=" + post + "&page=1", owner).getJSONArray("data").getJSONObject(0).getString("comment"));

        // The server makes meanwhile before mine again is sent, but meanwhile reaches the screen
        // only when the event below is fed.
        JSONObject live = Backend.call("POST", "comments", owner, "post_id", "" + post, "comment", "meanwhile").getJSONObject("data");
        input.setText("mine again");
        send.performClick();
        // The send counts as done once the input is empty; only then is the event fed.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return input.length() == 0;
            }
        });
        // Calls the app socket's own comment_received listeners on this thread, as if the server
        // had relayed meanwhile.
        for (Emitter.Listener arrival : ((SocketApp) screen.getApplication()).getSocket().listeners("comment_received"))
            arrival.call(live);
        // The list is back to ten rows. There are 14 comments in all, notes 1 to 12 plus the two
        // new ones, so scrolling to 14 shows meanwhile before mine again, in the order the server
        // made them.
        waitForCount(list, 10);
        scrollToEnd(list, 14);
        assertEquals("meanwhile", text(list, 12, R.id.comment_text_view));
        assertEquals("mine again", text(list, 13, R.id.comment_text_view));
    }

    /**
     * Another user writes nine comments, replies three times to note 8 and once to note 9, then
     * acts live over a socket while the reader watches. Each broadcast must change only its own
     * post, comment or reply, and must update the counts on the comment screen and in the feed.
     */
    @Test
    public void commentsAndRepliesOfAnotherUserArriveOverTheSocket() throws Exception {
        String other = Backend.register(Backend.name("author")).getString("token");
        String post = "" + Backend.call("POST", "posts", other, "title", "Live", "description", "talk").getJSONObject("data").getInt("id");
        // notes[i] holds the id of note i, for i from 1 to 9.
        String[] notes = new String[10];
        for (int i = 1; i <= 9; i++)
            notes[i] = Backend.call("POST", "comments", other, "post_id", post, "comment", "note " + i).getJSONObject("data").getString("id");
        for (String text : new String[] {"glow A", "glow B", "And from the bay"})
            Backend.call("POST", "replay_comments", other, "comment_id", notes[8], "comment_replay", text);
        Backend.call("POST", "replay_comments", other, "comment_id", notes[9], "comment_replay", "Two more sails");
        HomeActivity home = signedIn();
        RecyclerView feed = (RecyclerView) home.findViewById(R.id.stories_recycler_view);
        row(feed, 0).findViewById(R.id.post_comments_button).performClick();
        final CommentsActivity screen = (CommentsActivity) Ui.next(home, 0);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.comments_recycler_view);
        // Nine comments fit on one page of ten, so no scrolling is needed.
        waitForCount(list, 9);
        // The other user's socket comes first; the app's socket is waited on next, so both ends
        // are connected before the first event.
        final Socket socket = Backend.socket(other);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((SocketApp) screen.getApplication()).getSocket().connected();
            }
        });
        String replies = screen.getString(R.string.replay);

        JSONObject comment = Backend.call("POST", "comments", other, "post_id", post, "comment", "second").getJSONObject("data");
        // The comment is made over HTTP and then announced on the socket, the way the other user's
        // app does it.
        socket.emit("broadcast_comment", comment);
        waitForText(list, 9, R.id.comment_text_view, "second");
        // The new comment is appended as row 9. It belongs to the other user, so it has no delete
        // icon.
        assertEquals(View.GONE, row(list, 9).findViewById(R.id.img_comment_del).getVisibility());
        String elsewhere = "" + Backend.call("POST", "posts", other, "title", "Elsewhere", "description", "other talk").getJSONObject("data").getInt("id");
        // A comment on a different post is broadcast too. The feed's first row, the Live post,
        // must read (10): the nine notes plus second.
        socket.emit("broadcast_comment", Backend.call("POST", "comments", other, "post_id", elsewhere, "comment", "not here").getJSONObject("data"));
        assertEquals(" (10) ", text(feed, 0, R.id.post_comments_button));

        JSONObject reply = Backend.call("POST", "replay_comments", other, "comment_id", comment.getString("id"), "comment_replay", "answer").getJSONObject("data");
        socket.emit("broadcast_reply", reply);
        waitForText(list, 9, R.id.post_replays_button, replies + " (1) ");
        // A reply changes its row's count but adds no row to the comment list.
        assertEquals(10, list.getAdapter().getItemCount());
        // -1 matches no position, so no row may show a delete icon.
        assertRowStates(list, 9, -1);
        assertEquals("answer", text((RecyclerView) row(list, 9).findViewById(R.id.replay_recycler_view), 0, R.id.comment_text_view));

        // The server's answer to the delete is what gets broadcast.
        socket.emit("broadcast_reply_delete", Backend.call("DELETE", "replay_comments/" + reply.getInt("id"), other).getJSONObject("data"));
        waitForText(list, 9, R.id.post_replays_button, replies + " (0) ");
        waitForReplies(list, 9, 0);

        // Row 8's button is fetched before row 7 is tapped. Both taps open reply lists, and the
        // checks below show both stay open at once.
        View second = row(list, 8).findViewById(R.id.post_replays_button);
        row(list, 7).findViewById(R.id.post_replays_button).performClick();
        second.performClick();
        // Row 7 is note 8, with three replies; row 8 is note 9, with one.
        waitForReplies(list, 7, 3);
        waitForReplies(list, 8, 1);
        // A live reply to note 8 is appended to row 7's open list and leaves row 8's list
        // untouched. Its deletion removes it again.
        reply = Backend.call("POST", "replay_comments", other, "comment_id", notes[8], "comment_replay", "Beam is steady").getJSONObject("data");
        socket.emit("broadcast_reply", reply);
        waitForText(list, 7, R.id.post_replays_button, replies + " (4) ");
        assertEquals("glow A;glow B;And from the bay;Beam is steady;", replyTexts(list, 7));
        assertEquals("Two more sails;", replyTexts(list, 8));
        socket.emit("broadcast_reply_delete", Backend.call("DELETE", "replay_comments/" + reply.getInt("id"), other).getJSONObject("data"));
        waitForText(list, 7, R.id.post_replays_button, replies + " (3) ");
        assertEquals("glow A;glow B;And from the bay;", replyTexts(list, 7));
        assertEquals("Two more sails;", replyTexts(list, 8));

        // Deleting second brings the list back to nine rows and the feed's count to (9).
        socket.emit("broadcast_comment_delete", Backend.call("DELETE", "comments/" + comment.getInt("id"), other).getJSONObject("data"));
        waitForCount(list, 9);
        assertEquals(" (9) ", text(feed, 0, R.id.post_comments_button));

        // Deleting the post itself closes the comment screen.
        socket.emit("broadcast_post_delete", Backend.call("DELETE", "posts/" + post, other).getJSONObject("data"));
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        socket.disconnect();
    }

    /**
     * A unique tag is placed in one story's description, in another story's title and in a
     * comment. Tapping it in the feed, on the story screen or in the comments must open the same
     * search, which shows the two tagged stories but not Town.
     */
    @Test
    public void aHashtagInTheFeedTheStoryOrACommentOpensTheSearchForItsStories() throws Exception {
        // Backend.name gives a tag no other test uses, so only this test's stories can match.
        String tag = Backend.name("trip");
        String other = Backend.register(Backend.name("author")).getString("token");
        Backend.call("POST", "posts", other, "title", "Sea", "description", "blue #" + tag);
        Backend.call("POST", "posts", other, "title", "Town", "description", "no tag");
        String post = "" + Backend.call("POST", "posts", other, "title", "Hills #" + tag + " walk", "description", "green").getJSONObject("data").getInt("id");
        Backend.call("POST", "comments", other, "post_id", post, "comment", "see #" + tag);
        HomeActivity home = signedIn();
        RecyclerView feed = (RecyclerView) home.findViewById(R.id.stories_recycler_view);

        // Row 0 of the feed is Hills, the newest post, and its title holds the tag.
        tapTag((TextView) row(feed, 0).findViewById(R.id.post_title_text));
        RecyclerView results = taggedStories(home);
        // Opening the first result starts the story screen with the post's id as its id extra.
        row(results, 0).performClick();
        final Activity story = Ui.next(home, 0);
        assertEquals(post, story.getIntent().getStringExtra("id"));
        // The tag can be tapped only once the story's title has loaded.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) story.findViewById(R.id.post_title_text)).getText().length() > 0;
            }
        });
        tapTag((TextView) story.findViewById(R.id.post_title_text));
        // On the story screen the tag starts HomeActivity on the search.
        taggedStories((HomeActivity) Ui.next(story, 0));

        // Back on the feed; view waits until the feed's list is shown again.
        home.findViewById(R.id.home_image).performClick();
        feed = (RecyclerView) view(home, R.id.stories_recycler_view);
        row(feed, 0).findViewById(R.id.post_comments_button).performClick();
        Activity comments = Ui.next(home, 0);
        // Row 0 of the comments holds the see #tag comment.
        tapTag((TextView) row((RecyclerView) comments.findViewById(R.id.comments_recycler_view), 0).findViewById(R.id.comment_text_view));
        taggedStories((HomeActivity) Ui.next(comments, 0));
    }

    /**
     * 21 users share a name prefix, and each posts one story carrying a shared tag. The search tab
     * must show new stories live, page users and tagged stories 20 at a time, hold off the next
     * page while offline, open a profile or a story from a row, and show nothing for an unknown
     * name.
     */
    @Test
    public void theSearchBoxFindsUsersAndTaggedStoriesPageByPageAndNothingForNoMatch() throws Exception {
        String name = Backend.name("seek");
        String tag = Backend.name("tag");
        String first = null;
        String post = null;
        // One untagged story by someone else, which the tag search must leave out.
        Backend.call("POST", "posts", Backend.register(Backend.name("author")).getString("token"), "title", "plain", "description", "no tag");
        // The users are named name plus ua up to name plus uu, and each posts one tagged story, s0
        // to s20. 21 is one more than a page of 20, so each list here needs a second page.
        for (int i = 0; i < 21; i++) {
            JSONObject user = Backend.register(name + "u" + (char) ('a' + i));
            // first keeps the id of the first user, ua; post keeps the id of s0, the oldest story.
            first = first == null ? user.getJSONObject("data").getString("id") : first;
            String story = "" + Backend.call("POST", "posts", user.getString("token"), "title", "s" + i, "description", "#" + tag).getJSONObject("data").getInt("id");
            post = post == null ? story : post;
        }
        final HomeActivity home = signedIn();
        // The search tab, then the feed, then the search tab again. row waits for each list to
        // fill before the next tap, and s20, the newest tagged story, must be on top.
        home.findViewById(R.id.search_image).performClick();
        row((RecyclerView) view(home, R.id.list), 0);
        home.findViewById(R.id.home_image).performClick();
        row((RecyclerView) view(home, R.id.stories_recycler_view), 0);
        home.findViewById(R.id.search_image).performClick();
        RecyclerView results = (RecyclerView) view(home, R.id.list);
        assertEquals("s20", text(results, 0, R.id.title));
        // settle lets the loads finish before the socket events start.
        settle();
        // a story posted now joins the grid at once, but not the users' list below
        String token = Backend.register(Backend.name("poster")).getString("token");
        Socket app = Backend.socket(token);
        final Socket mine = ((SocketApp) home.getApplication()).getSocket();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mine.connected();
            }
        });
        // Copy-on-write because the listener adds from the socket's thread while the check reads
        // from this one.
        final List<JSONObject> relayed = new CopyOnWriteArrayList<JSONObject>();
        // An extra listener that records each post_received event the app's socket gets, whatever
        // the screen does with it.
        mine.on("post_received", new Emitter.Listener() {
            public void call(Object... args) {
                relayed.add((JSONObject) args[0]);
            }
        });
        app.emit("broadcast_post", Backend.call("POST", "posts", token, "title", "fresh", "description", "new").getJSONObject("data"));
        // The story just posted is shown at the top of the grid.
        waitForText(results, 0, R.id.title, "fresh");
        settle();

        // Tapping the search frame must show the input.
        home.searchFrameLayout.performClick();
        assertEquals(View.VISIBLE, home.inputSearchFrameLayout.getVisibility());
        // typed on before the first answer: only the last query's answer is shown
        home.searchEditText.setText(name.substring(0, name.length() - 1));
        home.searchEditText.setText(name);
        // The first page of users holds 20 of the 21.
        waitForCount(results, 20);
        // later reaches the app's socket, which relayed reaching 2 (fresh and later) shows. The
        // user list must still come to exactly 21 rows below.
        app.emit("broadcast_post", Backend.call("POST", "posts", token, "title", "later", "description", "new").getJSONObject("data"));
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return relayed.size() == 2;
            }
        });
        // offline the next page is not asked for; once online it is
        Ui.offline(true);
        // Idling the main looper runs the work the scroll queued. Offline, that work must end in
        // the network-error toast.
        results.scrollBy(0, 100000);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        Ui.offline(false);
        // A short scroll back up, so the downward steps of scrollToEnd reach the end again now
        // that the app is online.
        results.scrollBy(0, -100);
        scrollToEnd(results, 21);
        // Users come in name order: ua first, and uu, the 21st, last.
        assertEquals(name + "ua", text(results, 0, R.id.user_name_text));
        assertEquals(name + "uu", text(results, 20, R.id.user_name_text));
        // A user row opens ViewProfileActivity with that user's id.
        row(results, 0).performClick();
        Intent profile = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(first, profile.getStringExtra("id"));

        settle();
        // A query starting with # returns the tagged stories newest first, so s20 is row 0 and s0,
        // whose id is post, is row 20.
        home.searchEditText.setText("#" + tag);
        waitForCount(results, 20);
        scrollToEnd(results, 21);
        assertEquals("s20", text(results, 0, R.id.title));
        assertEquals("s0", text(results, 20, R.id.title));
        row(results, 20).performClick();
        assertEquals(post, Shadows.shadowOf(home).getNextStartedActivity().getStringExtra("id"));

        settle();
        // A name no user has gives an empty list once the requests are over.
        home.searchEditText.setText(name + "none");
        settle();
        assertEquals(0, results.getAdapter().getItemCount());

        // offline, the grid that cancel asks for has no rows yet when a story comes and is tapped on
        Ui.offline(true);
        home.cancelSearchImage.performClick();
        // meanwhile is broadcast while the app is offline, after cancel.
        app.emit("broadcast_post", Backend.call("POST", "posts", token, "title", "meanwhile", "description", "new").getJSONObject("data"));
        final TextView banner = (TextView) home.findViewById(R.id.txt_new_post_count);
        // The new-story banner must show a count starting with 2 before it is tapped.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return banner.getText().toString().startsWith("2 ");
            }
        });
        banner.performClick();
        Ui.offline(false);
        app.disconnect();
    }

    /** Scrolls list down as a user does until it holds count rows, the last page included. */
    private static void scrollToEnd(RecyclerView list, int count) throws Exception {
        // Each step scrolls 30 pixels and runs 20 ms of the main looper, so loads the scroll sets
        // off can post their rows. After 300 steps (9000 pixels) it stops, and waitForCount then
        // demands exactly count.
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() < count; i++) {
            list.scrollBy(0, 30);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        waitForCount(list, count);
    }

    /** Waits, as a user waits for a screen to finish loading, until the server has had no request for half a second. */
    private static void settle() throws Exception {
        // last[0] is the log length seen last and last[1] the time it last changed. An array is
        // used because the anonymous class can capture only final locals. The clock starts at the
        // call, so the wait always lasts at least half a second.
        final long[] last = {0, System.currentTimeMillis()};
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (ServerProcess.LOG.length() != last[0]) {
                    last[0] = ServerProcess.LOG.length();
                    last[1] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - last[1] > 500;
            }
        });
    }

    /** Taps the #tag in view as a user does: its clickable span. */
    private static void tapTag(TextView view) {
        // The text must be a Spanned, and [0] takes its first ClickableSpan, so a view without a
        // span throws rather than tapping.
        Spanned text = (Spanned) view.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
    }

    /** The search HomeActivity shows after a tap on the tag of the test above: its two stories, newest first. */
    private static RecyclerView taggedStories(HomeActivity home) throws Exception {
        RecyclerView results = (RecyclerView) view(home, R.id.list);
        // Only Sea and Hills carry the tag; Town does not.
        waitForCount(results, 2);
        // The Hills title is compared on its first word only, since the rest of it holds the tag.
        // Hills, the later post, comes first.
        assertEquals("Hills", text(results, 0, R.id.title).split(" ")[0]);
        assertEquals("Sea", text(results, 1, R.id.title));
        return results;
    }

    /** Stores the session of a new user as sign-in does and starts the app, which routes to HomeActivity. */
    private static HomeActivity signedIn() throws Exception {
        // Each call registers a new reader, so no two tests share a signed-in user.
        JSONObject account = Backend.register(Backend.name("reader"));
        Ui.keepSession(account);
        return (HomeActivity) Ui.next(Ui.start(SplashActivity.class, null), 2000);
    }

    /** The view with id once the screen's fragment shows it. */
    private static View view(final Activity screen, final int id) throws Exception {
        // findViewById returns null until the screen shows the view.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(id) != null;
            }
        });
        return screen.findViewById(id);
    }

    private static void waitForCount(final RecyclerView list, final int count) throws Exception {
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // An exact match: the list must hold count rows, no fewer and no more. A list with
                // no adapter yet counts as not ready.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        });
    }

    /** Waits until the reply list under the row at position holds count replies. */
    private static void waitForReplies(final RecyclerView list, final int position, final int count) throws Exception {
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // row waits for the row itself, so this check ends only once the row exists and
                // its reply list holds count items.
                RecyclerView replies = (RecyclerView) row(list, position).findViewById(R.id.replay_recycler_view);
                return replies.getAdapter() != null && replies.getAdapter().getItemCount() == count;
            }
        });
    }

    /** The texts of the replies listed under the row at position, each followed by ';'. */
    private static String replyTexts(RecyclerView list, int position) throws Exception {
        RecyclerView replies = (RecyclerView) row(list, position).findViewById(R.id.replay_recycler_view);
        // Two replies A and B give A;B; and an empty list gives an empty string.
        String texts = "";
        for (int i = 0; i < replies.getAdapter().getItemCount(); i++)
            texts += text(replies, i, R.id.comment_text_view) + ";";
        return texts;
    }

    /**
     * Reads the rows from the last to the first and back, as a user scrolls: only the row at shown
     * has a reply list and only the row at mine a delete icon.
     */
    private static void assertRowStates(RecyclerView list, int shown, int mine) throws Exception {
        // With n rows, k runs over 2n steps: i goes from n-1 down to 0, then from 0 back up. For n
        // = 3 that is 2, 1, 0, 0, 1, 2. row scrolls to each row, so rows bound while scrolling in
        // either direction are checked, and the assertion message names the row that failed.
        int n = list.getAdapter().getItemCount();
        for (int k = 0; k < 2 * n; k++) {
            int i = k < n ? n - 1 - k : k - n;
            View row = row(list, i);
            assertEquals("row " + i, i == shown ? View.VISIBLE : View.GONE, row.findViewById(R.id.replay_recycler_view).getVisibility());
            assertEquals("row " + i, i == mine ? View.VISIBLE : View.GONE, row.findViewById(R.id.img_comment_del).getVisibility());
        }
    }

    private static void waitForText(final RecyclerView list, final int position, final int id, final String text) throws Exception {
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The count is checked first, so text is not called on a row that is not there
                // yet.
                return list.getAdapter().getItemCount() > position && text.equals(text(list, position, id));
            }
        });
    }

    /** How many lines of the stand-in server's log hold line. */
    private static int logCount(String line) throws Exception {
        int n = 0;
        // The whole log is read again on each call and split into lines; line may appear anywhere
        // within a log line.
        for (String l : new String(Files.readAllBytes(ServerProcess.LOG.toPath()), "UTF-8").split("\n"))
            if (l.contains(line))
                n++;
        return n;
    }

    /** The laid-out row at position, scrolled into view as a user would. */
    private static View row(final RecyclerView list, final int position) throws Exception {
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // While too few rows exist this check fails, so row waits for a page to load
                // instead of scrolling past the end.
                if (list.getAdapter() == null || list.getAdapter().getItemCount() <= position)
                    return false;
                // Scrolling there makes the list lay the row out, and only a laid-out row has a
                // view holder.
                list.scrollToPosition(position);
                return list.findViewHolderForAdapterPosition(position) != null;
            }
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) throws Exception {
        // The view with id in that row must be a TextView.
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}
