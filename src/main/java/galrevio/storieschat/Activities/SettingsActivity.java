/*
 * Shows the account settings: username and email from LoginSession, the stored password masked
 * with asterisks, a private-account switch and a language choice. The username, email and password
 * rows open EditEmailActivity with a "type" extra of 1, 2 or 3, and the delete row opens
 * DeleteAccountActivity. Flipping the switch sends the new private state through
 * ProfileConnection.editProfile, and makePrivate lets other code set the switch. Choosing a
 * different language stores it in ConfigurationFile, restarts from SplashActivity and finishes
 * this screen.
 */
package galrevio.storieschat.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private Toolbar mainToolbar;
    private TextView toolbarTitle;
    LinearLayout emailLayout, userLayout, passwordLayout;
    private ImageView backImage;
    private TextView changeLanguageTextView;
    private TextView usernameTextView, emailTextView, passwordEditText;
    private Switch ifPrivateSwitch;
    private TextView deleteTextView;
    ProgressBar progressBar;
    /**
     * Field initializers run after the base constructor, so this already points at the activity
     * and serves as the Context for every call below.
     */
    Activity activity = this;
    /**
     * Kept as a field because the language listeners are created before the dialog is built and
     * read it only when clicked.
     */
    private AlertDialog languageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initview();

    }

    void initview() {
        mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);
        backImage = (ImageView) findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.settings));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emailLayout = (LinearLayout) findViewById(R.id.email_clickable_linerLayout);
        userLayout = (LinearLayout) findViewById(R.id.username_clickable_linerLayout);
        passwordLayout = (LinearLayout) findViewById(R.id.password_clickable_linerLayout);
        changeLanguageTextView = (TextView) findViewById(R.id.change_language_textview);
        usernameTextView = (TextView) findViewById(R.id.username_text);
        emailTextView = (TextView) findViewById(R.id.email_text);
        deleteTextView = (TextView) findViewById(R.id.deleteTextView);
        ifPrivateSwitch = (Switch) findViewById(R.id.if_private_swithch);
        passwordEditText = (TextView) findViewById(R.id.password_edit_text);


        // The switch is set before its listener is attached, so loading the saved state sends no
        // request.
        if (!LoginSession.isPrivate(activity))
            ifPrivateSwitch.setChecked(false);

        else if (LoginSession.isPrivate(activity))
            ifPrivateSwitch.setChecked(true);


        changeLanguageTextView.setOnClickListener(this);
        ifPrivateSwitch.setOnCheckedChangeListener(this);
        deleteTextView.setOnClickListener(this);
        userLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        if (v == changeLanguageTextView) {

            showDialog();

        } else if (v == userLayout) {
            Intent intent = new Intent(activity, EditEmailActivity.class);
            intent.putExtra("type", 1);
            startActivity(intent);

        } else if (v == emailLayout) {
            Intent intent = new Intent(activity, EditEmailActivity.class);
            intent.putExtra("type", 2);
            startActivity(intent);


        } else if (v == passwordLayout) {
            Intent intent = new Intent(activity, EditEmailActivity.class);
            intent.putExtra("type", 3);
            startActivity(intent);


        } else if (v == deleteTextView) {
            Intent intent = new Intent(activity, DeleteAccountActivity.class);
            startActivity(intent);
        }


    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View alertView = activity.getLayoutInflater().inflate(R.layout.change_language_layout, null);
        builder.setView(alertView);
        builder.setTitle(getString(R.string.choose_language));
        TextView arabicRadioButton = (TextView) alertView.findViewById(R.id.arabic_radio_button);
        TextView englishRadioButton = (TextView) alertView.findViewById(R.id.english_radio_button);

        // The stored language counts as English when it is "en" or empty; any other value
        // highlights the Arabic row. For example "ar" gives orange Arabic and black English.
        if (!ConfigurationFile.getCurrentLanguage(this).equals("en") && !ConfigurationFile.getCurrentLanguage(this).equals(""))
        {
            englishRadioButton.setTextColor(getResources().getColor(R.color.black));
            arabicRadioButton.setTextColor(getResources().getColor(R.color.orange));
        }
        else{
            englishRadioButton.setTextColor(getResources().getColor(R.color.orange));
            arabicRadioButton.setTextColor(getResources().getColor(R.color.black));
        }
        arabicRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Acts only when English is current, so tapping the already active language does
                // nothing.
                if (ConfigurationFile.getCurrentLanguage(activity).equals("en") || ConfigurationFile.getCurrentLanguage(activity).equals(""))
                {
                    changeLanguageTextView.setText(R.string.change_language);
                    ConfigurationFile.setCurrentLanguage(activity, "ar");
                    // The new language takes effect through a restart at SplashActivity; this
                    // screen is finished and the dialog dismissed so neither stays behind.
                    Intent intent = new Intent(activity, SplashActivity.class);
                    startActivity(intent);
                    languageDialog.dismiss();
                    activity.finish();


                }

            }
        });

        englishRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the Arabic case: acts only when the stored language is something other
                // than "en" or empty.
                if (!ConfigurationFile.getCurrentLanguage(activity).equals("en") && !ConfigurationFile.getCurrentLanguage(activity).equals(""))
                {
                    changeLanguageTextView.setText(R.string.english);
                    ConfigurationFile.setCurrentLanguage(activity, "en");
                    Intent intent = new Intent(activity, SplashActivity.class);
                    startActivity(intent);
                    languageDialog.dismiss();
                    activity.finish();

                }
            }
        });


        languageDialog = builder.create();
        languageDialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Reads the switch itself; it is the only view with this listener, so this matches
        // isChecked. The private flag goes in as "1" or "0" with every other text argument empty.
        if (ifPrivateSwitch.isChecked()) {


            ProfileConnection.editProfile(activity, null, progressBar, "", "", "", "", "1", "", "", "", "", "", "");


        } else {

            ProfileConnection.editProfile(activity, null, progressBar, "", "", "", "", "0", "", "", "", "", "", "");

        }

    }

    /**
     * setChecked calls onCheckedChanged when the value changes, so this sends an editProfile
     * request in that case; setting the same value sends nothing.
     */
    public void makePrivate(boolean isPrivate) {
        ifPrivateSwitch.setChecked(isPrivate);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume, so values stored while another screen was on top show on return.
        usernameTextView.setText(LoginSession.getUsername(activity));
        emailTextView.setText(LoginSession.getEmail(activity));

        String pass=LoginSession.getPassword(this);
        // The pattern matches any single character, so each character becomes an asterisk: "ab1!"
        // becomes "****", keeping only the length.
        pass=pass.replaceAll("[a-zA-Z0-9]|[^a-zA-Z0-9]","*");
        passwordEditText.setHint(pass);


    }
}
