package galrevio.storieschat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.LoginActivity;
import galrevio.storieschat.Activities.SplashActivity;
import galrevio.storieschat.Models.RegisterLoginModel;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Drives screens as a user would: starts activities as the app starts them and waits for the server. */
public final class Ui {

    private static NetworkInfo network;

    private Ui() {
    }

    /** Takes the device's network away, or gives it back, as the app reads it before a request. */
    public static void offline(boolean offline) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (offline)
            network = manager.getActiveNetworkInfo();
        Shadows.shadowOf(manager).setActiveNetworkInfo(offline ? null : network);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets delay ms pass on the main thread, then opens the activity that from started. */
    public static Activity next(Activity from, long delay) throws Exception {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(delay, TimeUnit.MILLISECONDS);
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = Shadows.shadowOf(from.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Runs the main looper until condition holds, as answers from the server arrive on other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Signs name in from the app's start, with remember me, and opens HomeActivity as sign-in does. */
    public static ActivityController<HomeActivity> signIn(String name, String password) throws Exception {
        final LoginActivity login = (LoginActivity) next(start(SplashActivity.class, null), 2000);
        ((EditText) login.findViewById(R.id.login_data_edit_text)).setText(name);
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
        ((CheckBox) login.findViewById(R.id.remember_me_check_box)).setChecked(true);
        login.findViewById(R.id.sign_in_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        return Robolectric.buildActivity(HomeActivity.class, Shadows.shadowOf(login).getNextStartedActivity()).setup();
    }

    /** Stores the session the app's sign-in keeps, from the server's answer for account. */
    public static void keepSession(JSONObject account) {
        RegisterLoginModel answer = new Gson().fromJson(account.toString(), RegisterLoginModel.class);
        LoginSession.saveData(RuntimeEnvironment.getApplication(), answer.data);
        ConfigurationFile.setToken(RuntimeEnvironment.getApplication(), answer.token, answer.expire);
    }
}
