/*
 * Shows either the terms of use or the about-app text in one TextView, chosen by the integer "key"
 * extra. initview reads the extra to set the toolbar title, wires the back button and a footer
 * link that opens an external page, then calls getTerms. getTerms sends a GET to the settings
 * endpoint in the current language, but only when a network is available. The reply arrives in
 * onCallBackResult, which parses the JSON on the UI thread and fills the text from the field that
 * matches the stored key. Because the callback reads key, initview sets it before getTerms starts
 * the request.
 */
package galrevio.storieschat.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Connections.WebRequestOkHttp;
import galrevio.storieschat.Models.contactus.ContactUsModel;
import galrevio.storieschat.Models.contactus.SocialMediaModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.Utilities.BaseActivity;
import galrevio.storieschat.Utilities.GlobalVariables;
import galrevio.storieschat.Utilities.ResourceUtil;

import org.json.JSONObject;

public class AboutUsActivity extends BaseActivity {


    ProgressBar progressBar;
    /**
     * 1 selects the terms title and text. Any other value gets the about-app title, but only 2
     * fills the about text, so key 3 shows the about title over an empty body.
     */
    int key;
    private TextView textView;
    private Toolbar mainToolbar;
    private ImageView backImage;
    private TextView toolbarTitle;
    private LinearLayout valux;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initview();
    }

    void initview() {
        Bundle data = getIntent().getExtras();
        setTitle("");
        mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        backImage = (ImageView) findViewById(R.id.back_image);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        // With no extras, key stays 0, the title is left unset, and the callback fills no text.
        if (data != null) {
              key = data.getInt("key");
              if (key==1) {
                  toolbarTitle.setText(R.string.terms_of_us);
              }
              else {
                  toolbarTitle.setText(getString(R.string.aboutapp));
              }
        }
        setSupportActionBar(mainToolbar);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.textView=(TextView) findViewById(R.id.aboutUsTextView);
        this.valux=(LinearLayout)findViewById(R.id.lay_valux);
        this.valux.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the link to whichever app handles ACTION_VIEW for it, normally a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/ar?utm_source=app&utm_medium=story%20chat"));
                startActivity(intent);
            }
        });
        // Runs last, after key and every view are set, so the reply always finds them ready.
        getTerms();
    }

    private void getTerms() {
        if (ResourceUtil.isNetworkAvailable(this)) {
            // The current language code is appended so the server answers in the app's language.
            String url = GlobalVariables.SERVER_URL + "/v1/api/settings?lang="+ConfigurationFile.getCurrentLanguage(this);
            // The GetContactUs tag is echoed back to onCallBackResult, which ignores replies
            // carrying any other tag.
            new WebRequestOkHttp(this, url, null, GlobalVariables.tags.GetContactUs, GlobalVariables.RequestType.Get, this.progressBar, true);
        } else {
            // Offline, no request is made, so the text view stays empty and only the toast
            // explains why.
            Toast.makeText(this,getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCallBackResult(final String Result, final GlobalVariables.tags tag) {
        try {
            // Parsing and setText run inside runOnUiThread because the text view may only be
            // touched on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (tag == GlobalVariables.tags.GetContactUs) {
                            // Every getString and getJSONObject below throws if its field is
                            // missing, and the catch ends the parse. The text is therefore set
                            // only when all contact fields and both social media objects are
                            // present.
                            JSONObject Response = new JSONObject(Result);
                            if (Response.getBoolean("success")) {
                                Log.e("ee",Response.toString());
                             JSONObject data=Response.getJSONObject("data");
                             String id=data.getString("id");
                             String fax=data.getString("fax");
                             String phone=data.getString("phone");
                             String email=data.getString("email");
                             JSONObject follow=data.getJSONObject("social_media");
                             String facebook=follow.getString("facebook");
                             String twitter=follow.getString("twitter");
                             String instagram=follow.getString("instagram");
                             String google=follow.getString("google");
                             String linkedin=follow.getString("linkedin");
                             String contact_person_image=data.getString("contact_person_image");
                             String contact_person_name=data.getString("contact_person_name");
                             String contact_person_about=data.getString("contact_person_about");
                             SocialMediaModel socialMediaModel=new SocialMediaModel(facebook,twitter,instagram,google,linkedin);
                             JSONObject socialperson=data.getJSONObject("contact_person_social_media");
                             String contact_facebook=socialperson.getString("facebook");
                             String contact_twitter=socialperson.getString("twitter");
                             String contact_instagram=socialperson.getString("instagram");
                             String contact_google=socialperson.getString("google");
                             String contact_linkedin=socialperson.getString("linkedin");
                                SocialMediaModel contact_social_person_model=new SocialMediaModel(contact_facebook,contact_twitter,contact_instagram,contact_google,contact_linkedin);
                                ContactUsModel contactUsModel=new ContactUsModel(id,fax,phone,email,socialMediaModel,contact_person_image,contact_person_name,contact_person_about,contact_social_person_model);
                              if(textView!=null){
                                  // 1 shows the terms of use, 2 the about text
                                  if(key==1) {
                                      String  usage_conditions = data.getString("usage_conditions");
                                      textView.setText(usage_conditions);

                                  }
                                  else if(key==2) {
                                      String about_us = data.getString("about_us");
                                      textView.setText(about_us);

                                  }

                              }
                            }
                        }
                    } catch (Exception exc) {
                        // A malformed reply is only logged, and the screen keeps whatever text it
                        // had.
                        exc.printStackTrace();
                    }
                }
            });
        }catch (Exception exc){
           exc.printStackTrace();
        }
    }
}
