package galrevio.storieschat.SharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

import galrevio.storieschat.Activities.SplashActivity;


/**
 * App settings that outlive a sign-out: the chosen language, and the token sent raw in the
 * Authorization header.
 */
public class ConfigurationFile {

    private static final String FILE_NAME = "configuration_file";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRE = "expire";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "en" or "ar"; "en" until a language is chosen.
     */
    public static String getCurrentLanguage(Context context) {
        return getPreferences(context).getString(KEY_LANGUAGE, "en");
    }

    /**
     * Stores the language and applies it through SplashActivity.changeLang, so screens opened from
     * now on (the app restarts at SplashActivity) show it.
     */
    public static void setCurrentLanguage(Context context, String language) {
        getPreferences(context).edit().putString(KEY_LANGUAGE, language).apply();
        SplashActivity.changeLang(language, context.getApplicationContext());
    }

    /**
     * The stored token, or "" when there is none.
     */
    public static String getToken(Context context) {
        return getPreferences(context).getString(KEY_TOKEN, "");
    }

    /**
     * Stores the token and its expiry as the server sent them.
     */
    public static void setToken(Context context, String token, String expire) {
        getPreferences(context).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_EXPIRE, expire)
                .apply();
    }

    /**
     * Forgets the token; used when the session is cleared.
     */
    static void clearToken(Context context) {
        getPreferences(context).edit()
                .remove(KEY_TOKEN)
                .remove(KEY_EXPIRE)
                .apply();
    }
}
