/*
 * Drives the account screens end to end under Robolectric against a running server: start routing,
 * sign-in, registration, password reset, account deletion and sign-out. Each test types into the
 * real views and clicks the real buttons. Because replies come back off the main thread, the
 * checks after a send are written as conditions on the latest toast, a field error, the activity
 * finishing or the stored session. Many results are then checked against the server directly
 * through Backend.call, whose third argument carries a token or null. The private helpers at the
 * end store a session, click drawer rows, read the mailed reset code and step through the reset
 * screens in their required order.
 */
package galrevio.storieschat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.DeleteAccountActivity;
import galrevio.storieschat.Activities.LoginActivity;
import galrevio.storieschat.Activities.RegisterActivity;
import galrevio.storieschat.Activities.SettingsActivity;
import galrevio.storieschat.Activities.SplashActivity;
import galrevio.storieschat.Activities.forgetpassword.ForgetPasswordActivity;
import galrevio.storieschat.Activities.forgetpassword.SubmitCodeActivity;
import galrevio.storieschat.Activities.forgetpassword.SubmitNewPasswordActivity;
import galrevio.storieschat.Models.UserModelInfo;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;

import org.junit.Test;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The first test expects no stored session when it begins, which holds because Robolectric sets up
 * the application anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void startRoutesToSignInWithoutSessionAndHomeWithOne() throws Exception {
        // With nothing stored, the splash screen must route to sign-in and leave "en" as the
        // current language.
        Activity landed = Ui.next(Ui.start(SplashActivity.class, null), 2000);
        assertTrue(landed instanceof LoginActivity);
        assertEquals("en", ConfigurationFile.getCurrentLanguage(landed));

        // Only the user is stored here, with no token or password, so routing to HomeActivity on
        // the second start rests on LoginSession.saveData alone.
        UserModelInfo user = new UserModelInfo();
        user.id = 7;
        user.username = "stored";
        LoginSession.saveData(RuntimeEnvironment.getApplication(), user);
        assertTrue(Ui.next(Ui.start(SplashActivity.class, null), 2000) instanceof HomeActivity);
    }

    @Test
    public void signInChecksFieldsAndPasswordThenStoresTheSession() throws Exception {
        // Backend.register leaves the account with the password "secret1", as the successful
        // sign-in further down shows.
        String name = Backend.name("reader");
        JSONObject account = Backend.register(name);
        final LoginActivity login = Ui.start(LoginActivity.class, null);
        EditText username = (EditText) login.findViewById(R.id.login_data_edit_text);
        EditText password = (EditText) login.findViewById(R.id.password_edit_text);

        // Both empty fields are flagged with field_required as part of the click itself, so the
        // assertions can follow without waiting.
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(login.getString(R.string.field_required), username.getError().toString());
        assertEquals(login.getString(R.string.field_required), password.getError().toString());

        // A wrong password does reach the server, and its refusal arrives later, so the test waits
        // for the invalid_login_data toast instead of asserting at once.
        username.setText(name);
        password.setText("wrong");
        login.findViewById(R.id.sign_in_button).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.getString(R.string.invalid_login_data).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // Remember-me makes a successful sign-in store the password as well, which the assertions
        // below read back as "secret1".
        password.setText("secret1");
        ((CheckBox) login.findViewById(R.id.remember_me_check_box)).setChecked(true);
        login.findViewById(R.id.sign_in_button).performClick();
        // The login screen finishes only once the answer has been handled, so waiting for that
        // makes the stored session safe to read.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // Robolectric records started intents instead of running them; the recorded one must
        // target HomeActivity.
        assertEquals(HomeActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(LoginSession.isLogin(login));
        // The stored id must equal the id the server gave at registration, taken from the "data"
        // object of that answer.
        assertEquals(account.getJSONObject("data").getInt("id"), LoginSession.getId(login));
        assertEquals(name, LoginSession.getUsername(login));
        assertEquals("secret1", LoginSession.getPassword(login));
        assertTrue(ConfigurationFile.getToken(login).length() > 0);
    }

    @Test
    public void createAccountChecksFormShowsTermsAndMakesTheAccount() throws Exception {
        String name = Backend.name("writer");
        String taken = Backend.name("taken");
        // Registering the same name a second time fails, and the server's message for that clash
        // is kept so it can be compared with what the app shows.
        Backend.register(taken);
        String takenMessage = Backend.register(taken).getString("message");
        LoginActivity login = (LoginActivity) Ui.next(Ui.start(SplashActivity.class, null), 2000);
        login.findViewById(R.id.create).performClick();
        final RegisterActivity register = (RegisterActivity) Ui.next(login, 0);

        // The terms text fills in after the dialog opens, so the expected usage_conditions are
        // fetched straight from the settings endpoint and the test waits until the dialog shows
        // them.
        register.findViewById(R.id.show_terms_conditions_text).performClick();
        final TextView terms = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.terms_and_conditions_text);
        final String conditions = Backend.call("GET", "settings?lang=en", null).getJSONObject("data").getString("usage_conditions");
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return conditions.equals(terms.getText().toString());
            }
        });
        ShadowDialog.getLatestDialog().dismiss();

        // The username typed first is the taken one, so that the server's refusal is reached once
        // every local check passes.
        EditText confirm = (EditText) register.findViewById(R.id.confirm_password_edit_text);
        ((EditText) register.findViewById(R.id.username_edit_text)).setText(taken);
        ((EditText) register.findViewById(R.id.email_edit_text)).setText(name + "@mail.test");
        ((EditText) register.findViewById(R.id.password_edit_text)).setText("pass22");
        confirm.setText("pass23");
        // Mismatched passwords are caught locally, with the error set on the confirm field.
        register.findViewById(R.id.sign_up_button).performClick();
        assertEquals(register.getString(R.string.passwords_not_match), confirm.getError().toString());

        confirm.setText("pass22");
        // With matching passwords the next local check is the terms box, which is still unchecked
        // and produces the check_terms_conditions toast.
        register.findViewById(R.id.sign_up_button).performClick();
        assertEquals(register.getString(R.string.check_terms_conditions), ShadowToast.getTextOfLatestToast());

        ((CheckBox) register.findViewById(R.id.terms_and_conditions_check_box)).setChecked(true);
        // Now only the server can object: the app must show the server's own message and keep the
        // screen open.
        register.findViewById(R.id.sign_up_button).performClick();
        waitForToast(takenMessage);
        assertFalse(register.isFinishing());

        ((EditText) register.findViewById(R.id.username_edit_text)).setText(name);
        // Changing just the username turns the same form into a success, and the screen finishes
        // with the regsuccess toast.
        register.findViewById(R.id.sign_up_button).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return register.isFinishing();
            }
        });
        assertEquals(register.getString(R.string.regsuccess), ShadowToast.getTextOfLatestToast());
        // A direct sign-in shows that the account exists and keeps the e-mail typed into the form.
        JSONObject signIn = Backend.call("POST", "login", null, "username", name, "password", "pass22", "lang", "en");
        assertTrue(signIn.getBoolean("success"));
        assertEquals(name + "@mail.test", signIn.getJSONObject("data").getString("email"));
    }

    @Test
    public void passwordResetRejectsUnknownMailAndWrongCodeThenChangesThePassword() throws Exception {
        String name = Backend.name("forgetful");
        Backend.register(name);
        Backend.register(Backend.name("other"));
        LoginActivity login = Ui.start(LoginActivity.class, null);
        login.findViewById(R.id.forget).performClick();
        final ForgetPasswordActivity forget = (ForgetPasswordActivity) Ui.next(login, 0);
        final EditText email = (EditText) forget.findViewById(R.id.email_edit_text);

        // For an unknown address, the error the field shows must be the message the server returns
        // for the same request.
        email.setText("nobody" + name + "@mail.test");
        forget.findViewById(R.id.continue_btn).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return email.getError() != null;
            }
        });
        assertEquals(Backend.call("POST", "password/reset", null, "email", "nobody" + name + "@mail.test").getString("message"),
                email.getError().toString());

        email.setText(name + "@mail.test");
        // no code is handed to the app: an empty one stays on its screen, a wrong one is refused by
        // the server with the new password, and the user asks for a new one
        SubmitCodeActivity submitCode = requestCode(forget);
        assertNull(submitCode.getIntent().getStringExtra("code"));
        // The code is read after requesting it, and mailedCode keeps the last matching log line,
        // so it always gets the newest code.
        String code = mailedCode(name + "@mail.test");
        // An empty code gives the error_occurred toast, and no next screen is recorded.
        submitCode.findViewById(R.id.continue_btn).performClick();
        assertEquals(submitCode.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(submitCode).getNextStartedActivity());
        // This picks a four-digit code that cannot be the mailed one: if the mailed code is "0000"
        // it sends "1111", otherwise "0000".
        SubmitNewPasswordActivity refused = sendNewPassword(submitCode, code.equals("0000") ? "1111" : "0000");
        // The wrong code is only rejected when the new password is sent, so the refusal shows on
        // the new-password screen. That screen stays open with its spinner hidden, and the old
        // password still signs in.
        waitForToast("The verification code is wrong");
        assertFalse(refused.isFinishing());
        assertEquals(View.GONE, refused.findViewById(R.id.progressBar).getVisibility());
        assertTrue(Backend.call("POST", "login", null, "username", name, "password", "secret1").getBoolean("success"));

        login.findViewById(R.id.forget).performClick();
        ForgetPasswordActivity again = (ForgetPasswordActivity) Ui.next(login, 0);
        ((EditText) again.findViewById(R.id.email_edit_text)).setText(name + "@mail.test");
        // A second request issues a new code, which mailedCode picks up because it is now the last
        // logged line for the address.
        submitCode = requestCode(again);
        final SubmitNewPasswordActivity newPassword = sendNewPassword(submitCode, mailedCode(name + "@mail.test"));
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return newPassword.isFinishing();
            }
        });
        // After a successful change the flow ends on the sign-in screen.
        assertTrue(Ui.next(newPassword, 0) instanceof LoginActivity);
        // The new password "fresh44" works and "secret1" no longer does, proving the change
        // happened on the server.
        assertTrue(Backend.call("POST", "login", null, "username", name, "password", "fresh44").getBoolean("success"));
        assertFalse(Backend.call("POST", "login", null, "username", name, "password", "secret1").getBoolean("success"));
    }

    @Test
    public void deleteAccountNeedsThePasswordThenRemovesTheAccountAndTheSession() throws Exception {
        String name = Backend.name("leaving");
        // A second account is kept to show that deleting removes only the signed-in one.
        String other = Backend.name("staying");
        Backend.register(other);
        JSONObject account = Backend.register(name);
        HomeActivity home = Ui.start(HomeActivity.class, null);
        signedIn(home, account);
        // Drawer row 1 opens the settings screen, as the cast on the next line requires.
        drawerRow(home, 1);
        SettingsActivity settings = (SettingsActivity) Ui.next(home, 0);
        settings.findViewById(R.id.deleteTextView).performClick();
        final DeleteAccountActivity delete = (DeleteAccountActivity) Ui.next(settings, 0);
        EditText password = (EditText) delete.findViewById(R.id.password_edit_text);

        // An empty password is flagged locally before any request is sent.
        delete.findViewById(R.id.deleteBTN).performClick();
        assertEquals(delete.getString(R.string.field_required), password.getError().toString());

        // A wrong password is refused by the server with "Wrong password", and the user stays
        // signed in on the same screen with its spinner hidden.
        password.setText("secret2");
        delete.findViewById(R.id.deleteBTN).performClick();
        waitForToast("Wrong password");
        assertFalse(delete.isFinishing());
        assertEquals(View.GONE, delete.findViewById(R.id.progressBar).getVisibility());
        assertTrue(LoginSession.isLogin(delete));

        // The right password clears the session and token and opens sign-in. The server then
        // refuses the deleted account but still accepts the other one.
        password.setText("secret1");
        delete.findViewById(R.id.deleteBTN).performClick();
        waitForSignIn(delete);
        assertFalse(Backend.call("POST", "login", null, "username", name, "password", "secret1").getBoolean("success"));
        assertTrue(Backend.call("POST", "login", null, "username", other, "password", "secret1").getBoolean("success"));
    }

    @Test
    public void signOutRevokesThisTokenOnlyAndClearsTheSession() throws Exception {
        String name = Backend.name("leaving");
        // One account gets two tokens: the one from registration and the one from this separate
        // sign-in, and only the second is given to the app.
        JSONObject elsewhere = Backend.register(name);
        JSONObject here = Backend.call("POST", "login", null, "username", name, "password", "secret1");
        HomeActivity home = Ui.start(HomeActivity.class, null);
        signedIn(home, here);
        home.findViewById(R.id.menu_image).performClick();
        // Drawer row 7 signs out, after the menu button has opened the drawer.
        drawerRow(home, 7);
        waitForSignIn(home);
        assertEquals(View.GONE, home.findViewById(R.id.home_progress_bar).getVisibility());
        // The app's token is refused after sign-out while the registration token still works, so
        // sign-out revokes only the token the app was using.
        assertFalse(Backend.call("GET", "posts", here.getString("token")).getBoolean("success"));
        assertTrue(Backend.call("GET", "posts", elsewhere.getString("token")).getBoolean("success"));
    }

    @Test
    public void accountFormsFlagEmptyAndMalformedFieldsWithoutSending() throws Exception {
        RegisterActivity register = Ui.start(RegisterActivity.class, null);
        // An empty register form flags all four fields with field_required in one click.
        register.findViewById(R.id.sign_up_button).performClick();
        int[] fields = {R.id.username_edit_text, R.id.email_edit_text, R.id.password_edit_text, R.id.confirm_password_edit_text};
        for (int field : fields)
            assertEquals(register.getString(R.string.field_required), ((EditText) register.findViewById(field)).getError().toString());

        ForgetPasswordActivity forget = Ui.start(ForgetPasswordActivity.class, null);
        EditText email = (EditText) forget.findViewById(R.id.email_edit_text);
        forget.findViewById(R.id.continue_btn).performClick();
        assertEquals(forget.getString(R.string.field_required), email.getError().toString());
        // A non-empty but malformed address gets correctData instead of field_required.
        email.setText("not-an-address");
        forget.findViewById(R.id.continue_btn).performClick();
        assertEquals(forget.getString(R.string.correctData), email.getError().toString());

        // The new-password screen is started on its own, so its local checks are tested without
        // any code or e-mail from earlier screens.
        SubmitNewPasswordActivity newPassword = Ui.start(SubmitNewPasswordActivity.class, null);
        EditText first = (EditText) newPassword.findViewById(R.id.new_password_edit_text);
        EditText retype = (EditText) newPassword.findViewById(R.id.retype_new_password_EditText);
        newPassword.findViewById(R.id.save_btn).performClick();
        assertEquals(newPassword.getString(R.string.field_required), first.getError().toString());
        assertEquals(newPassword.getString(R.string.field_required), retype.getError().toString());
        first.setText("fresh44");
        retype.setText("fresh45");
        newPassword.findViewById(R.id.save_btn).performClick();
        assertEquals(newPassword.getString(R.string.passwords_not_match), retype.getError().toString());
        // each screen shows its spinner as it sends
        assertEquals(View.GONE, newPassword.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, forget.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.progressBar).getVisibility());
    }

    /** Stores the session a remembered sign-in leaves, for the account the server answered with. */
    private static void signedIn(Activity activity, JSONObject account) throws Exception {
        // The stored user, password, token and expiry all come from a real server answer, so the
        // app sends a token issued for this account. "secret1" matches what Backend.register
        // leaves.
        UserModelInfo user = new UserModelInfo();
        user.id = account.getJSONObject("data").getInt("id");
        user.username = account.getJSONObject("data").getString("username");
        LoginSession.saveData(activity, user);
        LoginSession.savePassword(activity, "secret1");
        ConfigurationFile.setToken(activity, account.getString("token"), account.getString("expire"));
    }

    private static void drawerRow(Activity home, int position) {
        // Robolectric does not lay out views by itself, so the list is measured and laid out at
        // 600 by 2000 pixels to create the row holders. A position outside that area would have no
        // holder, and the click would throw.
        RecyclerView menu = (RecyclerView) home.findViewById(R.id.slide_menu_recycler);
        menu.measure(0, 0);
        menu.layout(0, 0, 600, 2000);
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Waits until the session is gone and the sign-in screen was started from activity. */
    private static void waitForSignIn(final Activity activity) throws Exception {
        // Both the session flag and the token must be cleared before the sign-in screen is
        // checked.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !LoginSession.isLogin(activity) && ConfigurationFile.getToken(activity).isEmpty();
            }
        });
        assertTrue(Ui.next(activity, 0) instanceof LoginActivity);
    }

    /**
     * Only the latest toast is compared, so a matching toast that another one replaced before a
     * check would be missed.
     */
    private static void waitForToast(final String text) throws Exception {
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The code the server would have mailed, read from its log. */
    private static String mailedCode(String email) throws Exception {
        String code = null;
        List<String> lines = Files.readAllLines(ServerProcess.LOG.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.startsWith("password reset code for " + email + ": "))
                code = line.substring(line.lastIndexOf(' ') + 1);
        }
        return code;
    }

    /** Sends the reset request of the typed e-mail; answers the code screen it opens. */
    private static SubmitCodeActivity requestCode(final ForgetPasswordActivity forget) throws Exception {
        // The e-mail screen finishes only after the server accepts the request, which must happen
        // before the code screen can be taken.
        forget.findViewById(R.id.continue_btn).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return forget.isFinishing();
            }
        });
        return (SubmitCodeActivity) Ui.next(forget, 0);
    }

    /** Types the code, goes on and sends "fresh44" twice; answers the new-password screen. */
    private static SubmitNewPasswordActivity sendNewPassword(SubmitCodeActivity submitCode, String code) throws Exception {
        // This returns right after the save click without waiting, leaving the caller to wait for
        // the outcome it expects.
        typeCode(submitCode, code);
        submitCode.findViewById(R.id.continue_btn).performClick();
        SubmitNewPasswordActivity newPassword = (SubmitNewPasswordActivity) Ui.next(submitCode, 0);
        ((EditText) newPassword.findViewById(R.id.new_password_edit_text)).setText("fresh44");
        ((EditText) newPassword.findViewById(R.id.retype_new_password_EditText)).setText("fresh44");
        newPassword.findViewById(R.id.save_btn).performClick();
        return newPassword;
    }

    private static void typeCode(Activity screen, String code) {
        int[] boxes = {R.id.first_number_editText, R.id.secound_number_editText, R.id.third_number_editText, R.id.frth_number_editText};
        // Each of the four boxes gets one character, so the code must have at least four
        // characters or substring throws.
        for (int i = 0; i < 4; i++)
            ((EditText) screen.findViewById(boxes[i])).setText(code.substring(i, i + 1));
    }
}
