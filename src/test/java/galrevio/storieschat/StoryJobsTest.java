/*
 * Drives the app's real screens under Robolectric against a live backend, with the Backend and Ui
 * helpers doing the setup. Each test builds the accounts, posts, comments, follows or blocks it
 * needs over HTTP, then signs in through the UI. It then checks three things: what the screens
 * show, what the server stored, and which socket events other users' apps receive. The private
 * helpers at the end wait for loads, bring rows on screen, play frames and touches, pick popup
 * menu items, answer photo choosers and permission prompts, and collect socket events. Most of
 * them need a signed-in HomeActivity, or a screen reached from one, to act on.
 */
package galrevio.storieschat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import galrevio.storieschat.Activities.AboutUsActivity;
import galrevio.storieschat.Activities.AddStoryActivity;
import galrevio.storieschat.Activities.BlockingListActivity;
import galrevio.storieschat.Activities.ContactUsActivity;
import galrevio.storieschat.Activities.EditStoryActivity;
import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.LoginActivity;
import galrevio.storieschat.Activities.MessagesActivity;
import galrevio.storieschat.Activities.NotificationsActivity;
import galrevio.storieschat.Activities.ReportActivity;
import galrevio.storieschat.Activities.SettingsActivity;
import galrevio.storieschat.Activities.SplashActivity;
import galrevio.storieschat.Activities.StoryDetailsActivity;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.Camera;
import galrevio.storieschat.Utilities.SocketApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The story jobs: the home feed with its drawer and bars, writing, reading, editing,
 * deleting and hiding a story. Users sign in through LoginActivity, started from SplashActivity
 * as the app starts; other users are played over HTTP (Backend) and their apps' sockets.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryJobsTest {

    /**
     * Twelve posts by another user are made oldest first, so the newest title ends in 12. With ten
     * rows on the first page, the feed first shows 12 down to 3. Scrolling adds 2 and 1, and a
     * refresh starts again from a fresh first page.
     */
    @Test
    public void homeFeedShowsNewestFirstPagesOnScrollRefreshesAndShowsCounts() throws Exception {
        JSONObject author = Backend.register(Backend.name("author"));
        String authorToken = author.getString("token");
        String name = Backend.name("viewer");
        JSONObject viewer = Backend.register(name);
        // The viewer's numeric id goes as text, because Backend.call takes every field as a
        // string.
        String viewerId = String.valueOf(viewer.getJSONObject("data").getInt("id"));
        String tag = Backend.name("p");
        // Posting in order 1 to 12 fixes the expected order: position p on the first page holds 12
        // - p, so position 9 shows 3.
        for (int i = 1; i <= 12; i++) {
            Backend.call("POST", "posts", authorToken, "title", tag + " " + i, "description", "story " + i, "lang", "en");
        }
        // One follow and two messages to the viewer give the counters checked later: 1
        // notification and 2 messages.
        Backend.call("POST", "follow", authorToken, "friend_id", viewerId);
        Backend.call("POST", "message", authorToken, "friend_id", viewerId, "reply", "hello");
        Backend.call("POST", "message", authorToken, "friend_id", viewerId, "reply", "are you there");

        HomeActivity home = Ui.signIn(name, "secret1").get();
        final RecyclerView feed = feed(home);
        assertEquals(10, feed.getAdapter().getItemCount());
        assertEquals(tag + " 12", text(feed, 0, R.id.post_title_text));
        assertEquals(tag + " 11", text(feed, 1, R.id.post_title_text));
        assertEquals(tag + " 3", text(feed, 9, R.id.post_title_text));

        // Scrolling far past the end makes the feed ask for its next page, and waitFor polls until
        // both extra rows are in.
        feed.scrollBy(0, 100000);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return feed.getAdapter().getItemCount() >= 12;
            }
        });
        // Positions 10 and 11 come from the second page: 12 - 10 = 2 and 12 - 11 = 1.
        assertEquals(tag + " 2", text(feed, 10, R.id.post_title_text));
        assertEquals(tag + " 1", text(feed, 11, R.id.post_title_text));

        // Post 13 is made after the feed has loaded, so only the refresh can bring it in.
        Backend.call("POST", "posts", authorToken, "title", tag + " 13", "description", "story 13", "lang", "en");
        // The feed goes back to the top first, because SwipeRefreshLayout only starts a pull when
        // its child cannot scroll further up.
        feed.scrollToPosition(0);
        pullToRefresh(home);
        // A count of exactly 10 after a refresh means the list was replaced by a new first page
        // (13 down to 4), not appended to.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return feed.getAdapter().getItemCount() == 10;
            }
        });
        assertEquals(tag + " 13", text(feed, 0, R.id.post_title_text));
        assertEquals(tag + " 12", text(feed, 1, R.id.post_title_text));

        assertEquals(1, LoginSession.getNotiCount(home));
        assertEquals(2, LoginSession.getMessagesCount(home));
        // The drawer slides open only as frames are drawn, so frames plays half a second before
        // isDrawerOpen is asked.
        home.findViewById(R.id.menu_image).performClick();
        frames(home, 500);
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals("1", ((TextView) home.findViewById(R.id.notifications_count_text)).getText().toString());
        // Drawer row 0 carries the message counter, and the notification counter sits in its own
        // view.
        assertEquals("2", text((RecyclerView) home.findViewById(R.id.slide_menu_recycler), 0, R.id.counter_messages));
    }

    /**
     * Each drawer row and each bar button must start its own screen.
     */
    @Test
    public void drawerRowsAndBarsOpenEveryScreen() throws Exception {
        String name = Backend.name("walker");
        Backend.register(name);
        HomeActivity home = Ui.signIn(name, "secret1").get();
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.slide_menu_recycler);
        // The array is indexed by drawer row. The about screen appears twice, and its two rows
        // differ only in the "key" extra.
        Class<?>[] screens = {MessagesActivity.class, SettingsActivity.class, BlockingListActivity.class,
                AboutUsActivity.class, AboutUsActivity.class, ContactUsActivity.class, ReportActivity.class};
        ShadowActivity shadow = Shadows.shadowOf(home);
        for (int row = 0; row < screens.length; row++) {
            row(drawer, row).performClick();
            // getNextStartedActivity takes the oldest intent not yet read, so each click is
            // checked against the intent it started.
            Intent started = shadow.getNextStartedActivity();
            assertEquals(screens[row].getName(), started.getComponent().getClassName());
            if (row == 3 || row == 4) {
                // Row 3 sends key 2 and row 4 sends key 1.
                assertEquals(row == 3 ? 2 : 1, started.getIntExtra("key", 0));
            }
        }
        home.findViewById(R.id.add_story_image).performClick();
        assertEquals(AddStoryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.notifications_layout).performClick();
        assertEquals(NotificationsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Posts made or deleted by other users reach the reader's open feed over the socket. A blocked
     * post is skipped, and an offline pull stops at once.
     */
    @Test
    public void postsMadeOrDeletedByOtherUsersComeAndGoInTheOpenFeedOverTheSocket() throws Exception {
        String name = Backend.name("reader");
        String readerId = String.valueOf(Backend.register(name).getJSONObject("data").getInt("id"));
        String authorToken = Backend.register(Backend.name("author")).getString("token");
        String blockerToken = Backend.register(Backend.name("blocker")).getString("token");
        // The blocker blocks the reader, so the blocker's later post must not be counted in the
        // reader's feed.
        Backend.call("POST", "block", blockerToken, "friend_id", readerId);
        Backend.call("POST", "posts", authorToken, "title", "Already here", "description", "old", "lang", "en");
        final HomeActivity home = Ui.signIn(name, "secret1").get();
        final RecyclerView feed = feed(home);
        // The row count before any socket traffic is the baseline for the additions and the
        // deletion below.
        final int shown = feed.getAdapter().getItemCount();
        // The test waits for the app's own socket to connect, since broadcasts sent before that
        // would never reach it.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((SocketApp) home.getApplication()).getSocket().connected();
            }
        });
        Socket authorApp = Backend.socket(authorToken);
        Socket blockerApp = Backend.socket(blockerToken);
        // The author's app also gets "post_received". Waiting for that relay shows the server has
        // passed on the blocker's post before the author posts.
        final List<JSONObject> relayed = listen(authorApp, "post_received");

        // the blocker's post carries the reader in blocks_ids and is left out
        blockerApp.emit("broadcast_post", Backend.call("POST", "posts", blockerToken, "title", "Not for you",
                "description", "hidden", "lang", "en").getJSONObject("data"));
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return relayed.size() == 1;
            }
        });
        // A unique title lets the assertions pick this post out from any others on the server.
        String title = Backend.name("Fresh news ");
        JSONObject made = Backend.call("POST", "posts", authorToken, "title", title, "description", "new", "lang", "en").getJSONObject("data");
        authorApp.emit("broadcast_post", made);
        final TextView banner = (TextView) home.findViewById(R.id.txt_new_post_count);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return banner.getVisibility() == View.VISIBLE;
            }
        });
        // The banner counts 1, so only the author's post was counted and the blocker's was left
        // out.
        assertEquals("1 " + home.getString(R.string.new_post), banner.getText().toString());
        // The new post is already the top row while the banner shows. Tapping the banner leaves
        // the feed one row longer than before.
        assertEquals(title, text(feed, 0, R.id.post_title_text));
        banner.performClick();
        assertEquals(shown + 1, feed.getAdapter().getItemCount());
        assertEquals(title, text(feed, 0, R.id.post_title_text));

        // The delete event takes the row away again, so the count falls back to the baseline and
        // the older post is on top.
        authorApp.emit("broadcast_post_delete", Backend.call("DELETE", "posts/" + made.getInt("id"), authorToken).getJSONObject("data"));
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return feed.getAdapter().getItemCount() == shown;
            }
        });
        assertEquals("Already here", text(feed, 0, R.id.post_title_text));

        // offline, a pull ends at once; a post that comes before the next page is tapped on
        Ui.offline(true);
        // With Ui.offline on, the pull ends with the network error toast and the spinner already
        // stopped.
        pullToRefresh(home);
        assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.swipeToRefresh)).isRefreshing());
        // This post is broadcast while offline. The test waits for its banner and taps it, then
        // turns the network back on.
        authorApp.emit("broadcast_post", Backend.call("POST", "posts", authorToken, "title", "Later", "description", "new", "lang", "en").getJSONObject("data"));
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return banner.getVisibility() == View.VISIBLE;
            }
        });
        banner.performClick();
        Ui.offline(false);
        // A finished refresh installs a new adapter object, so a change of adapter identity marks
        // that the reload is done.
        final RecyclerView.Adapter before = feed.getAdapter();
        pullToRefresh(home);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return feed.getAdapter() != before;
            }
        });
        assertEquals("Later", text(feed, 0, R.id.post_title_text));
        // Closing both sockets stops events from reaching this test's lists after it ends.
        authorApp.disconnect();
        blockerApp.disconnect();
    }

    /**
     * A new story's text, hashtags, audio and video links and four photos from all three picture
     * sources are stored, broadcast and shown in the feed.
     */
    @Test
    public void writingAStoryStoresTextLinksAndFourPhotosAndShowsItInTheFeed() throws Exception {
        String name = Backend.name("writer");
        Backend.register(name);
        // The follower's socket listens for "post_received" to show that the new story is
        // broadcast once it is stored.
        final Socket followerApp = Backend.socket(Backend.register(Backend.name("follower")).getString("token"));
        final List<JSONObject> relayed = listen(followerApp, "post_received");
        HomeActivity home = Ui.signIn(name, "secret1").get();
        home.findViewById(R.id.add_story_image).performClick();
        // Ui.start builds the screen the click asked for, from the intent HomeActivity started.
        final AddStoryActivity add = Ui.start(AddStoryActivity.class, Shadows.shadowOf(home).getNextStartedActivity());
        EditText subject = (EditText) add.findViewById(R.id.story_subject_edit_text);
        EditText description = (EditText) add.findViewById(R.id.story_description_edit_text);
        String title = Backend.name("Trip to #Petra ");
        subject.setText(title);
        description.setText("Walked the #Siq at dawn, then up to the #Monastery.");
        // tags lists the clickable spans in each field. The subject gets one and the description
        // gets two.
        assertEquals("[#Petra]", tags(subject));
        assertEquals("[#Siq, #Monastery]", tags(description));
        // Each link button is pressed before its field is filled in.
        add.findViewById(R.id.btnSoundcloud).performClick();
        ((EditText) add.findViewById(R.id.post_soundcloud_edit_text)).setText("https://soundcloud.com/example/desert-wind");
        add.findViewById(R.id.btnYoutubeLink).performClick();
        ((EditText) add.findViewById(R.id.post_youtube_edit_text)).setText("https://youtu.be/petraWalk6");

        // refuseStorage runs the refusal path first and then grants everything, so each camera
        // click below opens the picture chooser.
        refuseStorage(add);
        // Each photo gets its own colour, which also names its file in the cache directory, so the
        // pictures differ.
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < colours.length; i++) {
            add.findViewById(R.id.btnCamera).performClick();
            // i % 3 cycles the sources 0, 1, 2, 0: gallery, camera, file picker, then gallery
            // again, so each path adds a photo.
            addPhoto(add, i % 3, colours[i]);
        }
        RecyclerView photos = (RecyclerView) add.findViewById(R.id.post_gallery_recycler_view);
        assertEquals(4, photos.getAdapter().getItemCount());
        // The chooser is kept so the fifth click can be shown to open no new dialog.
        android.app.Dialog chooser = ShadowDialog.getLatestDialog();
        // At four photos the camera button only shows the max photos toast. The latest dialog
        // stays the same and the count stays 4.
        add.findViewById(R.id.btnCamera).performClick();
        assertEquals(add.getString(R.string.max_photos), ShadowToast.getTextOfLatestToast());
        assertSame(chooser, ShadowDialog.getLatestDialog());
        assertEquals(4, photos.getAdapter().getItemCount());

        // The screen finishes once the server has accepted the story.
        add.findViewById(R.id.post_story_button).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        // Page 1 lists the newest post first, so index 0 is the story just written.
        JSONObject stored = Backend.call("GET", "posts?page=1", ConfigurationFile.getToken(add)).getJSONArray("data").getJSONObject(0);
        assertEquals(title, stored.getString("title"));
        assertEquals("Walked the #Siq at dawn, then up to the #Monastery.", stored.getString("long_description"));
        assertEquals("https://soundcloud.com/example/desert-wind", stored.getString("soundcloud_url"));
        assertEquals("https://www.youtube.com/embed/petraWalk6", stored.getString("youtube_url"));
        assertEquals(4, stored.getJSONArray("gallery").length());
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return relayed.size() > 0;
            }
        });
        // The broadcast carries the stored post's id, so the app emitted it after the server
        // answered.
        assertEquals(stored.getInt("id"), relayed.get(0).getInt("id"));

        // After posting, the screen starts HomeActivity, and starting it from that intent shows
        // the new story at the top.
        RecyclerView feed = feed(Ui.start(HomeActivity.class, Shadows.shadowOf(add).getNextStartedActivity()));
        assertEquals(title, text(feed, 0, R.id.post_title_text));
        assertEquals("https://soundcloud.com/example/desert-wind", text(feed, 0, R.id.soundcloud_url_text));
        assertEquals(4, ((RecyclerView) row(feed, 0).findViewById(R.id.post_gallery_recycler_view)).getAdapter().getItemCount());
        followerApp.disconnect();
    }

    /**
     * A long story opens cut short, then whole after the continue label is tapped. Its gallery and
     * video open, its comments list oldest first, and a new comment is added both on screen and on
     * the server.
     */
    @Test
    public void readingAStoryShowsAllItsTextGalleryVideoAndCommentsAndTakesAComment() throws Exception {
        String authorToken = Backend.register(Backend.name("author")).getString("token");
        StringBuilder story = new StringBuilder("#Desert notes:");
        // Days are added until the text is over 200 characters, well past the 150-character cut
        // checked below.
        for (int day = 1; story.length() <= 200; day++) {
            story.append(" day ").append(day).append(" sand and sky.");
        }
        int id = Backend.call("POST", "posts", authorToken, "title", "Desert diary", "description", story.toString(),
                "youtube_url", "https://youtu.be/desert7Clip", "gallery", photos(2), "lang", "en").getJSONObject("data").getInt("id");
        // The author comments first and the fan second, which fixes rows 0 and 1 of the comment
        // list.
        Backend.call("POST", "comments", authorToken, "post_id", String.valueOf(id), "comment", "First light");
        Backend.call("POST", "comments", Backend.register(Backend.name("fan")).getString("token"), "post_id", String.valueOf(id), "comment", "Beautiful");
        String name = Backend.name("reader");
        Backend.register(name);
        HomeActivity home = Ui.signIn(name, "secret1").get();

        // The story is opened by its id, as screens that only know an id open it.
        final StoryDetailsActivity details = openStory(home, id);
        // The comment field is looked up inside the send button's parent bar.
        View sendBar = (View) details.findViewById(R.id.send_comment_button).getParent();
        TextView content = (TextView) details.findViewById(R.id.post_content_text);
        String label = details.getString(R.string.continue_reading);
        // The cut text is the first 150 characters, then "...", then the continue label.
        assertEquals(story.substring(0, 150) + "..." + label, content.getText().toString());
        // clickText taps the span that starts at the label, and after that the text shows the
        // whole story.
        clickText(content, label);
        assertEquals(story.toString(), content.getText().toString());
        assertEquals(2, ((RecyclerView) details.findViewById(R.id.post_gallery_recycler_view)).getAdapter().getItemCount());
        // settle lets posted work run, so the overlay on the video thumbnail has its final
        // visibility.
        settle();
        assertEquals(View.VISIBLE, details.findViewById(R.id.relativeLayout_over_youtube_thumbnail).getVisibility());
        details.findViewById(R.id.btnYoutube_player).performClick();
        // The player button starts an intent with the watch form of the link: youtu.be/desert7Clip
        // becomes youtube.com/watch?v=desert7Clip.
        assertEquals("https://www.youtube.com/watch?v=desert7Clip", Shadows.shadowOf(details).getNextStartedActivity().getDataString());

        final RecyclerView comments = (RecyclerView) details.findViewById(R.id.comments_recycler_view);
        assertEquals(2, comments.getAdapter().getItemCount());
        assertEquals("First light", text(comments, 0, R.id.comment_text_view));
        assertEquals("Beautiful", text(comments, 1, R.id.comment_text_view));
        ((EditText) sendBar.findViewById(R.id.comment_edit_text)).setText("Worth the trip");
        details.findViewById(R.id.send_comment_button).performClick();
        // The new comment goes to the end of the list, position 2, after the two older ones.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter().getItemCount() == 3;
            }
        });
        assertEquals("Worth the trip", text(comments, 2, R.id.comment_text_view));
        JSONArray kept = Backend.call("GET", "comments?post_id=" + id, authorToken).getJSONArray("data");
        assertEquals(3, kept.length());
        // The server lists comments newest first, so its index 0 is the comment just sent, unlike
        // the app's order.
        assertEquals("Worth the trip", kept.getJSONObject(0).getString("comment"));
    }

    /**
     * Edit is chosen from a story's menu, and one photo is added to the two the story already has.
     * Saving stores the new title and text with all three photos and shows them in the feed.
     */
    @Test
    public void editingAStoryFromItsMenuStoresTheChangesAndKeepsItsPhotos() throws Exception {
        String name = Backend.name("editor");
        String token = Backend.register(name).getString("token");
        int id = Backend.call("POST", "posts", token, "title", "Market day", "description", "Fruit and bread",
                "gallery", photos(2), "lang", "en").getJSONObject("data").getInt("id");
        HomeActivity home = Ui.signIn(name, "secret1").get();
        StoryDetailsActivity details = openStory(home, id);
        // The options image opens a popup menu, and chooseMenuItem taps the entry titled
        // edit_story.
        details.findViewById(R.id.post_options_image).performClick();
        chooseMenuItem(details.getString(R.string.edit_story));

        final EditStoryActivity edit = Ui.start(EditStoryActivity.class, Shadows.shadowOf(details).getNextStartedActivity());
        final RecyclerView photos = (RecyclerView) edit.findViewById(R.id.post_gallery_recycler_view);
        // The edit screen loads the story's two photos before another is added, so the count below
        // can reach 3.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return photos.getAdapter() != null && photos.getAdapter().getItemCount() == 2;
            }
        });
        refuseStorage(edit);
        edit.findViewById(R.id.btnCamera).performClick();
        // Source 2 is the file picker, so the added photo arrives as a file Uri.
        addPhoto(edit, 2, Color.BLUE);
        assertEquals(3, photos.getAdapter().getItemCount());
        ((EditText) edit.findViewById(R.id.story_subject_edit_text)).setText("Market day #Saturday");
        ((EditText) edit.findViewById(R.id.story_description_edit_text)).setText("Fruit, bread and cheese");
        edit.findViewById(R.id.save_story).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        JSONObject stored = Backend.call("GET", "posts/" + id, token).getJSONObject("data");
        assertEquals("Market day #Saturday", stored.getString("title"));
        assertEquals("Fruit, bread and cheese", stored.getString("long_description"));
        // The stored gallery has 2 kept photos plus 1 new one, so 3.
        assertEquals(3, stored.getJSONArray("gallery").length());
        // Saving starts HomeActivity, where the feed row shows the edited title and text.
        RecyclerView feed = feed(Ui.start(HomeActivity.class, Shadows.shadowOf(edit).getNextStartedActivity()));
        assertEquals("Market day #Saturday", text(feed, 0, R.id.post_title_text));
        assertEquals("Fruit, bread and cheese", text(feed, 0, R.id.post_content_text));
    }

    /**
     * Deleting from the feed menu removes the row, removes the post from the server and broadcasts
     * "post_deleted". The options image stays only on the user's own rows.
     */
    @Test
    public void deletingAStoryFromTheFeedRemovesItThereOnTheServerAndInOtherOpenFeeds() throws Exception {
        String name = Backend.name("deleter");
        String token = Backend.register(name).getString("token");
        String neighbour = Backend.register(Backend.name("neighbour")).getString("token");
        // Even i posts as the neighbour and odd i as the deleter, so the feed mixes rows that show
        // options and rows that do not.
        for (int i = 0; i < 8; i++) {
            Backend.call("POST", "posts", i % 2 == 0 ? neighbour : token, "title", "Road " + i, "description", "on the way", "lang", "en");
        }
        // "Old road" is made just before "New road", so it becomes the top row once "New road" is
        // deleted.
        Backend.call("POST", "posts", token, "title", "Old road", "description", "kept", "lang", "en");
        int id = Backend.call("POST", "posts", token, "title", "New road", "description", "dropped", "lang", "en").getJSONObject("data").getInt("id");
        Socket otherFeed = Backend.socket(Backend.register(Backend.name("watcher")).getString("token"));
        final List<JSONObject> deleted = listen(otherFeed, "post_deleted");
        HomeActivity home = Ui.signIn(name, "secret1").get();
        final RecyclerView feed = feed(home);
        final int shown = feed.getAdapter().getItemCount();
        assertEquals("New road", text(feed, 0, R.id.post_title_text));

        row(feed, 0).findViewById(R.id.post_options_image).performClick();
        // The delete entry asks for confirmation, and its positive button is pressed next.
        chooseMenuItem(home.getString(R.string.delete_story));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends only when the row is gone and the watcher has also received the delete
        // event.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return feed.getAdapter().getItemCount() == shown - 1 && deleted.size() > 0;
            }
        });
        assertEquals("Old road", text(feed, 0, R.id.post_title_text));
        assertFalse(Backend.call("GET", "posts/" + id, token).getBoolean("success"));
        // Both sides are compared as text, and JSONObject.getString also turns a number id into
        // text.
        assertEquals(String.valueOf(id), deleted.get(0).getString("id"));
        otherFeed.disconnect();
        // There are 9 rows (4 neighbour, 5 own) and k runs 0 to 17. It visits positions 8 down to
        // 0, then 0 up to 8, so each row is checked both scrolling up and scrolling down.
        for (int k = 0; k < 18; k++) {
            View row = row(feed, k < 9 ? 8 - k : k - 9);
            // A row is the user's own when the username shown equals the name signed in.
            boolean own = name.equals(((TextView) row.findViewById(R.id.username_text)).getText().toString());
            assertEquals(own ? View.VISIBLE : View.GONE, row.findViewById(R.id.post_options_image).getVisibility());
        }
    }

    /**
     * Tapping options on another user's story closes the screen with no menu. The story is then
     * gone for this reader but still there for its author.
     */
    @Test
    public void hidingAnotherUsersStoryRemovesItForThisUserOnly() throws Exception {
        String authorToken = Backend.register(Backend.name("author")).getString("token");
        int id = Backend.call("POST", "posts", authorToken, "title", "Loud opinions", "description", "on everything", "lang", "en")
                .getJSONObject("data").getInt("id");
        String name = Backend.name("quiet");
        Backend.register(name);
        HomeActivity home = Ui.signIn(name, "secret1").get();
        final StoryDetailsActivity details = openStory(home, id);
        details.findViewById(R.id.post_options_image).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return details.isFinishing();
            }
        });
        // The reader's token can no longer fetch the story, while the author's token still can.
        assertFalse(Backend.call("GET", "posts/" + id, ConfigurationFile.getToken(home)).getBoolean("success"));
        assertTrue(Backend.call("GET", "posts/" + id, authorToken).getBoolean("success"));
    }

    /**
     * Posting without a subject shows the server's own refusal text, keeps the screen open and
     * stores nothing.
     */
    @Test
    public void aStoryWithoutSubjectGetsTheServersMessageAndIsNotStored() throws Exception {
        String name = Backend.name("hasty");
        JSONObject account = Backend.register(name);
        String token = account.getString("token");
        HomeActivity home = Ui.signIn(name, "secret1").get();
        home.findViewById(R.id.add_story_image).performClick();
        final AddStoryActivity add = Ui.start(AddStoryActivity.class, Shadows.shadowOf(home).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.story_description_edit_text)).setText("Forgot the subject");
        add.findViewById(R.id.post_story_button).performClick();
        // The same request without a title is sent directly to learn the server's message. The
        // toast must match it exactly.
        final String message = Backend.call("POST", "posts", token, "description", "Forgot the subject", "lang", "en").getString("message");
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return message.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(add.isFinishing());
        // The author's profile still lists no posts, so neither the screen's request nor the
        // direct one was stored.
        assertEquals(0, Backend.call("GET", "profile/" + account.getJSONObject("data").getInt("id") + "/posts", token)
                .getJSONArray("list").length());
    }

    /**
     * A short story shows whole with no continue label. Its open screen ignores a comment and a
     * deletion on another story, and closes when its own story is deleted.
     */
    @Test
    public void anOpenStoryShowsShortTextWholeAndClosesOnlyWhenItIsDeletedElsewhere() throws Exception {
        String authorToken = Backend.register(Backend.name("author")).getString("token");
        int id = Backend.call("POST", "posts", authorToken, "title", "Short one", "description", "Just a line #brief", "lang", "en")
                .getJSONObject("data").getInt("id");
        int otherId = Backend.call("POST", "posts", authorToken, "title", "Another", "description", "elsewhere", "lang", "en")
                .getJSONObject("data").getInt("id");
        // Twelve comments are added oldest first, so "note 1" should be the top row.
        for (int i = 1; i <= 12; i++) {
            Backend.call("POST", "comments", authorToken, "post_id", String.valueOf(id), "comment", "note " + i);
        }
        String name = Backend.name("reader");
        Backend.register(name);
        HomeActivity home = Ui.signIn(name, "secret1").get();
        final StoryDetailsActivity details = openStory(home, id);
        assertEquals("Just a line #brief", ((TextView) details.findViewById(R.id.post_content_text)).getText().toString());
        final RecyclerView comments = (RecyclerView) details.findViewById(R.id.comments_recycler_view);
        // Scrolling to the end loads the comments not on the first page, until all 12 are shown.
        comments.scrollBy(0, 100000);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter().getItemCount() == 12;
            }
        });
        assertEquals("note 1", text(comments, 0, R.id.comment_text_view));
        Socket authorApp = Backend.socket(authorToken);
        Socket watcherApp = Backend.socket(Backend.register(Backend.name("watcher")).getString("token"));
        final List<JSONObject> relayed = listen(watcherApp, "post_deleted");

        // A comment and a deletion on the other story must change nothing on this open screen.
        authorApp.emit("broadcast_comment", Backend.call("POST", "comments", authorToken, "post_id", String.valueOf(otherId), "comment", "not here").getJSONObject("data"));
        authorApp.emit("broadcast_post_delete", Backend.call("DELETE", "posts/" + otherId, authorToken).getJSONObject("data"));
        // The watcher's relay shows the server has broadcast the delete, and settle then lets the
        // app handle any event it got.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return relayed.size() == 1;
            }
        });
        settle();
        // The screen stays open and still shows 12 comments, so the other story's comment was not
        // added.
        assertFalse(details.isFinishing());
        assertEquals(12, comments.getAdapter().getItemCount());
        authorApp.emit("broadcast_post_delete", Backend.call("DELETE", "posts/" + id, authorToken).getJSONObject("data"));
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return details.isFinishing();
            }
        });
        authorApp.disconnect();
        watcherApp.disconnect();
    }

    // ------------------------------------------------------------------ helpers

    /** The home feed once its first page is shown. */
    private static RecyclerView feed(Activity home) throws Exception {
        // Callers get the feed only after its first page is in. The view is returned, not its
        // adapter, so a later refresh that swaps adapters is still seen.
        final RecyclerView feed = (RecyclerView) home.findViewById(R.id.stories_recycler_view);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0;
            }
        });
        return feed;
    }

    /** Lets the main looper run what is due within a moment (layout, posted results). */
    private static void settle() {
        // idleFor moves the main looper's clock 500 ms ahead and runs every task that falls due in
        // that time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
    }

    /** The row at position, brought on screen. */
    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position not laid out, so the scroll
        // has to be laid out by settle before the holder is read.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text a row at position shows in the view with id. */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * Plays the display's frames for ms. Robolectric draws nothing itself, and animations and
     * settling views advance only as they are drawn, at the frame's drawing time.
     */
    private static void frames(Activity activity, int ms) throws Exception {
        // The window's internal drawing time is set by reflection before each draw. For 500 ms the
        // loop draws 32 frames, at t = 0, 16, ..., 496.
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's size, so the window must already have been laid out to a
        // non-zero width and height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object frame = attachInfo.get(decor);
        Field drawingTime = frame.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        for (int t = 0; t < ms; t += 16) {
            // Each frame is stamped with the current uptime, so animations compute their progress
            // at that moment.
            drawingTime.setLong(frame, SystemClock.uptimeMillis());
            decor.draw(canvas);
            // After each draw the clock moves on 16 ms, about one display frame, and due tasks
            // run.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
        }
    }

    /** Pulls the feed down as a finger does, far enough to refresh. */
    private static void pullToRefresh(Activity home) throws Exception {
        // settle runs first so the layout has its width before the touch x is taken from it.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.swipeToRefresh);
        settle();
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // The finger goes down at y 10 and moves in 50-pixel steps to y 500, a 490-pixel drag.
        // Each event is timed y ms after the down.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 50; y <= 500; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_UP, x, 500, 0));
        // The frames let the layout's release animation and the spinner advance after the finger
        // lifts.
        frames(home, 500);
    }

    /** Opens a story as the screens that list stories do (search results, notifications): by its id. */
    private static StoryDetailsActivity openStory(Activity from, int id) throws Exception {
        // The id goes as a string extra under "id".
        final StoryDetailsActivity details = Ui.start(StoryDetailsActivity.class,
                new Intent(from, StoryDetailsActivity.class).putExtra("id", String.valueOf(id)));
        final RecyclerView comments = (RecyclerView) details.findViewById(R.id.comments_recycler_view);
        // The comment list getting an adapter marks the story as loaded.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter() != null;
            }
        });
        return details;
    }

    /** Clicks the clickable span that starts the first occurrence of part in view's text. */
    private static void clickText(TextView view, String part) {
        // The text must be a Spanned. Only a span that starts exactly at the part is clicked, so a
        // span that merely covers it is skipped.
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(part);
        for (ClickableSpan span : text.getSpans(at, at + part.length(), ClickableSpan.class)) {
            if (text.getSpanStart(span) == at) {
                span.onClick(view);
                return;
            }
        }
        throw new AssertionError("nothing to click at " + part);
    }

    /** The pieces of view's text that are clickable, as the hashtag helper marks them. */
    private static String tags(TextView view) {
        // Each span's covered text is collected, and List.toString gives the "[#Siq, #Monastery]"
        // form the assertions compare.
        Spanned text = (Spanned) view.getText();
        List<String> tags = new java.util.ArrayList<String>();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            tags.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        return tags.toString();
    }

    /** Clicks the item that reads title in the popup menu just shown. */
    private static void chooseMenuItem(String title) {
        // settle first lets the popup's window appear.
        settle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The windows are searched from the last one back, so the popup just shown is searched
        // before older windows.
        for (int w = windows.size() - 1; w >= 0; w--) {
            ListView list = find(windows.get(w), ListView.class);
            // The list != null test in the loop condition skips windows that hold no ListView.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof MenuItem && title.equals(String.valueOf(((MenuItem) item).getTitle()))) {
                    // The item is clicked with its adapter position and id but no row view, and
                    // settle lets the menu's action run.
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu item shown");
    }

    /**
     * A depth-first search that returns the view itself if it matches, otherwise the first match
     * in child order, or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Answers the chooser Camera.showGallery opens as the app picked from source would: the gallery
     * (0) hands back a content Uri of a picture, the camera (1) writes one to Camera.fileUri, a file
     * picker (2) hands back the picture's file Uri, which no media store row describes.
     */
    private static void addPhoto(Activity activity, int source, int colour) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source == 1 ? 1 : 0, 0);
        // Choosing a chooser item starts an activity for a result. Gallery and file picker both
        // use item 0 and ACTION_PICK, and differ only in the Uri handed back.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        if (source != 1) {
            assertEquals(Intent.ACTION_PICK, request.intent.getAction());
            // The file is named by colour, so photos of different colours never overwrite one
            // another.
            File picture = new File(activity.getCacheDir(), "gallery" + colour + ".jpg");
            write(picture, colour);
            Shadows.shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                    new Intent().setData(source == 0 ? Gallery.pick(picture) : Uri.fromFile(picture)));
        } else {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
            // The picture is written to the path in Camera.fileUri, and the result carries no
            // data, so the screen must read the picture from that path.
            write(new File(Camera.fileUri.getPath()), colour);
            Shadows.shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        }
    }

    /**
     * Asks for a photo as a user who allows the camera but refuses storage for good: the screen
     * asks once and no more. Then every permission is granted, as after a change in the settings.
     */
    private static void refuseStorage(Activity activity) {
        // Only the camera is granted at first, so the click leads the screen to ask for
        // permissions.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        activity.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        // The answer grants the first permission asked and denies the next two, so the request
        // must list exactly three.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The last request is still the same object, so the screen asked nothing more after the
        // refusal.
        assertSame(asked, Shadows.shadowOf(activity).getLastRequestedPermission());
        // Now every permission is granted, so later camera clicks go straight to the chooser.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A JPEG picture in one colour. */
    private static byte[] jpeg(int colour) throws Exception {
        // Every pixel gets the colour. TYPE_INT_RGB keeps only the red, green and blue of the ARGB
        // value.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 640; x++) {
            for (int y = 0; y < 480; y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ImageIO's "jpg" writer encodes the picture into the byte stream.
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    private static void write(File file, int colour) throws Exception {
        // The parent directories are made first so the stream can open the file.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg(colour));
        out.close();
    }

    /** n pictures as the app sends a gallery: a JSON array of base64 JPEGs. */
    private static String photos(int n) throws Exception {
        JSONArray gallery = new JSONArray();
        for (int i = 0; i < n; i++) {
            // The first picture is cyan and the rest magenta, each encoded with java.util.Base64's
            // standard encoder.
            gallery.put(java.util.Base64.getEncoder().encodeToString(jpeg(i == 0 ? Color.CYAN : Color.MAGENTA)));
        }
        return gallery.toString();
    }

    /** What arrives on socket under event, in order. */
    private static List<JSONObject> listen(Socket socket, String event) {
        // The socket's listener thread adds while the test thread reads, so a CopyOnWriteArrayList
        // is used.
        final List<JSONObject> got = new CopyOnWriteArrayList<JSONObject>();
        socket.on(event, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Each event's first argument is kept as a JSONObject. Callers register before
                // they emit, so no event is missed.
                got.add((JSONObject) args[0]);
            }
        });
        return got;
    }
}
