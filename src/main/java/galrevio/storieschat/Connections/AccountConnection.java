/*
 * Wraps the server's account endpoints as static methods: login, register, password reset request,
 * password reset verification and logout. Each method builds a fresh AsyncHttpClient with a 120000
 * ms timeout. It sends form parameters or a token header and handles the reply in a
 * TextHttpResponseHandler. Replies are JSON, parsed either with Gson into RegisterLoginModel or
 * with org.json, and results are written to LoginSession and ConfigurationFile. A 401 status is
 * reported as a deleted user on every path; in submitNewPassword and logout it also clears the
 * stored session. The reset flow runs forgetPassword first, which hands the email to
 * SubmitCodeActivity, and then submitNewPassword with a verification code.
 */
package galrevio.storieschat.Connections;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import galrevio.storieschat.Activities.LoginActivity;
import galrevio.storieschat.Activities.RegisterActivity;
import galrevio.storieschat.Activities.SplashActivity;
import galrevio.storieschat.Activities.forgetpassword.SubmitCodeActivity;
import galrevio.storieschat.Models.RegisterLoginModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.GlobalVariables;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountConnection {

    /**
     * Sends the credentials with the Firebase device token and device type "1". On success it
     * stores the user id and password, calls signedInSuccessfully, and only then saves the token
     * and private flag, so signedInSuccessfully runs before the token is stored. The progress bar
     * is hidden here only on the failure paths.
     */
    public static void login(final LoginActivity loginActivity, final String username, final String password,
                             final String language, final ProgressBar progressBar) {
        AsyncHttpClient client = new AsyncHttpClient();
        // 120000 ms is two minutes; the same value is set again just before the post.
        client.setTimeout(120000);
        RequestParams params = new RequestParams();

        // RequestParams keeps one value per key, so the later put of language replaces this stored
        // language and only the argument is sent.
        params.put("lang", ConfigurationFile.getCurrentLanguage(loginActivity));
        params.put("username", username);
        params.put("password", password);
        params.put("lang", language);
        // FirebaseInstanceId.getToken can return null before a token is issued; whatever it
        // returns is sent.
        params.put("device_token", FirebaseInstanceId.getInstance().getToken());
        params.put("device_type","1");

        client.setTimeout(120000);
        client.post(GlobalVariables.SERVER_URL + "/v1/api/login", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                Type listType = new TypeToken<RegisterLoginModel>() {
                }.getType();

                // Gson maps the whole body; data, token and expire are read only when success is
                // true.
                RegisterLoginModel registerLoginModel = new Gson().fromJson(responseString, listType);


                if (registerLoginModel.success) {
                    Toast.makeText(loginActivity, loginActivity.getString(R.string.loginsuccess), Toast.LENGTH_LONG).show();

                    LoginSession.setId(loginActivity, registerLoginModel.data.id);
                    LoginSession.savePassword(loginActivity, password);
                    loginActivity.signedInSuccessfully(registerLoginModel.data);
                    ConfigurationFile.setToken(loginActivity, registerLoginModel.token, registerLoginModel.expire);

                    LoginSession.setIsPrivate(loginActivity, registerLoginModel.data.isprivate);

                    // the "private" flag is read again from the raw response
                    try {
                        JSONObject jsonObject=new JSONObject(responseString);
                        JSONObject data=jsonObject.getJSONObject("data");
                        int isPrivate=data.getInt("private");
                        // This write replaces the one from the model just above; if the body has
                        // no integer data.private, the JSONException leaves the model's value in
                        // place.
                        LoginSession.setIsPrivate(loginActivity, isPrivate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(loginActivity, loginActivity.getString(R.string.invalid_login_data), Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                // Any other status, including a failure with no HTTP response, shows the generic
                // network error.
                if (statusCode == 401) {
                    Toast.makeText(loginActivity, loginActivity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(loginActivity, loginActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
            }

        });

    }

    /**
     * Uses the same request shape as login, plus email. On success it shows a toast, calls
     * registeredSuccessfully and only then stores the token and expiry; no user id is stored here.
     * On a rejected registration the server's own message is shown.
     */
    public static void register(final RegisterActivity registerActivity, String name,
                                final String password, final String email,
                                String language, final ProgressBar progressBar) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        RequestParams params = new RequestParams();

        // Reads the lang resource through the static SplashActivity.splashActivity, which must be
        // set when this runs; the language argument put below then replaces it.
        params.put("lang", SplashActivity.splashActivity.getString(R.string.lang));
        params.put("username", name);
        params.put("password", password);
        params.put("email", email);
        params.put("lang", language);
        params.put("device_token", FirebaseInstanceId.getInstance().getToken());
        params.put("device_type","1");

        client.setTimeout(120000);
        client.post(GlobalVariables.SERVER_URL + "/v1/api/register", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Type listType = new TypeToken<RegisterLoginModel>() {
                }.getType();
                RegisterLoginModel registerLoginModel = new Gson().fromJson(responseString, listType);

                if (registerLoginModel.success) {
                    Toast.makeText(registerActivity, registerActivity.getString(R.string.regsuccess), Toast.LENGTH_LONG).show();
                    registerActivity.registeredSuccessfully();

                    ConfigurationFile.setToken(registerActivity, registerLoginModel.token, registerLoginModel.expire);

                } else {
                    Toast.makeText(registerActivity, registerLoginModel.message, Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            }

            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(registerActivity, registerActivity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(registerActivity, registerActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Shows the progress bar itself, posts the email, and reads the reply with org.json. success
     * true with an empty message opens SubmitCodeActivity carrying the email and finishes the
     * current screen, so context must be an Activity. success true with a non-empty message sets
     * the error on editText, and success false toasts the message.
     */
    public static void forgetPassword(final Context context, final ProgressBar progressBar, final String email,final EditText editText) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        RequestParams params = new RequestParams();

        params.put("email", email);


        client.setTimeout(120000);
        client.post(GlobalVariables.SERVER_URL + "/v1/api/password/reset", params, new TextHttpResponseHandler() {

            @Override
             public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // getBoolean and getString throw JSONException when a key is missing or has
                    // the wrong type, which lands in the generic error catch below.
                    if (jsonObject.getBoolean("success")) {

                        // a non-empty message is an error for the email field
                        String message = jsonObject.getString("message");
                        if (!message.isEmpty()) {
                            editText.setError(message);
                        } else {
                            // the code goes to the mailbox only; the server checks it at verify
                            Intent intent=new Intent(context, SubmitCodeActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putString("email", email);

                            intent.putExtras(bundle);

                            context.startActivity(intent);
                            ((Activity)context).finish();


                            progressBar.setVisibility(View.GONE);
                        }

                        // Hides the progress bar for both success branches, so the inner hide in
                        // the else branch is a repeat.
                        progressBar.setVisibility(View.GONE);

                    } else {
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }

            }

            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(context, context.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
                // Concatenating with an empty string logs a null body as the text "null".
                Log.e("12121414", "" + responseString);
            }
        });

    }

    /**
     * Posts the email, verification code, new password and its confirmation; nothing is compared
     * here. On success it toasts the server message, opens LoginActivity and finishes context,
     * which must be an Activity; the progress bar is not hidden on that path.
     */
    public static void submitNewPassword(final Context context, final ProgressBar progressBar, final String email,String verificationCode, String newPassword,String confirmNewPassword) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        RequestParams params = new RequestParams();

        params.put("email", email);
        params.put("verification_code", verificationCode);
        params.put("password", newPassword);
        params.put("confirm_password", confirmNewPassword);

        client.setTimeout(120000);
        client.post(GlobalVariables.SERVER_URL + "/v1/api/password/verify", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("1212", responseString);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.getBoolean("success")) {

                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        Intent intent=new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                        ((Activity)context).finish();

                    }else {
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                    }


                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks success or message, is only printed
                    // to the log.
                    e.printStackTrace();
                }

            }

            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                if (statusCode == 401) {
                    Toast.makeText(context, context.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    // Here a 401 also wipes the stored session, unlike login and register.
                    LoginSession.clearData(context);
                } else {
                    Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);

            }

        });


    }
    /**
     * Sends a GET with the stored token as the Authorization header and the current language as a
     * query parameter. The progress bar is hidden as soon as any success reply arrives. Session
     * data is cleared only when the server reports success, or on a 401.
     */
    public static void logout(final Activity activity, final ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        client.setTimeout(120000);
        // The header value is the token exactly as ConfigurationFile returns it, with nothing
        // prepended here.
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));

        client.get(GlobalVariables.SERVER_URL + "/v1/api/user/logout?lang=" + ConfigurationFile.getCurrentLanguage(activity), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("1212", responseString);
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.getBoolean("success")) {

                        LoginSession.clearData(activity);


                    }else {
                        // A success-false reply keeps the session and shows the server's message.
                        Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show();

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);

            }

        });


    }
}
