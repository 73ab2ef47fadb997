/*
 * Fetches the app's settings from the server for the current language and shows parts of the
 * answer on screen. getTerms maps the whole body onto a SettingsModel with Gson and shows the
 * usage conditions. getContactUs reads the same endpoint field by field with JSONObject, builds a
 * ContactUsModel and, depending on its selector, hands the model to a ContactUsActivity or fills a
 * text view with the terms or the about text. Both methods handle failure the same way: a 401
 * shows a message and clears the stored login session, any other failure shows a network error,
 * and the progress bar is hidden in both cases.
 */
package galrevio.storieschat.Connections;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Activities.ContactUsActivity;
import galrevio.storieschat.Models.SettingsModel;
import galrevio.storieschat.Models.contactus.ContactUsModel;
import galrevio.storieschat.Models.contactus.SocialMediaModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.GlobalVariables;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class SettingsConnection {
    public static void getTerms(final Activity activity, final ProgressBar progressBar, final TextView termsTextView) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is in milliseconds, so 120000 allows two minutes before the request fails.
        client.setTimeout(120000);
        // The language is read from ConfigurationFile on every call, so the text follows the
        // language currently selected rather than the one set at startup.
        client.get(GlobalVariables.SERVER_URL + "/v1/api/settings?lang=" + ConfigurationFile.getCurrentLanguage(activity), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Type type = new TypeToken<SettingsModel>() {
                }.getType();
                // The TypeToken gives Gson the full target type, and the body maps onto
                // SettingsModel, whose success flag and data.usage_conditions are read below.
                SettingsModel terms = new Gson().fromJson(responseString, type);
                // The progress bar is hidden on any answer; the text is set only when success is true.
                progressBar.setVisibility(View.GONE);
                if (terms.success) {
                    termsTextView.setText(terms.data.usage_conditions);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A 401 is treated as the account no longer existing: the user_deleted message is
                // shown and the stored login data is cleared, with no other signal sent to the
                // caller.
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                // This runs after either branch, so the progress bar is hidden whatever the status
                // code.
                progressBar.setVisibility(View.GONE);
            }
        });
    }


    /**
     * ifAboutOrNot chooses what is done with the answer. With -1 and a ContactUsActivity context,
     * the built model is passed to that activity. With 1 the text view gets the usage conditions,
     * and with 2 it gets the about text. Any other value only builds the model.
     */
    public static void getContactUs(final Context context, final ProgressBar progressBar, final TextView textView, final int ifAboutOrNot, final LinearLayout llReport) {
        // Unlike getTerms, this method shows the progress bar itself before sending the request.
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        // The cast means context must be an Activity; any other Context throws here, before the
        // request is sent.
        client.get(GlobalVariables.SERVER_URL + "/v1/api/settings?lang=" + ConfigurationFile.getCurrentLanguage((Activity) context),

                new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if (statusCode == 401) {
                            Toast.makeText(context, context.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                            LoginSession.clearData(context);
                        } else {
                            Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // getString and getJSONObject throw when a key is missing, so one absent
                        // field ends the whole parse in the catch below. The progress bar is then
                        // hidden and an error shown.
                        try {
                            JSONObject object = new JSONObject(responseString);
                            if (object.getBoolean("success")) {
                                // The full response is logged at error level under the tag "ee".
                                Log.e("ee", object.toString());
                                JSONObject dataobject = object.getJSONObject("data");
                                String id = dataobject.getString("id");
                                String fax = dataobject.getString("fax");
                                String phone = dataobject.getString("phone");
                                String email = dataobject.getString("email");

                                // The company's links come from "social_media", and all five keys
                                // (facebook, twitter, instagram, google, linkedin) must be
                                // present.
                                JSONObject jsonObjectSocial = dataobject.getJSONObject("social_media");
                                String facebook = jsonObjectSocial.getString("facebook");
                                String twitter = jsonObjectSocial.getString("twitter");
                                String instagram = jsonObjectSocial.getString("instagram");
                                String google = jsonObjectSocial.getString("google");
                                String linkedin = jsonObjectSocial.getString("linkedin");


                                String contact_person_image = dataobject.getString("contact_person_image");
                                String contact_person_name = dataobject.getString("contact_person_name");
                                String contact_person_about = dataobject.getString("contact_person_about");
                                SocialMediaModel socialMedia = new SocialMediaModel(facebook, twitter, instagram, google, linkedin);

                                // The contact person's own links come from a separate object with
                                // the same five keys, and they are kept apart from the company
                                // links in the model.
                                JSONObject jsonObjectPersonSocial = dataobject.getJSONObject("contact_person_social_media");
                                String facebookP = jsonObjectPersonSocial.getString("facebook");
                                String twitterP = jsonObjectPersonSocial.getString("twitter");
                                String instagramP = jsonObjectPersonSocial.getString("instagram");
                                String googleP = jsonObjectPersonSocial.getString("google");
                                String linkedinP = jsonObjectPersonSocial.getString("linkedin");
                                SocialMediaModel personSocialMedia = new SocialMediaModel(facebookP, twitterP, instagramP, googleP, linkedinP);


                                ContactUsModel model = new ContactUsModel(id, fax, phone, email, socialMedia, contact_person_image, contact_person_name, contact_person_about, personSocialMedia);

                                // The instanceof check stops the cast from failing when a screen
                                // other than ContactUsActivity calls with -1; in that case the
                                // model is built and then dropped.
                                if (ifAboutOrNot == -1 && context instanceof ContactUsActivity) {
                                    ((ContactUsActivity) context).setContactUsData(model);

                                }
                                // textView may be null, for example when only the model is wanted;
                                // then no text is set.
                                if (textView != null) {
                                    if (ifAboutOrNot == 1) {
                                        // usage_conditions and about_us are read only in their own
                                        // mode. With mode 2, for example, a missing
                                        // usage_conditions key does not cause an error.
                                        String termsString = dataobject.getString("usage_conditions");
                                        textView.setText(termsString);
                                    } else if (ifAboutOrNot == 2) {
                                        String aboutUsString = dataobject.getString("about_us");
                                        textView.setText(aboutUsString);
                                    }
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

}
