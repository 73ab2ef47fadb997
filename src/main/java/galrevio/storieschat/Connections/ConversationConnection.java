/*
 * Talks to the server's conversation and message endpoints for the messaging screens, using a new
 * AsyncHttpClient for each call. Every call sends the stored token as the Authorization header.
 * getConversations and getConversationDetails page through lists and hand the results to the
 * calling activity. sendMessage posts a reply and then relays the message the server returns over
 * the socket.io connection through SocketConnection. deleteConversation and deleteMessage send
 * DELETE requests and then close the screen or update the list. All five share one failure path: a
 * 401 clears the login session and shows user_deleted, any other failure shows network_error, and
 * the progress bar is hidden.
 */
package galrevio.storieschat.Connections;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import galrevio.storieschat.Activities.DetailsmessageActivity;
import galrevio.storieschat.Activities.MessagesActivity;
import galrevio.storieschat.Models.ConversationDetailsModel;
import galrevio.storieschat.Models.ConversationModel;
import galrevio.storieschat.Models.ResponseModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.GlobalVariables;

import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationConnection {

    /**
     * Fetches one page of the user's conversations, showing the spinner only for page 1. On
     * success, messages_count from the response is saved with LoginSession.setMessagesCount before
     * the data reaches activity.setMessages, so the stored count and the shown list come from the
     * same response.
     */
    public static void getConversations(final MessagesActivity activity, int page, final ProgressBar progressBar) {
        if (page == 1)
            progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
            // For example, page 3 requests SERVER_URL + "/v1/api/conversations?page=3&lang="
            // followed by the current language.
            client.get(GlobalVariables.SERVER_URL + "/v1/api/conversations?page=" + page + "&lang=" + ConfigurationFile.getCurrentLanguage(activity), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    progressBar.setVisibility(View.GONE);

                    Type type = new TypeToken<ConversationModel>() {
                    }.getType();
                    ConversationModel responseModel = new Gson().fromJson(responseString, type);

                    if (responseModel.success) {
                        LoginSession.setMessagesCount(activity, responseModel.messages_count);
                        activity.setMessages(responseModel.data);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (statusCode == 401) {
                        Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                        LoginSession.clearData(activity);
                    } else
                        Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            });
    }

    /**
     * Loads one page of a single conversation. It is identified either by its own id or, when id
     * is -1, by the other user's friendId; friendId is ignored whenever id is not -1.
     */
    public static void getConversationDetails(final DetailsmessageActivity activity, final int id, int friendId, int page, final ProgressBar progressBar) {
        if (page == 1)
            progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        String url = GlobalVariables.SERVER_URL + "/v1/api/conversation?page=" + page;
        // With id 5 and page 1 the query becomes ?page=1&id=5. With id -1 and friendId 12 it
        // becomes ?page=1&friend_id=12. In both cases &lang= is appended afterwards.
        if (id != -1)
            url += "&id=" + id;
        else
            url += "&friend_id=" + friendId;
        client.get(url+ "&lang=" + ConfigurationFile.getCurrentLanguage(activity), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                // "success" is checked with org.json before Gson runs. A body that is not JSON, or
                // has no boolean success, lands in the catch block and the activity is not called.
                try {
                    JSONObject mainJson = new JSONObject(responseString);
                    boolean success = mainJson.getBoolean("success");
                    if (success) {
                        Type type = new TypeToken<ConversationDetailsModel>() {
                        }.getType();
                        ConversationDetailsModel responseModel = new Gson().fromJson(responseString, type);
                        // The id returned by the server is preferred. When it is 0, the caller's
                        // id is passed on instead. This lets a conversation opened by friend_id
                        // learn its real id from the response.
                        activity.setDetails(responseModel.data, responseModel.id != 0 ? responseModel.id : id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.e("12", responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posts a reply to friendId as form parameters lang, friend_id and reply. Only after the HTTP
     * response arrives is the same message relayed over the socket, so the relayed data is the
     * server's stored copy rather than the local text.
     */
    public static void sendMessage(final DetailsmessageActivity activity, final int friendId, String text, final ProgressBar progressBar, final Socket socket) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        RequestParams params = new RequestParams();
        params.put("lang", ConfigurationFile.getCurrentLanguage(activity));
        params.put("friend_id", friendId);
        params.put("reply", text);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.post(GlobalVariables.SERVER_URL + "/v1/api/message", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Type type = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, type);
                JSONObject data = null;
                try {
                    // The response's "data" object is sent through SocketConnection under the
                    // send_message tag and the "send_message" event. This is attempted before, and
                    // regardless of, the success check below. If the body has no data object, the
                    // exception is caught and nothing is emitted.
                    data = new JSONObject(responseString).getJSONObject("data");
                    new SocketConnection(activity, GlobalVariables.tags.send_message, "send_message", data, true,socket);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // On success the activity is told which friend the message went to. Otherwise the
                // server's own message text is shown as a toast.
                if (responseModel.success)
                    activity.messageSent(friendId);
                else
                    Toast.makeText(activity, responseModel.message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Deletes a whole conversation by id. On success the activity is finished, which closes the
     * conversation screen. Unlike the other calls, no lang parameter is sent.
     */
    public static void deleteConversation(final DetailsmessageActivity activity, int id, final ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.delete(GlobalVariables.SERVER_URL + "/v1/api/conversation/" + id, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Type type = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, type);

                if (responseModel.success)
                    activity.finish();
                else
                    Toast.makeText(activity, responseModel.message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Deletes one message by its server id. The position argument is only the list index the
     * activity removes on success; it is not sent to the server.
     */
    public static void deleteMessage(final DetailsmessageActivity activity, int id, final int position, final ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(120000);
        client.addHeader("Authorization", ConfigurationFile.getToken(activity));
        client.delete(GlobalVariables.SERVER_URL + "/v1/api/message/" + id, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                progressBar.setVisibility(View.GONE);
                Type type = new TypeToken<ResponseModel>() {
                }.getType();
                ResponseModel responseModel = new Gson().fromJson(responseString, type);

                // The server's message is shown both on success and on failure. The row is removed
                // only on success, after the server has confirmed the deletion.
                if (responseModel.success) {
                    activity.deleteMessage(position);
                    Toast.makeText(activity, responseModel.message, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(activity, responseModel.message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(activity, activity.getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
                    LoginSession.clearData(activity);
                } else
                    Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
