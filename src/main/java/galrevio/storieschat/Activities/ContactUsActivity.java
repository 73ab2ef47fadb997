/*
 * Loads the app's contact settings from the server, shows them, and turns taps on them into other
 * apps. initView binds the views, sends the settings request through getContactUs, and sets one
 * click handler for every tappable view. The response reaches onCallBackResult, which parses it on
 * the UI thread into a ContactUsModel and passes it to setContactUsData. That method stores the
 * model, fills the text fields and image, and reveals the content layout. onClick reads the stored
 * model to build dial, e-mail and link intents, so it works from whatever response was last
 * parsed.
 */
package galrevio.storieschat.Activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class ContactUsActivity extends BaseActivity implements View.OnClickListener {

  private ImageView backImage;
  private TextView toolbarTitle;
  private Toolbar mainToolbar;

  /**
   * These rows open the links from the response's social_media object. The image buttons below
   * open the links from contact_person_social_media.
   */
  private LinearLayout facebookLayout;
  private LinearLayout googleLayout;
  private LinearLayout twitterLayout;
  private LinearLayout instagramLayout;
  private LinearLayout linkedinLayout;
  private CircleImageView userProfileImage;
  private RelativeLayout sentMessage_relativeLayout;

  private ImageButton facebookImageButton;
  private ImageButton googleImageButton;
  private ImageButton twitterImageButton;
  private ImageButton instagramImageButton;
  private ImageButton linkedinImageButton;

  LinearLayout contact_us_Layout;
  ProgressBar progressBar;
  public TextView faxTextView;
  public TextView phoneTextView;
  public TextView emailTextView;
  public TextView personNameTV;
  public TextView personAboutTV;
  /**
   * Null until a successful response is parsed; onClick reads every address and link from it.
   */
  public ContactUsModel contactUsModel;

  /**
   * Reference to this screen, used as the context when onClick starts the message screen.
   */
  Activity activity = this;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contact_us);

    initView();
  }

  void initView() {
    mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
    setSupportActionBar(mainToolbar);

    backImage = (ImageView) findViewById(R.id.back_image);
    backImage.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });

    toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
    toolbarTitle.setText(getString(R.string.contact_us));

    contact_us_Layout = (LinearLayout) findViewById(R.id.contact_us_Layout);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);

    faxTextView = (TextView) findViewById(R.id.fax_number_tv);
    phoneTextView = (TextView) findViewById(R.id.phone_number_tv);
    emailTextView = (TextView) findViewById(R.id.emailContacUs_tv);

    userProfileImage = (CircleImageView) findViewById(R.id.user_profile_image);
    personNameTV = (TextView) findViewById(R.id.person_name_tv);
    personAboutTV = (TextView) findViewById(R.id.person_about_tv);
    facebookLayout = (LinearLayout) findViewById(R.id.facebook_relative);
    googleLayout = (LinearLayout) findViewById(R.id.google_relative);
    twitterLayout = (LinearLayout) findViewById(R.id.twitter_relative);
    instagramLayout = (LinearLayout) findViewById(R.id.instagram_relative);
    linkedinLayout = (LinearLayout) findViewById(R.id.linkedin_relative);
    sentMessage_relativeLayout = (RelativeLayout) findViewById(R.id.sentMessage_relativeLayout);

    facebookImageButton = (ImageButton) findViewById(R.id.facebook_icon_person);
    googleImageButton = (ImageButton) findViewById(R.id.ggle_icon_person);
    twitterImageButton = (ImageButton) findViewById(R.id.twitter_icon_person);
    instagramImageButton = (ImageButton) findViewById(R.id.insta_icon_person);
    linkedinImageButton = (ImageButton) findViewById(R.id.linkedin_icon_person);

    // The request is sent before the listeners are set. Its result is handled in onCallBackResult
    // under the GetContactUs tag.
    getContactUs();

    // set listener
    phoneTextView.setOnClickListener(this);
    // One handler, onClick, serves all of these views and tells them apart by comparing
    // references.
    emailTextView.setOnClickListener(this);
    facebookLayout.setOnClickListener(this);
    googleLayout.setOnClickListener(this);
    twitterLayout.setOnClickListener(this);
    instagramLayout.setOnClickListener(this);
    linkedinLayout.setOnClickListener(this);
    sentMessage_relativeLayout.setOnClickListener(this);

    facebookImageButton.setOnClickListener(this);
    googleImageButton.setOnClickListener(this);
    twitterImageButton.setOnClickListener(this);
    instagramImageButton.setOnClickListener(this);
    linkedinImageButton.setOnClickListener(this);
  }

  /**
   * Keeps the model for onClick and fills the contact fields. The content layout is made visible
   * only here, so it appears once a response has been parsed.
   */
  public void setContactUsData(ContactUsModel contactUsModel) {
    this.contactUsModel = contactUsModel;
    faxTextView.setText(this.contactUsModel.getFax());
    phoneTextView.setText(this.contactUsModel.getPhone());
    emailTextView.setText(this.contactUsModel.getEmail());

    personNameTV.setText(this.contactUsModel.getContact_person_name());
    personAboutTV.setText(this.contactUsModel.getContact_person_about());

    contact_us_Layout.setVisibility(View.VISIBLE);

    // Picasso shows the default user image while loading and when loading fails. Any exception
    // from the call is printed, and the text already set stays on screen.
    try {
      Picasso.with(this)
          .load(contactUsModel.getContact_person_image())
          .placeholder(R.drawable.ic_default_image_user)
          .error(R.drawable.ic_default_image_user)
          .into(userProfileImage);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override public void onClick(View view) {
    if (phoneTextView == view) {
      // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
      Intent dialIntent = new Intent(Intent.ACTION_DIAL);
      dialIntent.setData(Uri.parse("tel:" + contactUsModel.getPhone()));
      // If no app can take the intent, startActivity throws. Each branch prints the error and
      // stays on this screen.
      try {
        startActivity(dialIntent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (emailTextView == view) {
      // EXTRA_EMAIL takes an array of recipient addresses, built here from the model's e-mail.
      final String[] aEmailList = {
          contactUsModel.getEmail(), ""
      };
      final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      // The message/rfc822 type offers the intent to apps that handle e-mail messages.
      emailIntent.setType("message/rfc822");
      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "blah blah subject");
      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "blah blah body message");
      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
      try {
        startActivity(emailIntent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (facebookLayout == view) {
      // Each social row opens its link from the model in whichever app handles that address.
      // Uri.parse does not check the address.
      final Intent intent = new Intent(Intent.ACTION_VIEW).setData(
          Uri.parse(contactUsModel.getSocialMedia().getFacebook()));
      try {
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (googleLayout == view) {
      final Intent intent = new Intent(Intent.ACTION_VIEW).setData(
          Uri.parse(contactUsModel.getSocialMedia().getGoogle()));
      try {
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (twitterLayout == view) {
      final Intent intent = new Intent(Intent.ACTION_VIEW).setData(
          Uri.parse(contactUsModel.getSocialMedia().getTwitter()));
      try {
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (instagramLayout == view) {
      final Intent intent = new Intent(Intent.ACTION_VIEW).setData(
          Uri.parse(contactUsModel.getSocialMedia().getInstagram()));
      try {
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (linkedinLayout == view) {
      final Intent intent = new Intent(Intent.ACTION_VIEW).setData(
          Uri.parse(contactUsModel.getSocialMedia().getLinkedin()));
      try {
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (facebookImageButton == view) {
      // The person's buttons do the same with the links from contact_person_social_media.
      final Intent intent = new Intent(Intent.ACTION_VIEW).setData(
          Uri.parse(contactUsModel.getPersonsocialMediaModel().getFacebook()));
      try {
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (googleImageButton == view) {
      final Intent intent = new Intent(Intent.ACTION_VIEW).setData(
          Uri.parse(contactUsModel.getPersonsocialMediaModel().getGoogle()));
      try {
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (twitterImageButton == view) {
      final Intent intent = new Intent(Intent.ACTION_VIEW).setData(
          Uri.parse(contactUsModel.getPersonsocialMediaModel().getTwitter()));
      try {
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (instagramImageButton == view) {
      final Intent intent = new Intent(Intent.ACTION_VIEW).setData(
          Uri.parse(contactUsModel.getPersonsocialMediaModel().getInstagram()));
      try {
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (linkedinImageButton == view) {
      final Intent intent = new Intent(Intent.ACTION_VIEW).setData(
          Uri.parse(contactUsModel.getPersonsocialMediaModel().getLinkedin()));
      try {
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (view == sentMessage_relativeLayout) {
      // The message row opens SentMesseageActivity with no extras.
      startActivity(new Intent(activity, SentMesseageActivity.class));
    }
  }

  /**
   * Sends the settings request only when a network is available. The language stored in
   * ConfigurationFile is added as the lang query value.
   */
  private void getContactUs() {
    if (ResourceUtil.isNetworkAvailable(this)) {

      // Building WebRequestOkHttp with the GetContactUs tag, the GET type and the progress bar is
      // all this screen does to send the request.
      WebRequestOkHttp webRequestOkHttp = new WebRequestOkHttp(ContactUsActivity.this,
          GlobalVariables.SERVER_URL + "/v1/api/settings?lang="
              + ConfigurationFile.getCurrentLanguage(this), null,
          GlobalVariables.tags.GetContactUs, GlobalVariables.RequestType.Get, progressBar, true);
    } else {
      // Without a network only a toast appears, and the contact layout is never revealed.
      Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Acts only on a response tagged GetContactUs; other tags pass through without effect.
   */
  @Override public void onCallBackResult(final String response, final GlobalVariables.tags tag) {
    try {

      // Parsing and view updates run through runOnUiThread, because Android views may only be
      // changed on the UI thread.
      runOnUiThread(new Runnable() {
        @Override public void run() {
          try {
            if (tag == GlobalVariables.tags.GetContactUs) {
              JSONObject jsonObject = new JSONObject(response);

              // A response with success set to false is dropped and nothing is shown.
              if (jsonObject.getBoolean("success")) {
                // Logs the whole response at error level under the "ee" tag.
                Log.e("ee", jsonObject.toString());
                JSONObject dataObject = jsonObject.getJSONObject("data");

                // getString and getJSONObject throw when a key is missing, so a single absent
                // field skips the rest and nothing is shown.
                String id = dataObject.getString("id");
                String fax = dataObject.getString("fax");
                String phone = dataObject.getString("phone");
                String email = dataObject.getString("email");

                JSONObject socialMedia = dataObject.getJSONObject("social_media");
                String facebook = socialMedia.getString("facebook");
                String twitter = socialMedia.getString("twitter");
                String instagram = socialMedia.getString("instagram");
                String google = socialMedia.getString("google");
                String linkedin = socialMedia.getString("linkedin");

                String img = dataObject.getString("contact_person_image");
                String person_name = dataObject.getString("contact_person_name");
                String person_about = dataObject.getString("contact_person_about");

                // The company links and the person's links go into two SocialMediaModel objects
                // built with the same argument order.
                SocialMediaModel socialMediaModel =
                    new SocialMediaModel(facebook, twitter, instagram, google, linkedin);

                JSONObject personSocialMedia = dataObject.getJSONObject("contact_person_social_media");
                String facebookperson = personSocialMedia.getString("facebook");
                String twitterperson = personSocialMedia.getString("twitter");
                String instagramperson = personSocialMedia.getString("instagram");
                String googleperson = personSocialMedia.getString("google");
                String linkedinperson = personSocialMedia.getString("linkedin");

                SocialMediaModel socialMediaModelperson = new SocialMediaModel(facebookperson,
                    twitterperson, instagramperson, googleperson, linkedinperson);

                // Both link sets and the person's fields go into one model, which is handed to
                // setContactUsData.
                ContactUsModel contactUsData =
                    new ContactUsModel(id, fax, phone, email, socialMediaModel, img, person_name,
                        person_about, socialMediaModelperson);
                setContactUsData(contactUsData);
              }
            }
          } catch (Exception ex) {
            // A parse error is printed, and the screen keeps the state it had before the response.
            ex.printStackTrace();
          }
        }
      });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
