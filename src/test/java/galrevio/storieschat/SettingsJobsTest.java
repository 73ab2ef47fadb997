/*
 * Robolectric tests that drive the settings, about, terms, contact, report and push screens of the
 * app end to end against a running server. Most tests register a fresh user through Backend, sign
 * in through Ui, open a screen from the home drawer and then click views as a user would. Results
 * are checked twice: on screen, and on the server, either by calling it directly through Backend
 * or by reading the line it writes to its log. Server answers arrive asynchronously, so each check
 * that depends on one first waits on a condition through Ui.waitFor, such as a hidden progress
 * bar, a finishing activity or a filled text view.
 */
package galrevio.storieschat;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import galrevio.storieschat.Activities.AboutUsActivity;
import galrevio.storieschat.Activities.ContactUsActivity;
import galrevio.storieschat.Activities.DetailsmessageActivity;
import galrevio.storieschat.Activities.EditEmailActivity;
import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.LoginActivity;
import galrevio.storieschat.Activities.NotificationsActivity;
import galrevio.storieschat.Activities.ReportActivity;
import galrevio.storieschat.Activities.SentMesseageActivity;
import galrevio.storieschat.Activities.SettingsActivity;
import galrevio.storieschat.Activities.SplashActivity;
import galrevio.storieschat.Activities.StoryDetailsActivity;
import galrevio.storieschat.Firebase.MyFirebaseMessagingService;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Settings, about and terms, contact us, report and push notifications. A user is signed in
 * through LoginActivity with remember-me, as AccountJobsTest does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Renames, changes the mail and the password through three separate EditEmailActivity screens
     * opened from settings, then proves each change reached the session and, by logging in with
     * the new name and password, the server.
     */
    @Test
    public void settingsChangeNameMailAndPasswordOnTheServerAndInTheSession() throws Exception {
        String name = Backend.name("setter");
        Backend.register(name);
        HomeActivity home = Ui.signIn(name, "secret1").get();
        Intent toSettings = drawerRow(home, 1);
        assertEquals(SettingsActivity.class.getName(), toSettings.getComponent().getClassName());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup();
        SettingsActivity settings = controller.get();
        assertEquals(name, ((TextView) settings.findViewById(R.id.username_text)).getText().toString());

        String newName = Backend.name("renamed");
        EditEmailActivity edit = editRow(settings, R.id.username_clickable_linerLayout);
        EditText field = (EditText) edit.findViewById(R.id.edit_text);
        assertEquals(name, field.getText().toString());
        field.setText("");
        edit.findViewById(R.id.save_button).performClick();
        // An empty name is refused on the field itself; the screen stays open, so the later save
        // can still use the same activity.
        assertEquals(edit.getString(R.string.field_required), field.getError().toString());
        field.setText(newName);
        save(edit);

        edit = editRow(settings, R.id.email_clickable_linerLayout);
        ((EditText) edit.findViewById(R.id.edit_text)).setText(newName + "@new.test");
        save(edit);

        edit = editRow(settings, R.id.password_clickable_linerLayout);
        // The password screen shows seven asterisks as a hint rather than prefilling the current
        // password.
        assertEquals("*******", ((EditText) edit.findViewById(R.id.edit_text)).getHint().toString());
        ((EditText) edit.findViewById(R.id.edit_text)).setText("secret22");
        save(edit);

        // The settings screen is only paused and resumed, not recreated, before its labels are
        // read; the test expects them to show the new name and mail after that cycle.
        controller.pause().resume();
        assertEquals(newName, ((TextView) settings.findViewById(R.id.username_text)).getText().toString());
        assertEquals(newName + "@new.test", ((TextView) settings.findViewById(R.id.email_text)).getText().toString());
        assertEquals("secret22", LoginSession.getPassword(settings));
        assertEquals(newName, LoginSession.getUsername(settings));
        assertEquals(newName + "@new.test", LoginSession.getEmail(settings));
        // A direct login with the new name and password, bypassing the app, shows the server
        // accepted all three changes.
        JSONObject user = Backend.call("POST", "login", null, "username", newName, "password", "secret22", "lang", "en");
        assertTrue(user.getBoolean("success"));
        assertEquals(newName + "@new.test", user.getJSONObject("data").getString("email"));
    }

    /**
     * Turns the private switch on and off and checks after each click that the switch, the session
     * and the server's private flag (1 or 0 in the login answer) all agree once the request has
     * finished.
     */
    @Test
    public void privacySwitchIsKeptOnTheServerAndInTheSessionWithoutFlippingBack() throws Exception {
        String name = Backend.name("shy");
        Backend.register(name);
        SettingsActivity settings = (SettingsActivity) fromDrawer(Ui.signIn(name, "secret1").get(), 1);
        Switch privacy = (Switch) settings.findViewById(R.id.if_private_swithch);
        assertFalse(privacy.isChecked());
        privacy.performClick();
        // Without waiting for the progress bar, the assertions could run before the server answers
        // and miss a switch that flips back.
        settle(settings);
        assertTrue(privacy.isChecked());
        assertTrue(LoginSession.isPrivate(settings));
        assertEquals(1, Backend.call("POST", "login", null, "username", name, "password", "secret1", "lang", "en")
                .getJSONObject("data").getInt("private"));

        privacy.performClick();
        settle(settings);
        assertFalse(privacy.isChecked());
        assertFalse(LoginSession.isPrivate(settings));
        assertEquals(0, Backend.call("POST", "login", null, "username", name, "password", "secret1", "lang", "en")
                .getJSONObject("data").getInt("private"));
    }

    /**
     * Choosing the language that is already active does nothing; choosing another stores it,
     * finishes settings and restarts the app through the splash, after which labels and server
     * texts are in the new language.
     */
    @Test
    public void languageIsStoredAndTheAppRestartsInItAskingTheServerInIt() throws Exception {
        String name = Backend.name("speaker");
        Backend.register(name);
        HomeActivity home = Ui.signIn(name, "secret1").get();
        SettingsActivity settings = (SettingsActivity) fromDrawer(home, 1);
        chooseLanguage(settings, R.id.english_radio_button);
        // English is the starting language here, so picking it starts no screen and leaves
        // settings open.
        assertNull(Shadows.shadowOf(settings).getNextStartedActivity());
        assertFalse(settings.isFinishing());

        chooseLanguage(settings, R.id.arabic_radio_button);
        assertEquals("ar", ConfigurationFile.getCurrentLanguage(settings));
        assertTrue(settings.isFinishing());
        Activity splash = Ui.next(settings, 0);
        assertTrue(splash instanceof SplashActivity);
        // The splash leads on to a new home, whose drawer labels are now read in Arabic.
        HomeActivity arabicHome = (HomeActivity) Ui.next(splash, 2000);
        assertEquals("الإعدادات", rowText(arabicHome, 1));
        AboutUsActivity about = (AboutUsActivity) fromDrawer(arabicHome, 3);
        // The about text shown must equal what the server returns for lang=ar, so the app must ask
        // in the stored language.
        assertEquals(Backend.call("GET", "settings?lang=ar", null).getJSONObject("data").getString("about_us"),
                shownText(about, R.id.aboutUsTextView));

        settings = (SettingsActivity) fromDrawer(arabicHome, 1);
        assertEquals("حساب خاص", ((Switch) settings.findViewById(R.id.if_private_swithch)).getText().toString());
        assertEquals("حذف الحساب", ((TextView) settings.findViewById(R.id.deleteTextView)).getText().toString());
        chooseLanguage(settings, R.id.english_radio_button);
        assertEquals("en", ConfigurationFile.getCurrentLanguage(settings));
        // Switching back to English restarts through the splash again before a fresh home is
        // shown.
        HomeActivity englishHome = (HomeActivity) Ui.next(Ui.next(settings, 0), 2000);
        assertEquals("Settings", rowText(englishHome, 1));
    }

    /**
     * Drawer rows 3 and 4 both open AboutUsActivity; the toolbar title and the text differ by
     * which row started it.
     */
    @Test
    public void aboutAndTermsShowTheServersTexts() throws Exception {
        String name = Backend.name("curious");
        Backend.register(name);
        HomeActivity home = Ui.signIn(name, "secret1").get();
        // The expected texts are fetched directly from the server so the test does not depend on
        // their content.
        JSONObject texts = Backend.call("GET", "settings?lang=en", null).getJSONObject("data");

        AboutUsActivity about = (AboutUsActivity) fromDrawer(home, 3);
        assertEquals(about.getString(R.string.aboutapp), ((TextView) about.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(texts.getString("about_us"), shownText(about, R.id.aboutUsTextView));

        AboutUsActivity terms = (AboutUsActivity) fromDrawer(home, 4);
        assertEquals(terms.getString(R.string.terms_of_us), ((TextView) terms.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(texts.getString("usage_conditions"), shownText(terms, R.id.aboutUsTextView));
    }

    /**
     * Checks the contact details against the server's settings, the intents each tap starts, and
     * that a sent message shows up in the server log.
     */
    @Test
    public void contactUsShowsTheServersDetailsOpensTheLinksAndSendsAMessageTheServerKeeps() throws Exception {
        String name = Backend.name("writer");
        Backend.register(name);
        HomeActivity home = Ui.signIn(name, "secret1").get();
        JSONObject contact = Backend.call("GET", "settings?lang=en", null).getJSONObject("data");

        ContactUsActivity contactUs = (ContactUsActivity) fromDrawer(home, 5);
        assertEquals(contact.getString("phone"), shownText(contactUs, R.id.phone_number_tv));
        assertEquals(contact.getString("fax"), shownText(contactUs, R.id.fax_number_tv));
        assertEquals(contact.getString("email"), shownText(contactUs, R.id.emailContacUs_tv));
        assertEquals(contact.getString("contact_person_name"), shownText(contactUs, R.id.person_name_tv));
        // The details layout is expected to be visible once the details have loaded.
        assertEquals(View.VISIBLE, contactUs.findViewById(R.id.contact_us_Layout).getVisibility());

        Intent dial = tap(contactUs, R.id.phone_number_tv);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + contact.getString("phone"), dial.getDataString());
        Intent mail = tap(contactUs, R.id.emailContacUs_tv);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(contact.getString("email"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(contact.getJSONObject("social_media").getString("twitter"), tap(contactUs, R.id.twitter_relative).getDataString());
        assertEquals(contact.getJSONObject("contact_person_social_media").getString("linkedin"),
                tap(contactUs, R.id.linkedin_icon_person).getDataString());
        // From here Robolectric checks that an activity can handle each started intent; with no
        // dialer or mail app installed, the taps are expected to start nothing instead of failing.
        Shadows.shadowOf(contactUs.getApplication()).checkActivities(true);
        assertNull(tap(contactUs, R.id.emailContacUs_tv));
        assertNull(tap(contactUs, R.id.phone_number_tv));

        contactUs.findViewById(R.id.sentMessage_relativeLayout).performClick();
        SentMesseageActivity form = (SentMesseageActivity) Ui.next(contactUs, 0);
        EditText sender = (EditText) form.findViewById(R.id.name_et);
        EditText email = (EditText) form.findViewById(R.id.email_et);
        // The form validates one field per click, name before email: the first click flags the
        // name, the second the email.
        form.findViewById(R.id.sent_btn).performClick();
        assertEquals(form.getString(R.string.field_required), sender.getError().toString());
        sender.setText(name);
        form.findViewById(R.id.sent_btn).performClick();
        assertEquals(form.getString(R.string.field_required), email.getError().toString());
        email.setText(name + "@mail.test");
        ((EditText) form.findViewById(R.id.subject_et)).setText("Dark mode");
        ((EditText) form.findViewById(R.id.message_et)).setText("Please add a dark theme");
        form.findViewById(R.id.sent_btn).performClick();
        // The form finishes only after the send succeeds, so the log line is there once this
        // returns.
        Ui.waitFor(finishing(form));
        // The server logs "contact from NAME <MAIL>: SUBJECT | MESSAGE"; the full line is
        // compared, so subject and message must arrive unchanged.
        assertEquals("contact from " + name + " <" + name + "@mail.test>: Dark mode | Please add a dark theme",
                logLine("contact from " + name + " "));
    }

    /**
     * Attaches a gallery picture twice, once through the URI Gallery.pick gives and once as a
     * plain file URI, and checks the server kept the uploaded image.
     */
    @Test
    public void reportWithAPictureFromTheGalleryIsKeptByTheServer() throws Exception {
        String name = Backend.name("reporter");
        Backend.register(name);
        HomeActivity home = Ui.signIn(name, "secret1").get();
        ReportActivity report = (ReportActivity) fromDrawer(home, 6);
        report.findViewById(R.id.sent_btn).performClick();
        // Sending an empty report flags the name field first.
        assertEquals(report.getString(R.string.field_required), ((EditText) report.findViewById(R.id.name_et)).getError().toString());

        File picture = picture(report.getCacheDir(), "gallery.png");
        // Only the camera permission is granted here, so tapping attach makes the screen ask for
        // permissions.
        Shadows.shadowOf(report.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        report.findViewById(R.id.attach_image_text).performClick();
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(report).getLastRequestedPermission();
        // Answering with the first of the three requested permissions granted and the other two
        // denied.
        report.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The same request object is still the last one, so the partial denial did not make the
        // screen ask again.
        assertSame(asked, Shadows.shadowOf(report).getLastRequestedPermission());
        ShadowActivity.IntentForResult pick = attach(report, 0);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Camera.GALLERY_REQUEST, pick.requestCode);
        Shadows.shadowOf(report).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Gallery.pick(picture)));
        assertEquals(View.VISIBLE, report.findViewById(R.id.image_lay).getVisibility());
        // Closing the image and picking again checks that a second pick is accepted after a
        // removal.
        report.findViewById(R.id.close_image).performClick();
        pick = attach(report, 0);
        Shadows.shadowOf(report).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(View.VISIBLE, report.findViewById(R.id.image_lay).getVisibility());

        ((EditText) report.findViewById(R.id.name_et)).setText(name);
        ((EditText) report.findViewById(R.id.email_et)).setText(name + "@mail.test");
        ((EditText) report.findViewById(R.id.message_et)).setText("The feed shows a story twice");
        report.findViewById(R.id.sent_btn).performClick();
        Ui.waitFor(finishing(report));
        String line = logLine("report from " + name + " ");
        // With an image the line ends in "| image " followed by its URL; without one nothing
        // follows the message.
        assertTrue(line, line.startsWith("report from " + name + " <" + name + "@mail.test>: The feed shows a story twice | image http"));
        // "| image " is 8 characters long, so adding 8 to its index skips past it to the URL's
        // first character.
        BufferedImage kept = ImageIO.read(new URL(line.substring(line.indexOf("| image ") + 8)));
        // The file written was 640 by 480, so the 400 by 400 expected here means the image the
        // server keeps is not the file as sent.
        assertEquals(400, kept.getWidth());
        assertEquals(400, kept.getHeight());
    }

    /**
     * Takes a camera picture, removes it again and sends a report with no image; it also checks
     * that a malformed email blocks sending.
     */
    @Test
    public void reportTakesACameraPictureAndSendsNoneOnceItIsClosed() throws Exception {
        String name = Backend.name("snapper");
        Backend.register(name);
        HomeActivity home = Ui.signIn(name, "secret1").get();
        ReportActivity report = (ReportActivity) fromDrawer(home, 6);
        ShadowActivity.IntentForResult capture = attach(report, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(Camera.CAMERA_REQUEST, capture.requestCode);
        // The camera app is expected to write to the file whose URI the screen passed as output,
        // so the picture is created at Camera.fileUri before the result, which carries no data, is
        // delivered.
        picture(new File(Camera.fileUri.getPath()).getParentFile(), new File(Camera.fileUri.getPath()).getName());
        Shadows.shadowOf(report).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, report.findViewById(R.id.image_lay).getVisibility());

        report.findViewById(R.id.close_image).performClick();
        assertEquals(View.GONE, report.findViewById(R.id.image_lay).getVisibility());
        ((EditText) report.findViewById(R.id.name_et)).setText(name);
        ((EditText) report.findViewById(R.id.email_et)).setText("bad address");
        report.findViewById(R.id.sent_btn).performClick();
        // "bad address" is rejected: the screen does not finish and nothing is sent.
        assertFalse(report.isFinishing());
        ((EditText) report.findViewById(R.id.email_et)).setText(name + "@mail.test");
        report.findViewById(R.id.sent_btn).performClick();
        Ui.waitFor(finishing(report));
        // No message was typed and the image was closed, so the logged line ends right after ": "
        // with no image part.
        assertEquals("report from " + name + " <" + name + "@mail.test>: ", logLine("report from " + name + " "));
    }

    /**
     * Feeds data messages to the push service and checks, for each type, the title and text of the
     * single notification and the screen its tap opens.
     */
    @Test
    public void pushDataMessagePostsOneNotificationThatOpensTheScreenOfItsType() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        service.onMessageReceived(push("Sara", "news", "4"));
        // A message whose type is "news" posts no notification at all.
        assertEquals(0, Shadows.shadowOf(manager).size());
        // A message with no type opens the notifications screen.
        Intent general = tapOf(service, manager, new RemoteMessage.Builder("x@gcm.googleapis.com")
                .addData("title", "Sara").addData("body", "Sara wrote").build());
        assertEquals(NotificationsActivity.class.getName(), general.getComponent().getClassName());

        Intent story = tapOf(service, manager, push("Sara", "3", "41"));
        assertEquals(StoryDetailsActivity.class.getName(), story.getComponent().getClassName());
        assertEquals("41", story.getStringExtra("id"));
        Intent chat = tapOf(service, manager, push("Omar", "5", "7"));
        assertEquals(DetailsmessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("7", chat.getStringExtra("id"));
        assertEquals("Omar", chat.getStringExtra("name"));
        Intent requests = tapOf(service, manager, push("Lina", "1", "12"));
        assertEquals(NotificationsActivity.class.getName(), requests.getComponent().getClassName());
        assertEquals(1, requests.getIntExtra("x", 0));
        Intent notifications = tapOf(service, manager, push("Lina", "2", "12"));
        assertEquals(NotificationsActivity.class.getName(), notifications.getComponent().getClassName());
        assertEquals("12", notifications.getStringExtra("id"));
        // Five notifications were shown but the test expects the session's counter at 4.
        assertEquals(4, LoginSession.getNotiCount(service));
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the drawer with its bar button and taps the row; answers the intent the row started. */
    private static Intent drawerRow(HomeActivity home, int row) throws Exception {
        // The drawer opens from the bar's menu button, not by a swipe.
        home.findViewById(R.id.menu_image).performClick();
        // Running the pending main-thread work lets the drawer open and lay out its rows;
        // findViewHolderForAdapterPosition answers null for a row that is not laid out.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView menu = (RecyclerView) home.findViewById(R.id.slide_menu_recycler);
        menu.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The row's click only records the intent under Robolectric; the screen is not created
        // until the caller starts it.
        return Shadows.shadowOf(home).getNextStartedActivity();
    }

    /** Opens the screen of the drawer's row as the app starts it. */
    private static Activity fromDrawer(HomeActivity home, int row) throws Exception {
        // Row numbers used by the tests: 1 settings, 3 about, 4 terms, 5 contact, 6 report.
        Intent intent = drawerRow(home, row);
        // Starts the class the intent names with that same intent, so extras set by the drawer
        // reach the screen.
        return Ui.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /**
     * Taps one of the settings rows and starts the edit screen from the intent that row recorded.
     */
    private static EditEmailActivity editRow(SettingsActivity settings, int row) {
        settings.findViewById(row).performClick();
        return Ui.start(EditEmailActivity.class, Shadows.shadowOf(settings).getNextStartedActivity());
    }

    /**
     * Waits until the edit screen finishes, which the tests take to mean the server accepted the
     * change.
     */
    private static void save(EditEmailActivity edit) throws Exception {
        edit.findViewById(R.id.save_button).performClick();
        Ui.waitFor(finishing(edit));
    }

    /** Waits until the screen's requests are answered: its progress bar is hidden again. */
    private static void settle(Activity activity) throws Exception {
        // The view is looked up once; the callable keeps this reference and polls its visibility.
        final View progress = activity.findViewById(R.id.progressBar);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
    }

    /**
     * Shared condition for Ui.waitFor: true once the activity has called finish.
     */
    private static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /**
     * Opens the language dialog and clicks the radio button with the given id in the most recently
     * shown dialog.
     */
    private static void chooseLanguage(SettingsActivity settings, int language) {
        settings.findViewById(R.id.change_language_textview).performClick();
        ShadowDialog.getLatestDialog().findViewById(language).performClick();
    }

    /**
     * Reads a drawer row's label the same way drawerRow reaches the row, without clicking it.
     */
    private static String rowText(HomeActivity home, int row) {
        home.findViewById(R.id.menu_image).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView menu = (RecyclerView) home.findViewById(R.id.slide_menu_recycler);
        return ((TextView) menu.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.item_name)).getText().toString();
    }

    /** The text of the view once the server's answer has filled it. */
    private static String shownText(Activity activity, int id) throws Exception {
        final TextView view = (TextView) activity.findViewById(id);
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // An empty text means the server's answer has not been applied yet; a server value
                // that is itself empty would keep this waiting.
                return view.getText().length() > 0;
            }
        });
        return view.getText().toString();
    }

    /**
     * Answers null when the click started no activity.
     */
    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Taps "attach", lets the user grant the permissions and pick the chooser's row. */
    private static ShadowActivity.IntentForResult attach(ReportActivity report, int row) {
        // All three permissions are granted up front so the tap goes straight to the chooser
        // without a permission request.
        Shadows.shadowOf(report.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        report.findViewById(R.id.attach_image_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        // The screen starts the pick or capture for a result; its request code tells the two
        // apart.
        return Shadows.shadowOf(report).getNextStartedActivityForResult();
    }

    /** A picture as the gallery or camera app leaves it on disk. */
    private static File picture(File directory, String name) throws Exception {
        // The camera's target directory may not exist yet, so it is created first.
        directory.mkdirs();
        File file = new File(directory, name);
        // Writes an all-black 640 by 480 PNG image.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The server log's line that starts with prefix. */
    private static String logLine(String prefix) throws Exception {
        // The whole log is re-read on each call and the first matching line wins; the callers end
        // the prefix with a space, so "report from bob " does not match a line for "bobby".
        for (String line : Files.readAllLines(ServerProcess.LOG.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith(prefix))
                return line;
        }
        // Failing with an AssertionError fails the calling test and names the log to look at.
        throw new AssertionError("no line " + prefix + " in " + ServerProcess.LOG);
    }

    /**
     * Builds a data message with title, body, type and id; the body is the title followed by "
     * wrote".
     */
    private static RemoteMessage push(String title, String type, String id) {
        return new RemoteMessage.Builder("x@gcm.googleapis.com").addData("title", title)
                .addData("body", title + " wrote").addData("type", type).addData("id", id).build();
    }

    /** Hands the message to the service; answers what a tap on its one notification opens. */
    private static Intent tapOf(MyFirebaseMessagingService service, NotificationManager manager, RemoteMessage message) {
        service.onMessageReceived(message);
        // Exactly one notification must be present after every message, so each new one has to
        // replace the previous one rather than add to it.
        assertEquals(1, Shadows.shadowOf(manager).size());
        Notification notification = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals(message.getData().get("title"), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message.getData().get("body"), notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent is a PendingIntent; Robolectric's shadow gives back
        // the intent it wraps, i.e. what a tap would open.
        return Shadows.shadowOf(notification.contentIntent).getSavedIntent();
    }
}
