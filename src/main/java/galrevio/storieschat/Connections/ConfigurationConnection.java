/*
 * Holds static calls for token refresh and for feedback and report messages. getToken exchanges
 * the given token for a new one with a blocking client and saves it with its expiry. sentFeedback
 * and sentReport post form fields, and on any successful HTTP reply they clear the form, hide the
 * progress bar and finish the screen without reading the body. In every method a 401 shows the
 * deleted-user message and clears LoginSession.
 */
package galrevio.storieschat.Connections;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import galrevio.storieschat.Models.TokenModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.GlobalVariables;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;

public class ConfigurationConnection {

    /**
     * token is sent as the Authorization header. On success the new token and expiry replace the
     * stored ones; when success is false, or on any other failure, the stored token is left
     * unchanged.
     */
    public static void getToken(final Activity activity, String token) {
        // synchronous client: the call blocks until the token is refreshed
        AsyncHttpClient client = new SyncHttpClient();
        client.setTimeout(120000);
        client.addHeader("Authorization", token);
        // With SyncHttpClient the handler runs on the calling thread before post returns, so by
        // the time getToken returns the new token is saved or the failure has been handled.
        client.post(GlobalVariables.SERVER_URL + "/v1/api/token", new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("onSuccess", responseString);

                Type listType = new TypeToken<TokenModel>() {
                }.getType();
                // Gson maps the body into TokenModel; only success, token and expire are used.
                TokenModel tokenModel = new Gson().fromJson(responseString, listType);

                if (tokenModel.success)
                    ConfigurationFile.setToken(activity, tokenModel.token, tokenModel.expire);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                }
                // The empty-string concatenation keeps a null body loggable as "null".
                Log.e("onFailure", responseString + "");
            }
        });
    }


    /**
     * Posts name, email, subject and message. The reply body is ignored, so any status below 300
     * counts as sent. On success the four fields are cleared and context, which must be an
     * Activity, is finished.
     */
    public static void sentFeedback(final Context context, String name, String email, String subject, String message, final EditText nameET, final EditText emailET, final EditText subjectET, final EditText messageET, final ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        RequestParams params = new RequestParams();

        params.put("name", name);
        params.put("email", email);
        params.put("subject", subject);
        params.put("message", message);


        client.post(GlobalVariables.SERVER_URL + "/v1/api/send_contact_message", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, context.getString(R.string.sentSuccess), Toast.LENGTH_LONG).show();

                nameET.setText("");
                emailET.setText("");
                subjectET.setText("");
                messageET.setText("");


                ((Activity) context).finish();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                // Failures other than 401 only hide the progress bar, with no message to the user.
                if (statusCode == 401) {
                    Toast.makeText(context, context.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(context);
                }

                progressBar.setVisibility(View.GONE);

            }

        });
    }

    /**
     * Follows the same flow as sentFeedback, without a subject. The image parameter is added only
     * when hasImage is true and is sent as the given string, not as a file part. On success
     * imageLay is also hidden before the screen finishes, and a failure other than 401 again only
     * hides the progress bar.
     */
    public static void sentReport(final Context context, String name, String email, String message,boolean hasImage,String image,  final EditText nameET, final EditText emailET, final EditText messageET, final ProgressBar progressBar, final RelativeLayout imageLay) {
        progressBar.setVisibility(View.VISIBLE);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        RequestParams params = new RequestParams();

        params.put("name", name);
        params.put("email", email);
        params.put("message", message);
        if (hasImage)
            params.put("image", image);

        client.post(GlobalVariables.SERVER_URL + "/v1/api/send_report", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, context.getString(R.string.sentSuccess), Toast.LENGTH_LONG).show();

                nameET.setText("");
                emailET.setText("");
                messageET.setText("");
                imageLay.setVisibility(View.GONE);
                ((Activity) context).finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                if (statusCode == 401) {
                    Toast.makeText(context, context.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(context);
                }
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
