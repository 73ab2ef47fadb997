/*
 * Edits one account field (username, email or password), chosen by the int extra "type" being 1, 2
 * or 3. initView sets the title and pre-fills the field from LoginSession for that type. save
 * reads the type again and sends the typed value to ProfileConnection.editProfile in the slot for
 * that field, with every other slot empty. onClick handles a separate email save button.
 */
package galrevio.storieschat.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;

public class EditEmailActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar mainToolbar;
    private ImageView backImage;
    private TextView toolbarTitle;
    private EditText editText;
    private TextView editTitleText;
    private ProgressBar progressBar;
    Activity activity =this;
    String emailform = "";
    Button saveButton;
    EditText emailEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_email);
        initView();
    }

    @Override
    public void onClick(View view) {
        if (view == saveButton){
            emailform = emailEditText.getText().toString();
            if (emailform.isEmpty())
            {
                Toast.makeText(activity,getString(R.string.cheekemail),Toast.LENGTH_LONG).show();
                emailEditText.setError(getString(R.string.field_required));
            }
            else
            {
                // Here the first string slot, which save fills with the current language, is left
                // empty, and the email goes in the third slot.
                ProfileConnection.editProfile(EditEmailActivity.this, null, progressBar, "",  "", emailform, "","","","","","","","");
            }
        }
    }

    /**
     * Without a "type" extra the title and edit views are not looked up, and the screen keeps the
     * title and field from its layout.
     */
    void initView()
    {
        mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        mainToolbar.setElevation(0);
        setSupportActionBar(mainToolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("");

        backImage = (ImageView) findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("type")) {
            int type = extras.getInt("type");
            editTitleText = (TextView) findViewById(R.id.edit_title_text);
            editText = (EditText) findViewById(R.id.edit_text);
            // 1 = username, 2 = email, 3 = password
            switch (type) {
                case 1:
                        editTitleText.setText(getString(R.string.username));
                        editText.setText(LoginSession.getUsername(EditEmailActivity.this));
                    break;
                case 2:
                        editTitleText.setText(getString(R.string.email));
                        editText.setText(LoginSession.getEmail(EditEmailActivity.this));
                    break;
                case 3:
                        editTitleText.setText(getString(R.string.password));
                        // The pattern matches any single character, so every character becomes
                        // '*'; "abc1" shows as "****". It is set as a hint, not as text, so the
                        // field starts empty and only the length shows.
                        editText.setHint(LoginSession.getPassword(EditEmailActivity.this).replaceAll("[a-zA-Z0-9]|[^a-zA-Z0-9]", "*"));
                    break;
            }
        }
    }

    /**
     * Its View parameter fits the signature that a layout onClick attribute calls.
     */
    public void save(View view) {
        String val = editText.getText().toString();
        // Empty input is refused with an error on the field; the text is not trimmed, so spaces
        // alone pass.
        if(val.isEmpty())
            editText.setError(getString(R.string.field_required));
        else{
            Bundle extras = getIntent().getExtras();
            if(extras != null && extras.containsKey("type")) {
                int type = extras.getInt("type");
                // A type other than 1, 2 or 3 sends nothing and shows no message.
                switch (type) {
                    case 1:
                        // After the progress bar come eleven strings: the language, then the
                        // username, email and password slots; only the one for this type is
                        // filled.
                        ProfileConnection.editProfile(EditEmailActivity.this, null, progressBar, ConfigurationFile.getCurrentLanguage(EditEmailActivity.this), val, "", "","","","","","","","");
                        break;
                    case 2:
                        ProfileConnection.editProfile(EditEmailActivity.this, null, progressBar, ConfigurationFile.getCurrentLanguage(EditEmailActivity.this), "", val, "","","","","","","","");
                        break;
                    case 3:
                        ProfileConnection.editProfile(EditEmailActivity.this, null, progressBar, ConfigurationFile.getCurrentLanguage(EditEmailActivity.this), "", "", val,"","","","","","","");
                        break;
                }
            }
        }
    }


}
