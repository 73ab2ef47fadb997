/*
 * Edits either the website and bio together or the description, depending on the int extra "type".
 * That extra holds a string resource id, R.string.edit_about_me or R.string.edit_description,
 * which also serves as the title text. initView shows only the fields for that choice and
 * pre-fills them from LoginSession. save checks the input and sends it through
 * ProfileConnection.editProfile in the matching argument slots.
 */
package galrevio.storieschat.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.LoginSession;

public class EditProfileActivity extends AppCompatActivity {
    private Toolbar mainToolbar;
    private ImageView backImage;
    private TextView toolbarTitle;
    private TextView editProfileTitleText;
    private LinearLayout websiteLayout;
    private EditText websiteEditText;
    private LinearLayout bioLayout;
    private EditText bioEditText;
    private LinearLayout descriptionLayout;
    private EditText descriptionEditText;
    /**
     * Holds a string resource id, not a small code; without the "type" extra it stays 0, which
     * matches neither case in save.
     */
    private int editType;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_about_me);
        mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        mainToolbar.setElevation(0);
        setSupportActionBar(mainToolbar);

        backImage = (ImageView) findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("");

        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("type")) {
            editType = extras.getInt("type");
            initView();
        }
    }

    public void initView() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        editProfileTitleText = (TextView) findViewById(R.id.edit_profile_title_text);
        // The extra must be a string resource id, or getString throws Resources.NotFoundException.
        editProfileTitleText.setText(getString(editType));
        websiteLayout = (LinearLayout) findViewById(R.id.website_layout);
        websiteEditText = (EditText) findViewById(R.id.website_edit_text);
        bioLayout = (LinearLayout) findViewById(R.id.bio_layout);
        bioEditText = (EditText) findViewById(R.id.bio_edit_text);
        descriptionLayout = (LinearLayout)findViewById(R.id.description_layout);
        descriptionEditText = (EditText) findViewById(R.id.description_edit_text);

        switch (editType){
            case R.string.edit_about_me:
                descriptionLayout.setVisibility(View.GONE);
                websiteLayout.setVisibility(View.VISIBLE);
                websiteEditText.setText(LoginSession.getSiteUrl(EditProfileActivity.this));
                bioLayout.setVisibility(View.VISIBLE);
                bioEditText.setText(LoginSession.getBio(EditProfileActivity.this));
                break;
            case R.string.edit_description:
                websiteLayout.setVisibility(View.GONE);
                bioLayout.setVisibility(View.GONE);
                descriptionLayout.setVisibility(View.VISIBLE);
                descriptionEditText.setText(LoginSession.getAbout(EditProfileActivity.this));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the id of the action bar's up button; it goes back just like
            // the back image.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * With editType still 0, neither case runs and nothing is sent.
     */
    public void save(View view) {
        switch (editType){
            case R.string.edit_about_me:
                String webSite = websiteEditText.getText().toString();
                String bio = bioEditText.getText().toString();
                // An empty website is allowed, but a non-empty one must match Patterns.WEB_URL.
                // With both fields empty, nothing is sent and no error is shown; with an empty
                // website and a bio of "hi", the bio is sent alongside the empty website.
                if(!webSite.isEmpty() && !Patterns.WEB_URL.matcher(webSite).matches()) {
                    websiteEditText.setError(getString(R.string.invalid_website));
                }
                else if(!webSite.isEmpty() || !bio.isEmpty()){
                    // The website and bio go in the ninth and tenth of the eleven string slots.
                    // The first slot, which EditEmailActivity fills with the language, is empty
                    // here.
                    ProfileConnection.editProfile(EditProfileActivity.this, null, progressBar, "","","","","","","","",webSite,bio,"");
                }
                break;
            case R.string.edit_description:
                String description = descriptionEditText.getText().toString();
                if(!description.isEmpty()) {
                    // The description goes in the eighth string slot; an empty description sends
                    // nothing and shows no error.
                    ProfileConnection.editProfile(EditProfileActivity.this, null, progressBar, "","","","","","","",description,"","","");
                }
                break;
        }
    }
}
