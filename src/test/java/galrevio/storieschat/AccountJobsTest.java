package galrevio.storieschat;

import android.app.Activity;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.LoginActivity;
import galrevio.storieschat.Activities.SplashActivity;
import galrevio.storieschat.Models.UserModelInfo;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;

import org.junit.Test;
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
}
