package galrevio.storieschat;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.LoginActivity;
import galrevio.storieschat.Activities.SplashActivity;
import galrevio.storieschat.Models.UserModelInfo;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;

import org.junit.Test;
import java.util.concurrent.Callable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void startRoutesToSignInWithoutSessionAndHomeWithOne() throws Exception {
        Activity landed = Ui.next(Ui.start(SplashActivity.class, null), 2000);
        assertTrue(landed instanceof LoginActivity);
        assertEquals("en", ConfigurationFile.getCurrentLanguage(landed));

        UserModelInfo user = new UserModelInfo();
        user.id = 7;
        user.username = "stored";
        LoginSession.saveData(RuntimeEnvironment.getApplication(), user);
        assertTrue(Ui.next(Ui.start(SplashActivity.class, null), 2000) instanceof HomeActivity);
    }

    @Test
    public void signInChecksFieldsAndPasswordThenStoresTheSession() throws Exception {
        String name = Backend.name("reader");
        JSONObject account = Backend.register(name);
        final LoginActivity login = Ui.start(LoginActivity.class, null);
        EditText username = (EditText) login.findViewById(R.id.login_data_edit_text);
        EditText password = (EditText) login.findViewById(R.id.password_edit_text);

        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(login.getString(R.string.field_required), username.getError().toString());
        assertEquals(login.getString(R.string.field_required), password.getError().toString());

        username.setText(name);
        password.setText("wrong");
        login.findViewById(R.id.sign_in_button).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.getString(R.string.invalid_login_data).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        password.setText("secret1");
        ((CheckBox) login.findViewById(R.id.remember_me_check_box)).setChecked(true);
        login.findViewById(R.id.sign_in_button).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertEquals(HomeActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(LoginSession.isLogin(login));
        assertEquals(account.getJSONObject("data").getInt("id"), LoginSession.getId(login));
        assertEquals(name, LoginSession.getUsername(login));
        assertEquals("secret1", LoginSession.getPassword(login));
        assertTrue(ConfigurationFile.getToken(login).length() > 0);
    }
}
