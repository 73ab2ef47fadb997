/*
 * Shows an animated logo for two seconds, then opens HomeActivity when LoginSession reports a
 * login and LoginActivity otherwise, and finishes. On create and on every resume an empty stored
 * language is replaced by "en". changeLang is a static helper that applies a language code to the
 * default Locale and to a Context's resources. The static splashActivity field holds the latest
 * instance for other code.
 */
package galrevio.storieschat.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    private ImageView logo;
    public static SplashActivity splashActivity;
    private static Locale myLocale;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        splashActivity = this;

        String langId = ConfigurationFile.getCurrentLanguage(this);
        // An empty value means no language has been chosen yet; any other value is written back
        // unchanged.
        if (langId.equals("")) {
            ConfigurationFile.setCurrentLanguage(this, "en");
        } else {
            ConfigurationFile.setCurrentLanguage(this, langId);
        }


        // The runnable goes through the activity's own handler so onDestroy can cancel it.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // logged-in users go to the home page, others to login

                Intent mainIntent;
                if (LoginSession.isLogin(SplashActivity.this))
                    mainIntent = new Intent(SplashActivity.this, HomeActivity.class);
                else
                    mainIntent = new Intent(SplashActivity.this, LoginActivity.class);


                SplashActivity.this.startActivity(mainIntent);

                SplashActivity.this.finish();
            }
        }, 2000);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String langId = ConfigurationFile.getCurrentLanguage(this);
        if (langId.equals("")) {
            ConfigurationFile.setCurrentLanguage(this, "en");
        } else {
            ConfigurationFile.setCurrentLanguage(this, langId);
        }
    }

    @Override
    protected void onDestroy() {
        // A splash closed before the delay routes nowhere.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public static void changeLang(String lang, Context context) {
        // An empty code leaves the locale unchanged.
        if (lang.equalsIgnoreCase(""))
            return;
        myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        // A fresh Configuration carries only the new locale into updateConfiguration. For example
        // "ar" sets both the default Locale and the resource lookups to Arabic.
        Configuration config = new Configuration();
        config.locale = myLocale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    private void initView() {
        logo =  findViewById( R.id.logo);
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.anim);
        myAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        // fillAfter keeps the logo at the animation's end state instead of snapping back.
        myAnim.setFillAfter(true);
        logo.setAnimation(myAnim);
    }
}
