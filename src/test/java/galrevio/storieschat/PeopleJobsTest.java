/*
 * Robolectric tests that drive the app's profile, friends, notifications, block list and session
 * screens against a live server. Each test first sets up server state through Backend calls:
 * accounts, posts, follows, blocks and privacy flags. It then signs in with Ui.signIn and taps
 * real views. It waits on polled conditions with Ui.waitFor and checks both what the screen shows
 * and what the server now reports. The private helpers at the end open profile cards, page through
 * friend lists, write JPEG files, tap dialog rows and tabs, and read RecyclerView rows. Several of
 * them idle the main looper so that pending UI work has run before views are read.
 */
package galrevio.storieschat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.Socket;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import galrevio.storieschat.Activities.DetailsmessageActivity;
import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.LoginActivity;
import galrevio.storieschat.Activities.NotificationsActivity;
import galrevio.storieschat.Activities.StoryDetailsActivity;
import galrevio.storieschat.Activities.ViewProfileActivity;
import galrevio.storieschat.Fragments.HomePostsFragment;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.SocketApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

    /**
     * Camera and both storage permissions. The photo tests grant these on the shadow application,
     * and the first test also passes them back to onRequestPermissionsResult with every result
     * granted.
     */
    private static final String[] PHOTO_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Seeds an account with a website, bio, about text, two posts and two followers. It then
     * checks each profile tab in turn and a gallery photo upload from end to end.
     */
    @Test
    public void ownProfileShowsPostsFriendsAboutAndTakesANewPhotoFromTheGallery() throws Exception {
        String name = Backend.name("owner");
        JSONObject account = Backend.register(name);
        String token = account.getString("token");
        int me = account.getJSONObject("data").getInt("id");
        // Backend.call takes the HTTP method, the path and the token, then alternating key and
        // value strings; here the pairs are lang, site_url, bio and about.
        Backend.call("POST", "user/update", token, "lang", "en", "site_url", "www.owner.com.eg", "bio", "reads at night", "about", "writes short stories");
        // The posts are created in this order, so the newer "second tale" is the one expected at
        // row 0 below.
        Backend.call("POST", "posts", token, "lang", "en", "title", "first tale", "description", "once");
        Backend.call("POST", "posts", token, "lang", "en", "title", "second tale", "description", "twice");
        String[] friends = {Backend.name("ally"), Backend.name("buddy")};
        // Each friend registers an account and follows me with its own token, which is what should
        // make the profile's friend count read "2".
        for (String friend : friends)
            Backend.call("POST", "follow", Backend.register(friend).getString("token"), "lang", "en", "friend_id", String.valueOf(me));

        // The activity is final because the anonymous callables below read it.
        final HomeActivity home = Ui.signIn(name, "secret1").get();
        home.findViewById(R.id.profile_image).performClick();
        // The condition needs both the "2 <friends>" label and two post rows, so the assertions
        // that follow don't run before either part has loaded.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return home.profileFriendsCountText.getText().toString().equals("2 " + home.getString(R.string.friends))
                        && count(home, R.id.my_posts_recycler_view) == 2;
            }
        });
        assertEquals(name, home.toolbarTitleText.getText().toString());
        // Row 0 holds the newest post.
        assertEquals("second tale", text(row(home, R.id.my_posts_recycler_view, 0), R.id.post_title_text));

        // Tab 1 is the friends list, as the wait on friends_recycler_view shows.
        tab(home, R.id.profile_tabs, 1);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(home, R.id.friends_recycler_view) == 2;
            }
        });
        // Friends are expected in the order they followed: ally, then buddy.
        assertEquals(friends[0], text(row(home, R.id.friends_recycler_view, 0), R.id.friend_name_text));
        assertEquals(friends[1], text(row(home, R.id.friends_recycler_view, 1), R.id.friend_name_text));

        // Tab 2 shows the about fields, each one a translated label joined to its value by " : ".
        tab(home, R.id.profile_tabs, 2);
        assertEquals(home.getString(R.string.website) + " : www.owner.com.eg", text(home, R.id.website_text));
        assertEquals(home.getString(R.string.bio) + " : reads at night", text(home, R.id.bio_text));
        assertEquals(home.getString(R.string.description) + " : writes short stories", text(home, R.id.description_text));

        // the photo: the system asks for the permissions, then the gallery app hands back a picture
        home.profilePhoto.performClick();
        // Robolectric shows no system permission dialog, so the grant is set on the shadow
        // application and the result is delivered by hand, with request code 8210 and three
        // granted results.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHOTO_PERMISSIONS);
        home.onRequestPermissionsResult(8210, PHOTO_PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Row 0 of the chooser dialog must lead to an ACTION_PICK intent; in the cover test, row 1
        // leads to camera capture.
        choose(0);
        Intent pick = Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery answer is RESULT_OK with a data Uri from Gallery.pick for a 300x200 JPEG
        // written to a temp file.
        Shadows.shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.pick(picture(File.createTempFile("picture", ".jpg"), 300, 200))));
        // The upload counts as done once LoginSession holds a non-empty image URL.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LoginSession.getUserImage(home).length() > 0;
            }
        });
        // The locally stored URL must equal the user_image the server reports.
        String image = profile(token, me).getJSONObject("user").getString("user_image");
        assertEquals(image, LoginSession.getUserImage(home));
        // The uploaded image is read back over the network. Although the source was 300x200, the
        // test expects 400 as the server width and 400 as the height of the displayed bitmap.
        BufferedImage uploaded = ImageIO.read(new URL(image));
        assertEquals(400, uploaded.getWidth());
        assertEquals(400, ((BitmapDrawable) home.profilePhoto.getDrawable()).getBitmap().getHeight());
    }

    /**
     * Uploads a cover from the camera and checks it on the server, in the session and on screen. A
     * second cover is then uploaded whose answer arrives after the user has left the profile.
     */
    @Test
    public void coverTakenWithTheCameraIsUploadedStoredAndShown() throws Exception {
        String name = Backend.name("painter");
        JSONObject account = Backend.register(name);
        // The permissions are granted before the tap, so the tap reaches the chooser without a
        // permission callback.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHOTO_PERMISSIONS);
        final HomeActivity home = Ui.signIn(name, "secret1").get();
        home.findViewById(R.id.profile_image).performClick();
        // Lets work posted to the main looper by opening the profile run before cameraImage is
        // tapped.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        home.cameraImage.performClick();
        choose(1);
        Intent capture = Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent names its output file in EXTRA_OUTPUT. The test writes a 500x300 JPEG
        // to that path, as a camera app would, before reporting the result.
        picture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 500, 300);
        // The data intent is null because the picture is already at the EXTRA_OUTPUT path.
        Shadows.shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LoginSession.getUserCover(home).length() > 0;
            }
        });
        JSONObject user = profile(account.getString("token"), account.getJSONObject("data").getInt("id")).getJSONObject("user");
        assertEquals(user.getString("user_cover"), LoginSession.getUserCover(home));
        // Only the cover changed, so user_image is still empty on the server.
        assertEquals("", user.getString("user_image"));
        // The server copy is expected to be 400 high from a 300-high source, while the on-screen
        // background keeps the source width of 500.
        assertEquals(400, ImageIO.read(new URL(user.getString("user_cover"))).getHeight());
        assertEquals(500, ((BitmapDrawable) home.fragmentUpperProfile.getBackground()).getBitmap().getWidth());

        // another cover, whose answer comes after the user has gone home
        home.cameraImage.performClick();
        choose(1);
        capture = Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        // The second picture is 600x300, so it differs from the first upload.
        picture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 600, 300);
        Shadows.shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        // Tapping home_image leaves the profile before the upload answers; the wait below checks
        // that the answer is still stored.
        home.findViewById(R.id.home_image).performClick();
        // The first cover URL is kept so the wait can detect the session value changing away from
        // it.
        final String first = user.getString("user_cover");
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !LoginSession.getUserCover(home).equals(first);
            }
        });
        // The late answer must have stored exactly the cover the server now reports.
        assertEquals(profile(account.getString("token"), account.getJSONObject("data").getInt("id")).getJSONObject("user").getString("user_cover"), LoginSession.getUserCover(home));
    }

    /**
     * Edits the about-me and description screens. An invalid website is refused with a field
     * error, then a valid one is saved, and the new values are checked on the server, in the
     * session and in the about tab.
     */
    @Test
    public void aboutMeAndDescriptionAreEditedStoredAndShownButAnInvalidWebsiteIsRefused() throws Exception {
        String name = Backend.name("editor");
        JSONObject account = Backend.register(name);
        ActivityController<HomeActivity> controller = Ui.signIn(name, "secret1");
        HomeActivity home = controller.get();
        home.findViewById(R.id.profile_image).performClick();
        tab(home, R.id.profile_tabs, 2);
        // With no site_url set, the website line is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.website_text).getVisibility());
        home.findViewById(R.id.edit_about_me_button).performClick();
        // Ui.next(home, 0) returns the activity that home started, here the about-me editor.
        final Activity about = Ui.next(home, 0);
        EditText website = (EditText) about.findViewById(R.id.website_edit_text);
        website.setText("not a site");
        ((EditText) about.findViewById(R.id.bio_edit_text)).setText("likes tea");
        about.findViewById(R.id.save_button).performClick();
        // "not a site" must leave the invalid_website error on the field and keep the editor open.
        assertEquals(about.getString(R.string.invalid_website), website.getError().toString());
        // A value with a path and a trailing slash is accepted and stored exactly as typed, as the
        // assertions below check.
        website.setText("www.tales.io/sea/");
        about.findViewById(R.id.save_button).performClick();
        // A successful save is detected by the editor finishing.
        waitFinishing(about);

        home.findViewById(R.id.edit_description_button).performClick();
        final Activity description = Ui.next(home, 0);
        ((EditText) description.findViewById(R.id.description_edit_text)).setText("stories from the sea");
        description.findViewById(R.id.save_button).performClick();
        waitFinishing(description);
        // Home goes through pause and resume, as when the user comes back from the editors, before
        // the about tab text is compared.
        controller.pause().resume();

        // All three fields must have reached the server.
        JSONObject user = profile(account.getString("token"), account.getJSONObject("data").getInt("id")).getJSONObject("user");
        assertEquals("www.tales.io/sea/", user.getString("site_url"));
        assertEquals("likes tea", user.getString("bio"));
        assertEquals("stories from the sea", user.getString("about"));
        assertEquals("www.tales.io/sea/", LoginSession.getSiteUrl(home));
        assertEquals(home.getString(R.string.website) + " : www.tales.io/sea/", text(home, R.id.website_text));
        assertEquals(home.getString(R.string.bio) + " : likes tea", text(home, R.id.bio_text));
        assertEquals(home.getString(R.string.description) + " : stories from the sea", text(home, R.id.description_text));
    }

    /**
     * A visitor opens another user's card and then the full profile, and sees posts, friends and
     * about. The visitor follows, opens a chat and unfollows. A post broadcast live over the
     * socket must appear at the top of the open profile.
     */
    @Test
    public void anotherUsersProfileShowsTheirPostsFriendsAndAboutIsFollowedOpensAChatAndIsUnfollowed() throws Exception {
        String name = Backend.name("visitor");
        final JSONObject account = Backend.register(name);
        final String other = Backend.name("sailor");
        JSONObject sailor = Backend.register(other);
        String token = sailor.getString("token");
        final int id = sailor.getJSONObject("data").getInt("id");
        // The cover is sent as the Base64 text of a 300x100 JPEG in the user_cover field.
        Backend.call("POST", "user/update", token, "lang", "en", "about", "sails old boats",
                "user_cover", Base64.getEncoder().encodeToString(Files.readAllBytes(picture(File.createTempFile("cover", ".jpg"), 300, 100).toPath())));
        Backend.call("POST", "posts", token, "lang", "en", "title", "storm", "description", "wet");
        Backend.call("POST", "posts", token, "lang", "en", "title", "calm", "description", "dry");
        // Two crew accounts follow the sailor, so "2 <friends>" is expected later.
        for (int i = 0; i < 2; i++)
            Backend.call("POST", "follow", Backend.register(Backend.name("crew")).getString("token"), "lang", "en", "friend_id", String.valueOf(id));
        // The signed-in activity isn't kept; the screens under test are opened directly.
        Ui.signIn(name, "secret1");

        final ActivityController<ViewProfileActivity> card = profileCard(id);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The card has loaded once the name matches and the button offers follow, since
                // the visitor doesn't follow yet.
                return text(card.get(), R.id.account_name_text_view).equals(other) && text(card.get(), R.id.follow_button).equals(card.get().getString(R.string.follow));
            }
        });
        assertEquals("sails old boats", text(card.get(), R.id.account_about_text_view));
        // the first time the user goes back before the cover, no longer in memory, has loaded
        String cover = profile(token, id).getJSONObject("user").getString("user_cover");
        // Picasso's invalidate drops the cached copy for that URL, so the cover must load again.
        Picasso.with(card.get()).invalidate(cover);
        card.get().findViewById(R.id.view_profile_button).performClick();
        // The profile started from the card; its current fragment is kept so the test can check it
        // is detached after back.
        HomeActivity left = (HomeActivity) Ui.next(card.get(), 0);
        Fragment shown = left.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        left.onBackPressed();
        // A fixed two-second wait: the condition only becomes true once the clock passes end,
        // leaving time for a late cover load to arrive after back was pressed.
        final long end = System.currentTimeMillis() + 2000;
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        // A cover answer arriving after back must not leave the profile fragment added.
        assertFalse(shown.isAdded());
        card.get().findViewById(R.id.view_profile_button).performClick();
        // The second visit, which the rest of the test uses.
        final HomeActivity home = (HomeActivity) Ui.next(card.get(), 0);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(home, R.id.my_posts_recycler_view) == 2;
            }
        });
        assertEquals(other, home.toolbarTitleText.getText().toString());
        // Another user's count is read from accountFriendsCountText, not from
        // profileFriendsCountText as on the own profile.
        assertEquals("2 " + home.getString(R.string.friends), home.accountFriendsCountText.getText().toString());
        // "calm" was posted last, so it is at row 0.
        assertEquals("calm", text(row(home, R.id.my_posts_recycler_view, 0), R.id.post_title_text));
        // a story the sailor posts now shows at the top of the open profile
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The app's socket must be connected before the sailor emits, so the broadcast can
                // reach the open profile.
                return ((SocketApp) home.getApplication()).getSocket().connected();
            }
        });
        Socket sailorApp = Backend.socket(token);
        // The post is created over HTTP, and its data object is emitted as broadcast_post from the
        // sailor's own socket.
        sailorApp.emit("broadcast_post", Backend.call("POST", "posts", token, "lang", "en", "title", "gale", "description", "loud").getJSONObject("data"));
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The new-post counter becoming visible shows that the broadcast arrived; "gale"
                // is then expected at row 0.
                return home.findViewById(R.id.txt_new_post_count).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("gale", text(row(home, R.id.my_posts_recycler_view, 0), R.id.post_title_text));
        sailorApp.disconnect();
        tab(home, R.id.profile_tabs, 1);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(home, R.id.friends_recycler_view) == 2;
            }
        });
        tab(home, R.id.profile_tabs, 2);
        assertEquals(home.getString(R.string.description) + " : sails old boats", text(home, R.id.description_text));
        // Someone else's description can't be edited, so its edit button is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.edit_description_button).getVisibility());

        // The message button stays hidden until the visitor follows.
        assertEquals(View.GONE, home.findViewById(R.id.message_fab).getVisibility());
        home.followButton.performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return home.followButton.getText().toString().equals(home.getString(R.string.unfollow));
            }
        });
        // The visitor's profile, read with the sailor's token, must report follow as true.
        assertTrue(profile(token, account.getJSONObject("data").getInt("id")).getBoolean("follow"));
        home.findViewById(R.id.message_fab).performClick();
        // The chat intent carries the sailor's id as a string and the sailor's name.
        Intent chat = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsmessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(id), chat.getStringExtra("id"));
        assertEquals(other, chat.getStringExtra("name"));

        // The second tap unfollows, and the app is expected to return to HomePostsFragment.
        home.followButton.performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomePostsFragment;
            }
        });
        assertFalse(profile(token, account.getJSONObject("data").getInt("id")).getBoolean("follow"));
        // Unfollowing leaves the sailor's two crew followers as the only friends.
        assertEquals(2, Backend.call("GET", "profile/" + id + "/friends?page=1&lang=en", token).getJSONArray("list").length());
    }

    /**
     * A private account shows only its card. Following it creates a pending request on the server
     * rather than a follow.
     */
    @Test
    public void aPrivateProfileShowsOnlyItsCardAndFollowingSendsAFriendRequest() throws Exception {
        String name = Backend.name("asker");
        Backend.register(name);
        JSONObject hermit = Backend.register(Backend.name("hermit"));
        // "private" is set to "1" before the visitor signs in.
        Backend.call("POST", "user/update", hermit.getString("token"), "lang", "en", "private", "1", "about", "keeps to himself");
        Ui.signIn(name, "secret1");

        final ActivityController<ViewProfileActivity> card = profileCard(hermit.getJSONObject("data").getInt("id"));
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(card.get(), R.id.account_about_text_view).equals("keeps to himself");
            }
        });
        assertEquals(View.VISIBLE, card.get().findViewById(R.id.private_account_text).getVisibility());
        // With the profile private, the card hides the button that opens the full profile.
        assertEquals(View.GONE, card.get().findViewById(R.id.view_profile_button).getVisibility());
        card.get().findViewById(R.id.follow_button).performClick();
        // The request is checked from the hermit's side by polling the hermit's pending list.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Backend.call("GET", "user/pending?page=1&lang=en", hermit.getString("token")).getJSONArray("data").length() == 1;
            }
        });
        assertEquals(name, Backend.call("GET", "user/pending?page=1&lang=en", hermit.getString("token")).getJSONArray("data").getJSONObject(0).getString("name"));
        // After the request, the button still reads follow.
        assertEquals(card.get().getString(R.string.follow), text(card.get(), R.id.follow_button));
    }

    /**
     * Blocking from a full profile records the block and returns home. The card that opened the
     * profile then finishes when it resumes, while a card for another user stays open.
     */
    @Test
    public void blockingFromTheProfileClosesItsCardAndLaterProfilesStillOpen() throws Exception {
        String name = Backend.name("blocker");
        JSONObject account = Backend.register(name);
        JSONObject rude = Backend.register(Backend.name("rude"));
        JSONObject kind = Backend.register(Backend.name("kind"));
        Ui.signIn(name, "secret1");

        final ActivityController<ViewProfileActivity> card = profileCard(rude.getJSONObject("data").getInt("id"));
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The view-profile button becoming visible marks the card as loaded.
                return card.get().findViewById(R.id.view_profile_button).getVisibility() == View.VISIBLE;
            }
        });
        card.get().findViewById(R.id.view_profile_button).performClick();
        final HomeActivity home = (HomeActivity) Ui.next(card.get(), 0);
        // The card is paused and stopped, as it would be while covered by the profile.
        card.pause().stop();
        home.findViewById(R.id.block_image).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomePostsFragment;
            }
        });
        // The blocker's block list must hold exactly one entry, rude's id.
        JSONArray blocked = Backend.call("GET", "user/blocklist?lang=en", account.getString("token")).getJSONArray("data");
        assertEquals(1, blocked.length());
        assertEquals(rude.getJSONObject("data").getInt("id"), blocked.getJSONObject(0).getInt("id"));

        // Brought back after the block, the card must finish itself.
        card.restart().resume();
        assertTrue(card.get().isFinishing());
        // A new card for a different user must stay open, so the block affects only the blocked
        // user's card.
        final ActivityController<ViewProfileActivity> next = profileCard(kind.getJSONObject("data").getInt("id"));
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return next.get().findViewById(R.id.view_profile_button).getVisibility() == View.VISIBLE;
            }
        });
        assertFalse(next.get().isFinishing());
    }

    /**
     * Pages 22 followers into the friends tab, then unfollows one friend and blocks another from
     * the row options dialog.
     */
    @Test
    public void ownFriendsArePagedAndOneIsUnfollowedAndAnotherBlocked() throws Exception {
        String name = Backend.name("popular");
        JSONObject account = Backend.register(name);
        final String token = account.getString("token");
        final int me = account.getJSONObject("data").getInt("id");
        // 22 followers: more than the 20 rows expected on the first page.
        for (int i = 0; i < 22; i++)
            Backend.call("POST", "follow", Backend.register(Backend.name("fan")).getString("token"), "lang", "en", "friend_id", String.valueOf(me));
        final HomeActivity home = Ui.signIn(name, "secret1").get();
        home.findViewById(R.id.profile_image).performClick();
        tab(home, R.id.profile_tabs, 1);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(home, R.id.friends_recycler_view) == 20;
            }
        });
        ((RecyclerView) home.findViewById(R.id.friends_recycler_view)).scrollToPosition(19);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(home, R.id.friends_recycler_view) == 22;
            }
        });

        String unfollowed = text(row(home, R.id.friends_recycler_view, 0), R.id.friend_name_text);
        row(home, R.id.friends_recycler_view, 0).findViewById(R.id.friend_options_image).performClick();
        // In the friend options dialog, row 1 unfollows and row 0 blocks.
        choose(1);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both the adapter and the server list must drop to 21, so neither is checked
                // alone.
                return count(home, R.id.friends_recycler_view) == 21 && friendNames(token, me).size() == 21;
            }
        });
        assertFalse(friendNames(token, me).contains(unfollowed));
        // Row 0 must now show a different friend.
        assertFalse(unfollowed.equals(text(row(home, R.id.friends_recycler_view, 0), R.id.friend_name_text)));

        String blocked = text(row(home, R.id.friends_recycler_view, 1), R.id.friend_name_text);
        row(home, R.id.friends_recycler_view, 1).findViewById(R.id.friend_options_image).performClick();
        choose(0);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(home, R.id.friends_recycler_view) == 20;
            }
        });
        // 22 - 1 unfollowed - 1 blocked = 20 on the server too.
        assertEquals(20, friendNames(token, me).size());
        assertEquals(blocked, Backend.call("GET", "user/blocklist?lang=en", token).getJSONArray("data").getJSONObject(0).getString("username"));
    }

    /**
     * Notifications open their targets: a comment opens the story and a follow opens the
     * follower's card. Reloads and tab switches must not duplicate rows. A confirmed request
     * becomes a friend and a deleted one doesn't.
     */
    @Test
    public void notificationsOpenTheirTargetAndFriendRequestsAreAcceptedAndDeclined() throws Exception {
        String name = Backend.name("famous");
        JSONObject account = Backend.register(name);
        String token = account.getString("token");
        int me = account.getJSONObject("data").getInt("id");
        // The post id is taken from the create answer, so the story intent can be checked against
        // it.
        String post = Backend.call("POST", "posts", token, "lang", "en", "title", "my day").getJSONObject("data").getString("id");
        JSONObject follower = Backend.register(Backend.name("follower"));
        Backend.call("POST", "follow", follower.getString("token"), "lang", "en", "friend_id", String.valueOf(me));
        Backend.call("POST", "comments", follower.getString("token"), "lang", "en", "post_id", post, "comment", "nice day");
        // The account turns private only after the first follow and comment, so only the two later
        // follows become friend requests.
        Backend.call("POST", "user/update", token, "lang", "en", "private", "1");
        JSONObject declined = Backend.register(Backend.name("stranger"));
        JSONObject accepted = Backend.register(Backend.name("neighbour"));
        for (JSONObject asker : new JSONObject[]{declined, accepted})
            Backend.call("POST", "follow", asker.getString("token"), "lang", "en", "friend_id", String.valueOf(me));
        HomeActivity home = Ui.signIn(name, "secret1").get();

        home.findViewById(R.id.notifications_layout).performClick();
        final Activity notifications = Ui.next(home, 0);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(notifications, R.id.notifications_recycler_view) == 2 && count(notifications, R.id.friendRequestsRecyclerView) == 2;
            }
        });
        final String follows = follower.getJSONObject("data").getString("username");
        // Row 1 is the follow; row 0, checked next, is the later comment.
        assertEquals(follows + " started following you", text(row(notifications, R.id.notifications_recycler_view, 1), R.id.notification_text_view));
        row(notifications, R.id.notifications_recycler_view, 0).performClick();
        Intent story = Shadows.shadowOf(notifications).getNextStartedActivity();
        assertEquals(StoryDetailsActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(post, story.getStringExtra("id"));
        // The follow notification opens a profile card showing the follower's username.
        row(notifications, R.id.notifications_recycler_view, 1).performClick();
        final Activity card = Ui.next(notifications, 0);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(card, R.id.account_name_text_view).equals(follows);
            }
        });
        // more than a screenful; the tab is shown again and scrolled before its answer comes
        for (int i = 0; i < 10; i++)
            Backend.call("POST", "comments", follower.getString("token"), "lang", "en", "post_id", post, "comment", "again " + i);
        // each tab shown twice before its first answer comes: both answers are in when the looper runs
        for (int i = 0; i < 4; i++)
            ((TabLayout) notifications.findViewById(R.id.notifications_tabs)).getTabAt(1 - i % 2).select();
        // The second's sleep lets the answers from the tab switches come in before the looper is
        // run by the wait. 2 rows plus 10 new comments should give 12, with requests still at 2.
        Thread.sleep(1000);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(notifications, R.id.notifications_recycler_view) == 12 && count(notifications, R.id.friendRequestsRecyclerView) == 2;
            }
        });
        // Switching away and back and then scrolling 400 px before the answer must still leave 12
        // rows and not duplicate them.
        tab(notifications, R.id.notifications_tabs, 1);
        ((TabLayout) notifications.findViewById(R.id.notifications_tabs)).getTabAt(0).select();
        ((RecyclerView) notifications.findViewById(R.id.notifications_recycler_view)).scrollBy(0, 400);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(notifications, R.id.notifications_recycler_view) == 12;
            }
        });

        tab(notifications, R.id.notifications_tabs, 1);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(notifications, R.id.friendRequestsRecyclerView) == 2;
            }
        });
        assertTrue(text(row(notifications, R.id.friendRequestsRecyclerView, 0), R.id.friend_request_text_view).startsWith(accepted.getJSONObject("data").getString("username")));
        // Confirming removes the request from the list; the count drops to 1.
        row(notifications, R.id.friendRequestsRecyclerView, 0).findViewById(R.id.confirm_friend_request_button).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(notifications, R.id.friendRequestsRecyclerView) == 1;
            }
        });
        // The remaining request, from the stranger, is deleted.
        row(notifications, R.id.friendRequestsRecyclerView, 0).findViewById(R.id.delete_friend_request_button).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(notifications, R.id.friendRequestsRecyclerView) == 0;
            }
        });
        assertEquals(0, Backend.call("GET", "user/pending?page=1&lang=en", token).getJSONArray("data").length());
        // Two friends: the original follower and the accepted neighbour.
        assertEquals(2, friendNames(token, me).size());
        assertTrue(friendNames(token, me).contains(accepted.getJSONObject("data").getString("username")));
        // Acceptance works both ways: the neighbour's first friend is this user.
        assertEquals(name, friendNames(accepted.getString("token"), accepted.getJSONObject("data").getInt("id")).get(0));
        // The declined asker has no friends.
        assertEquals(0, friendNames(declined.getString("token"), declined.getJSONObject("data").getInt("id")).size());
    }

    /**
     * Opens the block list from the drawer and unblocks one user. The test checks the server and
     * the list both keep only the other user.
     */
    @Test
    public void blockedUsersAreListedFromTheDrawerAndOneIsUnblocked() throws Exception {
        String name = Backend.name("strict");
        final String token = Backend.register(name).getString("token");
        String[] pests = {Backend.name("pest"), Backend.name("troll")};
        for (String pest : pests)
            Backend.call("POST", "block", token, "lang", "en", "friend_id", Backend.register(pest).getJSONObject("data").getString("id"));
        HomeActivity home = Ui.signIn(name, "secret1").get();

        home.findViewById(R.id.menu_image).performClick();
        // Row 2 of the drawer menu opens the block list.
        row(home, R.id.slide_menu_recycler, 2).performClick();
        final Activity list = Ui.next(home, 0);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(list, R.id.blockingList_recycler) == 2;
            }
        });
        assertEquals(pests[0], text(row(list, R.id.blockingList_recycler, 0), R.id.name_of_userTV));
        assertEquals(pests[1], text(row(list, R.id.blockingList_recycler, 1), R.id.name_of_userTV));
        View unblock = row(list, R.id.blockingList_recycler, 0).findViewById(R.id.unblock_BTN);
        // Unblock is tapped twice on the same row. The server must still end with exactly one
        // blocked user, the troll, and the list with one row.
        unblock.performClick();
        unblock.performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Backend.call("GET", "user/blocklist?lang=en", token).getJSONArray("data").length() == 1;
            }
        });
        assertEquals(pests[1], Backend.call("GET", "user/blocklist?lang=en", token).getJSONArray("data").getJSONObject(0).getString("username"));
        assertEquals(1, count(list, R.id.blockingList_recycler));
        assertEquals(pests[1], text(row(list, R.id.blockingList_recycler, 0), R.id.name_of_userTV));
    }

    /**
     * Opening NotificationsActivity with extra "x" set to 1 must select pager page 1, the friend
     * requests, at once, and then load both pending requests.
     */
    @Test
    public void theXExtraOfAFriendRequestPushOpensTheRequestsTab() throws Exception {
        String name = Backend.name("wanted");
        JSONObject account = Backend.register(name);
        Backend.call("POST", "user/update", account.getString("token"), "lang", "en", "private", "1");
        for (int i = 0; i < 2; i++)
            Backend.call("POST", "follow", Backend.register(Backend.name("suitor")).getString("token"), "lang", "en", "friend_id", account.getJSONObject("data").getString("id"));
        Ui.signIn(name, "secret1");

        // Ui.start opens the activity with this intent, whose extra is put as an int.
        final Activity notifications = Ui.start(NotificationsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class).putExtra("x", 1));
        assertEquals(1, ((ViewPager) notifications.findViewById(R.id.notifications_view_pager)).getCurrentItem());
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(notifications, R.id.friendRequestsRecyclerView) == 2;
            }
        });
    }

    /**
     * Deletes the account on the server after sign-in. Opening the profile must then clear the
     * session, show the user_deleted toast and start LoginActivity.
     */
    @Test
    public void anAccountDeletedElsewhereEndsTheSessionWhenItsProfileLoads() throws Exception {
        String name = Backend.name("ghost");
        String token = Backend.register(name).getString("token");
        final HomeActivity home = Ui.signIn(name, "secret1").get();
        // The deletion goes straight to the server with the password, so the app still holds the
        // old token.
        Backend.call("POST", "user/delete", token, "password", "secret1");

        home.findViewById(R.id.profile_image).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !LoginSession.isLogin(home);
            }
        });
        // The stored token must be emptied along with the login flag.
        assertEquals("", ConfigurationFile.getToken(home));
        assertEquals(home.getString(R.string.user_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Names of the friends of user id, every page, as the server lists them. */
    private static List<String> friendNames(String token, int id) throws Exception {
        // Keeps requesting pages from page 1 until one comes back empty, appending each username
        // in order. For example, pages holding 20, then 2, then none give 22 names.
        List<String> names = new ArrayList<String>();
        for (int page = 1; ; page++) {
            JSONArray list = Backend.call("GET", "profile/" + id + "/friends?page=" + page + "&lang=en", token).getJSONArray("list");
            if (list.length() == 0)
                return names;
            for (int i = 0; i < list.length(); i++)
                names.add(list.getJSONObject(i).getString("username"));
        }
    }

    /** Opens the profile card of user id as a name or avatar in a list does. */
    private static ActivityController<ViewProfileActivity> profileCard(int id) {
        // The id is passed as a string extra, which the chat intent above also uses for ids.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewProfileActivity.class);
        intent.putExtra("id", String.valueOf(id));
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be used at once.
        return Robolectric.buildActivity(ViewProfileActivity.class, intent).setup();
    }

    private static void waitFinishing(final Activity activity) throws Exception {
        // Used after a save tap, where a finishing editor means the save succeeded.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** The profile of user id as the server gives it to the holder of token. */
    private static JSONObject profile(String token, int id) throws Exception {
        // Only the "data" object is returned; callers read "user" and "follow" from it.
        return Backend.call("GET", "profile/" + id + "?lang=en", token).getJSONObject("data");
    }

    /** Writes a JPEG into file as the camera or gallery app does. */
    private static File picture(File file, int width, int height) throws Exception {
        // The image pixels are left at their defaults; only the width and height matter to the
        // checks. The file is returned so calls can be chained.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Taps row position of the list in the dialog shown last. */
    private static void choose(int position) {
        // The latest dialog is assumed to be an AlertDialog with a list, such as the photo chooser
        // or the friend options.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) dialog).getListView();
        // A row view is built from the adapter for the click, and position is passed as both the
        // position and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void tab(Activity activity, int tabs, int position) {
        // Idling before the tap lets pending layout create the tabs; idling after lets the page
        // change and any loads it posts run.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) activity.findViewById(tabs)).getTabAt(position).select();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static int count(Activity activity, int list) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(list)).getAdapter();
        // Returns -1 when no adapter is set yet, so a wait comparing against a count stays false
        // instead of throwing.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    /** The row shown at position. */
    private static View row(Activity activity, int list, int position) {
        RecyclerView view = (RecyclerView) activity.findViewById(list);
        // Scrolling and then idling lays the row out, so findViewHolderForAdapterPosition finds
        // its holder even for off-screen positions.
        view.scrollToPosition(position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        // Reads a TextView found anywhere in the activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        // Reads a TextView within a single row view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
